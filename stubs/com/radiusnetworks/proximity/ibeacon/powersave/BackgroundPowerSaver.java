package com.radiusnetworks.proximity.ibeacon.powersave;

import android.content.Context;

/**
 * Stand-in for the beacon scanning library's power saver. The stand-in radio has no scan rate to
 * lower, so it only takes its constructor.
 */
public class BackgroundPowerSaver {
	/**
	 * Empty body here, unlike the library's, which registers activity lifecycle callbacks to
	 * switch the beacon manager into background mode.
	 */
	public BackgroundPowerSaver(Context context) {
	}
}
