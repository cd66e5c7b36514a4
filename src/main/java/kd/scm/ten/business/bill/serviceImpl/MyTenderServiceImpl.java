/*
 * Closes a supplier's pre-tendered tenders whose deadline has passed. Each tender's deadline comes
 * from CommonUtil.getBackDeadLineDate for its project and return-bid type. Its still-pre-tendered
 * sections are rewritten, and the header status is derived from the sections. All changed tenders
 * are saved in one call at the end.
 */
package kd.scm.ten.business.bill.serviceImpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.common.enums.MyTenderStatus;
import kd.scm.ten.business.bill.IMyTenderService;
import kd.scm.ten.common.util.CommonUtil;

public class MyTenderServiceImpl implements IMyTenderService {

    /**
     * 投标截止后，待投标的标段改为未投标；表头有已投标的标段为已投标，否则为未投标。
     */
    @Override
    public void refreshMyTenderBiddingStatus(Object supplierPk, String appId) {
        DynamicObject[] myTenders = BusinessDataServiceHelper.load(appId + "_mytender",
                "bidproject,backbidtype,tenderstatus,entry.sectionstatus",
                new QFilter[]{new QFilter("supplier", "=", supplierPk),
                        new QFilter("tenderstatus", "=", MyTenderStatus.PRETENDERED.getValue())});
        Date now = new Date();
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject myTender : myTenders) {
            DynamicObject bidProject = myTender.getDynamicObject("bidproject");
            // A tender without a project, or whose project gives no deadline, stays pre-tendered.
            // Being exactly at the deadline also counts as not passed.
            Date deadLine = bidProject == null ? null
                    : CommonUtil.getBackDeadLineDate(myTender.getString("backbidtype"), bidProject.getPkValue());
            if (deadLine == null || !now.after(deadLine)) {
                continue;
            }
            boolean tendered = false;
            for (DynamicObject entry : myTender.getDynamicObjectCollection("entry")) {
                String sectionStatus = entry.getString("sectionstatus");
                if (MyTenderStatus.PRETENDERED.getValue().equals(sectionStatus)) {
                    entry.set("sectionstatus", MyTenderStatus.UNTENDERED.getValue());
                } else if (MyTenderStatus.TENDERED.getValue().equals(sectionStatus)) {
                    tendered = true;
                }
            }
            // Example: sections pre-tendered and tendered give a tendered header once the first
            // becomes untendered, while all pre-tendered sections give untendered. A section in
            // any other status does not count as tendered.
            myTender.set("tenderstatus", tendered ? MyTenderStatus.TENDERED.getValue() : MyTenderStatus.UNTENDERED.getValue());
            changed.add(myTender);
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }
}
