/*
 * Holds the library's version string as a constant and nothing else.
 */
package com.radiusnetworks.proximity;

public class ProximityLibrary {

	public static final String VERSION = "android-1.1.0";

}
