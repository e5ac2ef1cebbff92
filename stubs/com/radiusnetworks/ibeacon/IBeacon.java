package com.radiusnetworks.ibeacon;

/**
 * Stand-in for the beacon scanning library's beacon: one beacon as the radio saw it in a scan.
 * Proximity is 0 (unknown), 1 (immediate), 2 (near) or 3 (far); accuracy is the distance in metres.
 */
public class IBeacon {
	private final String proximityUuid;
	private final int major;
	private final int minor;
	private final int proximity;
	private final double accuracy;

	public IBeacon(String proximityUuid, int major, int minor, int proximity, double accuracy) {
		this.proximityUuid = proximityUuid;
		this.major = major;
		this.minor = minor;
		this.proximity = proximity;
		this.accuracy = accuracy;
	}

	public String getProximityUuid() {
		return proximityUuid;
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}

	public int getProximity() {
		return proximity;
	}

	public double getAccuracy() {
		return accuracy;
	}
}
