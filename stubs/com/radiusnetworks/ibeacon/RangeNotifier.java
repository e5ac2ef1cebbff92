package com.radiusnetworks.ibeacon;

import java.util.Collection;

/**
 * Stand-in for the beacon scanning library's ranging callback.
 */
public interface RangeNotifier {
	void didRangeBeaconsInRegion(Collection<IBeacon> beacons, Region region);
}
