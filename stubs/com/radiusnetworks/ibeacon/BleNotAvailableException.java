package com.radiusnetworks.ibeacon;

/**
 * Stand-in for the beacon scanning library's exception: thrown when the device has no Bluetooth LE.
 */
public class BleNotAvailableException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public BleNotAvailableException(String message) {
		super(message);
	}
}
