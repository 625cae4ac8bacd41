/*
 * Checks for a connected network through ConnectivityManager and turns a missing connection into a
 * ServerAccessException for code that calls the server.
 */
package com.draratro.smarttennissensor.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.draratro.smarttennissensor.server.exception.ServerAccessException;

public final class NetworkUtil {
    /**
     * ネットワークの接続チェックをする。
     * @param context コンテキスト
     * @return ネットワークに接続済みの場合true
     */
    public static boolean isNetworkConnected(Context context) {
        boolean connect = false;
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null from getActiveNetworkInfo means no active network and is reported as not
        // connected; a network that is present but still connecting also gives false.
        NetworkInfo info = connMgr.getActiveNetworkInfo();
        //ネットワークが接続されていなかったらリターン false;
        if (info != null) {
            AppLogger.logDebug("NetworkUtil", "isNetworkConnected :" + info.getTypeName() + " connect:" + info.isConnected());
            connect = info.isConnected();
        }
        return connect;
    }

    public static void assertNetworkConnected(Context context) throws ServerAccessException {
        // The exception carries an undefined reason and the network-outside cause.
        if (!isNetworkConnected(context)) {
            throw new ServerAccessException("Network out-of-service.",
                    ServerAccessException.Reason.UNDEFINED, ServerAccessException.Cause.NETWORK_OUTSIDE);
        }
    }
}
