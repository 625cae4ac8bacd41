package com.draratro.csx.enclave.http;

import com.draratro.csx.enclave.common.LogFacade;
import com.draratro.csx.enclave.proguard.Keep;
import com.draratro.csx.enclave.util.StringUtils;

/**
 * Retrieves the system HTTP proxy setting.
 *
 */
@Keep
public class SystemProxySettings
{
    private static final String sourceFileName = SystemProxySettings.class.getSimpleName() + ".java";

    private SystemProxySettings()
    {
    }

    /**
     * Retrieves the system HTTP proxy.<br>
     *
     * @return proxy URL, or <code>null</code> if host or port is not set.
     */
    @Keep
    public static String getHttpProxy()
    {
        // Reads JVM system properties, not the Android settings provider.
        String host = System.getProperty("http.proxyHost");
        if (StringUtils.isNullOrEmpty(host))
        {
            LogFacade.info(sourceFileName, "getHttpProxy() host not found");
            return null;
        }

        String port = System.getProperty("http.proxyPort");
        if (StringUtils.isNullOrEmpty(port))
        {
            LogFacade.info(sourceFileName, "getHttpProxy() port not found");
            return null;
        }

        return "http://" + host + ":" + port;
    }
}
