// Stand-in for the host platform: download URLs of stored files.
package kd.bos.url;

public class UrlService {

    private static final String ATTACHMENT_DOWNLOAD = "http://localhost/attachment/download.do?path=";

    /** The download URL of a file by its stored path ("a/b.pdf" or "/a/b.pdf"). */
    public static String getAttachmentFullUrl(String path) {
        return ATTACHMENT_DOWNLOAD + (path.startsWith("/") ? path : "/" + path);
    }
}
