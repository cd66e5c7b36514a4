/*
 * Builds tender-record rows, one per section, and saves each batch with a single save call. Each
 * row carries the bill's bid project and supplier, the section name, a bid-opening pk, the
 * tender-or-revoke flag, the login IP, the current user and the current time. Both public methods
 * collect their rows through newRecord and pass the whole list to save. The first method uses one
 * bid-opening pk for every section; the second looks up the bid opening for each section name
 * among the bid openings it is given.
 */
package kd.scm.ten.formplugin.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 投标历史记录（"bid_tenderrecord" / "rebm_tenderrecord"）：每个标段一行，记录投标或撤标的供应商、
 * 开标单、IP、操作人和时间。
 */
public class TenderRecordUtil {

    /**
     * Records a tender or revoke of a bidding (or my tender) on one bid opening, one row per section
     * map, by its "name".
     */
    public static void createTenderRecordData(DynamicObject bidding, String bidAppId, boolean isTender,
                                              List<Map<String, String>> sections, Object bidOpenPk) {
        List<DynamicObject> records = new ArrayList<>();
        for (Map<String, String> section : sections) {
            // The map's "name" value becomes the row's sectionname, so a map without that key
            // gives a row with a null section name.
            records.add(newRecord(bidding, bidAppId, isTender, section.get("name"), bidOpenPk));
        }
        save(records);
    }

    /**
     * Records a tender or revoke of an online bid, one row per section name, each on the bid
     * opening that holds the section.
     */
    public static void createTenderRecordDataV2(DynamicObject onlineBid, String bidAppId, boolean isTender,
                                                List<String> sectionNames, DynamicObject[] bidOpens) {
        List<DynamicObject> records = new ArrayList<>();
        for (String sectionName : sectionNames) {
            // Reset for each section, so a section that none of the given bid openings holds is
            // recorded with a null bidopenid.
            Object bidOpenPk = null;
            for (DynamicObject bidOpen : bidOpens) {
                for (DynamicObject bidSection : bidOpen.getDynamicObjectCollection("bidsection")) {
                    // The null check keeps the first match: if bid openings A and B both hold
                    // section S1, S1's row points at A, although the loops go on scanning B.
                    if (bidOpenPk == null && sectionName.equals(bidSection.getString("sectionname"))) {
                        bidOpenPk = bidOpen.getPkValue();
                    }
                }
            }
            records.add(newRecord(onlineBid, bidAppId, isTender, sectionName, bidOpenPk));
        }
        save(records);
    }

    private static DynamicObject newRecord(DynamicObject bill, String bidAppId, boolean isTender, String sectionName,
                                           Object bidOpenPk) {
        // The entity name is the app id plus "_tenderrecord", so the caller's app id must name an
        // app that has such an entity.
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(bidAppId + "_tenderrecord");
        record.set("bidproject", bill.getDynamicObject("bidproject"));
        record.set("supplier", bill.getDynamicObject("supplier"));
        record.set("sectionname", sectionName);
        record.set("bidopenid", bidOpenPk);
        record.set("istender", isTender);
        record.set("ip", IsIllegalBidUtil.getLoginIp());
        record.set("tender", RequestContext.get().getCurrUserId());
        // Each row takes its own Date as it is built, so the rows of one batch can differ by a few
        // milliseconds.
        record.set("tenderdate", new Date());
        return record;
    }

    private static void save(List<DynamicObject> records) {
        // An empty section list saves nothing instead of passing an empty array to the save
        // service.
        if (!records.isEmpty()) {
            SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        }
    }
}
