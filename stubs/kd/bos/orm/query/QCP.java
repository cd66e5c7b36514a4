// Stand-in for the host platform: comparison names of filters.
package kd.bos.orm.query;

/**
 * Only four names here; the platform's QCP has more, such as like.
 */
public class QCP {

    public static final String equals = "=";
    public static final String not_equals = "!=";
    public static final String in = "in";
    public static final String not_in = "not in";
}
