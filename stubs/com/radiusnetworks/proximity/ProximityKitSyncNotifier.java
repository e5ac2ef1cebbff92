package com.radiusnetworks.proximity;

/**
 * Stand-in for the beacon scanning library's sync callback. Nothing here calls it.
 */
public interface ProximityKitSyncNotifier {
}
