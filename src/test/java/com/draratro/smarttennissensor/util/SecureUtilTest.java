/*
 * Checks that SecureUtilHolder instances created for the same user id decrypt each other's strings
 * and floats, and that an instance for another user id does not yield the plain text.
 */
package com.draratro.smarttennissensor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecureUtilTest {

    /** Profile values are encrypted per user: the user's key reads them back, another user's key does not. */
    @Test
    public void valuesRoundTripOnlyWithTheSameUsersKey() {
        Context context = RuntimeEnvironment.getApplication();
        // A new instance is made per call, so the round trip rests only on the user id and
        // context, not on state kept in one instance.
        String encrypted = SecureUtilHolder.createInstance("user-a").encryptString(context, "Kei");
        String weight = SecureUtilHolder.createInstance("user-a").encryptFloat(context, 65.5f);

        assertEquals("Kei", SecureUtilHolder.createInstance("user-a").decryptString(context, encrypted));
        assertEquals(65.5f, SecureUtilHolder.createInstance("user-a").decryptFloat(context, weight), 0f);
        assertNotEquals("Kei", SecureUtilHolder.createInstance("user-b").decryptString(context, encrypted));
    }
}
