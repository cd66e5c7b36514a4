/*
 * Shows a supplier user the answer-record entries they may see for the bid project passed in the
 * bidProjectID custom parameter, and downloads question or answer attachments for the focused row.
 * beforeBindData caches the ids of the user's own ten_question records. setFilter builds a
 * pipe-joined list of visible entry ids, plus question and answer times for each entry, and keeps
 * them in the page cache. The wrapped data provider reads those keys to rewrite and sort each
 * fetched page. afterDoOperation reads the same cache to refuse answer downloads for entries
 * raised by a designated supplier.
 */
package kd.scm.ten.formplugin.list;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IPageCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.util.SupplierHelper;
import kd.scm.ten.formplugin.base.TenBaseListPlugin;

/**
 * @Description 答疑记录详情
 */
public class QuestionRecordDetailListPlugin extends TenBaseListPlugin {

    /**
     * Page-cache key for the pipe-joined visible entry ids; once it is present, setFilter reuses
     * it instead of loading records again.
     */
    private static final String CACHE_ID_INNER_FILTER = "cache_id_inner_filter";
    /**
     * Page-cache key under which setFilter stores the primary key of the current user's supplier.
     */
    private static final String CACHE_SUPPLIER_ID = "cache_supplier_id";
    /**
     * Page-cache key for the current user's question ids, each followed by '|', or empty text when
     * no project id was passed.
     */
    private static final String CACHE_MYQUESTION_ID_STR = "cache_myquestion_id_str";
    /**
     * Page-cache key for ids of entries raised by a designated supplier (proposedunit set and
     * isfromten true), whose answers are hidden and cannot be downloaded.
     */
    private static final String CACHE_SPECIFIC_RECOENTRY_ID_STR = "cache_specific_RecoEntry_id_Str";
    /**
     * Key prefix joined with '|' and an entry id, e.g. "cache_question_time|1001"; the value is
     * the date in epoch milliseconds as text.
     */
    private static final String CACHE_QUESTION_TIME = "cache_question_time";
    private static final String CACHE_ANSWER_TIME = "cache_answer_time";

    /**
     * Loads the ten_question records of the project created by the logged-in user and joins their
     * primary keys, each followed by '|', so ids 5 and 9 give "5|9|".
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        Long bidProjectID = (Long)this.getView().getFormShowParameter().getCustomParam("bidProjectID");
        IPageCache pageCache = this.getPageCache();
        if (bidProjectID != null) {
            StringBuilder myquestionIdStr = new StringBuilder();
            DynamicObject[] myQuestionArr = BusinessDataServiceHelper.loadFromCache(
                EntityMetadataCache.getDataEntityType("ten_question"),
                new QFilter[] {
                    new QFilter("bidproject.id", "=", bidProjectID),
                    new QFilter("creator.id", "=", RequestContext.get().getUserId())})
                .values().toArray(new DynamicObject[0]);
            for (DynamicObject myQuestion : myQuestionArr) {
                myquestionIdStr.append(myQuestion.getPkValue());
                myquestionIdStr.append('|');
            }
            pageCache.put(CACHE_MYQUESTION_ID_STR, myquestionIdStr.toString());
        }
        else {
            // With empty text stored, no row's question id can match later, so every row gets
            // isfromten false.
            pageCache.put(CACHE_MYQUESTION_ID_STR, "");
        }
    }

    /**
     * Restricts the list to entries the current supplier user may see. The first successful call
     * loads every answer record of the project and caches the result, so the visible set and times
     * stay fixed for the life of the page.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        String idInnerFilter = null;

        IPageCache pageCache = this.getPageCache();
        if (pageCache.get(CACHE_ID_INNER_FILTER) != null)
            idInnerFilter = pageCache.get(CACHE_ID_INNER_FILTER);
        else {
            Long bidProjectID = (Long)this.getView().getFormShowParameter().getCustomParam("bidProjectID");
            // Without both a project id and a supplier, the filter falls back to the token "null"
            // and nothing is cached, so this lookup runs again on the next call.
            DynamicObject supplier = SupplierHelper.getSupplierByUserId(RequestContext.get().getUserId());
            if (bidProjectID != null && supplier != null) {
                pageCache.put(CACHE_SUPPLIER_ID, supplier.getPkValue().toString());

                StringBuilder questionRecoEntryIDStr = new StringBuilder();
                StringBuilder specificRecoEntryIDStr = new StringBuilder();

                // Loads all answer records of the project; the entity name comes from the
                // form-constant lookup for this plugin class.
                DynamicObject[] questionRecoArr = BusinessDataServiceHelper.loadFromCache(
                    EntityMetadataCache.getDataEntityType(FormTypeConstants.getFormConstant("answerquestion_reco", this.getClass())),
                    new QFilter[] {
                        new QFilter("bidproject.id", "=", bidProjectID),
                    })
                    .values().toArray(new DynamicObject[0]);
                for (DynamicObject questionReco : questionRecoArr) {
                    for (DynamicObject questionRecoEntry : questionReco.getDynamicObjectCollection("bid_answerquestions_list")) {
                        // 是否匹配标志位
                        boolean mark = false;

                        // 提问日期：指定供应商提问且有提问记录的，取提问记录的 createtime；否则取答疑时间
                        // 答复日期：取答疑时间
                        Date questionTime = null, answerTime = null;

                        // 已审核或已作废且已发送的答复记录
                        if ((BillStatusEnum.AUDITED.getVal().equals(questionReco.getString("billstatus"))
                            || BillStatusEnum.INVALID.getVal().equals(questionReco.getString("billstatus")))
                            && questionRecoEntry.getBoolean("issend")) {
                            // An entry is visible when its record is audited or invalid and the
                            // entry was sent. This branch is checked first, so a sent entry from a
                            // designated supplier never reaches the specific list and its answer
                            // stays shown.
                            mark = true;
                            questionRecoEntryIDStr.append(questionRecoEntry.getPkValue());
                            questionRecoEntryIDStr.append('|');
                        }
                        // 指定供应商提问的
                        else if (questionRecoEntry.getDynamicObject("proposedunit") != null
                            && questionRecoEntry.getBoolean("isfromten")) {
                            // An entry that matches neither branch is left out. An unsent entry is
                            // still shown when a designated supplier raised it from the tendering
                            // side, and its id also goes to the specific list.
                            mark = true;
                            questionRecoEntryIDStr.append(questionRecoEntry.getPkValue());
                            questionRecoEntryIDStr.append('|');
                            specificRecoEntryIDStr.append(questionRecoEntry.getPkValue());
                            specificRecoEntryIDStr.append('|');
                        }

                        if (mark) {
                            // The question time comes from the linked question's createtime only
                            // when the entry has a proposed unit, isfromten and a linked question;
                            // otherwise the record's answerquestiontime is used for both times.
                            if (questionRecoEntry.getDynamicObject("proposedunit") != null
                                && questionRecoEntry.getBoolean("isfromten")
                                && questionRecoEntry.getDynamicObject("tenquestionid") != null)
                                questionTime = questionRecoEntry.getDynamicObject("tenquestionid").getDate("createtime");
                            else
                                questionTime = questionReco.getDate("answerquestiontime");
                            answerTime = questionReco.getDate("answerquestiontime");

                            // Null dates are not cached, so the provider leaves that row's own
                            // createtime or modifytime unchanged.
                            if (questionTime != null)
                                pageCache.put(CACHE_QUESTION_TIME + '|' + questionRecoEntry.getPkValue(), Long.toString(questionTime.getTime()));
                            if (answerTime != null)
                                pageCache.put(CACHE_ANSWER_TIME + '|' + questionRecoEntry.getPkValue(), Long.toString(answerTime.getTime()));
                        }
                    }
                }

                // The trailing '|' is removed, so "11|12|" becomes "11|12"; when no entry matched,
                // the token "null" is used so the in-filter never gets an empty list.
                idInnerFilter = questionRecoEntryIDStr.length() > 0
                    ? questionRecoEntryIDStr.substring(0, questionRecoEntryIDStr.length() - 1)
                    : "null";
                pageCache.put(CACHE_ID_INNER_FILTER, idInnerFilter);
                pageCache.put(CACHE_SPECIFIC_RECOENTRY_ID_STR, specificRecoEntryIDStr.toString());
            }
            else
                idInnerFilter = "null";
        }

        List<QFilter> filters = e.getQFilters();
        // Splitting on '|' turns "11|12" into the string set {"11","12"}, and the set also drops
        // duplicates.
        filters.add(new QFilter("id", "in", new HashSet<>(Arrays.asList(idInnerFilter.split("\\|")))));
        super.setFilter(e);
    }

    /**
     * Wraps the default provider so each fetched page of rows is adjusted from the page cache
     * before display.
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection rows = super.getData(start, limit);
                IPageCache pageCache = QuestionRecordDetailListPlugin.this.getPageCache();
                String specificRecoEntryIDStr = pageCache.get(CACHE_SPECIFIC_RECOENTRY_ID_STR);
                String myQuestionIDStr = pageCache.get(CACHE_MYQUESTION_ID_STR);

                for (DynamicObject row : rows) {
                    // isfromten is recomputed for each row: it is true only when the linked
                    // question id is non-zero and its digits occur in the user's question id
                    // string, e.g. 5 in "5|9|".
                    long tenquestionid = row.getLong("tenquestionid");
                    if (tenquestionid != 0 && myQuestionIDStr.contains(Long.toString(tenquestionid)))
                        row.set("isfromten", Boolean.TRUE);
                    else
                        row.set("isfromten", Boolean.FALSE);

                    // The cached times replace createtime and modifytime, so the columns show the
                    // question and answer dates chosen in setFilter.
                    String questionTimeStr = pageCache.get(CACHE_QUESTION_TIME + '|' + row.getPkValue());
                    if (!StringUtils.isEmpty(questionTimeStr))
                        row.set("createtime", new Date(Long.parseLong(questionTimeStr)));

                    String answerTimeStr = pageCache.get(CACHE_ANSWER_TIME + '|' + row.getPkValue());
                    if (!StringUtils.isEmpty(answerTimeStr))
                        row.set("modifytime", new Date(Long.parseLong(answerTimeStr)));

                    // For designated-supplier entries, the answer text and modifytime are cleared
                    // after the time copy, so their cached answer time is never shown.
                    if (specificRecoEntryIDStr.contains(row.getPkValue().toString())) {
                        row.set("questionanswer", null);
                        row.set("modifytime", null);
                    }
                }

                // Sorts only the rows of the current page, oldest createtime first, with undated
                // rows last; e.g. 1 Mar, null, 3 Mar becomes 1 Mar, 3 Mar, null.
                rows.sort(new Comparator<DynamicObject>() {
                    @Override
                    public int compare(DynamicObject o1, DynamicObject o2) {
                        Date date1 = o1.getDate("createtime"), date2 = o2.getDate("createtime");
                        if (date1 == null && date2 == null)
                            return 0;
                        else if (date1 == null && date2 != null)
                            return 1;
                        else if (date1 != null && date2 == null)
                            return -1;
                        else
                            return date1.compareTo(date2);
                    }
                });

                return rows;
            }
        });
    }

    /**
     * For the questionfile and answerfile operations, downloads the attachments of the answer_file
     * record whose answerid is the focused row and whose type equals the operation key.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        BillList billList = (BillList)this.getControl("billlistap");

        final String key = afterDoOperationEventArgs.getOperateKey();

        // 下载提问附件或答复附件
        if (key.equals("questionfile") || key.equals("answerfile")) {
            Long focusRowPkId = (Long)billList.getFocusRowPkId();

            // Answer downloads are refused for designated-supplier entries, in line with their
            // answer column being blanked.
            if (key.equals("answerfile")) {
                String specificRecoEntryIDStr = this.getPageCache().get(CACHE_SPECIFIC_RECOENTRY_ID_STR);
                if (specificRecoEntryIDStr.contains(focusRowPkId.toString())) {
                    this.getView().showTipNotification(ResManager.loadKDString("没有可下载的“答复附件”。", "QuestionRecordDetailListPlugin_0", "scm-ten-formplugin", new Object[0]));
                    return;
                }
            }

            // 查询当前行对应类型的附件记录
            DynamicObject bidAnswerFile = BusinessDataServiceHelper.loadSingle(
                FormTypeConstants.getFormConstant("answer_file", this.getClass()),
                "id", new QFilter[] {
                    new QFilter("answerid", "=", focusRowPkId),
                    new QFilter("type", "=", key),
                });
            // The message names the attachment kind from the operation key; the same wording is
            // shown when the record exists but has no attachments.
            if (bidAnswerFile == null) {
                String s = key.equals("questionfile")
                    ? ResManager.loadKDString("“提问附件”。", "QuestionRecordDetailListPlugin_1", "scm-ten-formplugin", new Object[0])
                    : ResManager.loadKDString("答复附件。", "QuestionRecordDetailListPlugin_2", "scm-ten-formplugin", new Object[0]);
                String str = String.format(ResManager.loadKDString("没有可下载的%s。", "QuestionRecordDetailListPlugin_3", "scm-ten-formplugin", new Object[0]), s);
                this.getView().showTipNotification(str);
                return;
            }

            // Reads the attachments held in the attachmentpanelap panel of the found answer_file
            // record.
            List<Map<String, Object>> attachment = AttachmentServiceHelper.getAttachments(
                FormTypeConstants.getFormConstant("answer_file", this.getClass()),
                bidAnswerFile.getPkValue(),
                "attachmentpanelap"
            );

            // 判断是否有可下载附件
            if (attachment.isEmpty()) {
                String s = key.equals("questionfile")
                    ? ResManager.loadKDString("“提问附件”。", "QuestionRecordDetailListPlugin_1", "scm-ten-formplugin", new Object[0])
                    : ResManager.loadKDString("答复附件。", "QuestionRecordDetailListPlugin_2", "scm-ten-formplugin", new Object[0]);
                String str = String.format(ResManager.loadKDString("没有可下载的%s。", "QuestionRecordDetailListPlugin_3", "scm-ten-formplugin", new Object[0]), s);
                this.getView().showTipNotification(str);
                return;
            }

            // Each attachment URL is passed to a separate download call.
            for (int j = 0; j < attachment.size(); ++j) {
                Map<String, Object> atta = attachment.get(j);
                String url = atta.get("url").toString();
                this.getView().download(url);
            }
        }
    }
}
