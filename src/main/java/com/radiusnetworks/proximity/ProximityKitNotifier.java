/*
 * Combines monitor, beacon-data and sync callbacks into one interface that declares no members of
 * its own.
 */
package com.radiusnetworks.proximity;

import com.radiusnetworks.ibeacon.IBeaconDataNotifier;
import com.radiusnetworks.ibeacon.MonitorNotifier;

public interface ProximityKitNotifier extends MonitorNotifier,IBeaconDataNotifier,ProximityKitSyncNotifier {

}
