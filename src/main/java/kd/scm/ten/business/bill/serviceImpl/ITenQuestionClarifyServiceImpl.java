/*
 * Answers a supplier's questions about a project's clarification bills. Every query matches the
 * supplier by a "clarifysupplier" value that starts with the supplier id. Both deadline checks
 * share one helper that compares the stored deadline with the current time.
 * refreshCurrentQCListData copies each bill status into "supplierlookstatus".
 * judgeHaveClarifiedDataInFailure reads only that copy, so it still finds bills whose bill status
 * has since left SUPPLIER_STATUS.
 */
package kd.scm.ten.business.bill.serviceImpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.common.enums.ClarifyStatusEnum;
import kd.scm.ten.business.bill.ITenQuestionClarifyService;

public class ITenQuestionClarifyServiceImpl implements ITenQuestionClarifyService {

    private static final String QUESTION_CLARIFY = "bid_questionclarify";

    /** Statuses a supplier sees; the view status keeps them when the bill later fails. */
    private static final String[] SUPPLIER_STATUS = {ClarifyStatusEnum.UNCLARIFIED.getValue(),
            ClarifyStatusEnum.CLARIFIED.getValue(), ClarifyStatusEnum.NOCLARIFIED.getValue()};

    @Override
    public void refreshCurrentQCListData(Object bidProjectId, Long supplierId) {
        // Only bills in a supplier-visible status are loaded, so a bill that has already left
        // those statuses keeps its last copied view status.
        DynamicObject[] clarifies = BusinessDataServiceHelper.load(QUESTION_CLARIFY, "billstatus,supplierlookstatus",
                new QFilter[]{new QFilter("bidproject", "=", bidProjectId),
                        new QFilter("clarifysupplier", "like", supplierId + "%"),
                        new QFilter("billstatus", "in", SUPPLIER_STATUS)});
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject clarify : clarifies) {
            // Only bills whose copy differs are collected, and the save runs only when at least
            // one differs, so repeated refreshes with nothing new write nothing.
            if (!clarify.getString("billstatus").equals(clarify.getString("supplierlookstatus"))) {
                clarify.set("supplierlookstatus", clarify.getString("billstatus"));
                changed.add(clarify);
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }

    @Override
    public Boolean judgeHaveClarifiedData(Object bidProjectId, Object supplierId) {
        return QueryServiceHelper.exists(QUESTION_CLARIFY, new QFilter[]{
                new QFilter("bidproject", "=", bidProjectId),
                new QFilter("replystatus", "!=", "B"),
                new QFilter("clarifysupplier", "like", supplierId + "%"),
                new QFilter("billstatus", "in", new String[]{ClarifyStatusEnum.UNCLARIFIED.getValue(),
                        ClarifyStatusEnum.CLARIFIED.getValue(), ClarifyStatusEnum.INVALIDXX.getValue(),
                        ClarifyStatusEnum.NOCLARIFIED.getValue()})});
    }

    @Override
    public Boolean judgeHaveClarifiedDataInFailure(Object bidProjectId, Object supplierId) {
        // Unlike judgeHaveClarifiedData, which reads the bill status and also accepts INVALIDXX,
        // this reads the copied view status. It therefore finds only bills that
        // refreshCurrentQCListData copied while they were visible.
        return QueryServiceHelper.exists(QUESTION_CLARIFY, new QFilter[]{
                new QFilter("bidproject", "=", bidProjectId),
                new QFilter("replystatus", "!=", "B"),
                new QFilter("clarifysupplier", "like", supplierId + "%"),
                new QFilter("supplierlookstatus", "in", SUPPLIER_STATUS)});
    }

    @Override
    public DynamicObject getUnclarifiedData(Object bidProjectId, Object supplierId) {
        // Bills are loaded newest send date first, so the loop returns the most recently sent open
        // bill. For example, with a bill sent on day 3 whose deadline has passed and one sent on
        // day 1 that is still open, the day-1 bill is returned.
        DynamicObject[] clarifies = BusinessDataServiceHelper.load(QUESTION_CLARIFY, "id,clarifydeadline,senddate",
                new QFilter[]{new QFilter("bidproject", "=", bidProjectId),
                        new QFilter("clarifysupplier", "like", supplierId + "%"),
                        new QFilter("billstatus", "=", ClarifyStatusEnum.UNCLARIFIED.getValue())},
                "senddate desc");
        for (DynamicObject clarify : clarifies) {
            if (!isDeadlinePassed(clarify)) {
                return clarify;
            }
        }
        return null;
    }

    @Override
    public boolean checkClarifyDeadline(Object clarifyId) {
        DynamicObject clarify = BusinessDataServiceHelper.loadSingle(clarifyId, QUESTION_CLARIFY, "clarifydeadline");
        // A clarification id with no bill gives false, the same as a deadline that has not passed.
        return clarify != null && isDeadlinePassed(clarify);
    }

    /**
     * A bill without a deadline never counts as passed, and the exact deadline moment still counts
     * as open, because only a time strictly after it passes.
     */
    private static boolean isDeadlinePassed(DynamicObject clarify) {
        Date deadline = clarify.getDate("clarifydeadline");
        return deadline != null && new Date().after(deadline);
    }
}
