package kd.scm.ten.business.basedata;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Invitations the buyer sent to suppliers.
 */
public interface ITenInvitationService {

    /** Rejects the invitation for the supplier; false when the supplier already answered it. */
    boolean rejectInvitation(DynamicObject invitation, String supplierId);
}
