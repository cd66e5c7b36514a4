/*
 * Checks whether the current request's user holds the permission item on the app's form within the
 * given organisation.
 */
package kd.scm.ten.formplugin.util;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 操作权限校验：当前用户在组织下对表单的权限项。
 */
public class PermissionUtils {

    public static boolean checkPermission(String permItem, long orgId, String appId, String formId) {
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), orgId, appId, formId, permItem);
    }
}
