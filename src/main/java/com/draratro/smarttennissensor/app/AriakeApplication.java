/*
 * Sets up process-wide state when the app starts and serves it to the rest of the program through
 * static and instance members. onCreate installs the crash handler and log file, stores the
 * application context in a static field, binds to AriakeService, migrates stored preferences and
 * data when the installed version code differs from the stored one, registers broadcast receivers,
 * and may start the service. Listeners register here to hear when the service binding connects and
 * when device storage goes low or recovers. The server information list is kept in a static memory
 * cache backed by a JSON file, and the static helpers assume onCreate has already assigned the
 * context and sound callout.
 */
package com.draratro.smarttennissensor.app;

import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;

import com.draratro.smarttennissensor.camera.CameraConfig;
import com.draratro.smarttennissensor.camera2.CameraInfo;
import com.draratro.smarttennissensor.data.Country;
import com.draratro.smarttennissensor.data.DayMeta;
import com.draratro.smarttennissensor.data.ShotData;
import com.draratro.smarttennissensor.dataaccess.DataAccessManager;
import com.draratro.smarttennissensor.server.ServerAccessManager;
import com.draratro.smarttennissensor.server.AccountHelper;
import com.draratro.smarttennissensor.server.api.Distribution;
import com.draratro.smarttennissensor.server.exception.ServerAccessException;
import com.draratro.smarttennissensor.server.sync.SyncState;
import com.draratro.smarttennissensor.service.AriakeReceiver;
import com.draratro.smarttennissensor.service.AriakeService;
import com.draratro.smarttennissensor.service.IAriakeService;
import com.draratro.smarttennissensor.service.ServerInformationReceiver;
import com.draratro.smarttennissensor.util.AppLogger;
import com.draratro.smarttennissensor.util.AppPaths;
import com.draratro.smarttennissensor.util.BluetoothState;
import com.draratro.smarttennissensor.util.CrashReportHandler;
import com.draratro.smarttennissensor.util.MigrationUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EventListener;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Application class of the Smart Tennis Sensor application.
 */
public class AriakeApplication extends Application {

	/** The Constant to use to enable/disable debug code. */
	public static final boolean DEBUG = "release".equals("debug");

	/** Application Context. */
	private static Context appContext;

	/** The list of information items. */
	private static List<Distribution> informationItemList;

	/** Sound callout helper. */
	private static ShotSoundCallout appPreferences;

	/**
	 * Starts false, so isStorageOk reports true until a storage-low broadcast arrives; only
	 * storageReceiver changes it.
	 */
	private static boolean storageLow = false;
	/**
	 * Static, so listeners outlive any one caller; each list is locked on itself whenever it is
	 * read or changed.
	 */
	private static ArrayList<ServiceListener> serviceListeners = new ArrayList<>();
	private static ArrayList<StorageListener> storageListeners = new ArrayList<>();
	private WearManager notificationManager;
	private AriakeReceiver bluetoothReceiver;
	private ServerInformationReceiver serverInformationReceiver;
	/**
	 * True only while a bindService call succeeded and the connection has not been lost;
	 * onTerminate unbinds only when it is set.
	 */
	private boolean serviceBound = false;
	/**
	 * Stays null until onServiceConnected runs, so listeners added earlier wait for
	 * notifyServiceConnected instead of being called at once.
	 */
	private IAriakeService ariakeService = null;

	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Wraps the raw binder in the IAriakeService interface so callers use typed methods
			// rather than raw transactions.
			ariakeService = IAriakeService.Stub.asInterface(service);
			// Hands the service to every listener registered so far; later listeners get it
			// directly in addServiceListener.
			notifyServiceConnected();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Clearing serviceBound here as well keeps onTerminate from unbinding a connection
			// that no longer exists.
			ariakeService = null;
			serviceBound = false;
		}
	};

	BroadcastReceiver storageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Other actions are ignored, so only the two storage actions registered in onCreate
			// change the flag.
			if (Intent.ACTION_DEVICE_STORAGE_LOW.equals(intent.getAction())) {
				storageLow = true;
				// The flag is set before notifying so listeners that call isStorageOk see the new
				// state.
				notifyStorageState();
			} else if (Intent.ACTION_DEVICE_STORAGE_OK.equals(intent.getAction())) {
				storageLow = false;
				notifyStorageState();
			}
		}
	};

	/**
	 * Clear information item list.
	 */
	public synchronized static void clearInformationItemList() {
		// Safe to call when no file exists; the cache is dropped first so the next load rereads
		// from disk or returns null.
		AppLogger.logDebug("AriakeApplication", "removeInformationItemList");

		// clears the memory cache
		informationItemList = null;

		// deletes permanent storage file
		File f = new File(AppPaths.getServerInformationFile(appContext));
		// The result of delete is not checked, so a failed delete leaves the old file for a later
		// loadInformationItemList to read.
		f.delete();
	}

	/**
	 * Passes the given value to the sound callout.
	 * 
	 * @param flag the value to pass
	 */
	public static void setFlag(int flag) {
		// Relies on onCreate having created the callout; calling this before then throws a
		// NullPointerException.
		appPreferences.enqueueSound(flag);
	}

	/**
	 * Save information item list.
	 * 
	 * @param distributions the distribution list
	 */
	public synchronized static void saveInformationItemList(
			List<Distribution> distributions) {

		// JSON
		JSONArray rootArray = new JSONArray();

		FileOutputStream os = null;
		ByteArrayInputStream is = null;
		try {
			for (Distribution dist : distributions) {
				// Each Distribution is turned into its own JSON object, so the file holds one
				// array with entries in list order.
				rootArray.put(dist.toJson());
			}

			// Creates the parent directory first because FileOutputStream fails when it is
			// missing.
			new File(AppPaths.getServerInfoDir(appContext)).mkdirs();

			File f = new File(AppPaths.getServerInformationFile(appContext));
			os = new FileOutputStream(f);

			// getBytes uses the platform default charset, the same one os.toString uses when
			// loading, so the two stay consistent.
			final String jsonStr = rootArray.toString();
			is = new ByteArrayInputStream(jsonStr.getBytes());

			byte[] buffer = new byte[4096];
			int len;
			// Copies in 4096-byte chunks; read returns -1 at the end, which stops the loop.
			while ((len = is.read(buffer)) > -1) {
				os.write(buffer, 0, len);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Both streams are closed separately so a failure closing one still lets the other
			// close.
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// sets the memory cache
		informationItemList = distributions;
	}

	/**
	 * Set the enabled/disabled flag for the shot sound.
	 * 
	 * @param enabled true to enable, false to disable
	 */
	public static void setEnabled(boolean enabled) {
		// Like setFlag, needs the callout created in onCreate.
		appPreferences.setSoundEnabled(enabled);
	}

	/**
	 * Load information item list.
	 * 
	 * @return the cached or stored list, or null if none is stored
	 */
	public static synchronized List<Distribution> loadInformationItemList() {

		// in memory cache?
		if (informationItemList != null) {
			// Once loaded or saved, the list is served from memory and the file is not read again
			// until clearInformationItemList drops it.
			return informationItemList;
		}

		File f = new File(AppPaths.getServerInformationFile(appContext));
		// Returns null rather than an empty list when nothing has been saved, so callers must
		// handle null.
		if (!f.exists() || !f.isFile()) {
			return null;
		}

		FileInputStream is = null;
		ByteArrayOutputStream os = null;

		try {

			is = new FileInputStream(f);
			os = new ByteArrayOutputStream();

			byte[] buffer = new byte[4096];
			int len;
			while ((len = is.read(buffer)) > -1) {
				os.write(buffer, 0, len);
			}

			final String data = os.toString();
			JSONArray rootObject = new JSONArray(data);
			int elements = rootObject.length();

			// The cache is assigned before parsing the entries, so if parsing throws partway, the
			// entries read so far remain cached and are returned.
			informationItemList = new ArrayList<Distribution>(elements);

			for (int i = 0; i < elements; i++) {
				JSONObject obj = rootObject.getJSONObject(i);
				// Entries are rebuilt through Distribution.fromJson, the counterpart of the toJson
				// used when saving.
				Distribution dist = Distribution.fromJson(obj);
				informationItemList.add(dist);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// Null only if the file could not be opened before the cache was assigned, otherwise the
		// list built above.
		return informationItemList;
	}

	/**
	 * Runs database maintenance and refreshes the server information on a
	 * background thread.
	 */
	public static void syncServerData() {

		new Thread(new Runnable() {

			@Override
			public void run() {

				// Runs off the main thread because migration, orphan file cleanup and the server
				// request can all block.
				DataAccessManager mgr = DataAccessManager.getInstance(appContext);
				// Migration runs before the orphan cleanups so the cleanups work on migrated
				// records.
				mgr.startMigration2();
				mgr.cleanOrphanVideoFiles();
				mgr.cleanOrphanMotionShotFiles();

				ServerAccessManager accessManager = ServerAccessManager
						.getInstance(appContext);
				try {
					// A failed server update is swallowed; the data cleanup above has already run
					// regardless.
					accessManager.updateServerInfo();
				} catch (ServerAccessException ignored) {}
			}
		}).start();
	}

	/**
	 * Enable or disable logging.
	 * 
	 * @param enable true to start logging, false to clean up
	 */
	private void setLoggingEnabled(boolean enable) {
		if (enable) {
			// Log files go under the app's log directory; closeLogFile ends logging when the app
			// releases its resources.
			AppLogger.openLogFile(AppPaths.getLogDir(getApplicationContext()));
		} else {

			AppLogger.closeLogFile();
		}
	}

	public static boolean isStorageOk() {
		return !storageLow;
	}

	/**
	 * Notifies the waiting listeners (if any) that the service just established
	 * the connection.
	 */
	private void notifyServiceConnected() {
		// Listeners are called while the lock is held, so a listener that adds or removes a
		// listener from another thread blocks until the loop ends.
		synchronized (serviceListeners) {
			for (ServiceListener l : serviceListeners) {
				l.onServiceReady(ariakeService);
			}
		}
	}

	private void notifyStorageState() {
		synchronized (storageListeners) {
			for (StorageListener l : storageListeners) {
				// Listeners receive the ok value, the inverse of storageLow.
				l.onStorageStateChanged(!storageLow);
			}
		}
	}

	public void addStorageListener(StorageListener listener) {
		synchronized (storageListeners) {
			storageListeners.add(listener);
		}
		// Called outside the lock with the current state, so a new listener never waits for the
		// next broadcast to learn it.
		listener.onStorageStateChanged(!storageLow);
	}

	public void addServiceListener(ServiceListener listener) {
		synchronized (serviceListeners) {
			serviceListeners.add(listener);
		}
		// If the binding is already connected, the new listener is served at once; otherwise it
		// waits for onServiceConnected.
		if (ariakeService != null) {
			listener.onServiceReady(ariakeService);
		}
	}

	public void removeStorageListener(StorageListener listener) {
		synchronized (storageListeners) {
			storageListeners.remove(listener);
		}
	}

	public void removeServiceListener(ServiceListener listener) {
		synchronized (serviceListeners) {
			serviceListeners.remove(listener);
		}
	}

	public WearManager getNotificationManager() {
		return notificationManager;
	}

	/*
	 * (non-Javadoc) Release the resources.
	 * @see java.lang.Object#finalize()
	 */
	@Override
	protected void finalize() throws Throwable {
		// Undoes the two registerReceiver calls made on this instance in onCreate, then closes the
		// log file.
		unregisterReceiver(bluetoothReceiver);
		unregisterReceiver(serverInformationReceiver);
		setLoggingEnabled(false);
		super.finalize();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Application#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		// Installed first so a crash anywhere in the rest of startup is recorded in the error
		// directory.
		Thread.setDefaultUncaughtExceptionHandler(new CrashReportHandler(
				getApplicationContext(), AppPaths.getErrorDir(getApplicationContext())));

		setLoggingEnabled(true);

		// Must be set before the static helpers and migrations below, which all read appContext.
		appContext = getApplicationContext();

		// connect to the main service
		Intent intent = new Intent(appContext, AriakeService.class);
		// BIND_AUTO_CREATE creates the service if it is not running; the connection result arrives
		// later in serviceConnection.
		serviceBound = appContext.bindService(intent,
				this.serviceConnection, Context.BIND_AUTO_CREATE);

		try {
			PackageInfo info = getPackageManager()
					.getPackageInfo(getPackageName(), 1);
			// A missing stored version code counts as 13, so a fresh install or a very old one
			// runs every migration block below.
			int oldVersionCode = AppPreferences.getIntPref(
					getApplicationContext(),
					AppPreferences.PreferenceKey.PreferencesVersionCode, 13);

			String version = AppPreferences.getStringPref(
					getApplicationContext(),
					AppPreferences.PreferenceKey.PreferencesAppVersion, null);
			// An older build stored a version name instead of a code; it is mapped to 14 or 15 and
			// then erased so this check runs only once.
			if (version != null) {
				if ("1.1.1.5".equals(version)) {
					oldVersionCode = 14;
				} else if ("1.1.2.1".equals(version)) {
					oldVersionCode = 15;
				} else {
					AppLogger.logError("AriakeApplication", "invalid Version Name:"
							+ version);
				}
				AppPreferences.putStringPref(getApplicationContext(),
						AppPreferences.PreferenceKey.PreferencesAppVersion, null);
			}

			int currentVersionCode = info.versionCode;

			// Each block below runs when the stored code is under its threshold, so upgrading from
			// 15 to 25 runs the 16, 19, 21 and 25 blocks and skips the 14 block.
			if (currentVersionCode != oldVersionCode) {
				// migrate preferences
				if (oldVersionCode < 14) {
					String unitOfSpeed = AppPreferences.getStringPref(appContext,
							AppPreferences.PreferenceKey.PreferencesUnitOfSpeed,
							null);
					if (unitOfSpeed != null) {
						// The old unit was stored as "0" for kilometres per hour; any other stored
						// value becomes MPH.
						if ("0".equals(unitOfSpeed)) {
							AppPreferences.putStringPref(appContext,
									AppPreferences.PreferenceKey.PreferencesUnitOfSpeed,
									Country.SpeedUnit.KPH.name());
						} else {
							AppPreferences.putStringPref(appContext,
									AppPreferences.PreferenceKey.PreferencesUnitOfSpeed,
									Country.SpeedUnit.MPH.name());
						}
					}

					String unitOfMetric = AppPreferences.getStringPref(appContext,
							AppPreferences.PreferenceKey.PreferencesUnitOfMetric,
							null);
					if (unitOfMetric != null) {
						// "0" meant metric, giving metres and kilograms; any other value selects
						// yards and pounds.
						if ("0".equals(unitOfMetric)) {
							AppPreferences.putStringPref(appContext,
									AppPreferences.PreferenceKey.PreferencesUnitOfHeight,
									Country.DistanceUnit.METER.name());
							AppPreferences.putStringPref(appContext,
									AppPreferences.PreferenceKey.PreferencesUnitOfWeight,
									Country.WeightUnit.KILOGRAM.name());
						} else {
							AppPreferences.putStringPref(appContext,
									AppPreferences.PreferenceKey.PreferencesUnitOfHeight,
									Country.DistanceUnit.YARD.name());
							AppPreferences.putStringPref(appContext,
									AppPreferences.PreferenceKey.PreferencesUnitOfWeight,
									Country.WeightUnit.PUND.name());
						}
					}
					// The calorie unit is set regardless of whether the other unit preferences
					// existed.
					AppPreferences.putStringPref(appContext,
							AppPreferences.PreferenceKey.PreferencesUnitOfCalorie,
							Country.CalorieUnit.K_CAL.name());
				}

				// migrate shot data
				if (oldVersionCode < 16) {

					DataAccessManager dataAccessManager = DataAccessManager.getInstance(appContext);

					List<ShotData> unuploadedShotDataArray =
							dataAccessManager.getUnuploadedShotData();

					// The impact id is used as a millisecond timestamp and resolved in UTC, so
					// each shot's day follows the UTC calendar.
					Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
					for (ShotData unuploadedShotData : unuploadedShotDataArray) {
						cal.clear();
						cal.setTimeInMillis(unuploadedShotData.getImpactId());
						// Calendar.MONTH is zero-based, with January as 0, and is passed on
						// unchanged.
						DayMeta dayMeta = dataAccessManager.getDayMeta(cal.get(Calendar.YEAR),
								cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
						// A day record is created only when none exists, so shots on the same day
						// share one DayMeta.
						if (dayMeta == null) {
							dayMeta = new DayMeta();
							dayMeta.setDate(unuploadedShotData.getImpactId());
							dataAccessManager.saveDayMetaRecord(dayMeta);
						}
					}

					// Day migration.
					dataAccessManager.migrateUserData();

					// 状態の初期化
					MigrationUtil.resetState(getApplicationContext());
				}

				// server migration
				if (oldVersionCode < 19) {
					// Forces a later sync before the stored day metadata is cleared.
					AppPreferences.putBooleanPref(appContext,
							AppPreferences.PreferenceKey.ForceSyncFlgForDay5_5, true);
					DataAccessManager.getInstance(appContext).clearDayMeta(0L);
				}

				if (oldVersionCode < 21) {
					// ゲストユーザの作成。
					AccountHelper.createGuestId(getApplicationContext());
					AppPreferences.putStringPref(appContext,
							AppPreferences.PreferenceKey.PreferencesMasterRacketListVersionFor3G,
							"0.0.0");
				}

				if (oldVersionCode < 25) {
					// preferenceの型が意味なくintだったので、載せ替えてあげる。
					int oldCameraFacing = AppPreferences.getIntPref(appContext,
							AppPreferences.PreferenceKey.PreferencesCameraFaceSetting,
							-1);
					// -1 is the default when the old int preference is absent, in which case
					// nothing is converted.
					if (oldCameraFacing != -1) {
						CameraInfo.Facing facing =
								CameraConfig.CameraFacing.fromIndex(oldCameraFacing).facing;
						AppPreferences.putStringPref(appContext,
								AppPreferences.PreferenceKey.CameraFaceSetting,
								facing.name());
					}

					// preferenceの型が意味なくintだったので、載せ替えてあげる。
					int oldFrontCameraSize = AppPreferences.getIntPref(appContext,
							AppPreferences.PreferenceKey.PreferencesFrontCameraSetting,
							-1);
					if (oldFrontCameraSize != -1) {
						CameraInfo.Resolution resolution =
								CameraConfig.Resolution.fromIndex(oldFrontCameraSize).videoSize;
						// Front and back sizes are converted the same way, each under its own new
						// key.
						AppPreferences.putStringPref(appContext,
								AppPreferences.PreferenceKey.FrontCameraSize,
								resolution.name());
					}

					// preferenceの型が意味なくintだったので、載せ替えてあげる。
					int oldBackCameraSize = AppPreferences.getIntPref(appContext,
							AppPreferences.PreferenceKey.PreferencesCameraSetting,
							-1);
					if (oldBackCameraSize != -1) {
						CameraInfo.Resolution resolution =
								CameraConfig.Resolution.fromIndex(oldBackCameraSize).videoSize;
						AppPreferences.putStringPref(appContext,
								AppPreferences.PreferenceKey.BackCameraSize,
								resolution.name());
					}
					// 再度同期。
					AppPreferences.putStringPref(appContext,
							AppPreferences.PreferenceKey.PreferencesMasterRacketListVersionFor3G,
							"0.0.0");
				}
				// フラグを載せ替え
				if (AppPreferences.getBooleanPref(appContext,
						AppPreferences.PreferenceKey.PreferencesProfileIsUpdate,
						false)) {
					AppPreferences.putBooleanPref(appContext,
							AppPreferences.PreferenceKey.ProfilePropDirtyFlg,
							true);
					AppPreferences.putStringPref(appContext,
							AppPreferences.PreferenceKey.ProfilePhotoFileSyncStatus,
							SyncState.DIRTY_UPDATE.name());
					AppPreferences.putBooleanPref(appContext,
							AppPreferences.PreferenceKey.PreferencesProfileIsUpdate,
							false);
				}

				// 最後にバージョンコード更新。
				AppPreferences.putIntPref(getApplicationContext(),
						AppPreferences.PreferenceKey.PreferencesVersionCode,
						currentVersionCode);
			}
		} catch (PackageManager.NameNotFoundException ignored) {}

		// Gives the service a reference to this application object.
		AriakeService.setApplication(this);

		// empties temporary directory on startup
		AppPaths.deleteRecursively(AppPaths.getCacheTempDir(appContext));

		// Registered on the application context so storage broadcasts reach storageReceiver for as
		// long as the process lives.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_DEVICE_STORAGE_LOW);
		intentFilter.addAction(Intent.ACTION_DEVICE_STORAGE_OK);
		appContext.registerReceiver(storageReceiver, intentFilter);

		// Assigns the static callout through this, so setFlag and setEnabled work only after this
		// line.
		this.appPreferences = new ShotSoundCallout(this.getApplicationContext());
		this.notificationManager = new WearManager(appContext);

		// Bluetooth Status broadcast receiver.
		this.bluetoothReceiver = new AriakeReceiver();
		IntentFilter btIntent =
				new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(this.bluetoothReceiver, btIntent);

		this.serverInformationReceiver = new ServerInformationReceiver();
		IntentFilter dataIntent =
				new IntentFilter("com.draratro.smarttennissensor.service.ServerInformationBroadcastReceiver.INFORMATION_ACTION");
		registerReceiver(this.serverInformationReceiver, dataIntent);
		// Schedules the alarm that triggers the server information broadcast registered just
		// above.
		ServerInformationReceiver.scheduleServerInfoAlarm(this);

		// Start the service if it is not running yet
		if (BluetoothState.getBluetoothState() == 1) {
			// check service is running.
			ActivityManager manager = (ActivityManager) appContext
					.getSystemService(ACTIVITY_SERVICE);

			boolean isRunning = false;
			// If the ActivityManager is unavailable, the service is not started here.
			if (manager != null) {
				for (ActivityManager.RunningServiceInfo info : manager
						.getRunningServices(Integer.MAX_VALUE)) {
					// if the service is already started.
					if (info.service.getClassName()
							.equals(AriakeService.class.getName())) {
						AppLogger.logDebug("AriakeApplication", "Service is already started. ");
						isRunning = true;
						break;
					}
				}
				if (!isRunning) {
					Intent serviceIntent = new Intent(appContext,
							AriakeService.class);
					serviceIntent.setAction("com.draratro.smarttennissensor.service.AriakeService.EnableBluetooth");

					// From Android 8.0, a background app must use startForegroundService, and the
					// service then has to call startForeground shortly after.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						appContext.startForegroundService(serviceIntent);
					} else {
						appContext.startService(serviceIntent);
					}
					AppLogger.logDebug("AriakeApplication", "Service is not start. ");
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Application#onTerminate()
	 */
	@Override
	public void onTerminate() {

		// disconnect from the service
		if (serviceBound) {
			// Unbinds only a connection that is still live and clears the cached service so no
			// caller keeps using it.
			getApplicationContext().unbindService(serviceConnection);
			serviceBound = false;
			ariakeService = null;
		}
		super.onTerminate();
	}

	/**
	 * Callback for code that needs the bound IAriakeService; see addServiceListener for when it
	 * fires.
	 */
	public interface ServiceListener extends EventListener {
		void onServiceReady(IAriakeService service);
	}

	/**
	 * Callback that receives true when storage is usable and false after a storage-low broadcast.
	 */
	public interface StorageListener extends EventListener {
		void onStorageStateChanged(boolean ok);
	}
}
