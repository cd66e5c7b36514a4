// Stand-in for the host platform: permissions, as rows of "perm_grant" in the store: user (user id), org (org id), app (app id), form (form id), permitem (permission item).
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {

    /** The orgs where the user holds the permission item on the form. */
    public static List<Long> getAllPermissionOrgs(long userId, String formId, String permItem) {
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject grant : QueryServiceHelper.query("perm_grant", "org", new QFilter[]{
                new QFilter("user", "=", userId),
                new QFilter("form", "=", formId),
                new QFilter("permitem", "=", permItem)})) {
            if (!orgIds.contains(grant.getLong("org"))) {
                orgIds.add(grant.getLong("org"));
            }
        }
        return orgIds;
    }

    /** Whether a grant row gives the user the permission item on the form of the app in the org. */
    public static boolean checkPermission(long userId, long orgId, String appId, String formId, String permItem) {
        return QueryServiceHelper.exists("perm_grant", new QFilter[]{
                new QFilter("user", "=", userId),
                new QFilter("org", "=", orgId),
                new QFilter("app", "=", appId),
                new QFilter("form", "=", formId),
                new QFilter("permitem", "=", permItem)});
    }
}
