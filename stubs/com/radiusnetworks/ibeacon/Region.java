package com.radiusnetworks.ibeacon;

/**
 * Stand-in for the beacon scanning library's region: the beacons with a UUID and, where given, a
 * major and a minor. A null major or minor matches any.
 */
public class Region {
	private final String uniqueId;
	private final String proximityUuid;
	private final Integer major;
	private final Integer minor;

	public Region(String uniqueId, String proximityUuid, Integer major, Integer minor) {
		this.uniqueId = uniqueId;
		this.proximityUuid = proximityUuid;
		this.major = major;
		this.minor = minor;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public String getProximityUuid() {
		return proximityUuid;
	}

	public boolean matchesIBeacon(IBeacon beacon) {
		return proximityUuid.equalsIgnoreCase(beacon.getProximityUuid())
				&& (major == null || major == beacon.getMajor())
				&& (minor == null || minor == beacon.getMinor());
	}
}
