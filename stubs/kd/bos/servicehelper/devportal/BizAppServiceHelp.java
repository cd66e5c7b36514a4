// Stand-in for the host platform: applications, as rows of "bos_devportal_bizapp" in the store: id (the app id), number (e.g. "ten").
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizAppServiceHelp {

    /** The id of the application with this number; null when there is none. */
    public static String getAppIdByAppNumber(String appNumber) {
        DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id",
                new QFilter[]{new QFilter("number", "=", appNumber)});
        return app == null ? null : app.getString("id");
    }
}
