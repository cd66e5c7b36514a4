/*
 * Tests two static checks of ChargeStagePdUtil using plain in-memory DynamicObjects, so no Store
 * seeding is needed. statgeIsCharge compares two stage codes, and isCanCharge returns the string
 * "true" or a message about the bond records it is given.
 */
package kd.scm.ten.formplugin.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

class ChargeStagePdUtilTest {

    /**
     * Builds a bond record with only type and status set, the two fields these cases vary.
     */
    private static DynamicObject pay(String type, String status) {
        DynamicObject pay = new DynamicObject();
        pay.set("type", type);
        pay.set("status", status);
        return pay;
    }

    @Test
    void chargeStageMatchesOnlyItsOwnStageForOpenAndBack() {
        // A null or unknown second argument gives false. openproject and backproject each match
        // only themselves, and openproject as the first argument also accepts downproject.
        assertFalse(ChargeStagePdUtil.statgeIsCharge("backproject", null));
        assertFalse(ChargeStagePdUtil.statgeIsCharge("backproject", "notstage"));
        assertTrue(ChargeStagePdUtil.statgeIsCharge("openproject", "openproject"));
        assertFalse(ChargeStagePdUtil.statgeIsCharge("backproject", "openproject"));
        assertTrue(ChargeStagePdUtil.statgeIsCharge("backproject", "backproject"));
        assertFalse(ChargeStagePdUtil.statgeIsCharge("openproject", "backproject"));
        assertTrue(ChargeStagePdUtil.statgeIsCharge("openproject", "downproject"));
    }

    @Test
    void bondCheckAsksForUnpaidOrUnconfirmedBond() {
        // An empty array and a type 0 status 0 record pass. A type 0 status 2 record asks for
        // payment even with a second record present. Type 1 records in status 1 and 0 give the
        // unconfirmed message, and one type 1 status 2 record passes.
        assertEquals("true", ChargeStagePdUtil.isCanCharge(new DynamicObject[0]));
        assertEquals("true", ChargeStagePdUtil.isCanCharge(new DynamicObject[]{pay("0", "0")}));
        assertEquals("请缴纳投标保证金。", ChargeStagePdUtil.isCanCharge(new DynamicObject[]{pay("0", "2"), pay("1", "4")}));
        assertEquals("采购方未确认投标保证金，请联系确认。", ChargeStagePdUtil.isCanCharge(new DynamicObject[]{pay("1", "1"), pay("1", "0")}));
        assertEquals("true", ChargeStagePdUtil.isCanCharge(new DynamicObject[]{pay("1", "2")}));
    }
}
