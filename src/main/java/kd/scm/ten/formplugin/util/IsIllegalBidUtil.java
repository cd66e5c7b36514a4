package kd.scm.ten.formplugin.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 非法投标：同一项目中，同一IP已被其他供应商用于投标（同一标段）或下载标书。
 */
public class IsIllegalBidUtil {

    /** The login IP of the current request. */
    public static String getLoginIp() {
        return RequestContext.get().getLoginIP();
    }

    /** Whether another supplier tendered for the same section of the project from this IP. */
    public static boolean isIllegalBidInOpen(Long supplierId, Long bidProjectId, String sectionName, String ip,
                                             String tenderRecordEntity) {
        // Without an IP there is nothing to match, so the bid never counts as illegal.
        if (StringUtils.isEmpty(ip)) {
            return false;
        }
        // Only tendered rows count. The supplier's own rows are excluded, so reusing its own IP is
        // allowed.
        return QueryServiceHelper.exists(tenderRecordEntity, new QFilter[]{
                new QFilter("bidproject", "=", bidProjectId),
                new QFilter("sectionname", "=", sectionName),
                new QFilter("istender", "=", Boolean.TRUE),
                new QFilter("ip", "=", ip),
                new QFilter("supplier", "!=", supplierId)});
    }

    /** Whether another supplier downloaded the project's tender documents from this IP. */
    public static boolean isIllegalBidInPublish(long supplierId, Long bidProjectId, String ip, String downDocRecordEntity) {
        if (StringUtils.isEmpty(ip)) {
            return false;
        }
        // Any section counts here: one download from this IP by another supplier in the same
        // project is enough.
        return QueryServiceHelper.exists(downDocRecordEntity, new QFilter[]{
                new QFilter("bidproject", "=", bidProjectId),
                new QFilter("downdocip", "=", ip),
                new QFilter("supplier", "!=", supplierId)});
    }
}
