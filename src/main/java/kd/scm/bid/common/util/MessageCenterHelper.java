/*
 * Turns one parameter map into "msg_message" rows, one per receiver, and saves them all in one
 * call. Every row shares the same title, content, link and creation time. The link text is built
 * once from the keys listed in urlParams. The three-argument overload reads notifyType from the
 * map, and the four-argument one takes it as an argument.
 */
package kd.scm.bid.common.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Sends a message to each listed user: one message row ("msg_message") per receiver.
 */
public class MessageCenterHelper {

    private static final String MESSAGE_ENTITY = "msg_message";

    /** The notify type is taken from msgParam "notifyType". */
    public static void sendMessagesToOpetator(HashMap<String, Object> msgParam, boolean sendNow, List<Long> receiverIds) {
        // The cast needs notifyType to be stored as a String or to be absent; an absent key gives
        // null.
        sendMessagesToOpetator(msgParam, sendNow, receiverIds, (String) msgParam.get("notifyType"));
    }

    /**
     * msgParam keys: title, content, tplScene, appId, formId, pkId (link target), id (business
     * data), msgentity, operation, urlParams (the keys whose values go into the link).
     */
    public static void sendMessagesToOpetator(HashMap<String, Object> msgParam, boolean sendNow, List<Long> receiverIds,
            String notifyType) {
        // Built once before the loop because every receiver gets the same link.
        String url = buildUrl(msgParam);
        // All rows saved by one call share this timestamp.
        Date now = new Date();
        List<DynamicObject> messages = new ArrayList<>();
        for (Long receiverId : receiverIds) {
            DynamicObject message = BusinessDataServiceHelper.newDynamicObject(MESSAGE_ENTITY);
            message.set("receiver", receiverId);
            message.set("title", msgParam.get("title"));
            message.set("content", msgParam.get("content"));
            message.set("tplscene", msgParam.get("tplScene"));
            message.set("notifytype", notifyType);
            message.set("appid", msgParam.get("appId"));
            message.set("formid", msgParam.get("formId"));
            message.set("pkid", msgParam.get("pkId"));
            message.set("bizdataid", msgParam.get("id"));
            message.set("entitynumber", msgParam.get("msgentity"));
            message.set("operation", msgParam.get("operation"));
            message.set("url", url);
            message.set("sendnow", sendNow);
            message.set("createtime", now);
            messages.add(message);
        }
        // An empty receiver list saves nothing.
        if (!messages.isEmpty()) {
            SaveServiceHelper.save(messages.toArray(new DynamicObject[0]));
        }
    }

    /** "formId=bid_bidopen&pkId=1" from the keys named in urlParams. */
    private static String buildUrl(HashMap<String, Object> msgParam) {
        StringBuilder url = new StringBuilder();
        // The cast needs urlParams to be a list of key names. When the key is absent, the url is
        // an empty string.
        @SuppressWarnings("unchecked")
        List<String> urlParams = (List<String>) msgParam.get("urlParams");
        if (urlParams != null) {
            for (String key : urlParams) {
                if (url.length() > 0) {
                    url.append('&');
                }
                // Values are appended as they are. A key that is missing from the map appends
                // "null": urlParams [formId, x] with no "x" entry gives
                // "formId=bid_bidopen&x=null".
                url.append(key).append('=').append(msgParam.get(key));
            }
        }
        return url.toString();
    }
}
