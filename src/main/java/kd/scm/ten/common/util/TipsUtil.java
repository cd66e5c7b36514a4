package kd.scm.ten.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Tip texts of an app by number: the app's own tip rows ("<appId>_tips": number, content) first,
 * then the built-in text of the number.
 */
public class TipsUtil {

    public static String getTipsTextByNumber(String appId, String tipNumber) {
        DynamicObject tip = QueryServiceHelper.queryOne(appId + "_tips", "content",
                new QFilter[]{new QFilter("number", "=", tipNumber)});
        if (tip != null && tip.getString("content") != null) {
            return tip.getString("content");
        }
        switch (tipNumber) {
            case "apply_tips_0":
                return ResManager.loadKDString("您已被列入该组织的黑名单，不允许报名。", "TipsUtil_0", "scm-ten-formplugin");
            case "apply_tips_1":
                return ResManager.loadKDString("您所在的供应商分组已被冻结或不合格，不允许报名。", "TipsUtil_1", "scm-ten-formplugin");
            case "apply_tips_2":
                return ResManager.loadKDString("您不在本项目要求的可用供应商分组中，不允许报名。", "TipsUtil_2", "scm-ten-formplugin");
            default:
                return tipNumber;
        }
    }
}
