package com.radiusnetworks.ibeacon;

/**
 * Stand-in for the beacon scanning library's beacon data callback. Nothing here calls it.
 */
public interface IBeaconDataNotifier {
}
