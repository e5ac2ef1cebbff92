/*
 * Base class for the app tests. Before each test it copies the data file to a temp file, serves it
 * from an SdkServer and points the zenvebex.endpoint property at that server; after each test it
 * drops the SDK and stops the server, so no test can rely on state another test left. The helpers
 * read private fields and invoke private handlers by reflection, feed scans to the beacon manager,
 * and poll conditions with await, which idles the main looper so that posted work runs between
 * checks.
 */
package com.selravik.ikeafamily;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import com.radiusnetworks.ibeacon.IBeacon;
import com.radiusnetworks.proximity.ibeacon.IBeaconManager;

import it.zenvebex.zenvebexSDK.ZenvebexSDK;
import it.zenvebex.zenvebexSDK.data.Trace;
import it.zenvebex.zenvebexSDK.listeners.SetupListener;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CordovaBridge;
import org.apache.cordova.NativeToJsMessageQueue;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import sdkserver.SdkServer;

/**
 * Shared setup: a device with Bluetooth LE, the SDK's server stand-in on loopback serving a copy of
 * stubs/sdkserver/data.json, and the app's pieces as the app joins them. The SDK singleton and its
 * timers outlive a test, so each test drops them; timer ticks are played by calling their handlers.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * The first served region's UUID. scan builds every beacon with it, lowercased.
	 */
	static final String UUID = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";

	protected Application app;
	protected File data;
	protected SdkServer server;
	protected WebView page;
	protected ActivityController<IKEAFamily> activity;

	@Before
	public void startServer() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Bluetooth LE is on by default so that the availability check passes; setupErrors turns
		// it off.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		data = File.createTempFile("data", ".json");
		data.deleteOnExit();
		// The copy keeps editData's changes away from the checked-in file. REPLACE_EXISTING is
		// needed because createTempFile has already created the target.
		Files.copy(Paths.get("stubs/sdkserver/data.json"), data.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		server = new SdkServer(data, 0);
		// Tests redirect the SDK by changing this property.
		System.setProperty("zenvebex.endpoint", server.getEndpoint());
	}

	@After
	public void stopAll() throws Exception {
		// The SDK's timers are stopped before the server, so no tick sends to a server that is
		// already closed.
		resetSdk();
		server.stop();
	}

	/** Drops the SDK singleton and its timers, as a new process start would. */
	static void resetSdk() throws Exception {
		Field shared = ZenvebexSDK.class.getDeclaredField("sharedInstance");
		shared.setAccessible(true);
		Object sdk = shared.get(null);
		if (sdk != null) {
			for (String name : new String[] {"queuedEventsTimer", "queuedTracesTimer", "remoteUpdateTimer"}) {
				// The timer's last task runs after any task under way, so the old instance writes no more.
				Timer timer = (Timer) field(sdk, name);
				CountDownLatch stopped = new CountDownLatch(1);
				timer.schedule(new TimerTask() {
					public void run() {
						timer.cancel();
						stopped.countDown();
					}
				}, 0);
				stopped.await();
			}
		}
		// The singleton is cleared only after all three timers have stopped.
		shared.set(null, null);
	}

	/** Starts the launcher activity; the page then loads and cordova.js sets its bridge mode. */
	protected void startApp() throws Exception {
		activity = Robolectric.buildActivity(IKEAFamily.class).setup();
		// Id 100 must match the id the app gives its WebView.
		page = activity.get().findViewById(100);
		String url = shadowOf(page).getLastLoadedUrl();
		// Robolectric's WebView loads nothing, so the client's page callbacks are played by hand
		// with the last loaded URL.
		shadowOf(page).getWebViewClient().onPageStarted(page, url, null);
		shadowOf(page).getWebViewClient().onPageFinished(page, url);
		jsQueue().setBridgeMode(0);
	}

	/** Starts the app and waits for its setup listener to hear that setup completed. */
	protected ZenvebexSDK startAndSetUp() throws Exception {
		startApp();
		await(() -> logs("Setup Completed") > 0);
		return sdk();
	}

	protected static ZenvebexSDK sdk() {
		return ZenvebexSDK.getSharedInstance();
	}

	/** The beacon stand-in that the SDK is bound to. */
	protected static IBeaconManager radio() {
		return (IBeaconManager) field(sdk(), "beaconManager");
	}

	/** The radio reports a scan that sees the given beacons of the region, each as major, minor, proximity. */
	protected static void scan(int... beacons) {
		// Every three values make one beacon, and leftover values are dropped. For example,
		// scan(1, 1, 3, 1, 2, 1) sees two beacons; scan() sees none, which exits every region that
		// was entered.
		IBeacon[] seen = new IBeacon[beacons.length / 3];
		for (int i = 0; i < seen.length; i++) {
			// The lowercased UUID still matches because region matching ignores case. Accuracy is
			// always 1.0.
			seen[i] = new IBeacon(UUID.toLowerCase(), beacons[3 * i], beacons[3 * i + 1], beacons[3 * i + 2], 1.0);
		}
		radio().seen(seen);
	}

	/** Runs SDK setup with a listener of the test's own: the error message, or null once setup completed. */
	protected static String setup() {
		// result[0] records which callback ran and result[1] the error message; arrays let the
		// anonymous listener write them.
		String[] result = new String[2];
		sdk().startSetup(new SetupListener() {
			public void onSetupComplete() {
				result[0] = "complete";
			}

			public void onSetupError(Error error) {
				result[0] = "error";
				result[1] = error.getMessage();
			}
		});
		await(() -> result[0] != null);
		return result[1];
	}

	interface Edit {
		void apply(JSONObject json) throws Exception;
	}

	/** Rewrites the server's data file. */
	protected void editData(Edit edit) throws Exception {
		// Reads the whole file, applies the edit, and writes it back as UTF-8 JSON.
		JSONObject json = new JSONObject(new String(Files.readAllBytes(data.toPath()), "UTF-8"));
		edit.apply(json);
		Files.write(data.toPath(), json.toString().getBytes("UTF-8"));
	}

	protected static JSONObject region(JSONObject json) {
		// The first entry of the data's regions array.
		return json.optJSONArray("regions").optJSONObject(0);
	}

	/** How often the app's log holds the message. */
	protected static long logs(String message) {
		// Counts exact message matches under the app's log tag, over everything logged since the
		// test began.
		return ShadowLog.getLogsForTag("IKEA-FAMILY").stream().filter(log -> log.msg.equals(message)).count();
	}

	@SuppressWarnings("unchecked")
	protected static List<Trace> queuedTraces() throws Exception {
		return (List<Trace>) field(sdk(), "queuedTraces");
	}

	/** Plays the trace timer until the server has received a trace of each type. */
	protected void assertTraced(String... types) {
		for (String type : types) {
			await(() -> {
				// Each poll plays one trace timer tick, so queued traces keep going out until one
				// of this type arrives, or the 10 s limit fails the test.
				call(sdk(), "handleTraceTimer");
				return server.getTraces().stream().anyMatch(trace -> type.equals(trace.get("type")));
			});
		}
	}

	protected NativeToJsMessageQueue jsQueue() throws Exception {
		return ((CordovaBridge) field(page, "bridge")).getMessageQueue();
	}

	protected List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** The posted notification with that text, or null. */
	protected Notification notification(String text) {
		// A notification without text compares as the string "null".
		return notifications().stream().filter(n -> text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))).findFirst().orElse(null);
	}

	/** Runs the main looper until the condition holds, for 10 s at most. */
	protected static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idling the main looper before each check runs callbacks that the SDK posted to it.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			// The deadline is checked after the condition, so a condition that holds on the last
			// poll still passes.
			assertTrue("condition not met in 10 s", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** A private field, the SDK's own or its superclasses'. */
	static Object field(Object target, String name) {
		// getDeclaredField sees only the class's own fields, so the search climbs the superclasses
		// until one declares the name.
		for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(target);
			} catch (ReflectiveOperationException e) {
				// Not declared here: look in the superclass.
			}
		}
		throw new AssertionError("no field " + name);
	}

	/** Calls a private method with no arguments, such as a timer's handler. */
	static Object call(Object target, String name) {
		try {
			// Unlike field, this looks only in the target's own class and takes no arguments. Any
			// failure, including one thrown by the method itself, becomes an AssertionError.
			Method method = target.getClass().getDeclaredMethod(name);
			method.setAccessible(true);
			return method.invoke(target);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
