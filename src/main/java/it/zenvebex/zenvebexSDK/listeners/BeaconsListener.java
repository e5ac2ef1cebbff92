/*
 * Callback interface for beacon proximity changes, events and their notifications, and region
 * entry, entry notification and exit.
 */
package it.zenvebex.zenvebexSDK.listeners;

import it.zenvebex.zenvebexSDK.data.Beacon;
import it.zenvebex.zenvebexSDK.data.Event;
import it.zenvebex.zenvebexSDK.data.Region;

public interface BeaconsListener {

    /**
     * Both proximity arguments are plain ints, with the old value before the new one.
     */
    void onBeaconProximityChange(Beacon b, int oldProximity, int newProximity);

    Boolean onEvent(Event event);

    void onEventNotification(Event event);

    void onRegionEnter(Region r);

	void onRegionEnterNotification(Region r);

	void onRegionExit(Region r);

}
