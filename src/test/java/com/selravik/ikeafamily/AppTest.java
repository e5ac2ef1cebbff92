/*
 * Drives the app end to end on Robolectric against the loopback server set up by AppTestBase. Each
 * test starts the launcher activity, waits for SDK setup, then checks the SDK's private state
 * through field and call, the radio's registered regions, the traces the server received and the
 * shared preferences. Failure cases point the zenvebex.endpoint property at an unknown path, or
 * turn off Bluetooth LE or the network, before setup runs.
 */
package com.selravik.ikeafamily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;

import it.zenvebex.zenvebexSDK.ZenvebexSDK;
import it.zenvebex.zenvebexSDK.data.Region;
import it.zenvebex.zenvebexSDK.data.Trace;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

/** Start, setup against the server, traces, remote update, the offline cache and the SDK's public calls. */
public class AppTest extends AppTestBase {

	@Test
	public void startLoadsStartPageAndSetsUpSdk() throws Exception {
		startApp();
		assertEquals("file:///android_asset/www/index.html", shadowOf(page).getLastLoadedUrl());
		assertEquals(R.drawable.icon, field(sdk(), "notificationIcon"));
		assertEquals("Selravik Family", field(sdk(), "notificationTitle"));
		// After a start, the SDK holds exactly one listener; the second start checks that
		// destroying the activity leaves no extra one behind.
		assertEquals(1, ((List<?>) field(sdk(), "listeners")).size());
		// A destroyed activity leaves no listener behind for the next one.
		activity.destroy();
		startApp();
		assertEquals(1, ((List<?>) field(sdk(), "listeners")).size());
	}

	@Test
	public void setupDownloadsBadgeContentsAndRegions() throws Exception {
		ZenvebexSDK sdk = startAndSetUp();
		assertEquals(2, sdk.getContents().size());
		assertEquals(UUID, sdk.getRegions().get(0).getUUID());
		assertEquals(UUID, radio().getMonitoredRegions().iterator().next().getProximityUuid());
		assertEquals(UUID, radio().getRangedRegions().iterator().next().getProximityUuid());
		// The badge arrives after setup completes, so it is polled for first; the SDK stores it
		// under the key "badge" in its preferences file.
		await(() -> !sdk.getBadge().isEmpty());
		assertEquals(sdk.getBadge(), app.getSharedPreferences("it.zenvebex.zenvebexSDK.Preferences", Context.MODE_PRIVATE).getString("badge", ""));
	}

	@Test
	public void setupErrors() throws Exception {
		// Under /none the server answers every request with "Unknown call", so setup fails at its
		// first request, event/getcontents.
		System.setProperty("zenvebex.endpoint", server.getEndpoint() + "/none");
		startApp();
		await(() -> logs("Setup Failed") > 0);
		assertEquals("Unknown call /none/event/getcontents", setup());

		// Dropping the singleton lets setup run again from scratch, this time without Bluetooth
		// LE. The expected text is the SDK's own message, not the radio's "Bluetooth LE not
		// supported" exception text.
		resetSdk();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		assertEquals("iBeacon Monitoring not supported by this device", setup());
	}

	@Test
	public void sharedInstanceRefusesMissingSettings() {
		// No app is started here, so the singleton is null and each getSharedInstance call tries
		// to build it from the static settings. A null API key, an icon of 0 while notifications
		// are on, a null title and a null application each throw IllegalArgumentException.
		ZenvebexSDK.setApplication(app);
		ZenvebexSDK.setApiKey(null);
		assertThrows(IllegalArgumentException.class, ZenvebexSDK::getSharedInstance);
		ZenvebexSDK.setApiKey("key");
		ZenvebexSDK.setNotificationsEnabled(true);
		ZenvebexSDK.setNotificationIcon(0);
		assertThrows(IllegalArgumentException.class, ZenvebexSDK::getSharedInstance);
		ZenvebexSDK.setNotificationIcon(R.drawable.icon);
		ZenvebexSDK.setNotificationTitle(null);
		assertThrows(IllegalArgumentException.class, ZenvebexSDK::getSharedInstance);
		ZenvebexSDK.setApplication(null);
		assertThrows(IllegalArgumentException.class, ZenvebexSDK::getSharedInstance);
	}

	@Test
	public void queuedTraceReachesServerWithItsFields() throws Exception {
		ZenvebexSDK sdk = startAndSetUp();
		await(() -> !sdk.getBadge().isEmpty());
		// A single far beacon (major 1, minor 1, proximity 3) is enough to enter the region, which
		// queues the region traces.
		scan(1, 1, 3);
		assertTraced("region_inside");
		Map<String, String> trace = server.getTraces().get(0);
		assertEquals(UUID, trace.get("station"));
		assertEquals(sdk.getBadge(), trace.get("badge"));
		// dt is sent as local time in the form yyyy-MM-dd HH:mm:ss.
		assertTrue(trace.get("dt").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertTrue(trace.containsKey("ts") && trace.containsKey("device"));
		// A region trace carries no rule_id field.
		assertFalse(trace.containsKey("rule_id"));
		assertEquals("Android", new JSONObject(trace.get("payload")).getString("os_type"));
	}

	@Test
	public void traceFailingFourTimesIsDropped() throws Exception {
		startAndSetUp();
		// The endpoint is redirected only after setup, so setup succeeds and every later trace
		// send fails.
		System.setProperty("zenvebex.endpoint", server.getEndpoint() + "/none");
		scan(1, 1, 3);
		List<Trace> queued = queuedTraces();
		Trace trace = queued.get(0);
		// Each played tick tries the queued trace once, and each failure raises its error count by
		// one. After the fourth failure the trace is ABORTED, and the next tick removes it from
		// the queue without it ever reaching the server.
		for (int failures = 1; failures <= 4; failures++) {
			call(sdk(), "handleTraceTimer");
			// Copied into an effectively final local because the lambda cannot capture the
			// changing loop variable.
			int expected = failures;
			await(() -> trace.getErrorCount() == expected);
		}
		assertEquals(Trace.State.STATE_ABORTED, trace.getState());
		call(sdk(), "handleTraceTimer");
		assertFalse(queued.contains(trace));
		assertTrue(server.getTraces().isEmpty());
	}

	@Test
	public void remoteUpdateReloadsRegionsAndKeepsTheirState() throws Exception {
		ZenvebexSDK sdk = startAndSetUp();
		scan(1, 1, 3);
		// The server reads this file, so the update changes the first region's message and adds a
		// second region with another UUID.
		editData(json -> {
			region(json).put("message", "Changed");
			json.getJSONArray("regions").put(new JSONObject().put("uuid", "B9407F30-F5F8-466E-AFF9-25556B57FE6D"));
		});
		// Plays one tick of the remote update timer directly, rather than waiting for the timer.
		call(sdk, "handleRemoteUpdate");
		await(() -> sdk.getRegions().size() == 2);
		Region region = sdk.getRegions().get(0);
		assertEquals("Changed", region.getMessage());
		// The reloaded first region keeps the inside state from the earlier scan.
		assertTrue(region.isInside());
		await(() -> radio().getMonitoredRegions().size() == 2);
	}

	@Test
	public void cacheServesTheNextStartOffline() throws Exception {
		ZenvebexSDK sdk = startAndSetUp();
		scan(1, 1, 3);
		// Only the singleton is dropped, so what the first setup cached on the device is still
		// there for the next start.
		resetSdk();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(sdk().isNetworkAvailable());
		// With no active network, setup still completes (null error) and rebuilds the contents and
		// region state from the cache.
		assertNull(setup());
		assertEquals(2, sdk().getContents().size());
		assertEquals("Meatballs", sdk().getContent(1).getField("title"));
		assertTrue(sdk().getRegions().get(0).isInside());
	}
}
