/*
 * Reads bid-project dates and bid-opening bills to decide when a tender closes and whether its
 * opening has begun, and collects the sections that audited decisions recommend to given
 * suppliers. It also builds a full select list of an entity's properties and converts small
 * integers to Chinese numerals. getBackDeadLineDate falls back on getOpenDeadLineDateFiled for
 * tenders with no technical or business return type.
 */
package kd.scm.ten.common.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.common.enums.BidBackTypeEnum;
import kd.scm.bid.common.enums.BidOpenSelectTypeEnum;
import kd.scm.bid.common.enums.BillStatusEnum;

/**
 * Project deadlines, bid-opening state and small helpers shared by the tender plug-ins.
 */
public class CommonUtil {

    /**
     * Indexed by digit value; DIGITS[0] is also the single zero written between non-zero digits.
     */
    private static final String[] DIGITS = {"零", "一", "二", "三", "四", "五", "六", "七", "八", "九"};
    /**
     * Indexed by place value counted from the right: units, tens, hundreds, thousands.
     */
    private static final String[] UNITS = {"", "十", "百", "千"};

    /**
     * 投标截止时间：分开开标时，技术标截至技术标开标时间，商务标截至商务标开标时间；其他情况截至首次开标。
     * Falls back to the project's tender deadline (bidopendeadline) when that time is not set.
     */
    public static Date getBackDeadLineDate(String backBidType, Object bidProjectPk) {
        DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidProjectPk, "bid_project",
                "bidopentype,bidopendeadline,bidopentime,techopenbidtime");
        if (bidProject == null) {
            return null;
        }
        Date deadLine;
        // A combined opening uses the tender deadline whatever the return-bid type. Otherwise a
        // technical or business type picks its own opening time, and any other type follows the
        // opening order.
        if (BidOpenSelectTypeEnum.UNIONOPEN.getValue().equals(bidProject.getString("bidopentype"))) {
            deadLine = bidProject.getDate("bidopendeadline");
        } else if (BidBackTypeEnum.TECHNICAL.getValue().equals(backBidType)) {
            deadLine = bidProject.getDate("techopenbidtime");
        } else if (BidBackTypeEnum.BUSSINESS.getValue().equals(backBidType)) {
            deadLine = bidProject.getDate("bidopentime");
        } else {
            deadLine = getOpenDeadLineDateFiled(bidProject);
        }
        // Example: a split opening with a technical tender and no technical opening time returns
        // bidopendeadline. Null comes back only when the project is missing or that field is also
        // empty.
        return deadLine != null ? deadLine : bidProject.getDate("bidopendeadline");
    }

    /**
     * 开标截止时间：先技术后商务取技术标开标时间，先商务后技术取商务标开标时间，同时开标取开标截止时间。
     */
    public static Date getOpenDeadLineDateFiled(DynamicObject bidProject) {
        String bidOpenType = bidProject.getString("bidopentype");
        if (BidOpenSelectTypeEnum.TECHBUSINESS.getValue().equals(bidOpenType)) {
            return bidProject.getDate("techopenbidtime");
        } else if (BidOpenSelectTypeEnum.BUSSINESSTECH.getValue().equals(bidOpenType)) {
            return bidProject.getDate("bidopentime");
        }
        // Any other opening type, including null, uses bidopendeadline.
        return bidProject.getDate("bidopendeadline");
    }

    /**
     * False when a bid opening that covers this tender's part is open ("O") or opening ("P"): a
     * combined opening ("MULTI") covers every part, a technical or business one only that part.
     */
    public static boolean checkBidOpenStatus(DynamicObject bidProject, DynamicObject myTender) {
        String backBidType = myTender.getString("backbidtype");
        DynamicObject[] bidOpens = BusinessDataServiceHelper.load("bid_bidopen", "billstatus,opentype",
                new QFilter[]{new QFilter("bidproject", "=", bidProject.getPkValue()),
                        new QFilter("billstatus", "in", new String[]{BillStatusEnum.OPEN.getVal(), "P"})});
        for (DynamicObject bidOpen : bidOpens) {
            String openType = bidOpen.getString("opentype");
            // Example: a technical tender is blocked by an open "MULTI" opening or an open
            // technical one, but not by an open business one. An opening with no type blocks
            // nothing.
            if ("MULTI".equals(openType) || (openType != null && openType.equals(backBidType))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 已中标的标段：已审核定标单中推荐给这些供应商的标段名称。
     */
    public static List<String> getUnderTenderSectionList(Object bidProjectPk, List<Object> supplierIds) {
        List<String> sectionNames = new ArrayList<>();
        if (supplierIds == null || supplierIds.isEmpty()) {
            return sectionNames;
        }
        // Pks are compared as text, so Long or String ids from callers match the decision rows'
        // supplier pks.
        Set<String> supplierPks = new HashSet<>();
        for (Object supplierId : supplierIds) {
            supplierPks.add(String.valueOf(supplierId));
        }
        DynamicObject[] decisions = BusinessDataServiceHelper.load("bid_decision",
                "bidsection.sectionname,bidsection.supplierentry.supplier,bidsection.supplierentry.isrecommended",
                new QFilter[]{new QFilter("bidproject", "=", bidProjectPk),
                        new QFilter("billstatus", "=", BillStatusEnum.AUDITED.getVal())});
        for (DynamicObject decision : decisions) {
            for (DynamicObject section : decision.getDynamicObjectCollection("bidsection")) {
                for (DynamicObject supplierEntry : section.getDynamicObjectCollection("supplierentry")) {
                    DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
                    // A section name is added once even when several suppliers or decisions
                    // recommend it, keeping first-seen order.
                    if (supplierEntry.getBoolean("isrecommended") && supplier != null
                            && supplierPks.contains(String.valueOf(supplier.getPkValue()))
                            && !sectionNames.contains(section.getString("sectionname"))) {
                        sectionNames.add(section.getString("sectionname"));
                    }
                }
            }
        }
        return sectionNames;
    }

    /** Every property of the entity, id first, as the select fields of a full load. */
    public static String getAllSelectProperties(String entityName) {
        // Id is added first and skipped in the loop, so it appears exactly once, at the head.
        StringJoiner fields = new StringJoiner(",");
        fields.add("id");
        for (String name : EntityMetadataCache.getDataEntityType(entityName).getProperties().keySet()) {
            if (!"id".equals(name)) {
                fields.add(name);
            }
        }
        return fields.toString();
    }

    /** The number in Chinese numerals, e.g. "3" gives "三", "12" gives "十二", "105" gives "一百零五". */
    public static String toChinese(String number) {
        // Parsing and reprinting drops spaces and leading zeros, so " 007" becomes "7".
        // Non-numeric text throws NumberFormatException.
        String digits = String.valueOf(Integer.parseInt(number.trim()));
        if ("0".equals(digits)) {
            return DIGITS[0];
        }
        StringBuilder text = new StringBuilder();
        boolean zero = false;
        // Zeros only set a flag, and one zero numeral is written before the next non-zero digit,
        // so zero runs collapse and trailing zeros vanish. For example, "1005" gives 一千, then 零五,
        // making "一千零五", and "100" gives "一百".
        for (int i = 0; i < digits.length(); i++) {
            int digit = digits.charAt(i) - '0';
            if (digit == 0) {
                zero = true;
                continue;
            }
            if (zero) {
                text.append(DIGITS[0]);
                zero = false;
            }
            text.append(DIGITS[digit]).append(UNITS[digits.length() - 1 - i]);
        }
        // 十几 is written without the leading 一
        return text.indexOf("一十") == 0 ? text.substring(1) : text.toString();
    }
}
