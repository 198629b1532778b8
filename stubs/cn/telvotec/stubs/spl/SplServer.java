// Stand-in for the maker's SPL server (the list of eID service apps). An HTTP server on loopback:
// it decrypts the request's "d" (URL-encoded Base64 of AES/ECB/PKCS5 under the shared key) and
// answers the service list it was started with, encrypted the same way.
package cn.telvotec.stubs.spl;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SplServer {
    private final HttpServer server;
    private final SecretKeySpec key;
    private final String serviceList;
    private volatile String lastRequest;

    public SplServer(String key, String serviceList) throws IOException {
        this.key = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
        this.serviceList = serviceList;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/emss/spl.jsp", this::answer);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/emss/spl.jsp";
    }

    // The decrypted "d" of the last request that could be read, or null.
    public String getLastRequest() {
        return lastRequest;
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            String d = null;
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                if (pair.startsWith("d=")) {
                    d = URLDecoder.decode(pair.substring(2), "UTF-8");
                }
            }
            lastRequest = new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getMimeDecoder().decode(d)),
                    StandardCharsets.UTF_8);
            body = Base64.getEncoder().encodeToString(
                    cipher(Cipher.ENCRYPT_MODE).doFinal(serviceList.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            status = 400;
            body = "bad request: " + e;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, key);
        return cipher;
    }
}
