package kd.scm.ten.business.basedata;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Thanks letters the buyer issued to suppliers that did not win, per section of a decision.
 */
public interface ITenThanksLetterService {

    /** The audited, issued letter of that decision section for the supplier, as a row with the supplier's entry, or null. */
    DynamicObject getThanksLetterBySectionIdAndSupplierId(String decisionSectionId, Long supplierId, String selectFields);
}
