package kd.scm.bid.common.constant;

/**
 * Buyer-side form ids for the app of the calling class: callers of the tender app ("ten", and the
 * buyer app "bid" itself) get "bid_" forms, callers of the real-estate apps ("resp", "rebm") get
 * "rebm_" forms.
 */
public class FormTypeConstants {

    public static String getFormConstant(String key, Class<?> callerClass) {
        // The third package segment names the app, e.g. "kd.scm.ten.formplugin.edit" gives "ten".
        String app = callerClass.getPackage().getName().split("\\.")[2];
        // Every app other than resp and rebm gets "bid". For example, key "project" from a rebm
        // class gives "rebm_project". A package with fewer than three segments throws.
        String prefix = "resp".equals(app) || "rebm".equals(app) ? "rebm" : "bid";
        return prefix + "_" + key;
    }
}
