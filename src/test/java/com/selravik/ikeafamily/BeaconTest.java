/*
 * Plays radio scans through the beacon manager and checks what the SDK makes of them: log lines
 * from the app's listeners, posted notifications, traces received by the server, and JavaScript
 * queued for the page. The served data's region and beacon rules decide which scans fire; some
 * tests edit that data before setup.
 */
package com.selravik.ikeafamily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import it.zenvebex.zenvebexSDK.data.Beacon;
import it.zenvebex.zenvebexSDK.data.Event;
import it.zenvebex.zenvebexSDK.data.Region;
import it.zenvebex.zenvebexSDK.listeners.BeaconsListener;

import org.junit.Test;

/** Beacons seen by the radio, through the SDK, to the activity, the page and the notifications. */
public class BeaconTest extends AppTestBase {
	/**
	 * The script that rule 11's content sends to the page.
	 */
	static final String OFFERS_JS = "$(document).trigger('jtactionshowcontent', {contentId: 0, contentPath: 'offers.html'});";

	@Test
	public void enteringAndExitingRegion() throws Exception {
		startAndSetUp();
		scan(1, 1, 3);
		assertEquals(1, logs("Entered Region " + UUID));
		assertNotNull(notification("Welcome to the store"));
		assertTraced("region_inside", "region_enter", "region_enter_push");
		// An empty scan leaves the region.
		scan();
		assertEquals(1, logs("Exited Region " + UUID));
		assertTraced("region_outside", "region_exit");
		// A second entry within the region's timeout is held back.
		scan(1, 2, 3);
		assertEquals(1, logs("Entered Region " + UUID));
	}

	@Test
	public void regionPastItsValidityDoesNotFire() throws Exception {
		// With the action's valid_to in the past, the region is still tracked as inside, but no
		// entry is logged and nothing is posted.
		editData(json -> region(json).getJSONObject("action").put("valid_to", "2000-01-01"));
		startAndSetUp();
		scan(1, 1, 3);
		assertTrue(sdk().getRegions().get(0).isInside());
		assertEquals(0, logs("Entered Region " + UUID));
		assertTrue(notifications().isEmpty());
	}

	@Test
	public void proximityChangeFiresRuleThatReachesThePage() throws Exception {
		startAndSetUp();
		// Four near reports do not move the beacon off its initial proximity of 4; the fifth does,
		// and only then does the 4 to 2 rule fire.
		for (int i = 0; i < 4; i++) {
			scan(1, 1, 2);
		}
		assertEquals(0, logs("Beacon Entrance changed proximity from 4 to 2"));
		scan(1, 1, 2);
		assertEquals(1, logs("Beacon Entrance changed proximity from 4 to 2"));
		assertNotNull(notification("Today's offers are near you"));
		assertTraced("beacon_near", "triggered_action", "triggered_action_pushed");
		// A listener that leaves on its first event does not stop the queue's pass.
		sdk().addBeaconsListener(new BeaconsListener() {
			public Boolean onEvent(Event event) {
				sdk().removeBeaconsListener(this);
				return true;
			}

			public void onBeaconProximityChange(Beacon b, int oldProximity, int newProximity) {}
			public void onEventNotification(Event event) {}
			public void onRegionEnter(Region r) {}
			public void onRegionEnterNotification(Region r) {}
			public void onRegionExit(Region r) {}
		});
		// Plays one pass of the event queue timer, which delivers the queued event 11 to the
		// listeners and the page.
		call(sdk(), "handleEventQueueProcessing");
		assertEquals(1, logs("Triggered event: 11"));
		assertTrue(jsQueue().popAndEncode(false).contains(OFFERS_JS));
		assertTraced("triggered_action_consumed");
	}

	@Test
	public void showContentEventSendsEscapedPdfPath() throws Exception {
		// Puts a quote into the PDF path of the second beacon's first rule.
		editData(json -> region(json).getJSONArray("beacons").getJSONObject(1).getJSONArray("rules").getJSONObject(0)
				.getJSONObject("payload").put("PDFPath", "it's.pdf"));
		startAndSetUp();
		for (int i = 0; i < 5; i++) {
			scan(1, 2, 1);
		}
		assertEquals(1, notifications().size());
		call(sdk(), "handleEventQueueProcessing");
		// Inside the single-quoted JavaScript string, the quote comes out escaped with a
		// backslash.
		assertTrue(jsQueue().popAndEncode(false).contains("contentPath: 'it\\'s.pdf'});"));
	}

	@Test
	public void tappedNotificationsReachListenersAndPage() throws Exception {
		startAndSetUp();
		for (int i = 0; i < 5; i++) {
			scan(1, 1, 2);
		}
		call(sdk(), "handleEventQueueProcessing");
		// Empties the page queue so that the later pop holds only what the taps caused.
		jsQueue().popAndEncode(false);
		// Sending a notification's content intent acts as a tap on it.
		notification("Welcome to the store").contentIntent.send();
		notification("Today's offers are near you").contentIntent.send();
		await(() -> logs("Tapped Notification for Region " + UUID) == 1 && logs("Tapped Notification for Event: 11") == 1);
		assertTraced("region_push_opened", "triggered_action_push_opened");
		assertTrue(jsQueue().popAndEncode(false).contains(OFFERS_JS));
	}
}
