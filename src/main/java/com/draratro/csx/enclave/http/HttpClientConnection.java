/*
 * Wraps one HttpURLConnection so a caller can run a single HTTP exchange and get integer results
 * instead of exceptions: zero for success, negative codes for failures, and byte counts from write
 * and read. connect (or open) only builds the connection object. sendRequestHeader or sendRequest
 * then sets the method and headers and streams the body, or write pushes raw bytes.
 * receiveResponseHeader or receiveResponse reads the status, headers and body, or read pulls raw
 * bytes. These steps share the connection, lazily opened streams, a one-shot header flag and an
 * optional deadline, and most of them first check the optional cancellation state and the
 * remaining time.
 */
package com.draratro.csx.enclave.http;

import android.os.SystemClock;

import com.draratro.csx.enclave.common.LogFacade;
import com.draratro.csx.enclave.proguard.Keep;
import com.draratro.csx.enclave.util.StringUtils;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class implements methods to send request message and receive response message.
 */
@Keep
public class HttpClientConnection {
    /**
     * Tag passed to every LogFacade call so log lines from this class can be grouped.
     */
    private static final String fileName = HttpClientConnection.class.getSimpleName() + ".java";

    /**
     * Parsed in connect; it must contain a host or connect returns -105.
     */
    private final String targetUrl;
    /**
     * Null or empty means a direct connection; otherwise only its host and port are used to build
     * an HTTP proxy.
     */
    private final String proxyUrl;
    /**
     * Time budget in milliseconds used by getRelativeTimeout until setTimeout fixes an absolute
     * deadline; a value of zero or less makes every timed step fail with -302.
     */
    private final long timeoutMillis;
    /**
     * Absolute SystemClock.uptimeMillis deadline; the initial -1, or any value of zero or less,
     * means no deadline is set and timeoutMillis is used whole.
     */
    private long timeoutDeadline = -1;
    /**
     * Created by connect and dropped by close; most public methods return an error code while it
     * is null.
     */
    private HttpURLConnection connection = null;
    /**
     * Opened lazily by write or sendRequest and reused by both, so raw writes and body streaming
     * go into the same request body; it is flushed before any response is read.
     */
    private OutputStream outputStream = null;
    /**
     * Opened lazily by openInputStream and shared by read and receiveResponse, so mixing them
     * continues from the current position in the body.
     */
    private InputStream inputStream = null;
    /**
     * Set once by sendRequestHeader and not reset by close or connect, so each instance can send
     * headers for only one request.
     */
    private boolean headerSent = false;
    /**
     * Optional; while null, isCancelled reports false and no step can be cancelled.
     */
    private IConnectionState connectionState = null;

    @Keep
    public HttpClientConnection(String targetUrl, String proxyUrl, long timeoutMillis) {

        // No work happens here; the URL and proxy are parsed only in connect.
        this.targetUrl = targetUrl;
        this.proxyUrl = proxyUrl;
        this.timeoutMillis = timeoutMillis;

        LogFacade.verbose(fileName, "HttpClientConnection() target=" + this.targetUrl
                + " proxy=" + this.proxyUrl
                + " timeout=" + this.timeoutMillis);
    }

    // get rest time of timeout
    private int getRelativeTimeout() {

        // Without a deadline, the full constructor budget is returned on each call, so every call
        // gets the same timeout.
        long timeout = timeoutMillis;
        if (0 < timeoutDeadline) {
            // Example: with a deadline at uptime 130000 and a current uptime of 127000, 3000 ms
            // remain.
            timeout = timeoutDeadline - SystemClock.uptimeMillis();
        }
        int result;
        if (timeout <= 0) {
            LogFacade.warn(fileName, "getTimeoutRelative() timeout already");
            // Callers treat any result of zero or less as an expired timeout and return -302.
            result = -1;
        } else if (Integer.MAX_VALUE < timeout) {
            LogFacade.warn(fileName, "getTimeoutRelative() integer overflow");
            // Clamped because the HttpURLConnection timeout setters take an int; a remaining time
            // of, for example, 3000000000 ms becomes 2147483647.
            result = Integer.MAX_VALUE;
        } else {
            LogFacade.verbose(fileName, "getTimeoutRelative() timeout=" + timeout);
            result = (int)timeout;
        }

        return result;
    }

    // Convert response headers to json
    private String headersToJson(Map<String, List<String>> header) {
        // Builds a flat name-to-value map because the response header is passed on as a single
        // JSON object string.
        HashMap<String, String> tmp = new HashMap<String, String>();

        if (header != null) {
            for (Map.Entry<String, List<String>> e : header.entrySet()) {
                List<String> valueList = e.getValue();
                // Skips the null key, which HttpURLConnection uses for the status line, and skips
                // names with no values; only the first value of a repeated header is kept.
                if (e.getKey() != null && 0 < valueList.size()) {
                    tmp.put(e.getKey(), valueList.get(0));
                }
            }
        }

        // An absent or empty header map produces the JSON text {}.
        return new JSONObject(tmp).toString();
    }

    /**
     * Shared by read and receiveResponse; the stream is opened only once, so later calls reuse it.
     */
    private void openInputStream() throws IOException {

        if (inputStream == null) {
            if (outputStream != null) {
                // Pushes any buffered request body to the connection before the response is
                // requested.
                outputStream.flush();
            }
            try {
                inputStream = connection.getInputStream();
            } catch (FileNotFoundException e) {
                LogFacade.verbose(fileName, e.toString());
                // HttpURLConnection throws FileNotFoundException from getInputStream for error
                // statuses, so the body is taken from the error stream instead; that stream may be
                // null, and callers then report an empty body.
                inputStream = connection.getErrorStream();
            }
        }
    }

    // check if cancel method is called.
    private boolean isCancelled() {
        // Polled before each blocking step and inside the copy loops, so cancellation takes effect
        // between chunks, not during a blocking read.
        return (connectionState == null) ? false : connectionState.isCancelled();
    }

    @Keep
    public int connect() {
        LogFacade.debug(fileName, "connect() Start. url=" + targetUrl + " proxy=" + proxyUrl);

        // The return result = form used below lets the finally block log the value actually
        // returned.
        int result = -9999;
        try {
            if (isCancelled()) {
                return result = -305;
            }
            // Calling connect again discards the previous streams and connection, but headerSent
            // stays set.
            if (connection != null) {
                LogFacade.warn(fileName, "connect() connection was created already");
                close();
            }

            // openConnection below does not touch the network; the socket is opened later by
            // write, sendRequest or getResponseCode.
            URL url = new URL(targetUrl);
            if (StringUtils.isNullOrEmpty(url.getHost())) {
                LogFacade.error(fileName, "connect() : Malformed URL=" + url);
                return result = -105;
            }

            if (StringUtils.isNullOrEmpty(proxyUrl)) {
                connection = (HttpURLConnection)url.openConnection();
            } else {
                URL proxy = new URL(proxyUrl);
                int proxyPort = proxy.getPort();
                if (proxyPort < 0) {
                    proxyPort = proxy.getDefaultPort();
                }
                connection = (HttpURLConnection)url.openConnection(
                        new Proxy(
                                Proxy.Type.HTTP,
                                new InetSocketAddress(
                                        proxy.getHost(),
                                        proxyPort)));
            }

            // For HTTPS targets, the socket factory from SSLManager replaces the default one when
            // it returns a non-null factory.
            if (connection instanceof HttpsURLConnection) {
                SSLSocketFactory factory = SSLManager.getSocketFactory2();
                if (factory != null) {
                    ((HttpsURLConnection) connection).setSSLSocketFactory(factory);
                }
            }

            // Redirects are not followed, so a 3xx status and its headers reach the caller through
            // receiveResponseHeader.
            connection.setInstanceFollowRedirects(false);

            result = 0;

        } catch (MalformedURLException e) {
            LogFacade.error(fileName, e.toString());
            result = -105;
        } catch (UnknownHostException e) {
            LogFacade.error(fileName, e.toString());
            result = -104;
        } catch (SSLException e) {
            LogFacade.error(fileName, e.toString());
            result = -110;
        } catch (IOException e) {
            // Any other I/O failure while building the connection is reported with the same -105
            // code as a malformed URL.
            LogFacade.error(fileName, e.toString());
            result = -105;
        } finally {
            LogFacade.debug(fileName, "connect() End return=" + result);
        }
        return result;
    }

    @Keep
    public int open() {
        // Alias of connect with the same result codes.
        return connect();
    }

    @Keep
    public void close() {
        // Stream close failures are only logged; the fields are still cleared so a later connect
        // starts with fresh streams.
        LogFacade.debug(fileName, "close()");

        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
                LogFacade.error(fileName, e.toString());
            }
            outputStream = null;
        }

        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                LogFacade.error(fileName, e.toString());
            }
            inputStream = null;
        }

        // Only the reference is dropped; headerSent is left as is, so later header sends on this
        // instance return -105.
        connection = null;
    }

    @Keep
    public int write(byte[] buff) {
        int result = -9999;

        try {
            if (buff == null) {
                LogFacade.error(fileName, "write() buff null");
                return result = -300;
            }

            LogFacade.debug(fileName, "write() Start buff len=" + buff.length);

            if (connection == null) {
                LogFacade.error(fileName, "write() HttpConnection null");
                return result = -308;
            }

            if (isCancelled()) {
                return result = -305;
            }

            // doOutput must be enabled before the connection is opened; HttpURLConnection throws
            // IllegalStateException once connected, which maps to -308 below.
            if (!connection.getDoOutput()) {
                connection.setDoOutput(true);
            }

            int timeout = getRelativeTimeout();
            if (timeout <= 0) {
                LogFacade.error(fileName, "write() timeout");
                return result = -302;
            }

            // The connect timeout gets the time left in the budget, so connecting cannot wait past
            // the deadline.
            connection.setConnectTimeout(timeout);
            // Has no effect if the connection is already open, so repeated writes are allowed.
            connection.connect();

            if (outputStream == null) {
                outputStream = connection.getOutputStream();
            }

            // The bytes may stay buffered until the output stream is flushed, which
            // openInputStream and receiveResponseHeader do before reading.
            outputStream.write(buff);

            result = buff.length;

        } catch (IllegalStateException e) {
            LogFacade.error(fileName, e.toString());
            result = -308;
        } catch (UnknownHostException e) {
            LogFacade.error(fileName, e.toString());
            result = -104;
        } catch (SSLException e) {
            LogFacade.error(fileName, e.toString());
            result = -110;
        } catch (IOException e) {
            LogFacade.error(fileName, e.toString());
            result = -103;
        } finally {
            LogFacade.debug(fileName, "write() End return=" + result);
        }
        return result;
    }

    @Keep
    public int read(byte[] buff) {

        // Stays -308 only if an unchecked path leaves the value unchanged; each checked branch
        // below sets its own code.
        int result = -308;

        try {
            if (buff == null) {
                LogFacade.error(fileName, "read() buff null");
                return result = -300;
            }

            LogFacade.debug(fileName, "read() Start buff len=" + buff.length);

            if (isCancelled()) {
                return result = -305;
            }

            if (connection == null) {
                LogFacade.error(fileName, "read() http connection null");
                return result = -308;
            }

            int timeout = getRelativeTimeout();
            if (timeout <= 0) {
                LogFacade.error(fileName, "read() timeout");
                return result = -302;
            }

            // Bounds each blocking read by the remaining time rather than by the full budget.
            connection.setReadTimeout(timeout);

            openInputStream();

            if (inputStream == null) {
                return result = 0;
            }

            result = inputStream.read(buff);

            if (result < 0) {
                // Maps the -1 end-of-stream marker to 0, so callers loop until they get 0.
                result = 0;
            }

            // If the deadline passed during the read, -302 is returned even though bytes may
            // already have been copied into buff.
            if (getRelativeTimeout() <= 0) {
                LogFacade.error(fileName, "read() timeout after reading");
                result = -302;
            }

        } catch (SocketTimeoutException e) {
            LogFacade.verbose(fileName, e.toString());
            result = -302;
        } catch (UnknownHostException e) {
            LogFacade.error(fileName, e.toString());
            result = -104;
        } catch (SSLException e) {
            LogFacade.error(fileName, e.toString());
            result = -110;
        } catch (IOException e) {
            LogFacade.error(fileName, e.toString());
            result = -102;
        } finally {
            LogFacade.debug(fileName, "read() End return=" + result);
        }
        return result;
    }

    @Keep
    public int sendRequest(IHttpRequest request) {
        int result = -9999;

        LogFacade.debug(fileName, "sendRequest() Start");
        try {
            // A do-while(false) block used so each failure can break out to the shared logging and
            // return.
            do {
                result = sendRequestHeader(request, proxyUrl);
                if (0 != result) {
                    break;
                }

                InputStream input = request.getBody();
                if (input == null) {
                    break;
                }

                // For GET, the body is drained in 1 KB chunks to the verbose log rather than
                // written to the connection.
                if ("GET".equalsIgnoreCase(request.getMethod())) {
                    if (input != null) {
                        // Even GET of HTTP is possible to contain request body.
                        // Usually, however, GET method does not have a request body.
                        LogFacade.warn(fileName, "sendRequest() Method is GET but request entity is not null : " + connection.getURL());
                        byte[] buff = new byte[1024];
                        int len = 0;
                        do {
                            len = input.read(buff);
                            if (len <= 0) {
                                break;
                            }
                            LogFacade.verbose(fileName, new String(buff, 0, len));
                        } while (true);
                    }
                } else {
                    // Same order as write: doOutput is enabled, then the remaining time is set as
                    // the connect timeout, then the connection is opened.
                    if (!connection.getDoOutput()) {
                        connection.setDoOutput(true);
                    }

                    int timeout = getRelativeTimeout();
                    if (timeout <= 0) {
                        LogFacade.error(fileName, "sendRequest() timeout");
                        result = -302;
                        break;
                    }
                    connection.setConnectTimeout(timeout);
                    connection.connect();

                    if (outputStream == null) {
                        outputStream = connection.getOutputStream();
                    }

                    int len = 0;
                    // The body is copied in 8 KB chunks with a cancellation check before each
                    // chunk; the loop ends on a read of zero or less.
                    byte[] buff = new byte[8192];

                    int totalLen = 0;
                    do {
                        if (isCancelled()) {
                            // The chunks copied so far stay in outputStream; only the result
                            // changes to -305.
                            result = -305;
                            break;
                        }
                        len = input.read(buff);
                        if (len <= 0) {
                            LogFacade.verbose(fileName, "sendRequest() body size=" + totalLen);
                            break;
                        }
                        outputStream.write(buff, 0, len);
                        totalLen += len;
                    } while (true);
                }
            } while (false);
        } catch (IllegalStateException e) {
            LogFacade.error(fileName, e.toString());
            result = -308;
        } catch (SocketTimeoutException e) {
            LogFacade.error(fileName, e.toString());
            result = -302;
        } catch (UnknownHostException e) {
            LogFacade.error(fileName, e.toString());
            result = -104;
        } catch (SSLHandshakeException e) {
            LogFacade.error(fileName, e.toString());
            if (e.getCause() instanceof SSLProtocolException) {
                result = -113;
            } else {
                result = -110;
            }
        } catch (SSLException e) {
            LogFacade.error(fileName, e.toString());
            result = -110;
        } catch (SocketException e) {
            LogFacade.error(fileName, e.toString());
            // Socket failures are reported as -110 on HTTPS connections and -103 on plain HTTP.
            if (connection instanceof HttpsURLConnection) {
                result = -110;
            } else {
                result = -103;
            }
        } catch (IOException e) {
            LogFacade.error(fileName, e.toString());
            if (connection instanceof HttpsURLConnection) {
                // Any other I/O failure is reported as -114 on HTTPS and -103 on plain HTTP.
                result = -114;
            } else {
                result = -103;
            }
        } finally {
            LogFacade.debug(fileName, "sendRequest() End return=" + result);
        }
        return result;
    }

    @Keep
    public int sendRequestHeader(IHttpRequest request, String proxyUri) {

        int result = -308;

        try {
            do {
                try {
                    if (request == null) {
                        LogFacade.error(fileName, "sendRequestHeader() parameter null");
                        result = -300;
                        break;
                    }

                    String method = request.getMethod();
                    // The string from getUrl is parsed below as a JSON object whose keys become
                    // request header names.
                    String header = request.getUrl();
                    LogFacade.debug(fileName, "sendRequestHeader() Start method=" + method + " header=" + header);

                    if (connection == null) {
                        LogFacade.error(fileName, "sendRequestHeader() HttpConnection null");
                        result = -100;
                        break;
                    }

                    // Allows headers to be sent only once per instance; a second call, even after
                    // close and connect, returns -105.
                    if (headerSent) {
                        LogFacade.info(fileName, "sendRequestHeader() object of this class is not reusable");
                        result = -105;
                        break;
                    }
                    // Set before the cancellation check, so a call that is cancelled here still
                    // uses up the single header send.
                    headerSent = true;

                    if (isCancelled()) {
                        result = -305;
                        break;
                    }

                    // A null or empty method leaves the HttpURLConnection default, GET.
                    if (!StringUtils.isNullOrEmpty(method)) {
                        connection.setRequestMethod(method);
                    }

                    /* Set request headers */
                    boolean contentTypeFlag = false;

                    if (header != null) {
                        JSONObject j = new JSONObject(header);
                        Iterator<?> keys = j.keys();

                        while (keys.hasNext()) {
                            String key = keys.next().toString();
                            // optString turns non-string JSON values into text; for example
                            // {"X-Count":3} sets the header X-Count to 3.
                            String value = j.optString(key);
                            connection.setRequestProperty(key, value);
                            // The comparison ignores case, so a key such as content-type also
                            // suppresses the default content type added below.
                            if (key.equalsIgnoreCase("Content-Type")) {
                                contentTypeFlag = true;
                            }
                        }
                    }

                    if (!contentTypeFlag && request.getBody() != null) {
                        // A request with a body but no Content-Type header is sent with
                        // application/json.
                        connection.setRequestProperty("Content-Type", "application/json");
                    }

                } catch (IllegalStateException e) {
                    LogFacade.error(fileName, e.toString());
                    result = -308;
                    break;
                } catch (ProtocolException e) {
                    LogFacade.error(fileName, e.toString());
                    // setRequestMethod throws ProtocolException for a method HttpURLConnection
                    // does not accept, reported as -201.
                    result = -201;
                    break;
                } catch (JSONException e) {
                    LogFacade.error(fileName, e.toString());
                    result = -303;
                    break;
                }

                // Reached only when no check above ended the block with break.
                result = 0;
            } while (false);
        } finally {
            LogFacade.debug(fileName, "sendRequestHeader() End return=" + result);
        }

        return result;
    }

    @Keep
    public int receiveResponse(IHttpResponse response) {
        int result = -9999;

        LogFacade.debug(fileName, "receiveResponse() Start");
        try {
            do {
                result = receiveResponseHeader(response);
                if (0 != result) {
                    break;
                }

                OutputStream output = response.getEntity();
                // Without an entity, the body is left unread on the connection.
                if (output == null) {
                    LogFacade.debug(fileName, "receiveResponse() No response entity");
                    result = 0;
                    break;
                }

                openInputStream();

                if (inputStream == null) {
                    result = 0;
                    break;
                }

                byte[] buff = new byte[2048];
                // Buffers 2048 * 100 = 204800 bytes before each write to the entity, which limits
                // the number of small writes to it.
                BufferedOutputStream bos = new BufferedOutputStream(output, buff.length * 100);
                int totalLen = 0;
                try {
                    for (;;) {
                        if (isCancelled()) {
                            result = -305;
                            break;
                        }
                        int len = inputStream.read(buff);
                        if (len <= 0) {
                            bos.flush();
                            break;
                        }
                        bos.write(buff, 0, len);
                        totalLen += len;

                        // The deadline is checked after each chunk because the read timeout only
                        // bounds a single blocking read, not the whole transfer.
                        if (getRelativeTimeout() <= 0) {
                            LogFacade.error(fileName, "receiveResponse() timeout while reading");
                            result = -302;
                            break;
                        }
                    }
                } finally {
                    // Closing the buffer flushes any pending bytes and also closes the caller's
                    // entity stream, on success and on failure alike.
                    bos.close();
                }

                if (result == 0) {
                    // Only when the server declared no length, as with a chunked body, is the
                    // copied total stored; for example, three 2048-byte chunks plus 500 bytes give
                    // 6644.
                    if (connection.getContentLength() < 0) {
                        response.setContentLength(totalLen);
                    }
                    LogFacade.verbose(fileName, "receiveResponse() body size=" + totalLen);
                }

            } while (false);
        } catch (SocketTimeoutException e) {
            LogFacade.error(fileName, e.toString());
            result = -302;
        } catch (IOException e) {
            LogFacade.error(fileName, e.toString());
            result = -102;
        } finally {
            LogFacade.debug(fileName, "receiveResponse() End return=" + result);
        }
        return result;
    }

    @Keep
    public int receiveResponseHeader(IHttpResponse response) {

        int result = -308;
        int responseCode = 0;
        String headerJson = null;

        try {
            LogFacade.debug(fileName, "receiveResponseHeader() Start");
            do {
                try {
                    if (response == null) {
                        LogFacade.error(fileName, "receiveResponseHeader() parameter null");
                        result = -300;
                        break;
                    }

                    if (isCancelled()) {
                        result = -305;
                        break;
                    }

                    if (connection == null) {
                        LogFacade.error(fileName, "receiveResponseHeader() http connection null");
                        result = -308;
                        break;
                    }

                    if (outputStream != null) {
                        // Buffered body bytes must reach the server before the status is
                        // requested, or the exchange could stall on an incomplete request.
                        outputStream.flush();
                    }

                    int timeout = getRelativeTimeout();
                    if (timeout <= 0) {
                        LogFacade.error(fileName, "receiveResponseHeader() timeout");
                        result = -302;
                        break;
                    }
                    connection.setReadTimeout(timeout);

                    // Sends the request if it has not been sent yet and blocks for the status line
                    // within the read timeout set above.
                    responseCode = connection.getResponseCode();

                    // HttpURLConnection returns -1 when the response is not valid HTTP.
                    if (-1 == responseCode) {
                        LogFacade.error(fileName, "receiveResponseHeader() response code invalid");
                        result = -203;
                        break;
                    }
                    if (responseCode < 100) {
                        LogFacade.error(fileName, "receiveResponseHeader() response code too small: " + responseCode);
                        result = -204;
                        break;
                    }

                    /* Generate HttpResponse */
                    response.setStatus(responseCode);

                    headerJson = headersToJson(connection.getHeaderFields());
                    response.setHeader(headerJson);
                    int contentLength = connection.getContentLength();
                    if (0 <= contentLength) {
                        // Only a declared length of zero or more is stored, so receiveResponse can
                        // fill it in later from the bytes it copies.
                        response.setContentLength(contentLength); // if negative value, response body of chunk
                    }
                    if (getRelativeTimeout() <= 0) {
                        LogFacade.error(fileName, "receiveResponseHeader() timeout after getting header");
                        result = -302;
                    } else {
                        result = 0;
                    }
                } catch (SocketTimeoutException e) {
                    LogFacade.error(fileName, e.toString());
                    result = -302;
                } catch (UnknownHostException e) {
                    LogFacade.error(fileName, e.toString());
                    result = -104;
                } catch (SSLHandshakeException e) {
                    LogFacade.error(fileName, e.toString());
                    // A certificate failure also sets the response status to 503, so callers that
                    // only inspect the status still see a failure.
                    if (e.getCause() instanceof CertificateException) {
                        responseCode = 503;
                        response.setStatus(503);
                        result = -111;
                    } else if (e.getCause() instanceof SSLProtocolException) {
                        result = -113;
                    } else {
                        result = -110;
                    }
                } catch (SSLException e) {
                    LogFacade.error(fileName, e.toString());
                    result = -110;
                } catch (EOFException e) {
                    LogFacade.error(fileName, e.toString());
                    result = -203;
                } catch (ProtocolException e) {
                    LogFacade.error(fileName, e.toString());
                    result = -203;
                } catch (IOException e) {
                    LogFacade.error(fileName, e.toString());
                    // Remaining I/O errors are reported as -114 on HTTPS and -100 on plain HTTP.
                    if (connection instanceof HttpsURLConnection) {
                        result = -114;
                    } else {
                        result = -100;
                    }
                }
            } while (false);
        } finally {
            // Logs the status code and header JSON even on failure; both stay 0 and null when no
            // response was read.
            LogFacade.debug(fileName, "receiveResponseHeader() End return=" + result
                    + " response code=" + responseCode
                    + " header=" + headerJson);
        }
        return result;
    }

    @Keep
    public void setTimeout(long timeout) {

        // Turns the relative timeout into an absolute deadline, for example 30000 at uptime 100000
        // gives 130000; after this, timeoutMillis is no longer used, and uptimeMillis does not
        // advance while the device is in deep sleep.
        timeoutDeadline = SystemClock.uptimeMillis() + timeout;

        LogFacade.verbose(fileName, "setTimeout() relative timeout=" + timeout);
    }

    /**
     * Sets the state that is checked to detect cancellation of send/receive methods.
     */
    @Keep
    public void setConnectionState(IConnectionState state) {
        // Passing null turns off cancellation checks.
        this.connectionState = state;
    }
}
