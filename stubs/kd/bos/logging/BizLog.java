// Stand-in for the host platform: the business trace log.
package kd.bos.logging;

public class BizLog {

    private static final Log LOG = new Log("biz");

    public static void log(String message) {
        LOG.info(message);
    }
}
