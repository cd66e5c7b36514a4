/*
 * Runs before the register operation's transaction. For each registration it loads the bid
 * project, resolves the supplier through SupplierUtil from the project and its org, and loads the
 * supplier invitation filtered by that project. It then appends a new enrolment row to each
 * enrolment section that applies. The current user is loaded once and set as the applicant on
 * every row. Rows are added without checking for an existing row, so registering twice adds a
 * second row to each section.
 */
package kd.scm.ten.opplugin;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.ten.formplugin.util.SupplierUtil;

/**
 * Register (TenRegistrationPreviewEditPlugin): in each ticked enrolment section ("section" + id; a
 * single-section project: its section) of the project's supplier invitation, an enrolment row of
 * the current supplier (found as TenAnnouncementPreviewEditPlugin finds it) with the form's fields,
 * applied by the current user.
 */
public class TenRegistrationOp extends AbstractOperationServicePlugIn {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject user = BusinessDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(), "bos_user");
        for (DynamicObject registration : e.getDataEntities()) {
            DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(registration.get("bidproject"),
                    FormTypeConstants.getFormConstant("project", getClass()));
            DynamicObject supplier = SupplierUtil.getSupplierByOrg(bidProject.getPkValue(), bidProject.getDynamicObject("org").getPkValue());
            DynamicObject supplierInvitation = BusinessDataServiceHelper.loadSingle(
                    FormTypeConstants.getFormConstant("supplierinvitation", getClass()),
                    new QFilter[]{new QFilter("bidproject", "=", bidProject.getPkValue())});
            for (DynamicObject section : supplierInvitation.getDynamicObjectCollection("bidenrollsection")) {
                // Without enablemultisection every enrolment section gets a row; with it, only
                // sections whose "section" plus pk field is true get one.
                if (bidProject.getBoolean("enablemultisection") && !registration.getBoolean("section" + section.getPkValue())) {
                    continue;
                }
                // addNew appends to the section's collection, which is part of the supplier
                // invitation saved below.
                DynamicObject row = section.getDynamicObjectCollection("supplierenrollentry").addNew();
                row.set("enrollsupplier", supplier);
                row.set("enrollsuppliercontact", registration.get("enrollsuppliercontact"));
                row.set("enrollcontactphone", registration.get("enrollcontactphone"));
                row.set("enrolladdress", registration.get("enrolladdress"));
                row.set("enrollfax", registration.get("enrollfax"));
                row.set("enrollemail", registration.get("enrollemail"));
                row.set("applyuser", user);
            }
            // One save per registration, carrying the new rows of all its sections.
            SaveServiceHelper.save(new DynamicObject[]{supplierInvitation});
        }
    }
}
