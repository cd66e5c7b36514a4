package kd.scm.bid.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Notify channels of a message scene, as set up in "bid_msgchannel" (msgscene, entitynumber,
 * notifytype); a scene without a setup goes to the message center only ("msg").
 */
public class MessageChannelUtil {

    public static String getNotifyType(String msgScene, String entityNumber) {
        // Both scene and entity must match, so a setup of the same scene for another entity does
        // not count.
        DynamicObject channel = QueryServiceHelper.queryOne("bid_msgchannel", "notifytype",
                new QFilter[] { new QFilter("msgscene", "=", msgScene), new QFilter("entitynumber", "=", entityNumber) });
        return channel == null ? "msg" : channel.getString("notifytype");
    }
}
