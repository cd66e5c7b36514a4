package kd.scm.ten.business.basedata.serviceImpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.ten.business.basedata.ITenWinNoticeService;

public class TenWinNoticeServiceImpl implements ITenWinNoticeService {

    /**
     * A non-empty decisionSectionId that is not a decimal number makes Long.parseLong throw
     * NumberFormatException. queryOne gives one row even when several match.
     */
    @Override
    public DynamicObject getWinNoticeBySectionIdAndSupplierId(String decisionSectionId, Long supplierId, String selectFields) {
        // No decision section of that name: no notice.
        if (StringUtils.isEmpty(decisionSectionId)) {
            return null;
        }
        // "bid_winnotice" also holds the "rebm_winnotice" rows; the supplier filter picks the
        // supplier's own entry row.
        return QueryServiceHelper.queryOne("bid_winnotice", selectFields, new QFilter[]{
                new QFilter("decisionsectionid", "=", Long.parseLong(decisionSectionId)),
                new QFilter("supplierentry.supplier", "=", supplierId),
                new QFilter("status", "=", "C"),
                new QFilter("issuestatus", "=", "ISSUED")});
    }
}
