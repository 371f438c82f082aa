/*
 * Stand-in for the app's two servers, which can't be had here: the update service and the
 * station's live stream. One HTTPS server on port 443 with the self-signed certificate of
 * stubs/stub.p12; stubs/hosts points both host names at this machine. Every request re-reads its
 * file in the folder it serves:
 *   /_functions/rgpUpdate  the bytes of update.json (404 when it is absent, 500 when unreadable);
 *   /live-64.aac           tone.aac looped without end; with Icy-MetaData: 1 and a title.txt it
 *                          sends icy-metaint and, after every METAINT audio bytes, a StreamTitle
 *                          block from title.txt.
 * Run: java stubs/server/StubServer.java [folder, default stubs]
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    /** Audio bytes between two metadata blocks; not a multiple of the app's 4 KiB read buffer. */
    public static final int METAINT = 16000;

    public static void main(String[] args) throws Exception {
        start(Path.of(args.length > 0 ? args[0] : "stubs"));
    }

    public static HttpsServer start(Path dir) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(Path.of("stubs", "stub.p12").toFile())) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/_functions/rgpUpdate", exchange -> update(exchange, dir.resolve("update.json")));
        server.createContext("/live-64.aac", exchange -> stream(exchange, dir));
        server.start();
        return server;
    }

    private static void update(HttpExchange exchange, Path descriptor) throws IOException {
        byte[] body;
        int code = 200;
        if (!Files.exists(descriptor)) {
            code = 404;
            body = "not found".getBytes(StandardCharsets.UTF_8);
        } else {
            try {
                body = Files.readAllBytes(descriptor);
            } catch (IOException e) {
                code = 500;
                body = e.toString().getBytes(StandardCharsets.UTF_8);
            }
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Sends until the client goes away, as a live stream does. */
    private static void stream(HttpExchange exchange, Path dir) throws IOException {
        byte[] audio = Files.readAllBytes(dir.resolve("tone.aac"));
        boolean icy = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"))
                && Files.exists(dir.resolve("title.txt"));
        exchange.getResponseHeaders().set("Content-Type", "audio/aac");
        if (icy) exchange.getResponseHeaders().set("icy-metaint", String.valueOf(METAINT));
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            int position = 0;
            while (true) {
                for (int left = icy ? METAINT : audio.length; left > 0; ) {
                    int n = Math.min(left, audio.length - position);
                    out.write(audio, position, n);
                    left -= n;
                    position = (position + n) % audio.length;
                }
                if (icy) out.write(block(dir.resolve("title.txt")));
            }
        } catch (IOException gone) {
            exchange.close();
        }
    }

    /** One length byte (the block's size / 16), then StreamTitle='…'; padded with zeros. */
    private static byte[] block(Path titleFile) throws IOException {
        String title = Files.exists(titleFile) ? Files.readString(titleFile).trim() : "";
        byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
        int blocks = Math.min(255, (text.length + 15) / 16);
        byte[] block = new byte[1 + blocks * 16];
        block[0] = (byte) blocks;
        System.arraycopy(text, 0, block, 1, Math.min(text.length, blocks * 16));
        return block;
    }
}
