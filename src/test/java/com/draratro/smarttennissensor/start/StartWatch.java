/*
 * Runs the watch app's start walk with the AriakeApplication from its config.
 */
package com.draratro.smarttennissensor.start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The watch app's start (README): mvn -q test -Dtest=StartWatch -Dsurefire.failIfNoSpecifiedTests=false */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = com.draratro.smarttennissensor.wear.AriakeApplication.class)
public class StartWatch {
    @Test
    public void start() throws Exception {
        // Named explicitly, so this screen is used instead of the resolved launcher entry unless
        // -Dstart.activity is set.
        AppStarter.start("com.draratro.smarttennissensor.wear.TopActivity");
    }
}
