package kd.scm.ten.common.constant;

/**
 * Tender-side form ids for the app of the calling class: callers of the tender app ("ten", and the
 * buyer app "bid") get "ten_" forms, callers of the real-estate apps ("resp", "rebm") get "resp_"
 * forms.
 */
public class TenFormTypeConstants {

    public static String getFormConstant(String key, Class<?> callerClass) {
        // The third package segment names the app, e.g. "kd.scm.ten.formplugin.edit" gives "ten".
        String app = callerClass.getPackage().getName().split("\\.")[2];
        // Every app except resp and rebm gets "ten". For example, key "bidopen" from a rebm class
        // gives "resp_bidopen". A package with fewer than three segments throws.
        String prefix = "resp".equals(app) || "rebm".equals(app) ? "resp" : "ten";
        return prefix + "_" + key;
    }
}
