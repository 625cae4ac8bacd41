/*
 * Performs a single HTTP GET with Apache HttpClient and returns the response entity together with
 * its Last-Modified header. A caller builds a FetchRequest with a URL, and optionally an earlier
 * Last-Modified value, then passes it to fetch. It then calls readBody on the returned FetchResult
 * to decode the body as UTF-8. Transport errors and non-200 statuses are logged and rethrown as
 * ServerAccessException, with a Cause naming the kind of failure; readBody does the same for read
 * errors.
 */
package com.draratro.smarttennissensor.server.net;

import com.draratro.smarttennissensor.server.exception.ServerAccessException;
import com.draratro.smarttennissensor.util.AppLogger;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class HttpFetcher {

    public static class FetchRequest {
        public String lastModified = null;
        private String url = null;

        public FetchRequest(String url) {
            this.url = url;
        }
    }

    /**
     * Holds the entity unread. readBody consumes the entity's content through EntityUtils, so the
     * body is read from this object once.
     */
    public static class FetchResult {
        private HttpEntity entity = null;
        private String lastModified = null;

        FetchResult(HttpEntity entity, String lastModified) {
            this.entity = entity;
            this.lastModified = lastModified;
        }

        public String readBody() throws ServerAccessException {
            try {
                return EntityUtils.toString(entity, "utf-8");
            } catch (IOException e) {

                e.printStackTrace();

                AppLogger.logError("HttpClient", "" + e.getMessage());
                throw new ServerAccessException("doHttpGet() IOException!!", ServerAccessException.Reason.UNDEFINED,
                        ServerAccessException.Cause.HTTP_ERROR_IO);
            }
        }
    }

    public static FetchResult fetch(FetchRequest fetchParam) throws ServerAccessException {
        // A null request, null URL or empty URL fails fast with the unchecked
        // InvalidParameterException rather than a ServerAccessException.
        if (fetchParam == null || fetchParam.url == null || fetchParam.url.length() == 0) {
            throw new java.security.InvalidParameterException();
        }

        HttpGet request;
        request = new HttpGet(fetchParam.url);

        if (fetchParam.lastModified != null) {
            request.setHeader("last-Modified", fetchParam.lastModified);
        }


        // A new client is created on every call, so no connections or cookies are shared between
        // fetches.
        DefaultHttpClient client = new DefaultHttpClient();
        request.setHeader("Connection", "Keep-Alive");

        try {

            HttpResponse response = client.execute(request);

            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == HttpStatus.SC_OK) {
                Header[] lastModified = response.getHeaders("last-modified");
                FetchResult result = new FetchResult(response.getEntity(), lastModified[0]
                        .getValue());
                return result;

            } else {
                // Any non-200 status, 304 included, becomes a plain Exception, so the last catch
                // block maps it to HTTP_STATUS_INVALID.
                throw new java.lang.Exception("HTTP GET failed: status =" + statusCode);
            }
        } catch (ClientProtocolException e) {

            // ClientProtocolException extends IOException. This clause must therefore stay above
            // the IOException one to keep the HTTP_ERROR_CLIENTPROTOCOL cause distinct.
            e.printStackTrace();

            AppLogger.logError("HttpClient", "" + e.getMessage());
            AppLogger.logError("HttpClient", "url:" + fetchParam.url);


            ServerAccessException e2 = new ServerAccessException("doHttpGet() ClientProtocolException!!",
                    ServerAccessException.Reason.UNDEFINED, ServerAccessException.Cause.HTTP_ERROR_CLIENTPROTOCOL);
            throw e2;

        } catch (IOException e) {

            e.printStackTrace();

            AppLogger.logError("HttpClient", "" + e.getMessage());
            AppLogger.logError("HttpClient", "url:" + fetchParam.url);


            throw new ServerAccessException("doHttpGet() IOException!!", ServerAccessException.Reason.UNDEFINED,
                    ServerAccessException.Cause.HTTP_ERROR_IO);

        } catch (Exception e) {

            // Catches everything not caught above, including the status exception thrown in the
            // try block, and reports it as HTTP_STATUS_INVALID.
            e.printStackTrace();

            AppLogger.logError("HttpClient", "" + e.getMessage());
            AppLogger.logError("HttpClient", "url:" + fetchParam.url);


            throw new ServerAccessException("doHttpGet() Exception!!", ServerAccessException.Reason.UNDEFINED,
                    ServerAccessException.Cause.HTTP_STATUS_INVALID);
        }
    }
}
