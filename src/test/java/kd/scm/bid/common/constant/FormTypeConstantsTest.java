package kd.scm.bid.common.constant;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.scm.ten.formplugin.util.ChargeStagePdUtil;

class FormTypeConstantsTest {

    @Test
    void tenderAppCallersGetBuyerAppForms() {
        assertEquals("bid_pay_list", FormTypeConstants.getFormConstant("pay_list", ChargeStagePdUtil.class));
        assertEquals("bid", FormTypeConstants.getFormConstant("bidpublish", ChargeStagePdUtil.class).split("_")[0]);
        assertEquals("bid_project", FormTypeConstants.getFormConstant("project", getClass()));
    }
}
