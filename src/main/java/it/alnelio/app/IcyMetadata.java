/*
 * Reads the now-playing title from the live stream's ICY metadata: it asks for metadata with
 * Icy-MetaData: 1, skips icy-metaint audio bytes, then reads one length byte (times 16) and that
 * block, and returns the StreamTitle value. A blocking call for RadioService's worker thread.
 */
package it.alnelio.app;

import java.io.DataInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

final class IcyMetadata {
    private IcyMetadata() { }

    /**
     * Returns null when the server sends no icy-metaint header or the block has no StreamTitle.
     * The audio is skipped through a 4 KiB buffer and the block is at most 255 × 16 bytes.
     */
    static String fetch() throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL(Station.STREAM).openConnection();
        c.setConnectTimeout(6000);
        c.setReadTimeout(6000);
        c.setRequestProperty("Icy-MetaData", "1");
        c.setRequestProperty("User-Agent", "RGP Radio Android/1.1");
        c.setUseCaches(false);
        try {
            String metaint = c.getHeaderField("icy-metaint");
            if (metaint == null) return null;
            try (DataInputStream in = new DataInputStream(c.getInputStream())) {
                byte[] audio = new byte[4096];
                for (int left = Integer.parseInt(metaint.trim()); left > 0; left -= audio.length) {
                    in.readFully(audio, 0, Math.min(left, audio.length));
                }
                byte[] block = new byte[in.readUnsignedByte() * 16];
                in.readFully(block);
                String meta = new String(block, StandardCharsets.UTF_8);
                int start = meta.indexOf("StreamTitle='");
                int end = start < 0 ? -1 : meta.indexOf("';", start);
                return end < 0 ? null : meta.substring(start + "StreamTitle='".length(), end);
            }
        } finally {
            c.disconnect();
        }
    }
}
