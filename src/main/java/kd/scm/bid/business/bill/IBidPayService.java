package kd.scm.bid.business.bill;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 缴费记录服务
 */
public interface IBidPayService {

    /** The pay-list bill with this pk. */
    DynamicObject getPayListById(Long id);
}
