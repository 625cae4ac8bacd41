/*
 * Checks two rules of ServerAccessException: a library result code that no Cause maps still yields
 * an error code, and a Parcel round trip reads back exactly the bytes written.
 */
package com.draratro.smarttennissensor.server.exception;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import com.draratro.csx.execute.api.result.ResultCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerAccessExceptionTest {

    /** A library code that no Cause maps becomes OTHER; the exception is then usable. */
    @Test
    public void unmappedLibraryCodeIsOther() {
        ServerAccessException e = new ServerAccessException("m", ServerAccessException.Reason.Auth_SignIn,
                ResultCode.Success);
        // Error code expected for Auth_SignIn combined with the unmapped Success result.
        assertEquals("Ap201-102", e.getErrorCode());
    }

    /** The parcel holds exactly what it reads back, so what follows it stays in place. */
    @Test
    public void parcelRoundTripKeepsFollowingData() {
        ServerAccessException e = new ServerAccessException("m", ServerAccessException.Reason.Dist_ServerInfo,
                ServerAccessException.Cause.SessionExpired);
        Parcel parcel = Parcel.obtain();
        e.writeToParcel(parcel, 0);
        // A marker after the exception, readable only if createFromParcel stops exactly where the
        // exception's data ends.
        parcel.writeString("next");
        // Rewinds so reading starts at the exception's first byte.
        parcel.setDataPosition(0);
        ServerAccessException read = ServerAccessException.CREATOR.createFromParcel(parcel);
        assertEquals("Sv505-204", read.getErrorCode());
        assertEquals("next", parcel.readString());
        // Returns the Parcel to Android's pool once the test is done.
        parcel.recycle();
    }
}
