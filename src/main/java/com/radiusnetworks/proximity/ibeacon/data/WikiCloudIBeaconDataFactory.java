/*
 * Declares an empty public class with no fields or methods.
 */
package com.radiusnetworks.proximity.ibeacon.data;

public class WikiCloudIBeaconDataFactory {

}
