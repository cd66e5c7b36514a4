package kd.scm.ten.opplugin;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Save and submit of the bidding bill: the tab fields go back as on the negotiation quote, keyed by
 * the entry's mytenderentry (see TenBiddingEditPlugin.setTabContent), and the item rows' tax and
 * cost rates go back to fractions, which TenBiddingEditPlugin.afterDoOperation shows ×100 again.
 */
public class TenBiddingSaveOp extends OnlieBustalkSaveOp {

    @Override
    protected String getTabKeyField() {
        // The entry's mytenderentry value ends the tab field names here instead of its sectionid.
        return "mytenderentry";
    }

    @Override
    protected void copyTabFields(DynamicObject bill, DynamicObject entry, String id) {
        super.copyTabFields(bill, entry, id);
        // Runs after the tab copy, once per entry, on that entry's supplierdetail rows.
        TenQuestionClarifySaveOp.detailRatesToFractions(entry);
    }
}
