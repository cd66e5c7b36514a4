package kd.scm.bid.formplugin.bill.util;

import kd.bos.log.api.AppLogInfo;

/**
 * Operation log entries.
 */
public class OperationLogUtil {

    /** A log entry of an operation on a form of an app. */
    public static AppLogInfo buildLogInfo(String operation, String tip, String appId, String entityId) {
        // Only the app, form, operation name and description are set here; every other field keeps
        // its default.
        AppLogInfo logInfo = new AppLogInfo();
        logInfo.setBizAppID(appId);
        logInfo.setBizObjID(entityId);
        logInfo.setOpName(operation);
        logInfo.setOpDescription(tip);
        return logInfo;
    }
}
