package kd.scm.ten.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Tip texts of an app by number, as set up in the app's tip rows ("<appId>_tips": number, content);
 * a number without a row gives the number itself.
 */
public class TipsUtil {

    public static String getTipsTextByNumber(String appId, String tipNumber) {
        DynamicObject tip = QueryServiceHelper.queryOne(appId + "_tips", "content",
                new QFilter[]{new QFilter("number", "=", tipNumber)});
        // A row with null content also falls back to tipNumber. When several rows share the
        // number, one of them is used.
        return tip != null && tip.getString("content") != null ? tip.getString("content") : tipNumber;
    }
}
