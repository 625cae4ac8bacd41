/*
 * Runs AriakeService under Robolectric with the ShadowAthlete shadow installed. setUp saves a
 * sensor registered to a racket, bonds a Bluetooth device with the same address, starts the
 * service with the EnableBluetooth action and binds to it through IAriakeService. Tests drive the
 * service only through that binder and listener stubs, polling with await, which pumps the main
 * looper and ShadowAthlete until a condition holds or about five seconds pass. Covered are
 * connecting and syncing held shots into the database, live monitoring of a synthetic swing,
 * server sync callbacks, a temperature notification and disconnecting when the socket's stream
 * ends.
 */
package com.draratro.smarttennissensor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.AppPreferences;
import com.draratro.smarttennissensor.athlete.ShadowAthlete;
import com.draratro.smarttennissensor.data.MatchInfo;
import com.draratro.smarttennissensor.data.ShotData;
import com.draratro.smarttennissensor.dataaccess.DataAccessManager;
import com.draratro.smarttennissensor.server.exception.ServerAccessException;
import com.draratro.smarttennissensor.spp.SppBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowAthlete.class)
public class AriakeServiceTest {

    private Context context;
    private BluetoothDevice sensor;
    private IAriakeService service;
    /**
     * The service object itself, kept so the end-of-stream test can reach its private fields.
     */
    private AriakeService running;
    /**
     * Synchronized because listener callbacks may run on other threads while await polls the list.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private final List<ShotData> liveShots = Collections.synchronizedList(new ArrayList<ShotData>());

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        AppPreferences.putStringPref(context, AppPreferences.PreferenceKey.AccountKey, "user1");
        // the sensor was registered with a racket before (setup)
        MatchInfo registered = new MatchInfo();
        // The summary matches the bonded device's address below, and notes R001 is what
        // getSensorInfo later reports.
        registered.setTitle("SNS0001A2B3C4");
        registered.setSubtitle("STS-T1");
        registered.setSummary("00:11:22:33:44:55");
        registered.setNotes("R001");
        DataAccessManager.getInstance(context).saveSensorData(registered);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth on and the device bonded, so the service can find the registered sensor once
        // started.
        shadowOf(adapter).setEnabled(true);
        sensor = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(adapter).setBondedDevices(Collections.singleton(sensor));

        // the service is started with EnableBluetooth and bound, as AriakeApplication does
        ServiceController<AriakeService> controller = Robolectric.buildService(AriakeService.class);
        // Registers the service's binder for its component before bindService, so Robolectric
        // hands that binder to onServiceConnected.
        shadowOf((Application) context).setComponentNameAndServiceForBindService(
                new ComponentName(context, AriakeService.class), controller.get().onBind(null));
        running = controller.get();
        controller.create().withIntent(new Intent(context, AriakeService.class)
                .setAction("com.draratro.smarttennissensor.service.AriakeService.EnableBluetooth")).startCommand(0, 1);
        context.bindService(new Intent(context, AriakeService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IAriakeService.Stub.asInterface(binder);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // The connection callback is delivered through the main looper; idling it sets service
        // before any test body runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void await(Callable<Boolean> done) throws Exception {
        // At most 500 rounds of about 10 ms plus pumping, roughly five seconds; each round runs
        // posted main-thread work and ShadowAthlete's pending work before checking again.
        for (int i = 0; i < 500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowAthlete.idle();
            Thread.sleep(10);
        }
        // Checked once more after the loop; on failure the message lists the events seen so far.
        assertTrue("timed out; events " + events, done.call());
    }

    private void awaitState(final int state) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return service.getState() == state;
            }
        });
    }

    /** Pairs and connects, reads the battery, syncs the held shots into the database, then monitors live. */
    @Test
    public void connectSyncAndMonitorThroughTheService() throws Exception {
        // Waits for state 2 before reading the sensor info; device and notes match what setUp
        // registered.
        awaitState(2);
        SensorInfo info = service.getSensorInfo();
        assertEquals(80, info.getBatteryLevel());
        assertEquals(sensor, info.getDevice());
        assertEquals("R001", info.getMatchInfo().getNotes());

        service.addEventListener(new SensorSyncListener.Stub() {
            public void onSyncStarted(int count) { events.add("started " + count); }
            public void onSyncProgress(int total, int progress) { events.add("progress " + progress + "/" + total); }
            public void onSyncCompleted(int count) { events.add("completed " + count); }
            public void onSyncFailed(int reason) { events.add("failed " + reason); }
            public void onSyncCancelled(int err) { events.add("cancelled " + err); }
        });
        // Starts the sync of the three shots the sensor holds; progress is reported once per shot,
        // 1/3 to 3/3.
        service.startCalibration();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return events.contains("completed 3");
            }
        });
        assertEquals("[started 3, progress 1/3, progress 2/3, progress 3/3, completed 3]", events.toString());
        List<ShotData> saved = DataAccessManager.getInstance(context).getShotData(0, Long.MAX_VALUE);
        assertEquals(3, saved.size());
        // After the sync the sensor holds no shots and the service is back in state 2.
        assertEquals(0, ShadowAthlete.storedCount());
        assertEquals(2, service.getState());

        service.addDataListener(new SensorMonitorListener.Stub() {
            public void onMonitorStarted() { events.add("monitor"); }
            public void onMonitorReset() { events.add("reset"); }
            public void onMonitorStopped() { events.add("impact"); }
            public void onMonitorStatusChanged(int status) { events.add("error " + status); }
            public void onImpactData(com.draratro.smarttennissensor.data.ImpactRawData data) { }
            public void onShotData(ShotData data) { liveShots.add(data); }
        });
        // pause moves the service into monitoring, state 4, announced by onMonitorStarted.
        service.pause();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return events.contains("monitor");
            }
        });
        assertEquals(4, service.getState());
        // Twenty rows of six values; only columns 2 and 5 are set, the rest stay zero.
        float[] samples = new float[20 * 6];
        for (int i = 0; i < 20; i++) {
            samples[i * 6 + 2] = i == 15 ? 20f : 1f;   // impact at row 15
            samples[i * 6 + 5] = -100f * i;            // turning about -z: backhand side
        }
        // The resulting shot reaches onShotData asynchronously, so the test waits for it.
        ShadowAthlete.swing(new ShadowAthlete.Shot(1764583200000L, 100, samples));
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !liveShots.isEmpty();
            }
        });
        // Column 5 is -1400 at row 14, the row before the impact; 1400 deg/s is 24.43 rad/s, which
        // times 0.6 m gives the 14.66 m/s below.
        ShotData shot = liveShots.get(0);
        // The first live shot gets swing id 1.
        assertEquals(1, shot.getSwingId());
        // peak 1400 deg/s at 0.6 m = 14.66 m/s = 52.8 km/h
        assertEquals(52.8, shot.getSwingSpeed(), 0.1);
        // The shot carries the registered sensor's title as its udid.
        assertEquals("SNS0001A2B3C4", shot.getUdid());
        assertNotNull(shot);
        // resume returns to state 2 at once, and the monitor reports a reset.
        service.resume();
        assertEquals(2, service.getState());
        assertTrue(events.contains("reset"));
    }

    /** isRunning() starts the server sync, whose end the setup and sign-in screens wait for. */
    @Test
    public void serverSyncReportsItsEnd() throws Exception {
        // Each callback logs one word pair; the assertion below expects the upload to finish
        // before the download starts.
        service.addResultListener(new ServerSyncListener.Stub() {
            public void onUploadStarted() { events.add("up"); }
            public void onUploadFinished() { events.add("up done"); }
            public void onUploadError(ServerAccessException e) { events.add("up error"); }
            public void onDownloadStarted() { events.add("down"); }
            public void onDownloadFinished() { events.add("down done"); }
            public void onDownloadError(ServerAccessException e) { events.add("down error"); }
        });
        // The returned value is not used; the call matters for the sync it starts.
        service.isRunning();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Four events are both starts and both finishes; an error callback would change
                // the list and fail the assertion below.
                return events.size() == 4;
            }
        });
        assertEquals("[up, up done, down, down done]", events.toString());
    }

    /** A temperature event (8194) shows the sensor's temperature notification. */
    @Test
    public void temperatureEventShowsNotification() throws Exception {
        awaitState(2);
        // Queues the event in ShadowAthlete; idle delivers it to the service before the
        // notification is looked up.
        ShadowAthlete.notify(8194);
        ShadowAthlete.idle();
        // The notification posted under id 768 must carry the incorrect-temperature string as its
        // ticker text.
        Notification shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(768);
        assertNotNull(shown);
        assertEquals(context.getString(R.string.sensor_notify_error_incorrect_temp), shown.tickerText);
    }

    /** The sensor closing the link (end of stream) ends the connection. */
    @Test
    public void endOfStreamDisconnects() throws Exception {
        awaitState(2);
        // sppClient is declared on AriakeService and receiveThread on SppBase, so each lookup
        // names the declaring class; socket is read from the thread's own class.
        Object receiveThread = field(field(running, AriakeService.class, "sppClient"), SppBase.class, "receiveThread");
        BluetoothSocket socket = (BluetoothSocket) field(receiveThread, receiveThread.getClass(), "socket");
        // Closing the feeder ends the socket's input stream, as when the sensor drops the link;
        // the service must then reach state 0 and drop its sensor info.
        shadowOf(socket).getInputStreamFeeder().close();
        awaitState(0);
        assertEquals(null, service.getSensorInfo());
    }

    /**
     * Uses the class passed in rather than o.getClass(), because getDeclaredField does not search
     * superclasses and the field may be declared higher up.
     */
    private static Object field(Object o, Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
