package kd.scm.ten.common.util;

/**
 * Maps the buyer-side apps to the tender-side apps that answer them and back: "bid" is answered in
 * "ten", "rebm" in "resp".
 */
public class AppIdUtil {

    /** "bid" gives "ten"; any other buyer app ("rebm") gives "resp". */
    public static String getTenAppId(String bidAppId) {
        // Null or any unknown id also gives "resp"; the two methods only invert each other for the
        // four known ids.
        return "bid".equals(bidAppId) ? "ten" : "resp";
    }

    /** "ten" gives "bid"; any other tender app ("resp") gives "rebm". */
    public static String getBidAppId(String tenAppId) {
        return "ten".equals(tenAppId) ? "bid" : "rebm";
    }
}
