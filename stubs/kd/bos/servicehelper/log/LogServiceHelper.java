// Stand-in for the host platform: operation logs, written as rows of "bos_log" in the store: user (user id), ip, app (app id), form (form id), opname, opdescription, time.
package kd.bos.servicehelper.log;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.log.api.AppLogInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class LogServiceHelper {

    public static void addLog(AppLogInfo logInfo) {
        save(logInfo.getBizAppID(), logInfo.getBizObjID(), logInfo.getOpName(), logInfo.getOpDescription());
    }

    /** A log of the view's form; the app is the form id's text before the first "_". */
    public static void addLog(IFormView view, String opName, String opDescription) {
        String formId = view.getEntityId();
        save(formId.split("_")[0], formId, opName, opDescription);
    }

    private static void save(String appId, String formId, String opName, String opDescription) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bos_log");
        log.set("user", RequestContext.get().getCurrUserId());
        log.set("ip", RequestContext.get().getLoginIP());
        log.set("app", appId);
        log.set("form", formId);
        log.set("opname", opName);
        log.set("opdescription", opDescription);
        log.set("time", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
