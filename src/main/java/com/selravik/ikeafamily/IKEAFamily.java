/*
 * Runs the app's Cordova web page and links it to the shared ZenvebexSDK beacon service. onCreate
 * configures the SDK, registers the beacon listener, starts setup and then loads the start page,
 * and onDestroy unregisters the listener. Setup and region callbacks only log. Show-content and
 * custom events, whether they fire directly or arrive through a tapped notification, become a
 * jQuery 'jtactionshowcontent' event that is sent to the page. The listeners are inner objects, so
 * they reach this activity's appView.
 */
package com.selravik.ikeafamily;

import android.os.Bundle;
import android.util.Log;

import it.zenvebex.zenvebexSDK.ZenvebexSDK;
import it.zenvebex.zenvebexSDK.data.Beacon;
import it.zenvebex.zenvebexSDK.data.Event;
import it.zenvebex.zenvebexSDK.data.Region;
import it.zenvebex.zenvebexSDK.listeners.BeaconsListener;
import it.zenvebex.zenvebexSDK.listeners.SetupListener;

import java.text.MessageFormat;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaActivity;

/**
 * Cordova activity that hands beacon events from ZenvebexSDK to the web page as jQuery
 * 'jtactionshowcontent' events.
 */
public class IKEAFamily extends CordovaActivity 
{
	private static final String LOG_TAG = "IKEA-FAMILY";
	
	/**
	 * Setup results are only logged, and onCreate goes on to load the page whether setup fails or
	 * not.
	 */
	private SetupListener mSetupListener = new SetupListener() {
		
		@Override
		public void onSetupError(Error error) {
			Log.d(LOG_TAG, "Setup Failed");
		}
		
		@Override
		public void onSetupComplete() {
			Log.d(LOG_TAG, "Setup Completed");
		}
	};
	
	private BeaconsListener mBeaconListener = new BeaconsListener() {
		
		@Override
		public void onRegionExit(Region region) {
			Log.d(LOG_TAG, "Exited Region " + region.getUUID());
		}
		
		@Override
		public void onRegionEnter(Region region) {
			Log.d(LOG_TAG, "Entered Region " + region.getUUID());
		}
		
		@Override
		public void onRegionEnterNotification(Region region) {
			Log.d(LOG_TAG, "Tapped Notification for Region " + region.getUUID());
		}
		
		@Override
		public Boolean onEvent(Event event) {
			Log.d(LOG_TAG, "Triggered event: " + event.ruleId);
			// A show-content action reads a PDF path from the payload and a custom action reads its
			// extra string.
			// Any other type sends nothing, yet onEvent still returns true.
			switch (event.actionType) {
				case ZenvebexSDK.ACTION_SHOW_CONTENT:
					String filePath = null;
					
					try {
						// getField finds only public fields on the payload's runtime class. If no
						// field is named PDFPath, the exception is swallowed, filePath stays null
						// and nothing is sent.
						Object value = event.payload.getClass().getField("PDFPath").get(event.payload);
						// A field value that is not a string is sent in its toString form.
						filePath = value != null ? value.toString() : null;
					} catch (NoSuchFieldException e) {
					} catch (IllegalAccessException e) { }
					
					
					if (filePath != null) {
						// The path is escaped and then quoted. For a path a/b.pdf, the page
						// receives the event with contentId 0 and contentPath 'a/b.pdf'.
						String js = "$(document).trigger('jtactionshowcontent', {contentId: 0, contentPath: '" + escapeJs(filePath) + "'});";
						appView.sendJavascript(js);
					}
					break;
				case ZenvebexSDK.ACTION_CUSTOM:
					// The custom action's extra string is used as the content path, and a null
					// extra sends nothing.
					String url = event.payload.getExtra();
					if (url != null) {
						String js = "$(document).trigger('jtactionshowcontent', {contentId: 0, contentPath: '" + escapeJs(url) + "'});";
						appView.sendJavascript(js);
					}
					break;
			}
			return true;
		}
		
		@Override
		public void onEventNotification(Event event) {
			Log.d(LOG_TAG, "Tapped Notification for Event: " + event.ruleId);
			// Uses the same dispatch as onEvent when the user taps the notification, but returns
			// no value.
			switch (event.actionType) {
				case ZenvebexSDK.ACTION_SHOW_CONTENT:
					String filePath = null;
					
					try {
						Object value = event.payload.getClass().getField("PDFPath").get(event.payload);
						filePath = value != null ? value.toString() : null;
					} catch (NoSuchFieldException e) {
					} catch (IllegalAccessException e) {}
					
					if (filePath != null) {
						String js = "$(document).trigger('jtactionshowcontent', {contentId: 0, contentPath: '" + escapeJs(filePath) + "'});";
						appView.sendJavascript(js);
					}
					break;
				case ZenvebexSDK.ACTION_CUSTOM:
					String url = event.payload.getExtra();
					if (url != null) {
						String js = "$(document).trigger('jtactionshowcontent', {contentId: 0, contentPath: '" + escapeJs(url) + "'});";
						appView.sendJavascript(js);
					}
					break;
			}
		}
		
		@Override
		public void onBeaconProximityChange(Beacon beacon, int oldProximity, int newProximity) {
			Log.d(LOG_TAG, MessageFormat.format("Beacon {0} changed proximity from {1} to {2}", beacon.getName(), oldProximity, newProximity));
		}
	};
	
	/** Escapes a value for use inside a single-quoted JavaScript string literal. */
	private static String escapeJs(String value) {
		// Backslashes must be doubled first. If quotes were escaped first, the backslash added
		// before each quote would itself be doubled, and the quote would end the literal again.
		// For example, it's becomes it\'s and a\b becomes a\\b. A null value throws
		// NullPointerException, so both callers test for null before calling.
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Cordova's init creates appView, so it must run before loadUrl and before any listener
        // callback sends script.
        super.init();
        
        // Set the Zenvebex credentials ("apiKey").
        ZenvebexSDK.setApiKey("YOUR_ZENVEBEX_API_KEY");
        ZenvebexSDK.setApplication(this.getApplication());
        
        // SDK notifications show the app icon and use the app name as their title.
        ZenvebexSDK.setNotificationsEnabled(true);
        ZenvebexSDK.setNotificationIcon(R.drawable.icon);
        ZenvebexSDK.setNotificationTitle(getString(R.string.app_name));
        
        // Add the beacons listener
        ZenvebexSDK.getSharedInstance().addBeaconsListener(mBeaconListener);
        
        // Start the setup process.
        ZenvebexSDK.getSharedInstance().startSetup(mSetupListener);
        
        // The load timeout is in milliseconds, so 30000 is 30 seconds.
        super.setIntegerProperty("loadUrlTimeoutValue", 30000);

        super.loadUrl(Config.getStartUrl(), 30000);
    }

    /** The listener goes with the activity, so a recreated activity does not leave the old one registered. */
    @Override
    public void onDestroy()
    {
        ZenvebexSDK.getSharedInstance().removeBeaconsListener(mBeaconListener);
        super.onDestroy();
    }
}
