/*
 * Runs the phone app's start walk under Robolectric, passing no launcher, so the package's
 * launcher entry or -Dstart.activity picks the first screen.
 */
package com.draratro.smarttennissensor.start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The phone app's start (README): mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// the manifest's Application, with AriakeService bound as Android binds it (Robolectric creates no bound service)
@Config(application = com.draratro.smarttennissensor.app.TestAriakeApplication.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // A null launcher leaves the choice to the resolved launcher activity.
        AppStarter.start(null);
    }
}
