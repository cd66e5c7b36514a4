/*
 * Loads one "bid_pay_list" bill by its pk through BusinessDataServiceHelper.loadSingle.
 */
package kd.scm.bid.business.bill.serviceImpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.business.bill.IBidPayService;

public class BidPayServiceImpl implements IBidPayService {

    @Override
    public DynamicObject getPayListById(Long id) {
        return BusinessDataServiceHelper.loadSingle(id, "bid_pay_list");
    }
}
