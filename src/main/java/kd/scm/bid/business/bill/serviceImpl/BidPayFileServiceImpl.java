/*
 * Finds the voucher records in "bid_pay_file" that are stored against a pay-list row through
 * paylistid.
 */
package kd.scm.bid.business.bill.serviceImpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.business.bill.IBidPayFileService;

public class BidPayFileServiceImpl implements IBidPayFileService {

    @Override
    public DynamicObject getOneFileRecordByPaylistid(Long payListId, String selectFields) {
        DynamicObject[] files = BusinessDataServiceHelper.load("bid_pay_file", selectFields,
                new QFilter[] { new QFilter("paylistid", "=", payListId) });
        // When there are several records the first one returned is used. No sort order is given,
        // so the query decides which one that is.
        return files.length == 0 ? null : files[0];
    }
}
