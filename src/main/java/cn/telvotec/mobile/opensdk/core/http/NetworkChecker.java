/*
 * A single shared HTTP client. request sends a GET and post sends a UTF-8 JSON body, and both go
 * through exchange, which stores the status code in lastStatus and wraps the outcome in a new
 * TeID_RespParams. Timeouts set through the chaining setters apply to every later exchange on the
 * singleton. Because lastStatus is one field on a shared instance, isReady and isAlive describe
 * whichever exchange finished last, for all callers.
 */
package cn.telvotec.mobile.opensdk.core.http;

import cn.telvotec.mobile.opensdk.core.common.Logger;
import cn.telvotec.mobile.opensdk.core.common.TeID_RespParams;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The SDK's HTTP client. isOK is true for HTTP 200; more holds the body, or the error text.
 * isReady tells whether the last exchange reached a server, isAlive whether it answered 200.
 */
public class NetworkChecker {
    private static final NetworkChecker instance = new NetworkChecker();

    /**
     * Timeouts are in milliseconds, 10 s each by default; HttpURLConnection treats 0 as no
     * timeout.
     */
    private int connectTimeout = 10000;
    private int readTimeout = 10000;
    /**
     * A value of 0 means no response code was read. It is reset at the start of each exchange, so
     * a failed connect leaves isReady false.
     */
    private int lastStatus = 0;

    public static NetworkChecker getInstance() {
        return instance;
    }

    public NetworkChecker connectTimeout(int millis) {
        connectTimeout = millis;
        return this;
    }

    public NetworkChecker readTimeout(int millis) {
        readTimeout = millis;
        return this;
    }

    public boolean isReady() {
        // True for any status that was read, including 404 or 500.
        return lastStatus > 0;
    }

    public boolean isAlive() {
        return lastStatus == HttpURLConnection.HTTP_OK;
    }

    public TeID_RespParams request(String url) {
        return exchange(url, null);
    }

    public TeID_RespParams post(String url, String body) {
        return exchange(url, body);
    }

    /**
     * A null body means GET; any non-null body, even an empty string, makes the request a POST.
     */
    private TeID_RespParams exchange(String url, String body) {
        TeID_RespParams result = new TeID_RespParams();
        HttpURLConnection connection = null;
        lastStatus = 0;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // Closing the output stream here finishes writing the body before the response
                // code is requested.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // getResponseCode sends the request if it has not been sent yet. It returns -1 for a
            // reply that is not valid HTTP, which leaves isReady false.
            lastStatus = connection.getResponseCode();
            // For statuses of 400 and above the body is on the error stream, since getInputStream
            // throws for them. getErrorStream can return null when there is no body, which is why
            // the check below exists.
            InputStream in = lastStatus < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    byte[] chunk = new byte[4096];
                    // Appends 4096-byte chunks until read signals the end of the stream.
                    for (int n; (n = stream.read(chunk)) > 0; ) {
                        buffer.write(chunk, 0, n);
                    }
                }
            }
            // The whole body is decoded as UTF-8, whatever charset the response declares.
            String text = new String(buffer.toByteArray(), StandardCharsets.UTF_8);
            // Only 200 counts as OK. For example, a 204 with an empty body gives isOK false and
            // more "HTTP 204 ".
            result.build(lastStatus == HttpURLConnection.HTTP_OK, lastStatus == HttpURLConnection.HTTP_OK ? text : "HTTP " + lastStatus + " " + text);
        } catch (Exception e) {
            // Catches malformed URLs, timeouts and I/O errors. The exception's toString becomes
            // more, and lastStatus keeps any code read before the failure, or 0 if none was read.
            Logger.log("NetworkChecker - " + url + " : " + e);
            result.build(false, e.toString());
        } finally {
            if (connection != null) {
                // Runs whether the exchange returned normally or threw, so every opened connection
                // is disconnected.
                connection.disconnect();
            }
        }
        return result;
    }
}
