/*
 * Checks ITenQuestionClarifyServiceImpl against four clarification bills of project 1: bills 1 to
 * 3 for supplier 5 and bill 4 for supplier 6. Each clarifysupplier string starts with the supplier
 * id. The second test re-seeds bill 1 as invalid to check what the supplier's view keeps after the
 * project fails.
 */
package kd.scm.ten.business.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.orm.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.ten.business.bill.serviceImpl.ITenQuestionClarifyServiceImpl;

class TenQuestionClarifyServiceTest {

    private final ITenQuestionClarifyService service = new ITenQuestionClarifyServiceImpl();

    /**
     * Every bill has project 1 and reply status A; only the id, supplier, bill status, send time
     * and deadline vary.
     */
    private static String clarify(long id, String supplier, String status, String sendDate, String deadline) {
        return "{\"id\": " + id + ", \"bidproject\": 1, \"clarifysupplier\": \"" + supplier + "&&x&&S1\", \"billstatus\": \"" + status
                + "\", \"replystatus\": \"A\", \"senddate\": {\"$date\": \"" + sendDate + "\"}, \"clarifydeadline\": {\"$date\": \"" + deadline + "\"}}";
    }

    @BeforeEach
    void seed() {
        Store.get().clear();
        Store.get().seedJson("{\"bid_questionclarify\": [" + clarify(1, "5", "UNCLARIFIED", "2026-01-01 10:00:00", "2999-01-01 10:00:00") + ","
                + clarify(2, "5", "UNCLARIFIED", "2026-01-03 10:00:00", "2020-01-01 10:00:00") + ","
                + clarify(3, "5", "CLARIFIED", "2026-01-04 10:00:00", "2999-01-01 10:00:00") + ","
                + clarify(4, "6", "UNCLARIFIED", "2026-01-05 10:00:00", "2999-01-01 10:00:00") + "]}");
    }

    @Test
    void pendingClarificationIsTheLatestOneStillBeforeItsDeadline() {
        // For 1 and supplier 5, bill 2 is past its deadline and bill 3 is clarified, so bill 1 is
        // the pending one. With 2 as the first argument nothing is found.
        assertEquals(1L, service.getUnclarifiedData(1L, 5L).getPkValue());
        assertNull(service.getUnclarifiedData(2L, 5L));
        // Bill 2's deadline has passed, so its check is true; bill 1's deadline is still ahead, so
        // its check is false.
        assertTrue(service.checkClarifyDeadline(2L));
        assertFalse(service.checkClarifyDeadline(1L));
    }

    @Test
    void theSupplierKeepsSeeingItsClarificationsAfterTheProjectFails() {
        // Supplier 5 has a clarified bill (3) in project 1 but no invalid one yet, so only the
        // first check holds.
        assertTrue(service.judgeHaveClarifiedData(1L, 5L));
        assertFalse(service.judgeHaveClarifiedDataInFailure(1L, 5L));
        // The refresh writes supplier 5's bill statuses into supplierlookstatus, so bill 3 reads
        // CLARIFIED, while supplier 6's bill 4 keeps no look status.
        service.refreshCurrentQCListData(1L, 5L);
        assertEquals("CLARIFIED", BusinessDataServiceHelper.loadSingle(3L, "bid_questionclarify").getString("supplierlookstatus"));
        assertNull(BusinessDataServiceHelper.loadSingle(4L, "bid_questionclarify").getString("supplierlookstatus"));

        // the project fails: the bills turn invalid, the supplier's view keeps the last status
        Store.get().seedJson("{\"bid_questionclarify\": [{\"id\": 1, \"bidproject\": 1, \"clarifysupplier\": \"5&&x&&S1\","
                + " \"billstatus\": \"INVALID\", \"supplierlookstatus\": \"UNCLARIFIED\"}]}");
        // With bill 1 re-seeded as INVALID, the refresh keeps its stored UNCLARIFIED instead of
        // writing INVALID, and the failure check now finds that bill.
        service.refreshCurrentQCListData(1L, 5L);
        assertEquals("UNCLARIFIED", BusinessDataServiceHelper.loadSingle(1L, "bid_questionclarify").getString("supplierlookstatus"));
        assertTrue(service.judgeHaveClarifiedDataInFailure(1L, 5L));
        // Nothing is found for supplier 5 when 2 is the first argument.
        assertFalse(service.judgeHaveClarifiedData(2L, 5L));
    }
}
