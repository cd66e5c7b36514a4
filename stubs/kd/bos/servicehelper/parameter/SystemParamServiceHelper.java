// Stand-in for the host platform: application parameters, as rows of "bos_sysparam" in the store: appid (app id), orgid (org id), key (parameter name), value (its value, e.g. a Boolean).
package kd.bos.servicehelper.parameter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SystemParamServiceHelper {

    /** The value of the parameter for the app and org; null when it is not set. */
    public static Object loadAppParameterFromCache(AppParam appParam, String key) {
        DynamicObject row = QueryServiceHelper.queryOne("bos_sysparam", "value", new QFilter[]{
                new QFilter("appid", "=", appParam.getAppId()),
                new QFilter("orgid", "=", appParam.getOrgId()),
                new QFilter("key", "=", key)});
        return row == null ? null : row.get("value");
    }
}
