/*
 * Runs iBeacon region monitoring for an Android app through one shared instance, which
 * getSharedInstance builds only after the static setters have supplied the Application, the API
 * key and, when notifications are on, an icon and a title. startSetup fetches contents and then
 * regions through Caller POST requests. It then starts monitoring and ranging, plus three Timers
 * for remote refresh, event delivery and trace upload. Ranging results flow through
 * updateBeaconProximity, which queues traces and rule Events; monitor callbacks flow through the
 * enter and exit handlers. Regions and contents persist to two private files under regionsLock.
 */
package it.zenvebex.zenvebexSDK;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Parcelable;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import com.radiusnetworks.ibeacon.BleNotAvailableException;
import com.radiusnetworks.ibeacon.IBeacon;
import com.radiusnetworks.ibeacon.IBeaconConsumer;
import com.radiusnetworks.ibeacon.MonitorNotifier;
import com.radiusnetworks.ibeacon.RangeNotifier;
import com.radiusnetworks.proximity.ibeacon.IBeaconManager;
import com.radiusnetworks.proximity.ibeacon.powersave.BackgroundPowerSaver;

import it.zenvebex.zenvebexSDK.data.Beacon;
import it.zenvebex.zenvebexSDK.data.BeaconRule;
import it.zenvebex.zenvebexSDK.data.Content;
import it.zenvebex.zenvebexSDK.data.Event;
import it.zenvebex.zenvebexSDK.data.Proximity;
import it.zenvebex.zenvebexSDK.data.Region;
import it.zenvebex.zenvebexSDK.data.Trace;
import it.zenvebex.zenvebexSDK.listeners.BeaconsListener;
import it.zenvebex.zenvebexSDK.listeners.SetupListener;
import it.zenvebex.zenvebexSDK.receivers.NotificationReceiver;
import it.zenvebex.zenvebexSDK.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static fields hold configuration that must be set before getSharedInstance; instance fields hold
 * the scanning state, queues and timers of the single instance.
 */
public class ZenvebexSDK {
	
	/*
	 * Actions types
	 */
	
	public static final int ACTION_UNDEFINED    = 0x0000000000;
	/**
	 * Public action type codes numbered 0 to 3; none of the methods here compare against them,
	 * since Event.actionType is copied straight from the rule.
	 */
	public static final int ACTION_NONE         = 0x0000000001;
	public static final int ACTION_SHOW_CONTENT = 0x0000000002;
	public static final int ACTION_CUSTOM       = 0x0000000003;
	
	/**
	 * Milliseconds per second; handleDidEnterForRegion also divides by it to turn a millisecond
	 * difference into whole seconds.
	 */
	private static final int TIME_1_SECOND = 1000;
	/**
	 * 60 * 1000 = 60,000 ms, so the remote update interval below is 15 * 60,000 = 900,000 ms.
	 */
	private static final int TIME_1_MINUTE = 60*TIME_1_SECOND;
	
	/**
	 * Timers' intervals
	 */
	// Default remote update interval 
	private static final int REMOTE_UPDATE_INTERVAL = 15 * TIME_1_MINUTE;
	// Interval (in ms) for queued events processing
	private static final int QUEUE_PROCESSING_INTERVAL = 5 * TIME_1_SECOND;
	/**
	 * Trace upload period: 25 * 1000 = 25,000 ms, against 5,000 ms for the event queue.
	 */
	private static final int TRACE_PROCESSING_INTERVAL = 25 * TIME_1_SECOND;
	
	// App related members
	private static ZenvebexSDK sharedInstance       = null;
	/**
	 * Every system service, file and preferences access goes through this, so setApplication must
	 * run before getSharedInstance, which rejects a null value.
	 */
	private static Application application          = null;
	/**
	 * Sent as the "token" form field on every Caller request.
	 */
	private static String APIKEY                    = null;
	/**
	 * When true, getSharedInstance also requires a non-zero icon and a non-null title, and the
	 * enter and rule paths post notifications.
	 */
	private static boolean notificationsEnabled     = false;
	private static int notificationIcon             = 0;
	private static String notificationTitle;
	/**
	 * handleNotificationIntent compares incoming intent actions against these two strings, and
	 * reads the extras back under these two keys.
	 */
	private static final String INTENT_NOTIFICATION_REGION_ACTION = "it.zenvebex.zenvebexSDK.Intent.Notification.Region";
	private static final String INTENT_NOTIFICATION_EVENT_ACTION  = "it.zenvebex.zenvebexSDK.Intent.Notification.Event";
	private static final String INTENT_NOTIFICATION_REGION_EXTRA = "region";
	private static final String INTENT_NOTIFICATION_EVENT_EXTRA = "event";
	
	/**
	 * Copy-on-write because the Timer thread and the beacon callbacks iterate it while the app may
	 * add or remove listeners; each loop walks a snapshot.
	 */
	private CopyOnWriteArrayList<BeaconsListener> listeners;
	private IBeaconManager beaconManager;
	/**
	 * Created only when BLE is available, after checkAvailability succeeds.
	 */
	private BackgroundPowerSaver powersaver;

	// Regions
	private ArrayList<Region> regions;
	/**
	 * Guards cache load and save and the setRegions swap; getRegions synchronizes on the instance,
	 * which is a separate lock.
	 */
	private final ReentrantLock regionsLock = new ReentrantLock(); 
	// Beacon contents
	private ArrayList<Content> contents;
	// Contents to be delivered onEnter callback run
	private Timer queuedEventsTimer;
	/**
	 * Filled by updateBeaconProximity on the ranging callback and drained every 5 s by the event
	 * Timer, both under queuedEventsLock.
	 */
	private ArrayList<Event> queuedEvents;
	private final ReentrantLock queuedEventsLock = new ReentrantLock(); 
	// Traces to be sent
	private Timer queuedTracesTimer;
	/**
	 * Guarded by synchronizing on the list object itself in queueTrace and handleTraceTimer, not
	 * by a ReentrantLock.
	 */
	private ArrayList<Trace> queuedTraces;
	// Remote update timer
	private Timer remoteUpdateTimer;
	// User's badge
	private String badge;
	// Timestamp date formatter
	private SimpleDateFormat tsDateFormatter;
	
	/**
	 * Stays false when checkAvailability throws; startSetup then reports an error instead of
	 * loading anything.
	 */
	private Boolean deviceSupported = false;
	
	
	/**
	 * A null error means success; loadContents and loadRegions also pass null when offline, so
	 * setup continues with whatever the cache held.
	 */
	private interface CompletionListener {
		void onComplete(Error error);
	}

	/**
	 * Posts url-encoded form fields to endpoint/component/function, parses the JSON reply on the
	 * background thread, and hands the result to the listener in onPostExecute; like any
	 * AsyncTask, one instance can be executed only once.
	 */
	protected static class Caller extends AsyncTask<Void, Integer, Caller.CallResult> {
		private String component;
		private String function;
		private HashMap<String, String> arguments;
		private onResultListener listener = null;
		
		/**
		 * arguments may be null (only the token is sent then); listener must be non-null, because
		 * onPostExecute calls it without a check.
		 */
		public Caller(String component, String function, HashMap<String, String> arguments, onResultListener listener) {
			this.component = component;
			this.function = function;
			this.arguments = arguments;
			this.listener = listener; 
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected CallResult doInBackground(Void... params) {
			// A default CallResult has code 0, which reads as success, so it is either replaced or
			// has its code set in the catch block below.
			CallResult result = new CallResult();
			try {
				// For example, component "event" and function "getcontents" give
				// "<endpoint>/event/getcontents", with the endpoint taken from getEndpoint on each
				// call.
				String path = MessageFormat.format("{0}/{1}/{2}", ZenvebexSDK.getEndpoint(), component, function);
				DefaultHttpClient httpClient = new DefaultHttpClient();
				HttpPost postData = new HttpPost(path);
				
				ArrayList<NameValuePair> requestValues = new ArrayList<NameValuePair>();
				// The token always goes first; the caller's entries follow in HashMap iteration
				// order.
				requestValues.add(new BasicNameValuePair("token", ZenvebexSDK.getApikey()));				
				if (arguments != null) {
					for(Map.Entry<String,String> entry : arguments.entrySet()) {
						requestValues.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
					}					
				}
								
				postData.setEntity(new UrlEncodedFormEntity(requestValues));
				HttpResponse response = httpClient.execute(postData);
				// The body is decoded as UTF-8 and parsed by the CallResult constructor, which
				// sorts success from failure.
				String responseString = EntityUtils.toString(response.getEntity(), "utf-8");   
				result = new CallResult(responseString);
			} catch(Exception e) {
				result.code = CallResult.ERROR_GENERIC;
				result.message = e.getLocalizedMessage();
			}
			return result;
		}

		@Override
		protected void onPostExecute(CallResult result) {
			super.onPostExecute(result);
			// Runs on the main thread. On success only the "data" member of the reply is passed
			// on; opt yields null when it is absent.
			if (result.isError())
				listener.onFailure(result);
			else {
				listener.onSuccess(result.data.opt("data"));
			}
		}
		
		protected interface onResultListener {
			public void onSuccess(Object result);
			public void onFailure(CallResult error);
		}
		
		/**
		 * code 0 means success; any other value, whether sent by the server or set locally, counts
		 * as failure.
		 */
		protected static class CallResult {
			public static final int ERROR_NONE = 0;
			public static final int ERROR_GENERIC = 1;			
			public int code;
			public String message;
			public JSONObject data;
			
			public CallResult() {
			}
			
			/**
			 * A reply without a "code" member gets optInt's default of 0 and counts as success.
			 * data is set only on success, so failed results keep it null. A body that is not a
			 * JSON object becomes ERROR_GENERIC.
			 */
			public CallResult(String jsonString) {
				try
				{
					JSONObject jsonObject = new JSONObject(jsonString);
					this.code = jsonObject.optInt("code");
					this.message = jsonObject.optString("message");
					if (!isError())
						this.data = jsonObject; 
				} catch (Exception e) {
					code = ERROR_GENERIC;
					message = e.getLocalizedMessage();
				}
			}
			
			public Boolean isError() {
				return (this.code != ERROR_NONE);
			}
		}
	}
	
	/**
	 * Callback to get SharedInstance. Every time it's called the same shared instance is returned.
	 * @return ZenvebexSDK shared instance
	 * @throws IllegalArgumentException
	 */
	public synchronized static ZenvebexSDK getSharedInstance() throws IllegalArgumentException {
		
		// The checks run on every call, not just the first, so clearing the application or key
		// later makes later calls throw too.
		if (application == null) {
			throw new IllegalArgumentException("Uninitialized context. Initialize() method must be called first.");			
		}
		
		if (APIKEY == null) {
			throw new IllegalArgumentException("Apikey not set. Initialize() method must be called first");			
		}

		if(notificationsEnabled) {
			// An icon resource of 0 counts as unset.
			if (notificationIcon == 0)
				throw new IllegalArgumentException("notificationsEnabled has been set, but a notificationIcon has not been provided");
			if (notificationTitle == null)
				throw new IllegalArgumentException("notificationsEnabled has been set, but a notificationTitle has not been provided");
		}
		
		// The instance is created lazily under the class lock that the synchronized static method
		// holds, so concurrent first calls still build only one.
		if (sharedInstance == null) {
			sharedInstance = new ZenvebexSDK();
		}
		return sharedInstance;
	}
	
	@Override
	protected Object clone() throws CloneNotSupportedException {
		// Refusing clone keeps the shared instance the only one.
		throw new CloneNotSupportedException("Clone is not allowed.");
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		Log.i("ZenvebexSDK finalize");
		// Saves regions and contents one last time when the instance is collected.
		writePersistentCache();
	}

	/**
	 * Collections and timers are created before the BLE check, so an unsupported device still gets
	 * non-null lists; regions is left to loadPersistentCache or to getRegions' lazy creation.
	 */
	private ZenvebexSDK() {
		this.tsDateFormatter    = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		this.remoteUpdateTimer  = new Timer();
		this.queuedEventsTimer  = new Timer();
		this.queuedTracesTimer  = new Timer();

		Log.d("Initializing ZenvebexSDK");
		this.contents = new ArrayList<Content>();
		this.queuedEvents = new ArrayList<Event>();
		this.queuedTraces = new ArrayList<Trace>();
		this.listeners = new CopyOnWriteArrayList<BeaconsListener>();
		
		this.beaconManager    = IBeaconManager.getInstanceForApplication(getApplication());
		try {
			this.beaconManager.checkAvailability();			
		} catch(BleNotAvailableException ex) {
			// Returning here leaves deviceSupported false and skips the power saver, service
			// binding and cache load.
			return;			
		}

		this.deviceSupported = true;
		this.powersaver = new BackgroundPowerSaver(getApplication());
	    // Turns off the beacon library's debug logging through its static flag.
	    IBeaconManager.LOG_DEBUG = false;
	    // The consumer forwards binding to the Application; once the service connects,
	    // onBeaconServiceConnect installs the range and monitor notifiers.
	    beaconManager.bind(new IBeaconConsumer() {
	        @Override
	        public void unbindService(ServiceConnection connection) {
	        	getApplication().unbindService(connection);
	        }
	        
	        @Override
	        public void onIBeaconServiceConnect() {
	            onBeaconServiceConnect();
	        }

	        @Override
	        public Context getApplicationContext() {
	            return getApplication().getApplicationContext();
	        }
	        
	        @Override
	        public boolean bindService(Intent intent, ServiceConnection connection, int mode) {
	            return getApplication().bindService(intent, connection, mode);
	        }
	    });
	    
	    // Cached regions and contents make lookups work, and give offline setup data, before any
	    // network load completes.
	    loadPersistentCache();
	}
	
	/**
	 * Method to start library setup. 
	 * @param listener SetupListener called to setup completion
	 * @see SetupListener
	 */
	public void startSetup(final SetupListener listener) {
		
		if (!this.deviceSupported) {
			// The error is delivered synchronously, before startSetup returns.
			listener.onSetupError(new Error("iBeacon Monitoring not supported by this device"));
		} else {
			if ((this.getBadge() == "") && (isNetworkAvailable())) {
				// The badge request runs alongside content loading rather than before it. A result
				// is saved through setBadge; a failure is ignored, so traces go out with whatever
				// badge is currently held.
				Caller getBadgeTask = new Caller("security", "getbadge", null, new Caller.onResultListener() {
					public void onSuccess(Object result) {
						String badge = ((JSONObject)result).optString("badge");
						ZenvebexSDK.this.setBadge(badge);
					}
					
					public void onFailure(Caller.CallResult error) {
					}
					
				});
				getBadgeTask.execute();
			}
			
			// Contents load first, then regions; an error at either stage is passed to the
			// listener, and no timers or monitoring start.
			loadContents(new CompletionListener() {
				@Override
				public void onComplete(Error error) {
					if (error != null) {
						listener.onSetupError(error);
					} else {
						loadRegions(new CompletionListener() {
							@Override
							public void onComplete(Error error) {
								if (error != null) {
									listener.onSetupError(error);
								} else {
									// The trace timer starts before monitoring, so traces queued
									// by the first enter or ranging callbacks get uploaded. The
									// remote update timer then fires at once, reloading both lists
									// again before the 15-minute cycle.
									startProcessingTraces();
									startMonitoringRegions();
									startEventQueueProcessing();
									startRemoteUpdate();
									listener.onSetupComplete();
									// Writes the freshly loaded lists after the listener has been
									// told that setup completed.
									writePersistentCache();
								}
							}						
						});
					}
				}
			});
		}
		
	}

	/**
	 * Reads regions, then contents. If either read fails, both fields are reset to empty lists,
	 * even when the regions file was read. On a first launch, for example, the missing file throws
	 * FileNotFoundException and both lists start empty.
	 */
	private void loadPersistentCache() {
		this.regionsLock.lock();
		
		Boolean success = false;
		try {
			FileInputStream regionFIS = getApplication().openFileInput("RegionsStorage");
			ObjectInputStream regionOIS = new ObjectInputStream(regionFIS);
			// The cast is unchecked; element types are checked only when the list is used.
			ArrayList<Region> regions = (ArrayList<Region>)regionOIS.readObject();
			regionOIS.close();
			regionFIS.close();
			this.regions = regions;

			FileInputStream contentsFIS = getApplication().openFileInput("ContentsStorage");
			ObjectInputStream contentsOIS = new ObjectInputStream(contentsFIS);
			ArrayList<Content> contents = (ArrayList<Content>)contentsOIS.readObject();
			contentsOIS.close();
			contentsFIS.close();
			this.contents = contents;
			
			success = true;
		} catch (FileNotFoundException e) {
			Log.e("loadPersistentCache FileNotFoundException: " + e.getLocalizedMessage());
		} catch (ObjectStreamException e) {
			Log.e("loadPersistentCache ObjectStreamException: " + e.getLocalizedMessage());
		} catch (IOException e) {
			Log.e("loadPersistentCache IOException: " + e.getLocalizedMessage());
		} catch (ClassNotFoundException e) {
			Log.e("loadPersistentCache ClassNotFoundException: " + e.getLocalizedMessage());
		} finally {
			if(success)
				Log.i("loadPersistentCache completed successfully");
			else {
				this.regions = new ArrayList<Region>();
				this.contents = new ArrayList<Content>();
				Log.i("loadPersistentCache completed with errors");
			}
		}
		
		// The lock is released after the finally block, once the fields hold either the read lists
		// or fresh empty ones.
		this.regionsLock.unlock();
	}

	/**
	 * Serializes the region list (through getRegions, so never null) and the contents list to
	 * private files. It runs after setup, on every enter and exit, on every 5 s event pass, on
	 * each remote update and in finalize. The lock is released in finally even when writing fails.
	 */
	private void writePersistentCache() {
		this.regionsLock.lock();
		
		Boolean success = false;
		try {
			// MODE_PRIVATE replaces any existing file content.
			FileOutputStream regionsFOS = getApplication().openFileOutput("RegionsStorage", Context.MODE_PRIVATE);
			ObjectOutputStream regionsOOS = new ObjectOutputStream(regionsFOS);
			regionsOOS.writeObject(getRegions());
			regionsOOS.close();
			regionsFOS.close();
			
			FileOutputStream contentsFOS = getApplication().openFileOutput("ContentsStorage", Context.MODE_PRIVATE);
			ObjectOutputStream contentsOOS = new ObjectOutputStream(contentsFOS);
			contentsOOS.writeObject(this.contents);
			contentsOOS.close();
			contentsFOS.close();
			success = true;
		} catch (FileNotFoundException e) {
			Log.e("writePersistentCache Error: " + e.getLocalizedMessage());
		} catch (IOException e) {
			Log.e("writePersistentCache Error: " + e.getLocalizedMessage());
		} finally {
			if(success)
				Log.i("writePersistentCache completed successfully");
			else
				Log.i("writePersistentCache completed with errors");
			this.regionsLock.unlock();
		}
	}
	
	/**
	 * Runs when the beacon service connects. Results for unknown UUIDs, or for major/minor pairs
	 * not defined in the matching region, are dropped.
	 */
	private void onBeaconServiceConnect() {
		this.beaconManager.setRangeNotifier(new RangeNotifier() {

			@Override
			public void didRangeBeaconsInRegion(Collection<IBeacon> rbeacons, com.radiusnetworks.ibeacon.Region rregion) {
				
				// Region lookup ignores case in the proximity UUID.
				Region jtregion = getRegionWithUUID(rregion.getProximityUuid());
				if (jtregion != null) {
					for(IBeacon rbeacon : rbeacons) {					
						Beacon jtbeacon = jtregion.getBeacon(rbeacon.getMajor(), rbeacon.getMinor());
						if (jtbeacon != null) {
							int proximity = Proximity.fromProximity(rbeacon.getProximity());
							// UNKNOWN readings are discarded before they reach the average, and
							// the accuracy is updated only for known readings.
							if (proximity != Proximity.UNKNOWN) {
								jtbeacon.setAccuracy(rbeacon.getAccuracy());
								updateBeaconProximity(jtregion, jtbeacon, proximity);
							}
						}
							
					}
				}
				
			}
			
		});
		
		this.beaconManager.setMonitorNotifier(new MonitorNotifier() {

			@Override
			public void didExitRegion(com.radiusnetworks.ibeacon.Region region) {
				// The lookup may return null; the enter and exit handlers then only write the
				// cache.
				Region jtregion = getRegionWithUUID(region.getProximityUuid());
				handleDidExitForRegion(jtregion);
			}

			@Override
			public void didEnterRegion(com.radiusnetworks.ibeacon.Region region) {
				Region jtregion = getRegionWithUUID(region.getProximityUuid());
				handleDidEnterForRegion(jtregion);
			}

			@Override
			public void didDetermineStateForRegion(int state, com.radiusnetworks.ibeacon.Region region) {
				// The state is only logged, not acted on.
				Log.d(MessageFormat.format("didDetermineStateForRegion {0} : {1}", region.getProximityUuid(), state));
			}
			
		});
				
	}
	
	/**
	 * Offline, it reports success and keeps the current contents. On success the list is replaced
	 * by a new one rather than cleared, so code already iterating the old list keeps iterating the
	 * old list.
	 */
	private void loadContents(final CompletionListener complete) {

		if (!isNetworkAvailable()) {
			complete.onComplete(null);
		} else {
			// Create an async task to fetch contents list
			Caller getContentsTask = new Caller("event", "getcontents", null, new Caller.onResultListener() {

				public void onSuccess(Object result) {
					JSONArray items = ((JSONObject)result).optJSONArray("contents");
					ZenvebexSDK.this.contents = new ArrayList<Content>();
					for (int i = 0; i < items.length(); i++) {
						ZenvebexSDK.this.contents.add(new Content(items.optJSONObject(i)));
					}
					Log.d(MessageFormat.format("loadContents : {0} contents loaded.", contents.size()));
					// complete is null-checked here but not in the offline branch above.
					if (complete != null)
						complete.onComplete(null);
				}

				public void onFailure(Caller.CallResult error) {
					if (complete != null)
						complete.onComplete(new Error(error.message));
				}

			});
			getContentsTask.execute();
		}
	}

	/**
	 * Builds a fresh Region list from the server reply. For each new region that equals a previous
	 * one, copy(source) carries over whatever Region.copy takes from the old object, so that state
	 * survives a refresh.
	 */
	private void loadRegions(final CompletionListener complete) {
		
		if (!isNetworkAvailable()) {
			complete.onComplete(null);
		} else {
			// Fetch beacons' definition
			Caller getBeaconsTask = new Caller("event", "getbeacons", null, new Caller.onResultListener() {
				public void onSuccess(Object result) {
					JSONArray items = ((JSONObject)result).optJSONArray("regions");
					ArrayList<Region> list = new ArrayList<Region>();
					for (int i=0; i < items.length(); i++) {
						Region region = new Region(items.optJSONObject(i));
						
						for (Region source: getRegions()) {
							if (region.equals(source)) {
								region.copy(source);
							}
						}
						
						list.add(region);
					}
					// The new list is swapped in under regionsLock in one reference assignment.
					setRegions(list);
						
					Log.d(MessageFormat.format("loadRegions : {0} regions loaded.", getRegions().size()));
					if (complete != null)
						complete.onComplete(null);
				}
				
				public void onFailure(Caller.CallResult error) {
					if (complete != null)
						complete.onComplete(new Error(error.message));
				}
			});
			getBeaconsTask.execute();		
		}
	}

	/**
	 * Iterates this.regions directly. A failure to start monitoring or ranging one region is
	 * logged, and the loop moves on to the next region. The method is called again after every
	 * remote update.
	 */
	private void startMonitoringRegions() {
		
		for(Region region : this.regions) {
			// Null major and minor match every beacon with this UUID. For example, UUID "abc"
			// gives the unique id "it.zenvebex.Region.abc".
			com.radiusnetworks.ibeacon.Region clregion = new com.radiusnetworks.ibeacon.Region("it.zenvebex.Region." + region.getUUID(), region.getUUID(), null, null);
			Log.d("Start monitoring " + clregion.getProximityUuid());
			try {
				this.beaconManager.startMonitoringBeaconsInRegion(clregion);
			} catch (RemoteException e) {
				Log.e(e.getLocalizedMessage());
				e.printStackTrace();
			}
			
			Log.d("Start ranging " + clregion.getProximityUuid());
			try {
				this.beaconManager.startRangingBeaconsInRegion(clregion);
			} catch (RemoteException e) {
				Log.e(e.getLocalizedMessage());
				e.printStackTrace();
			}
		}		
	}

	private void startRemoteUpdate() {
		
		// Delay 0, then every 900,000 ms; a Timer runs tasks one after another on its single
		// thread.
		this.remoteUpdateTimer.schedule(new TimerTask() {			
			@Override
			public void run() {
				handleRemoteUpdate();
			}
		}, 0, ZenvebexSDK.REMOTE_UPDATE_INTERVAL);
	}

	/**
	 * Runs on the Timer thread. A content error is ignored and regions load anyway; the cache
	 * write and the restart of monitoring happen whatever the outcome.
	 */
	private void handleRemoteUpdate() {
		if (!isNetworkAvailable()) {
			return;
		}

		Log.d("Executing RemoteUpdateTask");

		// Load contents sequentially
		loadContents(new CompletionListener() {
			
			@Override
			public void onComplete(Error error) {
				loadRegions(new CompletionListener() {
					@Override
					public void onComplete(Error error) {
						writePersistentCache();
						startMonitoringRegions();
					}
				});				
			}
		});
	}
	
	private void startEventQueueProcessing() {
		
		// First run immediately, then every 5,000 ms after the previous run.
		this.queuedEventsTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				handleEventQueueProcessing();
			}
			
		}, 0, ZenvebexSDK.QUEUE_PROCESSING_INTERVAL);
		
	}

	/**
	 * Events that no listener consumes stay queued and are offered again every 5 s. With zero
	 * listeners every event counts as consumed and is dropped. Every listener sees each event,
	 * even after an earlier one returned true. With two listeners returning true and false, for
	 * example, the event is consumed and removed.
	 */
	private void handleEventQueueProcessing() {
		this.queuedEventsLock.lock();
		try {
			ArrayList<Event> deleted = new ArrayList<Event>();
			for(Event event : this.queuedEvents) {
				
				// All events are consumed if no listeners available
				Boolean consumed = (this.listeners.size() <= 0);
				
				// An event is considered consumed if at least one listener actually consumed it.
				for(BeaconsListener listener : this.listeners) {
					if (listener.onEvent(event)) {
						consumed = true;
					}
				}

				Log.d(MessageFormat.format("Processed event {0}. Event {1}", event.name, consumed ? "consumed" : "not consumed"));
				
				// Send a trace only if the event was consumed
				if (consumed) {
					// The numeric beacon id is turned into a string and used as the trace
					// identifier.
					queueTrace(Trace.TYPE_TRIGGERED_ACTION_CONSUMED, String.valueOf(event.beaconId), event.ruleId);
					deleted.add(event);
				}
			}
			
			// Removal waits until after the loop, because removing from an ArrayList inside a
			// for-each loop over it throws ConcurrentModificationException.
			this.queuedEvents.removeAll(deleted);
		} finally {
			this.queuedEventsLock.unlock();
		}
		
		// Runs on every pass, even when nothing changed.
		writePersistentCache();
	}
	
	private void setBadge(String badge) {
		this.badge = badge;
		// Stored under the key "badge", which getBadge reads with "" as the default.
		getApplication().getSharedPreferences("it.zenvebex.zenvebexSDK.Preferences", Context.MODE_PRIVATE).edit().putString("badge", badge).apply();
	}
	
	/**
	 * ruleId 0 marks a trace with no rule; handleTraceTimer sends rule_id only when it is greater
	 * than 0. The payload is JSON such as {"os_type":"Android","os_version":"19"} on API 19, with
	 * key order not guaranteed.
	 */
	private void queueTrace(String type, String identifier, Integer ruleId) {
		HashMap<String, String> values = new HashMap<String, String>();
		values.put("os_type", "Android");
		values.put("os_version", String.valueOf(Build.VERSION.SDK_INT));
		JSONObject payload = new JSONObject(values);
		
		synchronized (this.queuedTraces) {
			Trace trace = new Trace(type, identifier, ruleId, payload.toString());
			this.queuedTraces.add(trace);
		}
	}

	protected void startProcessingTraces() {
		// First run immediately, then every 25,000 ms.
		this.queuedTracesTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				handleTraceTimer();
			}
		}, 0, TRACE_PROCESSING_INTERVAL);
	}
	
	protected void stopProcessingTraces() {
		// A cancelled java.util.Timer cannot schedule again, so calling startProcessingTraces
		// after this throws IllegalStateException.
		this.queuedTracesTimer.cancel();
	}

	private void handleTraceTimer() {
		// While offline nothing changes, so traces accumulate until the network returns.
		if (!isNetworkAvailable()) {
			return;
		}
		Log.d("handleTraceTimer");
		// READY traces are marked SENDING and posted. Their callbacks later move them to PROCESSED
		// or back to READY. PROCESSED and ABORTED traces are removed on the next pass, and SENDING
		// ones are left alone.
		synchronized (this.queuedTraces) {
			ArrayList<Trace> deleted = new ArrayList<Trace>();			
			
			for (final Trace trace : this.queuedTraces) {
				
				switch (trace.getState()) {
				case STATE_READY:
					try {
						trace.setState(Trace.State.STATE_SENDING);						
						HashMap<String, String> arguments = new HashMap<String, String>();
						arguments.put("type", trace.getType());
						arguments.put("station", trace.getIdentifier());
						// Both timestamps use the yyyy-MM-dd HH:mm:ss pattern in the device's
						// default time zone: dt is when the trace was made, ts is when it is sent.
						arguments.put("dt", tsDateFormatter.format(trace.getDt()));
						arguments.put("badge", badge);
						arguments.put("ts", tsDateFormatter.format(new Date()));
						if (trace.getRuleId() > 0)
							arguments.put("rule_id", String.valueOf(trace.getRuleId()));
						// Adds the platform's ANDROID_ID for this device.
						arguments.put("device", Settings.Secure.getString(application.getContentResolver(), Settings.Secure.ANDROID_ID));
						arguments.put("payload", trace.getPayload());
						Caller call = new Caller("trace", "put", arguments, new Caller.onResultListener() {
							public void onSuccess(Object result) {
								trace.setState(Trace.State.STATE_PROCESSED);
							}
							public void onFailure(Caller.CallResult error) {
								trace.setState(Trace.State.STATE_READY);
								trace.incErrorCount();
								// A trace is aborted once its error count exceeds 3; going from 3
								// to 4, for example, drops it from the queue on the next pass.
								if (trace.getErrorCount() > 3)
									trace.setState(Trace.State.STATE_ABORTED);
							}
						});
						call.execute();
					} catch(Exception e) {
						// The exception is logged and the loop continues with the next trace.
						Log.e("handleTraceTimer Error: " + e.getLocalizedMessage());
					}
					break;
	
				case STATE_PROCESSED:
				case STATE_ABORTED:
					deleted.add(trace);
					break;
					
				}
			}
			
			if (deleted.size() > 0) {
				Log.d(MessageFormat.format("Processed and removed {0} traces", deleted.size()));
			}
			this.queuedTraces.removeAll(deleted);			
		}		
	}
	
	/**
	 * Linear search that returns the first case-insensitive UUID match, or null.
	 */
	private Region getRegionWithUUID(String uuid) {
		for(Region region : this.getRegions()) {
			if (region.getUUID().equalsIgnoreCase(uuid)) {
				return region;
			}
		}
		return null;
	}

	/**
	 * A repeat enter while already inside is ignored. Otherwise the inside flag and the
	 * REGION_INSIDE trace are set before the timeout and validity checks, so they apply even when
	 * the action is suppressed. The early returns skip the cache write at the end; only a null
	 * region or the full path writes.
	 */
	private void handleDidEnterForRegion(Region region) {
		if (region != null) {
			if (region.isInside()) {
				Log.d("Cancelling didEnterRegion: region already inside");
				return;
			} else {
				region.setInside(true);
				queueTrace(Trace.TYPE_REGION_INSIDE, region.getUUID(), 0);

				Date now = new Date();
				if (region.getLastFiredTime() != null) {
					// Integer division truncates: 119,999 ms gives 119 s. With a timeout of 120,
					// for example, that enter is suppressed.
					long elapsed = (now.getTime() - region.getLastFiredTime().getTime()) / TIME_1_SECOND;
					if (elapsed < region.getTimeout()) {
						Log.d( MessageFormat.format("Cancelling didEnterRegion: {0} seconds since last occurence is less than the timeout value {1}", elapsed, region.getTimeout()));
						return;
					}
				}
				
				// The action fires only while validFrom <= now <= validTo; a null bound leaves
				// that side open.
				if ( (region.getAction().getValidFrom() != null) && (region.getAction().getValidFrom().after(now)) ) {
					Log.d("Cancelling jtbeaconDidEnterRegion: the current time is not within the allowed interval");
					return;
				}

				if ( (region.getAction().getValidTo() != null) && (region.getAction().getValidTo().before(now)) ) {
					Log.d("Cancelling jtbeaconDidEnterRegion: the current time is not within the allowed interval");
					return;
				}
				
				queueTrace(Trace.TYPE_REGION_ENTER, region.getUUID(), region.getAction().getActionId());
				// The last fired time is updated only when the action actually fires, so
				// suppressed enters do not restart the timeout.
				region.setLastFiredTime(now);

				// Propagate event
				for(BeaconsListener listener : this.listeners) {
					listener.onRegionEnter(region);
				}

				// Send notification to user
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					if (notificationsEnabled) {
						if (region.getMessage().length() > 0) {
							this.sendRegionNotification(region);
						}
					}
				}
			}
		}
		writePersistentCache();
	}

	private void handleDidExitForRegion(Region region) {
		if (region != null) {
			// A repeat exit while already outside is ignored and, like the enter path's early
			// returns, skips the cache write.
			if (region.isInside() == false) {
				Log.d("Cancelling didExitRegion: region already outside");
				return;
			} else {
				// Beacons are reset to GONE before listeners hear about the exit.
				// Traces go out as region_outside, then region_exit.
				region.setInside(false);
				queueTrace(Trace.TYPE_REGION_OUTSIDE, region.getUUID(), 0);
				for(Beacon beacon : region.getBeacons()) {
					// The stored average is forced to GONE first, so updateBeaconProximity
					// compares against GONE; whether it then reports a change depends on how
					// Beacon.addProximity averages.
					beacon.setAverageProximity(Proximity.GONE);
					updateBeaconProximity(region, beacon, Proximity.GONE);
				}

				for(BeaconsListener listener : this.listeners) {
					listener.onRegionExit(region);
				}

				queueTrace(Trace.TYPE_REGION_EXIT, region.getUUID(), 0);
			}			
		}
		writePersistentCache();
	}
	
	/**
	 * Compares the averaged proximity before and after adding the reading. If the average moves
	 * from NEAR to FAR, for example, a BEACON_FAR trace is queued, listeners get NEAR to FAR, and
	 * rules triggered by that transition become Events.
	 */
	private void updateBeaconProximity(Region r, Beacon beacon, int proximity) {
		int oldProximity = beacon.getAverageProximity();
		beacon.addProximity(proximity);
		int newProximity = beacon.getAverageProximity();				
		
		// Traces, listener calls and events happen only when the averaged proximity changes, not
		// on every reading.
		if (oldProximity != newProximity) {

			// A change to any other value, UNKNOWN for instance, queues no proximity trace, but
			// listeners are still called.
			switch (newProximity) {
			case Proximity.IMMEDIATE:
				this.queueTrace(Trace.TYPE_BEACON_IMMEDIATE, String.valueOf(beacon.getId()), 0);
				break;
			case Proximity.NEAR:
				this.queueTrace(Trace.TYPE_BEACON_NEAR, String.valueOf(beacon.getId()), 0);
				break;
			case Proximity.FAR:
				this.queueTrace(Trace.TYPE_BEACON_FAR, String.valueOf(beacon.getId()), 0);
				break;
			case Proximity.GONE:
				this.queueTrace(Trace.TYPE_BEACON_GONE, String.valueOf(beacon.getId()), 0);
				break;
			}
			
			Log.d(MessageFormat.format("Beacon {0}-{1}-{2} change proximity from {3} to {4}", r.getUUID(), beacon.getMajor(), beacon.getMinor(), oldProximity, newProximity));
			for(BeaconsListener listener : this.listeners) {
				listener.onBeaconProximityChange(beacon, oldProximity, newProximity);
			}
			
			// Generate events based on rules triggered by the current transition
			ArrayList<BeaconRule> rules = beacon.getTriggeredRules(oldProximity, newProximity);			
			ArrayList<Event> events = new ArrayList<Event>();
			for (BeaconRule rule : rules) {

				// Create a new event
				Event event = new Event();
				event.beaconId = beacon.getId();
				event.ruleId = rule.getId();
				event.name = beacon.getName();
				event.actionType = rule.getActionType();
				// startProximity takes the new average and endProximity the raw reading, so the
				// two can be equal.
				event.startProximity = beacon.getAverageProximity();
				event.endProximity = proximity;
				event.payload = rule.getPayload();
				events.add(event);
				// One TRIGGERED_ACTION trace is queued per triggered rule, whether or not any
				// listener later consumes the event.
				this.queueTrace(Trace.TYPE_TRIGGERED_ACTION, String.valueOf(beacon.getId()), rule.getId());
				//Send notification to user
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					if (notificationsEnabled) {
						if(rule.getMessage().length() > 0) {
							this.sendEventNotification(event, rule.getMessage());
						}
					}
				}
				
			}

			// Add events to events' queue (to be processed in another thread, to avoid blocking scanning)
			queuedEventsLock.lock();
			try {
				this.queuedEvents.addAll(events);
			} finally {
			    queuedEventsLock.unlock();
			}
			
		}		
	}
		
	/**
	 * FLAG_UPDATE_CURRENT with event.hashCode() as the request code updates the extras of a
	 * matching pending intent. Notifying with ruleId as the id makes a newer notification for the
	 * same rule replace the older one. handleNotificationIntent reads the event back with
	 * getParcelableExtra.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void sendEventNotification(Event event, String message) {
		// Create the receiver intent
		Intent intent = new Intent(application, NotificationReceiver.class);
		intent.setAction(INTENT_NOTIFICATION_EVENT_ACTION);
		intent.putExtra(INTENT_NOTIFICATION_EVENT_EXTRA, event);
		
		PendingIntent pendingIntent = PendingIntent.getBroadcast(application, event.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(application);
		builder.setAutoCancel(true);
		builder.setSmallIcon(notificationIcon);
		builder.setContentTitle(notificationTitle);
		builder.setContentText(message);
		builder.setContentIntent(pendingIntent);
		Notification notification = builder.build();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		NotificationManager notificationManager = (NotificationManager)application.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(event.ruleId, notification);
		// Queued once the notification is posted.
		queueTrace(Trace.TYPE_TRIGGERED_ACTION_PUSHED, String.valueOf(event.beaconId), event.ruleId);
	}

	/**
	 * The UUID hash is the request code, and the UUID tag with id 0 is the notification key, so
	 * re-entering a region replaces its earlier notification.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void sendRegionNotification(Region region) {
		// Create intent
		Intent intent = new Intent(application, NotificationReceiver.class);
		intent.setAction(INTENT_NOTIFICATION_REGION_ACTION);		
		// The cast selects the Parcelable overload of putExtra, matching getParcelableExtra in
		// handleNotificationIntent.
		intent.putExtra(INTENT_NOTIFICATION_REGION_EXTRA, (Parcelable) region);
		
		PendingIntent pendingIntent = PendingIntent.getBroadcast(application, region.getUUID().hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(application);
		builder.setAutoCancel(true);
		builder.setSmallIcon(notificationIcon);
		builder.setContentTitle(notificationTitle);
		builder.setContentText(region.getMessage());
		builder.setContentIntent(pendingIntent);

		Notification notification = builder.build();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		NotificationManager notificationManager = (NotificationManager)application.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(region.getUUID(), 0, notification);
		queueTrace(Trace.TYPE_REGION_ENTER_PUSH, region.getUUID(), region.getAction().getActionId());		
	}

	private void setRegions(ArrayList<Region> list) {
		this.regionsLock.lock();
		try {
			// Only the reference is swapped; callers that already hold the old list keep it.
			this.regions = list;
		} finally {
			this.regionsLock.unlock();
		}
	}

	// Start static methods
	
	/**
	 * Method to get a reference to public instance of Application. It's used by other SDK components not directly referenced by developer.
	 * @return An instance of Application object
	 */
	private static Application getApplication() {
		return application;
	}
	
	/**
	 *  Method to set SDK Application (required).  
	 * @param application an instance of Application
	 */
	public static void setApplication(Application application) {
		// Must be called before getSharedInstance.
		ZenvebexSDK.application = application;
	}

	/**
	 *  Method to set Zenvebex API key (required). 
	 * @param key Zenvebex API key 
	 */
	public static void setApiKey(String key) {
		// Read on each request through getApikey, so changing it affects later calls.
		ZenvebexSDK.APIKEY = key;
	}

	public static String getApikey() {
		return APIKEY;
	}

	public String getBadge() {
		// Loaded from preferences once, with "" when nothing has been saved; later calls return
		// the cached field.
		if (this.badge == null) {
			this.badge = getApplication().getSharedPreferences("it.zenvebex.zenvebexSDK.Preferences", Context.MODE_PRIVATE).getString("badge", "");
		}
		return this.badge;
	}
	
	/**
	 * Method used to set notification module enabled/disabled. Before enabling notification requested information must be provided with setNotificationTitle and setNotificationIcon calls.
	 * @param enabled Notification module state
	 * @see setNotificationTitle
	 * @see setNotificationIcon
	 */
	public static void setNotificationsEnabled(boolean enabled) {
		// Enabling without an icon and title makes getSharedInstance throw.
		notificationsEnabled = enabled;
	}

	/**
	 * Method to get the notification module state.
	 * @return Module state
	 */
	public static boolean getNotificationsEnabled() {
		return notificationsEnabled;
	}

	/**
	 * Method to set notification title. It's mandatory to call this method before activating notification module. 
	 * @param title String
	 */
	public static void setNotificationTitle(String title) {
		notificationTitle = title;
	}
	
	/**
	 * Method to set notification icon. It's mandatory to call this method before activating notification module. 
	 * @param icon int, image resource
	 */
	public static void setNotificationIcon(int icon) {
		notificationIcon = icon;
	}
	
	public ArrayList<Content> getContents() {
		// Returns the live list, which a refresh replaces rather than changes.
		return contents;
	}
	
	public Content getContent(int contentId) {
		// Linear search by id; null when there is no match.
		for (Content content : contents) {
			if (content.getId() == contentId) {
				return content;
			}
		}		
		return null;
	}
	
	public synchronized ArrayList<Region> getRegions() {
		// Creates an empty list on demand, so callers never get null.
		if(regions == null)
			regions = new ArrayList<Region>();
		return regions;
	}
	
	public static String getEndpoint() {
		// The JVM system property "zenvebex.endpoint" overrides the built-in endpoint, and it is
		// read on every call.
		return System.getProperty("zenvebex.endpoint", ENDPOINT);
	}
	
	private static final String ENDPOINT = "https://app.sdk-vendor.example";
	
	/**
	 * Method to register a BeaconListener to process events and notifications.
	 * @see BeaconsListener
	 */
	public void addBeaconsListener(BeaconsListener listener) {
		// Duplicates, judged by equals, are not added a second time.
		if (this.listeners.contains(listener))
			Log.d("Listener already added");			
		else
			this.listeners.add(listener);		
	}

	/**
	 * Method to remove a BeaconListener.
	 * @see BeaconsListener
	 */
	public void removeBeaconsListener(BeaconsListener listener) {
		if (this.listeners.contains(listener))
			this.listeners.remove(listener);
		else
			Log.w("Listener not found");
	}

	public static Boolean inBackground()  {
		// Looks only at the top running task. It returns true when that task's activity belongs to
		// another package; an empty task list or a SecurityException gives false.
		ActivityManager systemService = (ActivityManager) getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		try {
			List<ActivityManager.RunningTaskInfo> runningTaskInfo = systemService.getRunningTasks(1);	
			if(!runningTaskInfo.isEmpty()) {
				ComponentName topActivity = runningTaskInfo.get(0).topActivity;
				if (topActivity.getPackageName().equals(application.getPackageName())== false) {
					return true;
				}
			}	
		} catch(SecurityException e) {
			return false;		
		}
	
		return false;
	}

	public boolean isNetworkAvailable() {
		// Needs an active network that is both available and connected. Any exception returns
		// true, so network calls are then attempted anyway.
		ConnectivityManager cm = (ConnectivityManager) getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		try {
	        return ((cm.getActiveNetworkInfo() != null) && (cm.getActiveNetworkInfo().isAvailable()) && (cm.getActiveNetworkInfo().isConnected()));			
		} catch (Exception ex) {
			return true;
		}
	}
	
	public void handleNotificationIntent(Intent intent) {
		// Meant for the intents posted by the two notification methods. The action strings select
		// region or event handling, queue the matching PUSH_OPENED trace, and forward the region
		// or event to every listener.
		if (intent.getAction().equals(INTENT_NOTIFICATION_REGION_ACTION)) {
			Region region = intent.getParcelableExtra(INTENT_NOTIFICATION_REGION_EXTRA);
			if (region != null) {
				this.queueTrace(Trace.TYPE_REGION_PUSH_OPENED, region.getUUID(), region.getAction().getActionId());
				for(BeaconsListener listener : this.listeners) {
					listener.onRegionEnterNotification(region);
				}
			}
		}
		
		if (intent.getAction().equals(INTENT_NOTIFICATION_EVENT_ACTION)) {
			Event event = intent.getParcelableExtra(INTENT_NOTIFICATION_EVENT_EXTRA);
			if (event != null) {
				this.queueTrace(Trace.TYPE_TRIGGERED_ACTION_PUSH_OPENED, String.valueOf(event.beaconId), event.ruleId);				
				for(BeaconsListener listener : this.listeners) {
					listener.onEventNotification(event);
				}
			}
		}
		
	}

}
