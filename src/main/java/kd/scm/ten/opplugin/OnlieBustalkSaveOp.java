package kd.scm.ten.opplugin;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * Save and submit of the negotiation quote: each section's tab fields, keyed by the section's
 * entry row ("texttax" + sectionid, see OnlieBustalkEditPlugin), go back into that entry row,
 * pricevat and rate from percentages to fractions (13 is stored as 0.13).
 */
public class OnlieBustalkSaveOp extends AbstractOperationServicePlugIn {

    /**
     * Divisor that turns the percentages the tabs show into the fractions the entries store.
     */
    private static final BigDecimal HUNDRED = new BigDecimal("100");

    /**
     * Runs before the transaction, so the copied values are written by this same save.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        for (DynamicObject bill : e.getDataEntities()) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("entry")) {
                // The key field's value ends each tab field name, so sectionid 5 reads "texttax5",
                // "textrate5" and so on.
                copyTabFields(bill, entry, entry.getString(getTabKeyField()));
            }
        }
    }

    /** The entry field whose value ends the keys of its section's tab fields. */
    protected String getTabKeyField() {
        return "sectionid";
    }

    protected void copyTabFields(DynamicObject bill, DynamicObject entry, String id) {
        entry.set("tenderprice", bill.get("texttenderprice" + id));
        entry.set("notaxtenderprice", bill.get("textnotaxtenderprice" + id));
        entry.set("tax", bill.get("texttax" + id));
        entry.set("projectmanage", bill.get("textprojectmanage" + id));
        entry.set("workday", bill.get("textworkday" + id));
        entry.set("tenderstate", bill.get("texttenderstate" + id));
        entry.set("pricevat", toFraction(bill.getBigDecimal("textpricevat" + id)));
        entry.set("rate", toFraction(bill.getBigDecimal("textrate" + id)));
    }

    /**
     * No scale or rounding is given, but dividing by 100 always terminates, so this never throws
     * ArithmeticException; 13 gives 0.13 and 12.5 gives 0.125. The value must be a percentage on
     * entry, because a second pass would divide again.
     */
    static BigDecimal toFraction(BigDecimal percentage) {
        return percentage.divide(HUNDRED);
    }
}
