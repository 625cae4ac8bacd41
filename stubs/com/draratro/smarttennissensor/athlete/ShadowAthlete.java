/*
 * Stand-in for the sensor device and the natives of com.draratro.smarttennissensor.athlete.Athlete
 * (its protocol and analysis library). Each command goes out as a small frame through onSendData;
 * the sensor's answer comes back as the library's callback on the stand-in's own thread, as the
 * native library calls them. The sensor's identity and stored shots come from stubs/sensor/sensor.txt
 * (or load(File)); a tester adds shots with addShot and swings with swing. Analyze computes its
 * result from the samples it is given. Samples: 6 channels per row, ax ay az (g) gx gy gz (deg/s).
 */
package com.draratro.smarttennissensor.athlete;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@Implements(className = "com.draratro.smarttennissensor.athlete.Athlete", isInAndroidSdk = false)
public class ShadowAthlete {

    /** One shot as the sensor stores it. */
    public static class Shot {
        final long timeMS;
        final int samplingRate;
        final float[] samples;

        public Shot(long timeMS, int samplingRate, float[] samples) {
            this.timeMS = timeMS;
            this.samplingRate = samplingRate;
            this.samples = samples;
        }
    }

    private static final float RADIUS_M = 0.6f;     // grip to impact
    private static final float RACKET_KG = 0.3f;    // effective racket mass
    private static final float BALL_KG = 0.057f;
    private static final float COR = 0.85f;         // string bed coefficient of restitution

    private static ExecutorService sensor = newSensor();
    private static String udid;
    private static String model;
    private static String firmware;
    private static String region;
    private static int battery;
    private static int charge;
    private static int temperature;
    private static int capacity;
    private static final List<Shot> stored = new ArrayList<>();
    private static boolean connected;
    private static boolean started;
    private static boolean syncing;
    private static final List<byte[]> firmwareReceived = new ArrayList<>();

    static {
        load(new File("stubs/sensor/sensor.txt"));
    }

    private static ExecutorService newSensor() {
        return Executors.newSingleThreadExecutor();
    }

    /** Reads the sensor's identity, status and stored shots (see stubs/sensor/sensor.txt). */
    public static synchronized void load(File file) {
        stored.clear();
        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = in.readLine()) != null) {
                String[] f = line.trim().split("\\s+");
                if (f[0].isEmpty() || f[0].startsWith("#")) {
                    continue;
                }
                switch (f[0]) {
                    case "udid": udid = f[1]; break;
                    case "model": model = f[1]; break;
                    case "firmware": firmware = f[1]; break;
                    case "region": region = f[1]; break;
                    case "battery": battery = Integer.parseInt(f[1]); break;
                    case "charge": charge = Integer.parseInt(f[1]); break;
                    case "temperature": temperature = Integer.parseInt(f[1]); break;
                    case "capacity": capacity = Integer.parseInt(f[1]); break;
                    case "shot": {
                        List<Float> samples = new ArrayList<>();
                        String row;
                        while ((row = in.readLine()) != null && !row.trim().equals("end")) {
                            for (String v : row.trim().split("\\s+")) {
                                samples.add(Float.parseFloat(v));
                            }
                        }
                        float[] s = new float[samples.size()];
                        for (int i = 0; i < s.length; i++) {
                            s[i] = samples.get(i);
                        }
                        stored.add(new Shot(Long.parseLong(f[1]), Integer.parseInt(f[2]), s));
                        break;
                    }
                    default:
                        throw new IOException("unknown line: " + line);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("stand-in sensor file " + file + ": " + e.getMessage(), e);
        }
    }

    /** The tester gives the sensor a shot to hold until it is synced. */
    public static synchronized void addShot(Shot shot) {
        stored.add(shot);
    }

    /** The tester swings: reported as an impact while the sensor is started. */
    public static void swing(final Shot shot) {
        sensor.execute(new Runnable() {
            @Override
            public void run() {
                if (connected && started) {
                    impact(shot);
                }
            }
        });
    }

    /** The sensor reports an event (battery, temperature, storage, power), as the library's notification. */
    public static void notify(final int id) {
        sensor.execute(new Runnable() {
            @Override
            public void run() {
                if (connected) {
                    call("onSensorNotification", int.class, id);
                }
            }
        });
    }

    /** Shots the sensor still holds. */
    public static synchronized int storedCount() {
        return stored.size();
    }

    /** Firmware chunks the sensor took. */
    public static synchronized List<byte[]> firmwareReceived() {
        return new ArrayList<>(firmwareReceived);
    }

    /** Waits until the sensor has answered everything asked so far. */
    public static void idle() {
        try {
            sensor.submit(new Runnable() {
                @Override
                public void run() {
                }
            }).get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Resetter
    public static synchronized void reset() {
        sensor.shutdownNow();
        sensor = newSensor();
        connected = false;
        started = false;
        syncing = false;
        firmwareReceived.clear();
        load(new File("stubs/sensor/sensor.txt"));
    }

    // ---- the library's entry points

    @Implementation
    protected static String GetVersion() {
        // A fixed string, whatever library is stood in for.
        return "stand-in 1.0";
    }

    /**
     * The version, racket and player given are ignored, and 0 is always returned; Analyze works
     * from the fixed RADIUS_M, RACKET_KG, BALL_KG and COR, not from these parameters.
     */
    @Implementation
    protected static int Initialize(String version, Athlete.RacketParam racket, Athlete.PlayerParam player) {
        return 0;
    }

    @Implementation
    protected static void Finalize() {
    }

    /**
     * Ignored, as in Initialize; the result is always 0.
     */
    @Implementation
    protected static int SetRacketParam(Athlete.RacketParam param) {
        return 0;
    }

    /**
     * Ignored, as in Initialize; the result is always 0.
     */
    @Implementation
    protected static int SetPlayerParam(Athlete.PlayerParam param) {
        return 0;
    }

    /** Bytes from the sensor; the stand-in's answers do not travel this way, so they are taken and dropped. */
    @Implementation
    protected static int SetRecvData(byte[] data, int size) {
        return 0;
    }

    @Implementation
    protected static int Connect(long interval) {
        return command(1, new Runnable() {
            @Override
            public void run() {
                connected = true;
                call("onConnectResult", int.class, 0);
            }
        });
    }

    @Implementation
    protected static int GetSensorInfo() {
        return command(2, new Runnable() {
            @Override
            public void run() {
                Athlete.SensorInfo info = new Athlete.SensorInfo();
                info.udid = udid;
                info.storageSize = capacity;
                call("onSensorInfo", Athlete.SensorInfo.class, info);
            }
        });
    }

    @Implementation
    protected static int GetSensorVersion() {
        return command(3, new Runnable() {
            @Override
            public void run() {
                Athlete.SensorVersion version = new Athlete.SensorVersion();
                version.modelName = model;
                version.fwVersion = firmware;
                version.region = region;
                call("onSensorVersion", Athlete.SensorVersion.class, version);
            }
        });
    }

    @Implementation
    protected static int GetSensorStatus() {
        return command(4, new Runnable() {
            @Override
            public void run() {
                Athlete.SensorStatus status = new Athlete.SensorStatus();
                status.rtc = System.currentTimeMillis();
                status.temperature = temperature;
                status.battery = battery;
                status.charge = charge;
                synchronized (ShadowAthlete.class) {
                    status.storage = capacity > 0 ? stored.size() * 100 / capacity : 100;
                }
                status.voltage = 3.0f + 1.2f * battery / 100;
                call("onSensorStatus", Athlete.SensorStatus.class, status);
            }
        });
    }

    @Implementation
    protected static int SensorStart() {
        return command(5, new Runnable() {
            @Override
            public void run() {
                started = true;
                call("onSensorStartResult", int.class, 0);
            }
        });
    }

    @Implementation
    protected static int SensorStop() {
        return command(6, new Runnable() {
            @Override
            public void run() {
                started = false;
            }
        });
    }

    @Implementation
    protected static int GetSyncInfo() {
        return command(7, new Runnable() {
            @Override
            public void run() {
                Athlete.SyncInfo info = new Athlete.SyncInfo();
                synchronized (ShadowAthlete.class) {
                    info.totalCount = stored.size();
                }
                call("onSyncInfo", Athlete.SyncInfo.class, info);
            }
        });
    }

    /** Hands over every stored shot as an impact, each followed by the progress. */
    @Implementation
    protected static int SyncStart(int sportType, int deviceId) {
        syncing = true;
        return command(8, new Runnable() {
            @Override
            public void run() {
                call("onSyncStartResult", int.class, 0);
                List<Shot> shots;
                synchronized (ShadowAthlete.class) {
                    shots = new ArrayList<>(stored);
                }
                for (int i = 0; i < shots.size() && syncing; i++) {
                    impact(shots.get(i));
                    call2("onSyncProgress", shots.size(), i + 1);
                }
                if (syncing) {
                    syncing = false;
                    call("onSyncFinished", null, null);
                }
            }
        });
    }

    @Implementation
    protected static int SyncStop() {
        syncing = false;
        return command(9, null);
    }

    /** Deletes the stored shots of the days targetDay..endDay (yyyyMMdd). */
    @Implementation
    protected static int DeleteData(final int targetDay, final int endDay) {
        return command(10, new Runnable() {
            @Override
            public void run() {
                synchronized (ShadowAthlete.class) {
                    for (Iterator<Shot> it = stored.iterator(); it.hasNext(); ) {
                        int day = day(it.next().timeMS);
                        if (day >= targetDay && day <= endDay) {
                            it.remove();
                        }
                    }
                }
                call("onDeleteDataResult", int.class, 0);
            }
        });
    }

    @Implementation
    protected static int FwUpdateSend(final Athlete.FwUpdateData data) {
        final byte[] chunk = data.data.clone();
        return command(11, new Runnable() {
            @Override
            public void run() {
                synchronized (ShadowAthlete.class) {
                    firmwareReceived.add(chunk);
                }
                call2("onFwUpdateResult", 11, chunk.length == data.size ? 0 : 1);
                if (data.leftSize == 0) {
                    call("onSensorNotification", int.class, 4102);   // the update is written
                }
            }
        });
    }

    @Implementation
    protected static int FwUpdateCancel() {
        return command(12, new Runnable() {
            @Override
            public void run() {
                synchronized (ShadowAthlete.class) {
                    firmwareReceived.clear();
                }
            }
        });
    }

    @Implementation
    protected static int RequestIdentify() {
        return command(13, new Runnable() {
            @Override
            public void run() {
                call("onIdentify", int.class, 0);
            }
        });
    }

    /**
     * left = samples up to the impact, right = from the impact on. Swing speed from the peak
     * rotation rate at the impact radius, ball speed by momentum exchange, spin from the rotation
     * about the handle at impact, energy from the impact acceleration, swing type from the direction
     * of the total rotation, impact point from the direction of the impact acceleration on a 3x3
     * grid of the face.
     */
    @Implementation
    protected static Athlete.AnalyzeResult Analyze(Athlete.RawData left, Athlete.RawData right) {
        Athlete.AnalyzeResult r = new Athlete.AnalyzeResult();
        r.timeMS = right.timeMS;
        float dt = 1f / left.samplingRate;
        float peak = 0;
        float[] rot = new float[3];
        for (int i = 0; i < left.numSamples; i++) {
            float gx = left.samples[i * 6 + 3], gy = left.samples[i * 6 + 4], gz = left.samples[i * 6 + 5];
            peak = Math.max(peak, (float) Math.sqrt(gx * gx + gy * gy + gz * gz));
            rot[0] += gx * dt;
            rot[1] += gy * dt;
            rot[2] += gz * dt;
        }
        float racketMs = (float) Math.toRadians(peak) * RADIUS_M;
        r.swingSpeed = racketMs * 3.6f;
        r.hitballSpeed = racketMs * (1 + COR) * RACKET_KG / (RACKET_KG + BALL_KG) * 3.6f;
        r.spin = Math.abs(left.samples[(left.numSamples - 1) * 6 + 3]) / 6f;
        float energy = 0;
        float px = 0, py = 0, pmag = 0;
        for (int i = 0; i < right.numSamples; i++) {
            float ax = right.samples[i * 6], ay = right.samples[i * 6 + 1], az = right.samples[i * 6 + 2];
            float mag = ax * ax + ay * ay + az * az;
            energy += mag / right.samplingRate;
            if (mag > pmag) {
                pmag = mag;
                px = ax;
                py = ay;
            }
        }
        r.energy = energy;
        // swing type: cosine to the six axis directions +z -z +y -y +x -x, as ids 0..5
        r.swingProb = new float[9];
        float norm = (float) Math.sqrt(rot[0] * rot[0] + rot[1] * rot[1] + rot[2] * rot[2]);
        float sum = 0;
        for (int k = 0; k < 6; k++) {
            int axis = 2 - k / 2;
            float c = norm > 0 ? (k % 2 == 0 ? rot[axis] : -rot[axis]) / norm : 0;
            r.swingProb[k] = Math.max(0, c);
            sum += r.swingProb[k];
        }
        r.type = 0;
        for (int k = 0; k < 9; k++) {
            r.swingProb[k] = sum > 0 ? r.swingProb[k] / sum : 0;
            if (r.swingProb[k] > r.swingProb[r.type]) {
                r.type = k;
            }
        }
        // impact point: cell of (ax, ay) / |a| on a 3x3 grid
        float m = (float) Math.sqrt(pmag);
        float cx = m > 0 ? (px / m + 1) * 1.5f : 1.5f;
        float cy = m > 0 ? (py / m + 1) * 1.5f : 1.5f;
        r.impactProb = new float[9];
        sum = 0;
        for (int k = 0; k < 9; k++) {
            float dx = cx - (k % 3 + 0.5f), dy = cy - (k / 3 + 0.5f);
            r.impactProb[k] = 1 / (1 + dx * dx + dy * dy);
            sum += r.impactProb[k];
        }
        r.point = 0;
        for (int k = 0; k < 9; k++) {
            r.impactProb[k] /= sum;
            if (r.impactProb[k] > r.impactProb[r.point]) {
                r.point = k;
            }
        }
        return r;
    }

    // ---- the device

    /** Sends the command frame, then answers it on the sensor's thread. */
    private static int command(int id, Runnable answer) {
        call("onSendData", byte[].class, new byte[] {(byte) 0x5A, (byte) id});
        if (answer != null) {
            sensor.execute(answer);
        }
        // Always 0: a command never fails when it is sent, and its answer, if any, comes later on
        // the sensor's thread.
        return 0;
    }

    /** Splits a shot at its peak acceleration and reports it as the library's impact. */
    private static void impact(Shot shot) {
        int n = shot.samples.length / 6;
        int at = 0;
        float best = -1;
        for (int i = 0; i < n; i++) {
            float ax = shot.samples[i * 6], ay = shot.samples[i * 6 + 1], az = shot.samples[i * 6 + 2];
            float mag = ax * ax + ay * ay + az * az;
            if (mag > best) {
                best = mag;
                at = i;
            }
        }
        at = Math.max(1, at);
        Athlete.RawData left = raw(shot, 0, at, shot.timeMS - (at * 1000L) / shot.samplingRate);
        Athlete.RawData right = raw(shot, at, n, shot.timeMS);
        try {
            Method m = Athlete.class.getDeclaredMethod("onImpactDetected", Athlete.RawData.class, Athlete.RawData.class);
            m.setAccessible(true);
            m.invoke(null, left, right);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Athlete.RawData raw(Shot shot, int from, int to, long timeMS) {
        Athlete.RawData d = new Athlete.RawData();
        d.timeMS = timeMS;
        d.numSamples = to - from;
        d.channels = 6;
        d.samplingRate = shot.samplingRate;
        d.samples = new float[d.numSamples * 6];
        System.arraycopy(shot.samples, from * 6, d.samples, 0, d.samples.length);
        d.features = new float[0];
        return d;
    }

    private static int day(long timeMS) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeMS);
        return cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DATE);
    }

    private static void call(String name, Class<?> type, Object arg) {
        try {
            Method m = type == null ? Athlete.class.getDeclaredMethod(name) : Athlete.class.getDeclaredMethod(name, type);
            m.setAccessible(true);
            if (type == null) {
                m.invoke(null);
            } else {
                m.invoke(null, arg);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void call2(String name, int a, int b) {
        try {
            Method m = Athlete.class.getDeclaredMethod(name, int.class, int.class);
            m.setAccessible(true);
            m.invoke(null, a, b);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
