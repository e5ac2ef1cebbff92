package com.radiusnetworks.ibeacon;

/**
 * Stand-in for the beacon scanning library's monitoring callbacks.
 */
public interface MonitorNotifier {
	void didEnterRegion(Region region);

	void didExitRegion(Region region);

	void didDetermineStateForRegion(int state, Region region);
}
