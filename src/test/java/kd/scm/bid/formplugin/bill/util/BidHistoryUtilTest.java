/*
 * Checks BidHistoryUtil.haveTenderHistory on a store holding one project, two suppliers, and two
 * online bids on that project, one per supplier.
 */
package kd.scm.bid.formplugin.bill.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.orm.Store;

class BidHistoryUtilTest {

    @BeforeEach
    void seed() {
        Store.get().clear();
        Store.get().seedJson("{\"bid_project\": [{\"id\": 1, \"name\": \"P\"}],"
                + " \"bd_supplier\": [{\"id\": 7, \"name\": \"S7\"}, {\"id\": 8, \"name\": \"S8\"}],"
                + " \"ten_online_bid\": ["
                + "  {\"id\": 100, \"billstatus\": \"B\", \"bidproject\": {\"$ref\": \"bid_project\", \"id\": 1}, \"supplier\": {\"$ref\": \"bd_supplier\", \"id\": 7}},"
                + "  {\"id\": 101, \"billstatus\": \"XX\", \"bidproject\": {\"$ref\": \"bid_project\", \"id\": 1}, \"supplier\": {\"$ref\": \"bd_supplier\", \"id\": 8}}]}");
    }

    @Test
    void onlyEarlierBidsOfThatSupplierCount() {
        // Supplier 7's only bid is in status B and supplier 8's is in status XX; 7 has no history
        // and 8 has.
        assertFalse(BidHistoryUtil.haveTenderHistory("ten", 1L, 7L));
        assertTrue(BidHistoryUtil.haveTenderHistory("ten", 1L, 8L));

        // Adding a status-J bid for supplier 7 turns its answer to true, so the result depends on
        // the statuses of that supplier's own bids.
        Store.get().seedJson("{\"ten_online_bid\": [{\"id\": 102, \"billstatus\": \"J\","
                + " \"bidproject\": {\"$ref\": \"bid_project\", \"id\": 1}, \"supplier\": {\"$ref\": \"bd_supplier\", \"id\": 7}}]}");
        assertTrue(BidHistoryUtil.haveTenderHistory("ten", 1L, 7L));
    }
}
