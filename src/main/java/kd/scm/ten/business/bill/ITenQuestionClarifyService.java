package kd.scm.ten.business.bill;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The clarifications ("bid_questionclarify") a buyer sent to a supplier of a project.
 */
public interface ITenQuestionClarifyService {

    /** Copies each shown status into the supplier's view status, so it is kept if the project fails. */
    void refreshCurrentQCListData(Object bidProjectId, Long supplierId);

    /** Whether the supplier has clarifications to show (by bill status). */
    Boolean judgeHaveClarifiedData(Object bidProjectId, Object supplierId);

    /** Whether the supplier has clarifications to show after the project failed (by view status). */
    Boolean judgeHaveClarifiedDataInFailure(Object bidProjectId, Object supplierId);

    /** The latest clarification still waiting for the supplier's answer before its deadline, or null. */
    DynamicObject getUnclarifiedData(Object bidProjectId, Object supplierId);

    /** Whether the clarification's deadline has passed. */
    boolean checkClarifyDeadline(Object clarifyId);
}
