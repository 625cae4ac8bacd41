/*
 * Registers a live AriakeService binder with Robolectric before the real application startup runs,
 * so a bindService to that component during AriakeApplication.onCreate is answered with a working
 * binder.
 */
package com.draratro.smarttennissensor.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import com.draratro.smarttennissensor.service.AriakeService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * The app's Application, with AriakeService bound as Android binds it: Robolectric creates no
 * service on bindService and hands a null binder to the connection unless one is registered.
 * Robolectric takes it by its name as the Application of every test that names none; a test that
 * starts the service itself uses {@link ServiceBoundApplication}.
 */
public class TestAriakeApplication extends AriakeApplication {

    @Override
    public void onCreate() {
        ServiceController<AriakeService> service = Robolectric.buildService(AriakeService.class);
        // Registration must come before super.onCreate so that a bind made during it finds this
        // binder; the service's create runs after its binder has been taken.
        shadowOf(this).setComponentNameAndServiceForBindService(
                new ComponentName(this, AriakeService.class), service.get().onBind(null));
        service.create();
        super.onCreate();
    }
}
