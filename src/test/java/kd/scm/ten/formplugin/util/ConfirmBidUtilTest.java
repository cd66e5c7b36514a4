/*
 * Tests ConfirmBidUtil.updateMyTenderStatus. Given an online bid that references a ten_mytender,
 * some section names and a status, it sets those sections and derives the header tenderstatus and
 * biddingdate from all sections. The tender is reloaded from the Store for every assertion, so
 * each check reads what was saved.
 */
package kd.scm.ten.formplugin.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.common.enums.MyTenderStatus;

class ConfirmBidUtilTest {

    private static DynamicObject myTender() {
        return BusinessDataServiceHelper.loadSingle(1L, "ten_mytender");
    }

    @Test
    void myTenderHeaderStatusFollowsItsSections() {
        Store.get().clear();
        // Two pre-tendered sections and one uninvited section, which no call names and which
        // counts as neither waiting nor tendered.
        Store.get().seedJson("{\"ten_mytender\": [{\"id\": 1, \"tenderstatus\": \"PRETENDERED\", \"entry\": ["
                + "{\"sectionname\": \"S1\", \"sectionstatus\": \"PRETENDERED\"}, {\"sectionname\": \"S2\", \"sectionstatus\": \"PRETENDERED\"},"
                + "{\"sectionname\": \"S3\", \"sectionstatus\": \"UNINVITED\"}]}]}");
        DynamicObject onlineBid = new DynamicObject();
        onlineBid.set("mytender", myTender());

        // a section still waiting keeps the whole tender waiting
        ConfirmBidUtil.updateMyTenderStatus(onlineBid, Arrays.asList("S1"), MyTenderStatus.TENDERED);
        assertEquals("PRETENDERED", myTender().getString("tenderstatus"));
        assertEquals("TENDERED", myTender().getDynamicObjectCollection("entry").get(0).getString("sectionstatus"));
        // The bidding date is set on the first tender even though the header stays PRETENDERED.
        assertNotNull(myTender().getDate("biddingdate"));

        // no section waiting and one tendered: tendered
        ConfirmBidUtil.updateMyTenderStatus(onlineBid, Arrays.asList("S2"), MyTenderStatus.TENDERED);
        assertEquals("TENDERED", myTender().getString("tenderstatus"));

        // neither waiting nor tendered: untendered, and the bidding date is cleared
        ConfirmBidUtil.updateMyTenderStatus(onlineBid, Arrays.asList("S1", "S2"), MyTenderStatus.UNTENDERED);
        assertEquals("UNTENDERED", myTender().getString("tenderstatus"));
        assertNull(myTender().getDate("biddingdate"));
        // S3 keeps UNINVITED because only the named sections are rewritten.
        assertEquals("UNINVITED", myTender().getDynamicObjectCollection("entry").get(2).getString("sectionstatus"));
    }
}
