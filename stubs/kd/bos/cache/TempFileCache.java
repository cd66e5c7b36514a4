// Stand-in for the host platform: temporary files kept in memory, reached by URL.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class TempFileCache {

    private final Map<String, byte[]> files = new HashMap<>();
    private int count;

    /** Keeps the bytes and returns the URL to read them back; the timeout (seconds) is not enforced here. */
    public synchronized String saveAsUrl(String name, InputStream in, int timeout) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        byte[] content = out.toByteArray();
        String encodedName;
        try {
            encodedName = URLEncoder.encode(name, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        String url = "tempfile/download.do?id=" + (++count) + "&name=" + encodedName;
        files.put(url, content);
        return url;
    }

    /** The bytes saved under this URL; null when unknown. */
    public synchronized InputStream getInputStream(String url) {
        byte[] content = files.get(url);
        return content == null ? null : new ByteArrayInputStream(content);
    }
}
