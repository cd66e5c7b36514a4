/*
 * Finds a project's decision bill in "bid_decision" by project id and skips bills whose billstatus
 * is "XX" (BillStatusEnum.INVALIDXX).
 */
package kd.scm.bid.business.bill.serviceImpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.business.bill.IBidDecisionService;

public class BidDecisionServiceImpl implements IBidDecisionService {

    /**
     * loadSingle yields a single bill; selectFields limits which fields are loaded.
     */
    @Override
    public DynamicObject getBidDecisionByProjectId(Long projectId, String selectFields) {
        // A decision in status "XX" has been replaced by a newer one.
        return BusinessDataServiceHelper.loadSingle("bid_decision", selectFields,
                new QFilter[] { new QFilter("bidproject.id", "=", projectId), new QFilter("billstatus", "!=", "XX") });
    }
}
