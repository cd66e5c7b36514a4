package kd.scm.bid.business.bill;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 缴费凭证服务
 */
public interface IBidPayFileService {

    /** The first voucher record of a pay-list row, or null when none was uploaded. */
    DynamicObject getOneFileRecordByPaylistid(Long payListId, String selectFields);
}
