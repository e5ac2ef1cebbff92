package com.radiusnetworks.proximity.ibeacon.data;

import com.radiusnetworks.ibeacon.IBeacon;
import com.radiusnetworks.ibeacon.IBeaconData;
import com.radiusnetworks.ibeacon.IBeaconDataNotifier;

/**
 * Cache loads return their result directly. Cloud loads and saves report back through the given
 * notifier.
 */
public interface Persister {

	/**
	 * Load the data from the cache only
	 * 
	 * @param beacon
	 * @return the cached data for the beacon
	 */
	public IBeaconData loadFromCache(IBeacon beacon);

	/**
	 * Load the data from the cloud
	 * 
	 * @param beacon
	 * @param notifier
	 */
	public void loadFromCloud(IBeacon beacon, IBeaconDataNotifier notifier);

	/**
	 * Save the data to the cloud
	 * 
	 * @param data
	 * @param notifier
	 */
	public void saveToCloud(IBeaconData data, IBeaconDataNotifier notifier);
}
