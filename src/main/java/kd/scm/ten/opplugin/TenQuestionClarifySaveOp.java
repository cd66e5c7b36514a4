package kd.scm.ten.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * Save and submit of the clarification: pricevat, rate and the item rows' tax and cost rates,
 * shown as percentages (TenQuestionClarifyEdit.beforeBindData), go back to fractions.
 */
public class TenQuestionClarifySaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        for (DynamicObject bill : e.getDataEntities()) {
            // Header rates and every section's item rates are converted in the same pass, each
            // exactly once per save.
            bill.set("pricevat", OnlieBustalkSaveOp.toFraction(bill.getBigDecimal("pricevat")));
            bill.set("rate", OnlieBustalkSaveOp.toFraction(bill.getBigDecimal("rate")));
            for (DynamicObject section : bill.getDynamicObjectCollection("bidsection")) {
                detailRatesToFractions(section);
            }
        }
    }

    /**
     * Also used by TenBiddingSaveOp on one entry: a taxrate of 13 is stored as 0.13.
     */
    static void detailRatesToFractions(DynamicObject section) {
        for (DynamicObject row : section.getDynamicObjectCollection("supplierdetail")) {
            row.set("taxrate", OnlieBustalkSaveOp.toFraction(row.getBigDecimal("taxrate")));
            row.set("costrate", OnlieBustalkSaveOp.toFraction(row.getBigDecimal("costrate")));
        }
    }
}
