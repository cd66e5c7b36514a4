/*
 * Checks that refreshMyTenderBiddingStatus settles a supplier's pretendered my-tender bills once
 * their project's opening deadline has passed. The statuses helper reads back the header status
 * followed by each entry's section status, so one list shows both levels.
 */
package kd.scm.ten.business.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.ten.business.bill.serviceImpl.MyTenderServiceImpl;

class MyTenderServiceImplTest {

    private static List<String> statuses(long myTenderId) {
        DynamicObject myTender = BusinessDataServiceHelper.loadSingle(myTenderId, "ten_mytender");
        List<String> statuses = new ArrayList<>();
        statuses.add(myTender.getString("tenderstatus"));
        for (DynamicObject entry : myTender.getDynamicObjectCollection("entry")) {
            statuses.add(entry.getString("sectionstatus"));
        }
        return statuses;
    }

    /**
     * Builds one ten_mytender JSON record with a PRETENDERED header, backbidtype MULTI, and one
     * entry per given status. Only the first entry has no leading comma, so three statuses give
     * three comma-separated entries.
     */
    private static String tender(long id, long supplier, long project, String... sectionStatuses) {
        StringBuilder entries = new StringBuilder();
        for (String status : sectionStatuses) {
            entries.append(entries.length() == 0 ? "" : ",").append("{\"sectionstatus\": \"").append(status).append("\"}");
        }
        return "{\"id\": " + id + ", \"supplier\": " + supplier + ", \"tenderstatus\": \"PRETENDERED\", \"backbidtype\": \"MULTI\","
                + " \"bidproject\": {\"$ref\": \"bid_project\", \"id\": " + project + "}, \"entry\": [" + entries + "]}";
    }

    @Test
    void tendersPastTheirDeadlineStopWaiting() {
        Store.get().clear();
        Store.get().seedJson("{\"bid_project\": [{\"id\": 1, \"bidopentype\": \"UNIONOPEN\", \"bidopendeadline\": {\"$date\": \"2020-01-01 10:00:00\"}},"
                + "{\"id\": 2, \"bidopentype\": \"UNIONOPEN\", \"bidopendeadline\": {\"$date\": \"2999-01-01 10:00:00\"}}],"
                + "\"ten_mytender\": [" + tender(11, 5, 1, "TENDERED", "PRETENDERED", "UNINVITED") + ","
                + tender(12, 5, 1, "PRETENDERED") + "," + tender(13, 5, 2, "PRETENDERED") + "," + tender(14, 6, 1, "PRETENDERED") + "]}");

        // Runs for supplier 5 in app "ten". Tenders 11 and 12 are on project 1, whose deadline has
        // passed; 13 is on project 2, whose deadline is still ahead; 14 belongs to supplier 6.
        new MyTenderServiceImpl().refreshMyTenderBiddingStatus(5L, "ten");

        // Tender 11 already has a TENDERED section, so its header becomes TENDERED. Its
        // pretendered section becomes UNTENDERED, and its UNINVITED section keeps its status.
        assertEquals(Arrays.asList("TENDERED", "TENDERED", "UNTENDERED", "UNINVITED"), statuses(11));
        // Tender 12 has no tendered section, so both its header and its one section become
        // UNTENDERED.
        assertEquals(Arrays.asList("UNTENDERED", "UNTENDERED"), statuses(12));
        // deadline ahead, or another supplier's tender: unchanged
        assertEquals(Arrays.asList("PRETENDERED", "PRETENDERED"), statuses(13));
        assertEquals(Arrays.asList("PRETENDERED", "PRETENDERED"), statuses(14));
    }
}
