package kd.scm.bid.formplugin.bill.util;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Tender history of a supplier on a project.
 */
public class BidHistoryUtil {

    /**
     * True when the supplier has earlier online bids on the project: bills of "<app>_online_bid"
     * in status "XX" or "J", the ones the tender history list shows.
     */
    public static boolean haveTenderHistory(String appId, Object bidProjectId, Object supplierPk) {
        // appId is prefixed onto the form id, so it must name an app that has an online-bid form.
        // One matching bill is enough for true.
        return QueryServiceHelper.exists(appId + "_online_bid", new QFilter[] {
                new QFilter("bidproject", "=", bidProjectId),
                new QFilter("supplier", "=", supplierPk),
                new QFilter("billstatus", "in", new String[] { "XX", "J" }) });
    }
}
