package kd.scm.bid.common.util;

/**
 * Organisation constants.
 */
public class OrgUnitHelper {

    /** The root organisation, holder of app-wide parameters. */
    public static final long ROOT_ORG_ID = 1L;
}
