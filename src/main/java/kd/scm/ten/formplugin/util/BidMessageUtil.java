/*
 * Sends bid-related notifications through MessageCenterHelper and works out who receives them. The
 * two send methods each build a parameter map of target form, record ids, message entity, template
 * scene, notify type and operation, and choose bid or rebm values from the app id. Both get their
 * recipients from getMemberUserByBidProjectId, which reads the project's member entries and keeps
 * directors and members with certain responsibility codes. Sending is immediate in both cases.
 */
package kd.scm.ten.formplugin.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.common.util.MessageCenterHelper;
import kd.scm.bid.common.util.MessageChannelUtil;
import kd.scm.bid.common.util.OrgUnitHelper;
import kd.scm.bid.common.util.SystemParamHelper;
import kd.scm.ten.common.util.AppIdUtil;

public class BidMessageUtil {

    /**
     * 撤投标消息
     */
    public static void sendRevokeBidMessage(String appId, DynamicObject onlineBid,
                                            DynamicObject bidProject, DynamicObject bidOpen, DynamicObject supplier) {
        boolean enable = SystemParamHelper.getSystemParameter(appId, OrgUnitHelper.ROOT_ORG_ID, "msg");
        // If the "msg" system parameter is off at the root org, the method returns before building
        // or sending anything.
        if (!enable) {
            return;
        }
        bidProject.getString("name");
        HashMap<String, Object> msgParam = new HashMap<>();
        msgParam.put("pkId", bidOpen.getPkValue());
        msgParam.put("id", onlineBid.getPkValue());
        // The form choice goes by the mapped ten app id: "ten" points to the bid forms, and any
        // other value points to rebm.
        if ("ten".equals(AppIdUtil.getTenAppId(appId))) {
            msgParam.put("appId", "bid");
            msgParam.put("formId", "bid_bidopen");
            msgParam.put("msgentity", "ten_online_bid");
            msgParam.put("tplScene", "ten_bidding_withdraw");
        } else {
            msgParam.put("appId", "rebm");
            msgParam.put("formId", "rebm_bidopen");
            msgParam.put("msgentity", "resp_online_bid");
            msgParam.put("tplScene", "resp_bidding_withdraw");
        }
        // The notify type goes by the raw appId instead: only "bid" uses the ten scene, and every
        // other value uses the resp scene.
        if("bid".equals(appId)){
            msgParam.put("notifyType", MessageChannelUtil.getNotifyType("ten_bidding_withdraw", "ten_online_bid"));
        }else{
            msgParam.put("notifyType", MessageChannelUtil.getNotifyType("resp_bidding_withdraw", "resp_online_bid"));
        }
        msgParam.put("urlParams", Arrays.asList("formId", "pkId"));
        msgParam.put("operation", "unsubmit");

        //接收消息的人员
        List<Long> receiveUserIds = getMemberUserByBidProjectId(appId, bidProject.getPkValue());
        //利用统一接口下发消息。true 立即下发消息
        MessageCenterHelper.sendMessagesToOpetator(msgParam, true, receiveUserIds);
    }


    /**
     * 非授标下发消息
     */
    public static void sendMsgByUntender(String appId, DynamicObject unTenderConfirm) {
        unTenderConfirm.getString("orgname");
        DynamicObject bidProject = unTenderConfirm.getDynamicObject("bidproject");
        bidProject.getString("name");

        QFilter qFilter = new QFilter("bidproject", "=", bidProject.getPkValue());
        // Only bid opens of this project whose bill status is D or A are considered.
        qFilter.and(new QFilter("billstatus", "in", new String[]{"D", "A"}));
        // Only appId "ten" loads bid_bidopen; any other value, "bid" included, loads rebm_bidopen.
        String bidOpenFormId = "ten".equals(appId) ? "bid_bidopen" : "rebm_bidopen";
        DynamicObject[] bidOpenArray = BusinessDataServiceHelper.load(bidOpenFormId,
                "billstatus", qFilter.toArray());
        // Without a matching bid open the method logs and sends no message.
        if (bidOpenArray.length == 0) {
            BizLog.log("sendMsgByUntender====bidpen is not find");
            return;
        }

        HashMap<String, Object> msgParam = new HashMap<>();
        // Only the first loaded bid open is linked, even if several match.
        msgParam.put("pkId", bidOpenArray[0].getPkValue());
        msgParam.put("id", unTenderConfirm.getPkValue());
        // The bid values are defaults; for resp or rebm only appId and formId change, and
        // msgentity and tplScene stay the same.
        msgParam.put("appId", "bid");
        msgParam.put("formId", "bid_bidopen");
        msgParam.put("msgentity", "ten_untender_confirm");
        msgParam.put("tplScene", "ten_untender_confirm");
        msgParam.put("notifyType", MessageChannelUtil.getNotifyType("ten_untender_confirm","ten_untender_confirm"));
        if(Arrays.asList("resp","rebm").contains(appId)){
            msgParam.put("appId", "rebm");
            msgParam.put("formId", "rebm_bidopen");
            msgParam.put("msgentity", "ten_untender_confirm");
            msgParam.put("tplScene", "ten_untender_confirm");
        }
        msgParam.put("urlParams", Arrays.asList("formId", "pkId"));
        msgParam.put("operation", "confirm");

        //接收消息的人员
        List<Long> receiveUserIds = getMemberUserByBidProjectId(appId, bidProject.getPkValue());

        //利用统一接口下发消息。true 立即下发消息
        MessageCenterHelper.sendMessagesToOpetator(msgParam, true, receiveUserIds);
    }

    /**
     * 获取接收消息的人员
     */
    public static List<Long> getMemberUserByBidProjectId(String appId, Object bidProjectId) {
        List<Long> receiveList = new ArrayList<>();
        String formId = "bid_project";
        // Both "resp" and "rebm" read members from rebm_project; every other app id reads from
        // bid_project.
        if(Arrays.asList("resp","rebm").contains(appId)){
            formId = "rebm_project";
        }
        StringJoiner joiner = new StringJoiner(",");
        joiner.add("memberentity");
        joiner.add("respbusiness");
        joiner.add("user");
        joiner.add("isdirector");
        // Only the member entry fields are loaded, which is all the loop below reads.
        DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidProjectId, formId, joiner.toString());
        DynamicObjectCollection memberColl = bidProject.getDynamicObjectCollection("memberentity");
        List<String> openBusList = new ArrayList<>();
        // A member qualifies if any of their responsibility codes is in this list.
        openBusList.add("06");
        openBusList.add("11");
        openBusList.add("12");
        for (DynamicObject member : memberColl) {
            // Codes are split on commas and compared as whole tokens, so "03,11" matches through
            // "11", but "1" does not match "11".
            String[] respbusinessArr = member.getString("respbusiness").split(",");
            boolean isdirector = member.getBoolean("isdirector");
            boolean isHasOpen = Arrays.stream(respbusinessArr).anyMatch(bus -> openBusList.contains(bus));
            // Directors qualify whatever their codes are. Rows without a user are skipped, and a
            // user on several qualifying rows is added once per row.
            if (isdirector || isHasOpen) {
                DynamicObject user = member.getDynamicObject("user");
                if (user != null) {
                    receiveList.add(user.getLong("id"));
                }
            }
        }
        return receiveList;
    }
}
