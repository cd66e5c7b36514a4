// Stand-in for the host platform: temporary files kept in memory, reached by URL.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class TempFileCache {

    private final Map<String, byte[]> files = new HashMap<>();
    private int count;

    /** Keeps the bytes and returns the URL to read them back; the timeout (seconds) is not enforced here. */
    public synchronized String saveAsUrl(String name, InputStream in, int timeout) {
        byte[] content;
        try {
            content = in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String url = "tempfile/download.do?id=" + (++count) + "&name=" + URLEncoder.encode(name, StandardCharsets.UTF_8);
        files.put(url, content);
        return url;
    }

    /** The bytes saved under this URL; null when unknown. */
    public synchronized InputStream getInputStream(String url) {
        byte[] content = files.get(url);
        return content == null ? null : new ByteArrayInputStream(content);
    }
}
