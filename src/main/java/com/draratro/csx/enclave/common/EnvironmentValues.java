package com.draratro.csx.enclave.common;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.draratro.csx.enclave.proguard.Keep;

import java.util.UUID;

/**
 * Static helpers for device and runtime identifiers; not instantiable.
 */
@Keep
public class EnvironmentValues
{
    /**
     * Instance of {@link String} class object used as file name for logging.
     */
    private static final String sourceFileName = EnvironmentValues.class.getSimpleName() + ".java";

    /**
     * Constructor.
     */
    private EnvironmentValues()
    {
        // intercept instantiation
    }

    @Keep
    public static String createUniqueId()
    {
        // Returns a new random UUID on every call, so it is unique per call rather than per
        // device.
        return UUID.randomUUID().toString();
    }

    /**
     * Retrieves Android ID of existing system.
     *
     * @param context
     *            Android Context
     *
     * @return ID of a device.
     */
    @Keep
    public static String getAndroidId(final Object context)
    {
        // Takes Object so callers need not depend on Android types; anything but a Context returns
        // null.
        if (false == (context instanceof Context))
        {
            LogFacade.error(sourceFileName, "getAndroidId() parameter is not Context object");
            return null;
        }
        return Settings.Secure.getString(((Context)context).getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Retrieve serial number of Android device, or the Android ID if the serial number is unknown.
     *
     * @param context
     *            Android Context
     *
     * @return ID of a device.
     */
    @Keep
    public static String getHardwareSerial(final Object context)
    {
        // Build.SERIAL is used when it holds anything other than "unknown", compared without
        // regard to case.
        if (!Build.SERIAL.equalsIgnoreCase("unknown"))
        {
            return Build.SERIAL;
        }
        else if (false == (context instanceof Context))
        {
            LogFacade.error(sourceFileName, "getHardwareSerial() parameter is not Context object");
            return null;
        }
        else
        {
            // Fallback path: the result is then the Android ID, not a hardware serial.
            LogFacade.warn(sourceFileName, "getHardwareSerial() returns Android ID since Build.SERIAL is invalid");
            return getAndroidId(context);
        }
    }

    /**
     * Retrieve a Model name of a device.
     *
     * @return Model name of a device.
     */
    @Keep
    public static String getModel()
    {
        return Build.MODEL;
    }

    /**
     * Retrieve a version name of Android OS.
     *
     * @return Version name of Android OS.
     */
    @Keep
    public static String getVersion()
    {
        return Build.VERSION.RELEASE;
    }
}
