/*
 * Rejects an invitation for one supplier by reloading the whole invitation bill, finding that
 * supplier's row among its supplier entries, and saving the bill with the row marked rejected and
 * the current user recorded. The first matching row decides the result. A row already answered, or
 * no row at all, gives false and nothing is saved.
 */
package kd.scm.ten.business.basedata.serviceImpl;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.ten.business.basedata.ITenInvitationService;

public class TenInvitationServiceImpl implements ITenInvitationService {

    /**
     * 拒绝邀请：仅未确认（UNCONFIRM）的供应商行可改为已拒绝，并记录处理人。
     */
    @Override
    public boolean rejectInvitation(DynamicObject invitation, String supplierId) {
        // "bid_invitation" also holds the "rebm_invitation" rows.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(invitation.get("id"), "bid_invitation");
        if (bill == null) {
            return false;
        }
        // Supplier pks are compared as text, so a numeric pk matches the string id the caller
        // passes.
        for (DynamicObject supplierEntry : bill.getDynamicObjectCollection("supplierentry")) {
            DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
            if (supplier != null && String.valueOf(supplier.getPkValue()).equals(supplierId)) {
                if (!"UNCONFIRM".equals(supplierEntry.getString("invitationstatus"))) {
                    return false;
                }
                supplierEntry.set("invitationstatus", "REJECTED");
                supplierEntry.set("invitationuser",
                        BusinessDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(), "bos_user"));
                SaveServiceHelper.save(new DynamicObject[]{bill});
                return true;
            }
        }
        return false;
    }
}
