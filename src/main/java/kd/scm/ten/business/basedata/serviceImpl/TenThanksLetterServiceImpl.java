package kd.scm.ten.business.basedata.serviceImpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.ten.business.basedata.ITenThanksLetterService;

public class TenThanksLetterServiceImpl implements ITenThanksLetterService {

    /**
     * A non-empty decisionSectionId that is not a decimal number makes Long.parseLong throw
     * NumberFormatException. queryOne gives one row even when several match.
     */
    @Override
    public DynamicObject getThanksLetterBySectionIdAndSupplierId(String decisionSectionId, Long supplierId, String selectFields) {
        // No decision section of that name: no letter.
        if (StringUtils.isEmpty(decisionSectionId)) {
            return null;
        }
        // "bid_thanksletter" also holds the "rebm_thanksletter" rows; the supplier filter picks the
        // supplier's own entry row.
        return QueryServiceHelper.queryOne("bid_thanksletter", selectFields, new QFilter[]{
                new QFilter("decisionsectionid", "=", Long.parseLong(decisionSectionId)),
                new QFilter("supplierentry.supplier", "=", supplierId),
                new QFilter("status", "=", "C"),
                new QFilter("issuestatus", "=", "ISSUED")});
    }
}
