/*
 * Checks CommonUtil's deadline, opening-status, won-section and numeral helpers. The seed has
 * three projects with different opening orders: project 1 is a union opening, project 2 opens
 * technical then business, and project 3 opens business then technical. Each project has one bid
 * opening, and project 1 has two decisions, only one of them in status C. Dates are parsed in the
 * default time zone, as the store's seeded dates are read.
 */
package kd.scm.ten.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class CommonUtilTest {

    private static Date date(String text) throws ParseException {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text);
    }

    private static DynamicObject project(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "bid_project");
    }

    /**
     * A bare my-tender with only backbidtype set, which is all checkBidOpenStatus needs in these
     * tests.
     */
    private static DynamicObject tender(String backBidType) {
        DynamicObject myTender = new DynamicObject();
        myTender.set("backbidtype", backBidType);
        return myTender;
    }

    @BeforeEach
    void seed() {
        Store.get().clear();
        Store.get().seedJson("{\"bid_project\": ["
                + "{\"id\": 1, \"bidopentype\": \"UNIONOPEN\", \"bidopendeadline\": {\"$date\": \"2026-05-01 10:00:00\"},"
                + " \"bidopentime\": {\"$date\": \"2026-05-02 10:00:00\"}, \"techopenbidtime\": {\"$date\": \"2026-05-03 10:00:00\"}},"
                + "{\"id\": 2, \"bidopentype\": \"TECHBUSINESS\", \"bidopendeadline\": {\"$date\": \"2026-05-01 10:00:00\"},"
                + " \"bidopentime\": {\"$date\": \"2026-05-05 10:00:00\"}, \"techopenbidtime\": {\"$date\": \"2026-05-03 10:00:00\"}},"
                + "{\"id\": 3, \"bidopentype\": \"BUSSINESSTECH\", \"bidopendeadline\": {\"$date\": \"2026-05-01 10:00:00\"},"
                + " \"bidopentime\": {\"$date\": \"2026-05-02 10:00:00\"}}],"
                + "\"bid_bidopen\": [{\"bidproject\": 2, \"opentype\": \"TECHNICAL\", \"billstatus\": \"O\"},"
                + "{\"bidproject\": 1, \"opentype\": \"MULTI\", \"billstatus\": \"P\"},"
                + "{\"bidproject\": 3, \"opentype\": \"MULTI\", \"billstatus\": \"A\"}],"
                + "\"bid_decision\": [{\"bidproject\": 1, \"billstatus\": \"C\", \"bidsection\": ["
                + "{\"sectionname\": \"S1\", \"supplierentry\": [{\"supplier\": {\"id\": 7}, \"isrecommended\": true}, {\"supplier\": {\"id\": 8}, \"isrecommended\": false}]},"
                + "{\"sectionname\": \"S2\", \"supplierentry\": [{\"supplier\": {\"id\": 8}, \"isrecommended\": true}]}]},"
                + "{\"bidproject\": 1, \"billstatus\": \"A\", \"bidsection\": [{\"sectionname\": \"S3\", \"supplierentry\": [{\"supplier\": {\"id\": 7}, \"isrecommended\": true}]}]}]}");
    }

    @Test
    void deadlinesFollowTheProjectsOpeningOrder() throws ParseException {
        // opening deadline: the first opening of the order
        assertEquals(date("2026-05-01 10:00:00"), CommonUtil.getOpenDeadLineDateFiled(project(1)));
        // Project 2 opens technical first, so its opening deadline is techopenbidtime rather than
        // bidopendeadline. Project 3 opens business first, which gives bidopentime.
        assertEquals(date("2026-05-03 10:00:00"), CommonUtil.getOpenDeadLineDateFiled(project(2)));
        assertEquals(date("2026-05-02 10:00:00"), CommonUtil.getOpenDeadLineDateFiled(project(3)));
        // tender deadline: one deadline for a union opening, each part's own opening otherwise
        assertEquals(date("2026-05-01 10:00:00"), CommonUtil.getBackDeadLineDate("TECHNICAL", 1L));
        // For project 2, the technical part ends at techopenbidtime, the business part at
        // bidopentime, and the combined TECHANDBUSS part at the earlier technical time.
        assertEquals(date("2026-05-03 10:00:00"), CommonUtil.getBackDeadLineDate("TECHNICAL", 2L));
        assertEquals(date("2026-05-05 10:00:00"), CommonUtil.getBackDeadLineDate("BUSSINESS", 2L));
        assertEquals(date("2026-05-03 10:00:00"), CommonUtil.getBackDeadLineDate("TECHANDBUSS", 2L));
        // no time for that part: the project's tender deadline
        assertEquals(date("2026-05-01 10:00:00"), CommonUtil.getBackDeadLineDate("TECHNICAL", 3L));
        // An unknown project id gives null rather than a default date.
        assertNull(CommonUtil.getBackDeadLineDate("TECHNICAL", 99L));
    }

    @Test
    void tenderingStopsOnceAnOpeningOfItsPartIsOpenOrRunning() {
        // Project 2's technical opening is in status O, which stops a technical tender but not a
        // business one. Project 1's MULTI opening in status P stops a tender of any part. Project
        // 3's MULTI opening in status A stops none.
        assertFalse(CommonUtil.checkBidOpenStatus(project(2), tender("TECHNICAL")));
        assertTrue(CommonUtil.checkBidOpenStatus(project(2), tender("BUSSINESS")));
        assertFalse(CommonUtil.checkBidOpenStatus(project(1), tender("BUSSINESS")));
        assertTrue(CommonUtil.checkBidOpenStatus(project(3), tender("TECHNICAL")));
    }

    @Test
    void wonSectionsComeFromAuditedDecisions() {
        // Only the status-C decision counts, so supplier 7 wins S1 but not S3, which comes from
        // the status-A decision. Supplier 8's non-recommended row in S1 adds nothing, and adding
        // supplier 8 brings in S2.
        assertEquals(Arrays.asList("S1"), CommonUtil.getUnderTenderSectionList(1L, Arrays.asList(7L)));
        assertEquals(Arrays.asList("S1", "S2"), CommonUtil.getUnderTenderSectionList(1L, Arrays.asList(7L, 8L)));
        // Project 2 has no decision, which gives an empty list rather than null.
        assertEquals(Collections.emptyList(), CommonUtil.getUnderTenderSectionList(2L, Arrays.asList(7L)));
    }

    @Test
    void roundNumbersInChinese() {
        // The tens drop their leading one, so 10 is 十 rather than 一十, and the inner zero of 105 is
        // written as 零.
        assertEquals("一", CommonUtil.toChinese("1"));
        assertEquals("十", CommonUtil.toChinese("10"));
        assertEquals("十二", CommonUtil.toChinese("12"));
        assertEquals("二十", CommonUtil.toChinese("20"));
        assertEquals("一百零五", CommonUtil.toChinese("105"));
    }
}
