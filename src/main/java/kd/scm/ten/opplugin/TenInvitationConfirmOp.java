/*
 * Runs before the confirm operation's transaction and writes the acceptance into two bills for
 * each confirm entity. The invitation is reloaded by the confirm's invitationid and its matching
 * supplier entry is marked. If a supplier invitation is linked, it is reloaded as well. The
 * supplier pk taken from the matched entry ties the two bills together: only supplier-invitation
 * rows with that supplier and this invitation are changed. Each bill has its own save, so the
 * invitation is saved even when no supplier invitation follows.
 */
package kd.scm.ten.opplugin;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.common.constant.FormTypeConstants;

/**
 * Confirm of an invitation (TenInvitationConfirmEditPlugin): the invitation's supplier entry is
 * ACCEPTED by the current user; where the invitation has a supplier invitation, the supplier's row
 * for this invitation in each ticked section ("section" + id; a single-section project: its
 * section) is ACCEPTED with the form's contacts.
 */
public class TenInvitationConfirmOp extends AbstractOperationServicePlugIn {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Loaded once, outside the loop, because every confirm in the batch is made by the same
        // current user.
        DynamicObject user = BusinessDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(), "bos_user");
        for (DynamicObject confirm : e.getDataEntities()) {
            DynamicObject invitation = BusinessDataServiceHelper.loadSingle(confirm.get("invitationid"),
                    FormTypeConstants.getFormConstant("invitation", getClass()));
            Object supplierPk = null;
            for (DynamicObject supplierEntry : invitation.getDynamicObjectCollection("supplierentry")) {
                // The confirm stores the entry pk as a string, so the entry's pk goes through
                // String.valueOf before the compare; an entry pk of 42 matches a stored "42".
                if (String.valueOf(supplierEntry.getPkValue()).equals(confirm.getString("supplierentry"))) {
                    supplierEntry.set("invitationstatus", "ACCEPTED");
                    supplierEntry.set("invitationuser", user);
                    supplierPk = supplierEntry.getDynamicObject("supplier").getPkValue();
                }
            }
            // Saved before the supplier-invitation check, so the acceptance is kept for
            // invitations that have no supplier invitation.
            SaveServiceHelper.save(new DynamicObject[]{invitation});
            DynamicObject supplierInvitation = invitation.getDynamicObject("supplierinvitation");
            if (supplierInvitation == null) {
                continue;
            }
            // Reloaded by its pk as a full supplier-invitation bill before its sections and their
            // supplier rows are walked.
            supplierInvitation = BusinessDataServiceHelper.loadSingle(supplierInvitation.getPkValue(),
                    FormTypeConstants.getFormConstant("supplierinvitation", getClass()));
            boolean multiSection = supplierInvitation.getDynamicObject("bidproject").getBoolean("enablemultisection");
            for (DynamicObject section : supplierInvitation.getDynamicObjectCollection("bidsection")) {
                // Each ticked section is a boolean field named "section" plus the section pk;
                // section 88, for example, is read from "section88". Projects without
                // enablemultisection skip this check and take every section.
                if (multiSection && !confirm.getBoolean("section" + section.getPkValue())) {
                    continue;
                }
                for (DynamicObject row : section.getDynamicObjectCollection("supplierentry")) {
                    DynamicObject rowInvitation = row.getDynamicObject("invitation");
                    // Both the supplier and the invitation must match. A row of the same supplier
                    // that belongs to another invitation, or to no invitation, is left alone.
                    // rowInvitation is null-checked before its pk is read.
                    if (supplierPk.equals(row.getDynamicObject("supplier").getPkValue()) && rowInvitation != null
                            && invitation.getPkValue().equals(rowInvitation.getPkValue())) {
                        row.set("invitationstatus", "ACCEPTED");
                        row.set("suppliercontact", confirm.get("contacts"));
                        row.set("contactphone", confirm.get("phone"));
                        row.set("address", confirm.get("address"));
                        row.set("fax", confirm.get("fax"));
                        row.set("email", confirm.get("email"));
                    }
                }
            }
            // One save per confirm, covering the rows changed in every section.
            SaveServiceHelper.save(new DynamicObject[]{supplierInvitation});
        }
    }
}
