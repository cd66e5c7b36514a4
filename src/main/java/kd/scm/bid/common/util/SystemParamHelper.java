package kd.scm.bid.common.util;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * App parameters.
 */
public class SystemParamHelper {

    /** A switch parameter of the app (by its number, e.g. "bid") for the org; unset is false. */
    public static boolean getSystemParameter(String appNumber, long orgId, String key) {
        // The parameter is read from the cache, not the database.
        AppParam appParam = new AppParam(BizAppServiceHelp.getAppIdByAppNumber(appNumber), "02", orgId, 0L);
        Object value = SystemParamServiceHelper.loadAppParameterFromCache(appParam, key);
        // A set value must be a Boolean, or the cast throws; unset gives false.
        return value != null && (Boolean) value;
    }
}
