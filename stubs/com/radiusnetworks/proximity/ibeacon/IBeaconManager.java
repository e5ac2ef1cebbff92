package com.radiusnetworks.proximity.ibeacon;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.RemoteException;

import com.radiusnetworks.ibeacon.BleNotAvailableException;
import com.radiusnetworks.ibeacon.IBeacon;
import com.radiusnetworks.ibeacon.IBeaconConsumer;
import com.radiusnetworks.ibeacon.MonitorNotifier;
import com.radiusnetworks.ibeacon.RangeNotifier;
import com.radiusnetworks.ibeacon.Region;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the beacon scanning library's manager and its Bluetooth radio. There is no radio
 * here: the beacons of each scan are handed to {@link #seen(IBeacon...)}, which reports region
 * entries and exits to the monitor notifier and each ranged region's beacons to the range notifier.
 */
public class IBeaconManager {
	/**
	 * Nothing here reads this flag, so setting it adds no logging, unlike the library, where it
	 * turns on debug output.
	 */
	public static boolean LOG_DEBUG = false;

	private static IBeaconManager instance;

	private final Context context;
	private MonitorNotifier monitorNotifier;
	private RangeNotifier rangeNotifier;
	private final Map<String, Region> monitoredRegions = new LinkedHashMap<String, Region>();
	private final Map<String, Region> rangedRegions = new LinkedHashMap<String, Region>();
	private final Set<String> insideRegions = new HashSet<String>();

	private IBeaconManager(Context context) {
		this.context = context;
	}

	/** One manager for each application. */
	public static synchronized IBeaconManager getInstanceForApplication(Context context) {
		if (instance == null || instance.context != context) {
			instance = new IBeaconManager(context);
		}
		return instance;
	}

	/**
	 * Returns true whenever the feature is present, unlike the library, which also reports whether
	 * Bluetooth is enabled.
	 */
	public boolean checkAvailability() throws BleNotAvailableException {
		if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			throw new BleNotAvailableException("Bluetooth LE not supported by this device");
		}
		return true;
	}

	/** The scanning service is in process, so the consumer is connected at once. */
	public void bind(IBeaconConsumer consumer) {
		// Connects at once within the call, unlike the library, which binds to its service and
		// calls back only once that connection is made.
		consumer.onIBeaconServiceConnect();
	}

	public void setMonitorNotifier(MonitorNotifier notifier) {
		this.monitorNotifier = notifier;
	}

	public void setRangeNotifier(RangeNotifier notifier) {
		this.rangeNotifier = notifier;
	}

	public synchronized void startMonitoringBeaconsInRegion(Region region) throws RemoteException {
		monitoredRegions.put(region.getUniqueId(), region);
	}

	public synchronized void startRangingBeaconsInRegion(Region region) throws RemoteException {
		rangedRegions.put(region.getUniqueId(), region);
	}

	public synchronized Collection<Region> getMonitoredRegions() {
		return new ArrayList<Region>(monitoredRegions.values());
	}

	public synchronized Collection<Region> getRangedRegions() {
		return new ArrayList<Region>(rangedRegions.values());
	}

	/**
	 * The radio's side: the beacons seen in one scan. A monitored region whose matching beacons go
	 * from none to some is entered, from some to none exited; each ranged region gets its matching
	 * beacons.
	 */
	public void seen(IBeacon... beacons) {
		for (Region region : getMonitoredRegions()) {
			boolean inside = !matching(region, beacons).isEmpty();
			if (inside && insideRegions.add(region.getUniqueId())) {
				monitorNotifier.didEnterRegion(region);
			} else if (!inside && insideRegions.remove(region.getUniqueId())) {
				monitorNotifier.didExitRegion(region);
			}
		}
		for (Region region : getRangedRegions()) {
			rangeNotifier.didRangeBeaconsInRegion(matching(region, beacons), region);
		}
	}

	private static List<IBeacon> matching(Region region, IBeacon[] beacons) {
		List<IBeacon> result = new ArrayList<IBeacon>();
		for (IBeacon beacon : beacons) {
			if (region.matchesIBeacon(beacon)) {
				result.add(beacon);
			}
		}
		return result;
	}
}
