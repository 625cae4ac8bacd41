/*
 * Shows the sensor's battery level as one of several images and hides itself while the service
 * reports the sensor inactive. When attached, the view registers with the application, which hands
 * it the service in onServiceReady. That method registers sensorCallback and posts a first update.
 * Service callbacks never touch the view directly: they post MSG_UPDATE or MSG_CHARGED to handler,
 * whose callback runs updateBattery or sets the empty image on the handler's thread. Detaching
 * unregisters from both the application and the service.
 */
package com.draratro.smarttennissensor.view.parts;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.draratro.smarttennissensor.AppStyleables;
import com.draratro.smarttennissensor.app.AriakeApplication;
import com.draratro.smarttennissensor.service.IAriakeService;
import com.draratro.smarttennissensor.service.SensorInfo;
import com.draratro.smarttennissensor.service.SensorStateListener;
import com.draratro.smarttennissensor.util.AppLogger;

public class BatteryView extends ImageView implements AriakeApplication.ServiceListener {

    private final String tag = "BatteryView";

    /**
     * Thresholds for updateBattery, each compared with strict greater-than: a level of 67 or more
     * picks full, 34 to 66 mid, 1 to 33 low, and 0 or below empty.
     */
    private final int minLevel = 0;
    private final int lowLevel = 33;
    private final int midLevel = 66;

    /**
     * Drawable ids read from the styled attributes at indexes 0 to 4. An unset attribute leaves 0,
     * and updateBattery then skips setImageResource, so the previous image stays.
     */
    private int emptyImageRes = 0;
    private int lowImageRes = 0;
    private int midImageRes = 0;
    private int fullImageRes = 0;
    private int chargingImageRes = 0;

    /**
     * Tracks whether the charging image is already shown. The image is set only on the change from
     * not charging to charging, and onStatusChanged ignores status 130 while this is true.
     */
    private boolean charging = false;
    private boolean connected = false;

    IAriakeService sensorService = null;
    /**
     * Calls come through the AIDL stub and may arrive on a binder thread, so each one only posts a
     * message and leaves the view work to handler.
     */
    private SensorStateListener sensorCallback = new SensorStateListener.Stub() {
        @Override
        public void onStateChanged(final int state) {
            handler.obtainMessage(MSG_UPDATE).sendToTarget();
        }
        @Override
        public void onSensorInfoUpdated(final SensorInfo info) {
            handler.obtainMessage(MSG_UPDATE).sendToTarget();
        }
        @Override
        public void onStatusChanged(final int status) {
            // Only status 130, and only while no charging image is shown, switches the view to the
            // empty image; every other status is ignored.
            if (status==130) {
                if (!charging) {
                    handler.obtainMessage(MSG_CHARGED).sendToTarget();
                }
            }
        }
    };

    private Handler handler;
    private static final int MSG_UPDATE = 1;
    private static final int MSG_CHARGED = 3;


    public BatteryView(Context context) {
        super(context);
        // Built on the constructing thread's looper, normally the main thread, so updateBattery
        // and setImageResource run where view calls are allowed.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_UPDATE : {
                        updateBattery();
                        break;
                    }
                    case MSG_CHARGED : {
                        setImageResource(emptyImageRes);
                        break;
                    }
                };
                return false;
            }
        });
    }

    public BatteryView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BatteryView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // Same dispatch as the one-argument constructor, which reads no styled attributes and so
        // leaves all image ids at 0.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_UPDATE : {
                        updateBattery();
                        break;
                    }
                    case MSG_CHARGED : {
                        setImageResource(emptyImageRes);
                        break;
                    }
                };
                return false;
            }
        });

        // Indexes 0 to 4 of this styleable are read as the empty, low, mid, full and charging
        // image ids, in that order.
        TypedArray a = context.obtainStyledAttributes(attrs, AppStyleables.StyleableIds.BatteryView, defStyle, defStyle);

        emptyImageRes = a.getResourceId(0, 0);
        lowImageRes = a.getResourceId(1, 0);
        midImageRes = a.getResourceId(2, 0);
        fullImageRes = a.getResourceId(3, 0);
        chargingImageRes = a.getResourceId(4, 0);

        // sensorService is still null here, so this first call hides the view until a service
        // arrives.
        updateBattery();

        a.recycle();
    }

    /**
     * Queries the service for the sensor info and the active flag, then sets visibility and picks
     * an image. With no service, or when a RemoteException is thrown, active stays false and the
     * view is hidden.
     */
    private void updateBattery() {
        SensorInfo info = null;
        boolean active = false;
        if (sensorService!=null) {
            try {
                info = sensorService.getSensorInfo();
                active = sensorService.isActive();
            } catch (RemoteException e) {
                e.printStackTrace();
                AppLogger.logError(tag, ""+e);
            }
        }

        connected = active;
        if (connected) {
            setVisibility(VISIBLE);
        } else {
            setVisibility(INVISIBLE);
        }

        int imageRes = 0;
        if (connected && info!=null) {
            // A charging state of 1 counts as charging. Any other value takes the level branch and
            // clears charging.
            final boolean isCharging = (info.getChargingState()==1) ? true : false;
            if (!isCharging) {
                charging = false;
                int level = info.getBatteryLevel();
                // For example, level 50 is not above 66 but is above 33, so midImageRes is used;
                // level 33 falls through to lowImageRes.
                if (level > midLevel) {
                    imageRes = fullImageRes;
                } else if (level > lowLevel) {
                    imageRes = midImageRes;
                } else if (level > minLevel) {
                    imageRes = lowImageRes;
                } else {
                    imageRes = emptyImageRes;
                }
                if (imageRes != 0) {
                    setImageResource(imageRes);
                }
            } else {
                // While charging stays true, later updates leave the image alone.
                if (charging != isCharging) {
                    charging = true;
                    if (chargingImageRes != 0) {
                        setImageResource(chargingImageRes);
                    }
                }
            }
        }
        invalidate();
    }

    @Override
    public void onServiceReady(IAriakeService service) {
        // A null service is ignored, and any earlier service stays in place.
        if (service!=null) {
            this.sensorService = service;
            try {
                sensorService.addStatusListener(sensorCallback);
                handler.obtainMessage(MSG_UPDATE).sendToTarget();
            } catch (RemoteException e) {
                AppLogger.logError(tag, ""+e);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        // Requires the application context to be an AriakeApplication; otherwise the cast throws.
        AriakeApplication application = ((AriakeApplication)getContext().getApplicationContext());
        application.addServiceListener(this);
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        AriakeApplication application = ((AriakeApplication)getContext().getApplicationContext());
        application.removeServiceListener(this);
        // The status listener is dropped too, and onServiceReady adds it again on re-attach.
        if (sensorService != null) {
            try {
                sensorService.removeStatusListener(sensorCallback);
            } catch (RemoteException e) {
                AppLogger.logError(tag, ""+e);
            }
        }

        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Skips drawing the image while disconnected, matching the INVISIBLE visibility set in
        // updateBattery.
        if (connected) {
            super.onDraw(canvas);
        }
    }


}
