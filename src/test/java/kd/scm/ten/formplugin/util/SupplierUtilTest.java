/*
 * Tests how SupplierUtil picks, for the business partner in the request context, the supplier a
 * bid project lists, and how it collects the partner's official supplier ids. Partner 100 owns
 * suppliers 1 and 2, and partner 200 owns only supplier 3. The seeded projects differ in whether
 * they invite suppliers and in which bill lists them, so each assertion goes through one lookup
 * route.
 */
package kd.scm.ten.formplugin.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;

class SupplierUtilTest {

    /**
     * Builds a one-row section collection whose supplierentry references the given suppliers in
     * order. For example, listing(3, 2) gives two entries, supplier 3 then supplier 2.
     */
    private static String listing(Object... supplierIds) {
        StringBuilder rows = new StringBuilder();
        for (Object supplierId : supplierIds) {
            rows.append(rows.length() == 0 ? "" : ",").append("{\"supplier\": {\"$ref\": \"bd_supplier\", \"id\": ").append(supplierId).append("}}");
        }
        return "[{\"supplierentry\": [" + rows + "]}]";
    }

    @BeforeEach
    void seed() {
        Store.get().clear();
        RequestContext.get().setBizPartnerId(100L);
        // Project 10 lists 3 before 2, but 3 belongs to partner 200, so the expected 2 shows that
        // suppliers of other partners are passed over. Project 12 has a voided publish (X) listing
        // 1 and a valid one (C) listing 3 and 2. Project 13 lists only 3, so partner 100 falls
        // back to its first supplier, 1.
        Store.get().seedJson("{\"bd_supplier\": [{\"id\": 1, \"bizpartner\": 100}, {\"id\": 2, \"bizpartner\": 100}, {\"id\": 3, \"bizpartner\": 200}],"
                + "\"bid_project\": ["
                + "{\"id\": 10, \"supplierinvitation\": false, \"bidrollsection\": " + listing(3, 2) + "},"
                + "{\"id\": 11, \"supplierinvitation\": true, \"bidrollsection\": " + listing(2) + "},"
                + "{\"id\": 12, \"supplierinvitation\": false},"
                + "{\"id\": 13, \"supplierinvitation\": false, \"bidrollsection\": " + listing(3) + "}],"
                + "\"bid_supplierinvitation\": [{\"id\": 21, \"bidproject\": 11, \"billstatus\": \"C\", \"bidsection\": " + listing(1) + "}],"
                + "\"bid_bidpublish\": [{\"id\": 31, \"bidproject\": 12, \"billstatus\": \"X\", \"bidsection\": " + listing(1) + "},"
                + "{\"id\": 32, \"bidproject\": 12, \"billstatus\": \"C\", \"bidsection\": " + listing(3, 2) + "}]}");
    }

    /**
     * The second argument is 5 in every case, so only the project and the context partner change
     * the result.
     */
    private static Object supplierOf(long bidProjectId) {
        DynamicObject supplier = SupplierUtil.getSupplierByOrg(bidProjectId, 5L);
        return supplier.getPkValue();
    }

    @Test
    void getSupplierByOrgPicksThePartnersSupplierTheProjectLists() {
        // not invited: the project's section list; invited: the invitation, not the project
        assertEquals(2L, supplierOf(10));
        // Project 11's own section list names supplier 2, yet 1 is expected because its invitation
        // lists supplier 1.
        assertEquals(1L, supplierOf(11));
        // a valid publish bill comes first; a voided one is skipped
        assertEquals(2L, supplierOf(12));
        // listed nowhere: the partner's first supplier
        assertEquals(1L, supplierOf(13));
        // a partner with one supplier gets it without looking at the project
        RequestContext.get().setBizPartnerId(200L);
        // Project 10 also lists supplier 3, so the expected 3 agrees with the project list as well
        // as with the partner's single supplier.
        assertEquals(3L, supplierOf(10));
    }

    @Test
    void resmSuppliersOfTheUserAreAllOfficialSuppliersOfThePartner() {
        // Official suppliers 41 and 42 belong to partner 100 and 43 to partner 200. With partner
        // 100 in context the result is 41 and 42, in seeded order.
        Store.get().seedJson("{\"resm_official_supplier\": [{\"id\": 41, \"bizpartner\": {\"$ref\": \"bd_bizpartner\", \"id\": 100}},"
                + "{\"id\": 42, \"bizpartner\": {\"$ref\": \"bd_bizpartner\", \"id\": 100}}, {\"id\": 43, \"bizpartner\": {\"$ref\": \"bd_bizpartner\", \"id\": 200}}],"
                + "\"bd_bizpartner\": [{\"id\": 100}, {\"id\": 200}]}");
        assertEquals(Arrays.asList(41L, 42L), SupplierUtil.getRESMSupplierByUserPkArray());
    }
}
