/*
 * Tests IsIllegalBidUtil, which flags a supplier when a different supplier left a record from the
 * same IP on the same project. For the open stage it uses tender records in the same section, and
 * for the publish stage it uses download records. The tender records come from
 * TenderRecordUtil.createTenderRecordDataV2, so the test also covers how that call spreads records
 * over bid openings. Before each test, current user 7 is set and the Store is reseeded with
 * project 1, three suppliers, openings 50 (S1) and 51 (S2), and online bids 61 (supplier 1) and 63
 * (supplier 3).
 */
package kd.scm.ten.formplugin.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.orm.query.QFilter;

class IsIllegalBidUtilTest {

    private static final String IP = "127.0.0.1";

    @BeforeEach
    void seed() {
        Store.get().clear();
        RequestContext.get().setCurrUserId(7L);
        Store.get().seedJson("{\"bid_project\": [{\"id\": 1}], \"bd_supplier\": [{\"id\": 1}, {\"id\": 2}, {\"id\": 3}],"
                + "\"bid_bidopen\": [{\"id\": 50, \"bidproject\": 1, \"bidsection\": [{\"sectionname\": \"S1\"}]},"
                + "{\"id\": 51, \"bidproject\": 1, \"bidsection\": [{\"sectionname\": \"S2\"}]}],"
                + "\"ten_online_bid\": [{\"id\": 61, \"bidproject\": {\"$ref\": \"bid_project\", \"id\": 1}, \"supplier\": {\"$ref\": \"bd_supplier\", \"id\": 1}},"
                + "{\"id\": 63, \"bidproject\": {\"$ref\": \"bid_project\", \"id\": 1}, \"supplier\": {\"$ref\": \"bd_supplier\", \"id\": 3}}]}");
    }

    /**
     * Sets the login IP, which the test expects to end up in the record's ip. It then records the
     * bid for both sections and passes every bid_bidopen row so each section can find its opening.
     */
    private static void record(long onlineBidId, String ip, boolean isTender) {
        RequestContext.get().setLoginIP(ip);
        TenderRecordUtil.createTenderRecordDataV2(BusinessDataServiceHelper.loadSingle(onlineBidId, "ten_online_bid"), "bid", isTender,
                Arrays.asList("S1", "S2"), BusinessDataServiceHelper.load("bid_bidopen", "id", null));
    }

    @Test
    void anotherSuppliersTenderFromTheSameIpInTheSectionIsIllegal() {
        record(61, IP, true);
        // one record per section, on the bid opening holding it
        DynamicObject s2 = QueryServiceHelper.queryOne("bid_tenderrecord", "bidopenid,supplier,ip",
                new QFilter[]{new QFilter("sectionname", "=", "S2")});
        // S2 is held by opening 51, so its record carries bidopenid 51 and not 50.
        assertEquals(51L, s2.get("bidopenid"));
        assertEquals(IP, s2.get("ip"));

        // Arguments are supplier, project, section, IP and record entity. Supplier 2 is flagged
        // for supplier 1's S1 tender from the same IP. Supplier 1 itself is not flagged, and
        // neither is a different section, a different IP, another record entity or a null IP.
        assertTrue(IsIllegalBidUtil.isIllegalBidInOpen(2L, 1L, "S1", IP, "bid_tenderrecord"));
        assertFalse(IsIllegalBidUtil.isIllegalBidInOpen(1L, 1L, "S1", IP, "bid_tenderrecord"));
        assertFalse(IsIllegalBidUtil.isIllegalBidInOpen(2L, 1L, "S3", IP, "bid_tenderrecord"));
        assertFalse(IsIllegalBidUtil.isIllegalBidInOpen(2L, 1L, "S1", "127.0.0.2", "bid_tenderrecord"));
        assertFalse(IsIllegalBidUtil.isIllegalBidInOpen(2L, 1L, "S1", IP, "rebm_tenderrecord"));
        assertFalse(IsIllegalBidUtil.isIllegalBidInOpen(2L, 1L, "S1", null, "bid_tenderrecord"));

        // a revoke record does not count as a tender from that IP
        record(63, "127.0.0.9", false);
        // Supplier 3 is recorded with isTender false from a fresh IP, so that record alone decides
        // this check, and supplier 2 stays legal there.
        assertFalse(IsIllegalBidUtil.isIllegalBidInOpen(2L, 1L, "S1", "127.0.0.9", "bid_tenderrecord"));
    }

    @Test
    void anotherSuppliersDownloadFromTheSameIpIsIllegal() {
        Store.get().seedJson("{\"bid_downdocrecord\": [{\"bidproject\": {\"$ref\": \"bid_project\", \"id\": 1},"
                + "\"supplier\": {\"$ref\": \"bd_supplier\", \"id\": 1}, \"downdocip\": \"" + IP + "\"}]}");
        // A single download by supplier 1 from IP on project 1 flags supplier 2. Supplier 1 itself
        // and the same IP on project 2 are not flagged.
        assertTrue(IsIllegalBidUtil.isIllegalBidInPublish(2L, 1L, IP, "bid_downdocrecord"));
        assertFalse(IsIllegalBidUtil.isIllegalBidInPublish(1L, 1L, IP, "bid_downdocrecord"));
        assertFalse(IsIllegalBidUtil.isIllegalBidInPublish(2L, 2L, IP, "bid_downdocrecord"));
    }
}
