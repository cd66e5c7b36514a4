package kd.scm.ten.business.basedata;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Win notices the buyer issued to suppliers, per section of a decision.
 */
public interface ITenWinNoticeService {

    /** The audited, issued notice of that decision section for the supplier, as a row with the supplier's entry, or null. */
    DynamicObject getWinNoticeBySectionIdAndSupplierId(String decisionSectionId, Long supplierId, String selectFields);
}
