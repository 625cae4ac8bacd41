/*
 * Captures the ServiceConnection the app passes to bindService, so connect can later call it with
 * a real AriakeService binder. connect therefore has to follow the app's own bind.
 */
package com.draratro.smarttennissensor.app;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.draratro.smarttennissensor.service.AriakeService;
import com.draratro.smarttennissensor.service.IAriakeService;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

/**
 * The app's Application; Robolectric connects a bound service with a null binder, so the test
 * completes the app's binding of AriakeService with the real service's binder ({@link #connect}).
 */
public class ServiceBoundApplication extends AriakeApplication {
    /**
     * Set only by the intercepted bindService. connect calls it, so it must have been set before
     * connect runs.
     */
    private ServiceConnection connection;
    /** The running service, for start commands. */
    public ServiceController<AriakeService> controller;

    /**
     * Every bind through the application is captured and reported as successful. A later bind
     * replaces the stored connection, so connect reaches only the most recent one.
     */
    @Override
    public boolean bindService(Intent service, ServiceConnection conn, int flags) {
        connection = conn;
        return true;
    }

    /** Creates AriakeService and hands its binder to the app, as Android does after bindService. */
    public IAriakeService connect() {
        controller = Robolectric.buildService(AriakeService.class);
        // The binder is taken before create, so it can be registered for binds that happen during
        // create.
        IBinder binder = controller.get().onBind(null);
        ComponentName name = new ComponentName(this, AriakeService.class);
        // the service's own parts bind it too
        Shadows.shadowOf(this).setComponentNameAndServiceForBindService(name, binder);
        // create runs only after the binder is registered, so binds made while the service starts
        // receive the real binder.
        controller.create();
        connection.onServiceConnected(name, binder);
        // Wraps the same binder for tests that call the service directly, for example getState.
        return IAriakeService.Stub.asInterface(binder);
    }
}
