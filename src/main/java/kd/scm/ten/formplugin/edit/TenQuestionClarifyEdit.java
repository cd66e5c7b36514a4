/*
 * Backs the clarification bill form that a supplier fills in when answering a question: it
 * prepares values for display, switches fields on and off, recalculates tax totals and checks a
 * submit before it runs. On binding, and again after each successful save or submit, header and
 * detail rates read from the entity are multiplied by 100 so they show as percentages. Field
 * visibility depends on the resubmit flag, the clarify type and the project's bid type and
 * rate-bidding flag. Editing a price, rate or amount recomputes that row's tax and the header
 * totals. The import operation copies the supplier's rows and attachments from the project's
 * bid-open bill and records the new attachment uids in the page cache, and beforeClosed deletes
 * those files unless a save or submit succeeded after the import. Selecting the question tab opens
 * the query-letters form inside that tab once per page.
 */
package kd.scm.ten.formplugin.edit;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.business.helper.BidFileHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.ClarifyStatusEnum;
import kd.scm.ten.business.bill.ITenQuestionClarifyService;
import kd.scm.ten.business.bill.serviceImpl.ITenQuestionClarifyServiceImpl;
import kd.scm.ten.common.constant.TenFormTypeConstants;

/**
 * @Description 响应质疑单编辑表单插件
 */
public class TenQuestionClarifyEdit extends AbstractBillPlugIn implements TabSelectListener {

    /**
     * Called only by the submit check in beforeDoOperation, to ask whether the clarify deadline
     * has passed for this bill's primary key.
     */
    ITenQuestionClarifyService questionClarifyService = new ITenQuestionClarifyServiceImpl();
    /**
     * Page-cache key for the uids of attachments that the last import copied, joined with
     * SPLITSTR. importDataFromOpenBid writes it and beforeClosed reads it to decide which files to
     * delete.
     */
    private static final String CACHEIMPORTNEWFILEUIDS = "cacheImportNewFileUids";
    /**
     * Page-cache key set to "true" after a successful save or submit and removed by each import.
     * While it is present, beforeClosed keeps the imported attachments instead of deleting them.
     */
    private static final String CACHESAVESUBMITSUCCESS = "cacheSaveSubmitSuccess";
    /**
     * Separator between attachment uids in the cached string. String.split treats it as a regex,
     * but "#" and "@" have no special meaning there, so it splits on the literal text.
     */
    private static final String SPLITSTR = "#@#";

    /**
     * Runs before controls bind. It multiplies the header pricevat and rate and each
     * supplier-detail row's taxrate and costrate by 100 so they display as percentages, e.g. 0.13
     * becomes 13. It then seeds the large description tag and refreshes the affected views.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        BigDecimal pricevat = dataEntity.getBigDecimal("pricevat");
        BigDecimal rate = dataEntity.getBigDecimal("rate");
        dataEntity.set("pricevat", pricevat.multiply(new BigDecimal("100")));
        dataEntity.set("rate", rate.multiply(new BigDecimal("100")));
        // Walks every section and, inside each one, every supplier-detail row. Empty or null
        // collections are skipped, so a bill with no sections only has its header rates scaled.
        DynamicObjectCollection bidSectionColl = dataEntity.getDynamicObjectCollection("bidsection");
        if (bidSectionColl != null && bidSectionColl.size() > 0) {
            for (int i = 0; i < bidSectionColl.size(); i++) {
                DynamicObjectCollection supplierDetailColl = bidSectionColl.get(i).getDynamicObjectCollection("supplierdetail");
                if (supplierDetailColl != null && supplierDetailColl.size() > 0) {
                    for (int m = 0; m < supplierDetailColl.size(); m++) {
                        supplierDetailColl.get(m).set("taxrate", supplierDetailColl.get(m).getBigDecimal("taxrate").multiply(new BigDecimal("100")));
                        supplierDetailColl.get(m).set("costrate", supplierDetailColl.get(m).getBigDecimal("costrate").multiply(new BigDecimal("100")));
                    }
                }
            }
        }

        //赋初值
        String bigquestiondescription = dataEntity.getString("bigquestiondescription_tag");
        // The tag field is filled from questiondescription only when it is blank, so a description
        // the user already entered is never overwritten.
        if (StringUtils.isBlank(bigquestiondescription)) {
            String questiondescription = dataEntity.getString("questiondescription");
            dataEntity.set("bigquestiondescription_tag", questiondescription);
            getView().updateView("bigquestiondescription");
            getView().updateView("bigquestiondescription_tag");
        }

        getView().updateView("supplierdetail");
        this.getView().updateView("ten_questionclarify");
        // The scaling and seeding above change the entity. Marking the model unchanged keeps those
        // adjustments from counting as user edits.
        this.getModel().setDataChanged(false);
    }

    /**
     * Sets field visibility from the resubmit flag and the clarify type, locks the clarify type
     * for business-only projects, records this page in the parent's cache and hides the question
     * tab when there are no query letters.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        Boolean resubmisstenders = (Boolean) this.getModel().getValue("resubmisstenders");
        // Without a resubmission, every quote and tender-attachment field is hidden. With one,
        // setVisibleByClarifytype shows the subset that matches the clarify type.
        if (!resubmisstenders) {
            setVisibleByResubmisstenders(Boolean.FALSE);
        } else {
            String clarifytype = (String) this.getModel().getValue("clarifytype");
            setVisibleByClarifytype(clarifytype);
        }

        DynamicObject bidProject = (DynamicObject) this.getModel().getValue("bidproject");
        String docType = bidProject.getString("doctype");
        // When the project's document type is the business type, the clarify type is forced to
        // that same value and its control is disabled, so the user cannot pick technical or multi.
        if (BidOpenTypeEnum.BUSSINESS.getValue().equals(docType)) {
            this.getModel().setValue("clarifytype", docType);
            this.getView().setEnable(Boolean.FALSE, new String[]{"clarifytype"});
        }

        // Each section row's entity state is flagged through setPushChanged(true).
        DynamicObjectCollection sectionList = this.getModel().getDataEntity(true).getDynamicObjectCollection("bidsection");
        for (DynamicObject section : sectionList) {
            section.getDataEntityState().setPushChanged(true);
        }

        // Stores this page's id in the parent view's page cache under the bill's primary key as a
        // string. This lets code holding the parent cache look up the open page for a bill id.
        String pageId = this.getView().getPageId();
        Object pkValue = this.getModel().getDataEntity().getPkValue();
        IPageCache pageCache = this.getView().getParentView().getPageCache();
        if (pageCache != null && pageId != null) {
            pageCache.put(String.valueOf(pkValue), pageId);
        }

        // The app prefix comes from getFromId ("ten" or "resp"). The "ten" app checks
        // bid_query_letters and any other prefix checks rebm_query_letters_inh, each for rows
        // whose queryid equals multiquestclarifyid.
        String appId = this.getFromId().split("_")[0];
        String entityName = "";
        if ("ten".equals(appId)) {
            entityName = "bid_query_letters";
        } else {
            entityName = "rebm_query_letters_inh";
        }
        Object multiquestclarifyid = this.getModel().getDataEntity().getLong("multiquestclarifyid");
        boolean exists = QueryServiceHelper.exists(entityName, new QFilter[]{new QFilter("queryid", "=", (multiquestclarifyid))});
        if (!exists)
            this.getView().setVisible(Boolean.FALSE, new String[]{"questiontab"});
    }

    /**
     * Handles field edits. Only the first entry of the change set is examined, and when the new
     * value is non-null and equal to the old one the method returns at once. A null new value
     * always goes on to the branches below.
     */
    @SuppressWarnings("unused")
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData cd = e.getChangeSet()[0];
        Object newVal = cd.getNewValue();
        Object oldVal = cd.getOldValue();
        if ((newVal != null) && newVal.equals(oldVal)) {
            return;
        }
        String filedName = e.getProperty().getName();
        DynamicObject dataentity = this.getModel().getDataEntity(true);
        // Price, tax-rate and amount edits recompute the edited row's taxamount and then the
        // header totals. Only the first section's detail rows are read, and the change's row index
        // is used as the position in that collection.
        if (StringUtils.equals(filedName, "inclutaxprice") || StringUtils.equals(filedName, "taxrate") || StringUtils.equals(filedName, "inclutaxamount")) {

            DynamicObjectCollection bidSectionEntry = dataentity.getDynamicObjectCollection("bidsection");
            DynamicObjectCollection DetailEntryCols = bidSectionEntry.get(0).getDynamicObjectCollection("supplierdetail");
            BigDecimal sumInclutaxprice = BigDecimal.ZERO;
            BigDecimal sumtaxrate = BigDecimal.ZERO;
            BigDecimal sumtaxamount = BigDecimal.ZERO;
            BigDecimal sumexcepttaxamount = BigDecimal.ZERO;
            DynamicObject bidProject = dataentity.getDynamicObject("bidproject");
            // The bid project on the bill is reloaded in full by its primary key so that bidtype
            // can be read.
            bidProject = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), FormTypeConstants.getFormConstant("project", this.getClass()));
            int bidType = bidProject.getInt("bidtype");

            ChangeData[] datas = e.getChangeSet();
            ChangeData changedata = datas[0];
            int index = changedata.getRowIndex();
            DynamicObject supplierDetailRow = DetailEntryCols.get(index);

            // When bidtype is not 0, the amount comes from qty × unit price, rounded half-up to 2
            // places. When bidtype is 0, the stored inclutaxamount is used
            // directly.
            if (bidType != 0) {
                BigDecimal inclutaxprice = Objects.isNull(supplierDetailRow.getBigDecimal("inclutaxprice")) ? BigDecimal.ZERO : supplierDetailRow.getBigDecimal("inclutaxprice");
                BigDecimal qty = supplierDetailRow.getBigDecimal("qty");
                BigDecimal inclutaxamount = qty.multiply(inclutaxprice).setScale(2, BigDecimal.ROUND_HALF_UP);
                BigDecimal taxrate = (supplierDetailRow.getBigDecimal("taxrate"));
                // The tax is taken out of a tax-inclusive amount as amount × r / (1 + r), where r
                // = taxrate / 100, rounded half-up to 2 places. For example, qty 10 × price 11.3
                // gives 113.00; with taxrate 13, r = 0.13 and the tax is 14.69 / 1.13 = 13.00. The
                // amount computed in this branch is used only for the tax and is not written back
                // to the row here.
                BigDecimal taxamount = inclutaxamount.multiply(taxrate.divide(new BigDecimal("100"))).divide((new BigDecimal(1).add(taxrate.divide(new BigDecimal("100")))), 2, BigDecimal.ROUND_HALF_UP);
                this.getModel().setValue("taxamount", taxamount, index);
            } else {
                // A null row amount is treated as zero, which yields a tax of zero.
                BigDecimal inclutaxamount = Objects.isNull(supplierDetailRow.getBigDecimal("inclutaxamount")) ? BigDecimal.ZERO : supplierDetailRow.getBigDecimal("inclutaxamount");
                BigDecimal taxrate = (supplierDetailRow.getBigDecimal("taxrate"));
                BigDecimal taxamount = inclutaxamount.multiply(taxrate.divide(new BigDecimal("100"))).divide((new BigDecimal(1).add(taxrate.divide(new BigDecimal("100")))), 2, BigDecimal.ROUND_HALF_UP);
                this.getModel().setValue("taxamount", taxamount, index);

            }

            // taxSet gathers the distinct row tax rates. The loop sums amount, tax and net amount
            // over every row of the first section, treating null fields as zero.
            Set<BigDecimal> taxSet = new HashSet<>();
            for (DynamicObject DetailEntryCol : DetailEntryCols) {
                taxSet.add(DetailEntryCol.getBigDecimal("taxrate"));
                BigDecimal singleInclutaxprice;
                if (DetailEntryCol.getBigDecimal("inclutaxamount") == null) {
                    singleInclutaxprice = BigDecimal.ZERO;
                } else {
                    singleInclutaxprice = DetailEntryCol.getBigDecimal("inclutaxamount");
                }
                BigDecimal singletaxamount;
                if (DetailEntryCol.getBigDecimal("taxamount") == null) {
                    singletaxamount = BigDecimal.ZERO;
                } else {
                    singletaxamount = DetailEntryCol.getBigDecimal("taxamount");
                }
                BigDecimal singleexcepttaxamount;
                if (DetailEntryCol.getBigDecimal("excepttaxamount") == null) {
                    singleexcepttaxamount = BigDecimal.ZERO;
                } else {
                    singleexcepttaxamount = DetailEntryCol.getBigDecimal("excepttaxamount");
                }
                sumInclutaxprice = sumInclutaxprice.add(singleInclutaxprice);
                sumtaxamount = sumtaxamount.add(singletaxamount);
                sumexcepttaxamount = sumexcepttaxamount.add(singleexcepttaxamount);
            }
            // The weighted rate is total tax divided by total net amount, to 4 places, half-up.
            // For rows 100 net at 13% and 100 net at 6%, it is 19 / 200 = 0.0950, shown below as
            // 9.5000. A zero net total gives a rate of 0 instead of dividing.
            if (sumexcepttaxamount.compareTo(BigDecimal.ZERO) != 0) {
                sumtaxrate = sumtaxamount.divide(sumexcepttaxamount, 4, BigDecimal.ROUND_HALF_UP);
            } else {
                sumtaxrate = BigDecimal.ZERO;
            }
            this.getModel().setValue("tenderprice", sumInclutaxprice);
            // With a single row, or when every row has the same rate, pricevat takes the first
            // row's taxrate directly. That value is already a percentage on screen, so it is not
            // multiplied again. Mixed rates use the weighted fraction × 100.
            if (DetailEntryCols.size() == 1 || taxSet.size() == 1) {
                sumtaxrate = DetailEntryCols.get(0).getBigDecimal("taxrate");
                this.getModel().setValue("pricevat", sumtaxrate);
            } else {
                this.getModel().setValue("pricevat", sumtaxrate.multiply(new BigDecimal("100")));
            }
            // Keeps the edited row's inclutaxprice from staying null after the recalculation by
            // setting it to zero.
            BigDecimal inclutaxprice = (BigDecimal) getModel().getValue("inclutaxprice", index);

            if (Objects.isNull(inclutaxprice)) {
                this.getModel().setValue("inclutaxprice", BigDecimal.ZERO, index);
            }

            this.getModel().setValue("tax", sumtaxamount);
            this.getModel().setValue("notaxtenderprice", sumexcepttaxamount);
        }

        // 税率名称变化时同步该行税率
        if (StringUtils.equals(filedName, "bd_taxrate")) {
            // Choosing a tax-rate record copies that record's taxrate onto the same detail row.
            // Clearing the choice sets the row's rate to 0.
            int rowindex = cd.getRowIndex();
            if (newVal == null) {
                this.getModel().setValue("taxrate", new BigDecimal(0), rowindex);
            } else {
                DynamicObject bdTaxRate = (DynamicObject) newVal;
                this.getModel().setValue("taxrate", bdTaxRate.getBigDecimal("taxrate"), rowindex);
            }
        }
    }

    /**
     * Before submit, runs these checks in order: tax-rate names are filled, the deadline has not
     * passed, the persisted bill is still unclarified and matches the screen, and required
     * attachments are present. Each failure shows a tip, cancels the operation and returns, so
     * only the first problem is reported. The import operation is also handled here.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        if ("submit".equals(operateKey)) {
            String appId = getFromId().split("_")[0];
            if ("ten".equals(appId) || "resp".equals(appId)) {
                DynamicObject bidproject = dataEntity.getDynamicObject("bidproject");
                // The project entity name is the app's prefix plus "project": bid_project for ten
                // and rebm_project for resp.
                final String bidAppId = "ten".equals(appId) ? "bid_" : "rebm_";
                bidproject = BusinessDataServiceHelper.loadSingle(bidproject.getPkValue(), bidAppId + "project");
                boolean isratebidding = bidproject.getBoolean("isratebidding");
                boolean resubmisstenders = dataEntity.getBoolean("resubmisstenders");
                String clarifytype = dataEntity.getString("clarifytype");
                // The tax-rate-name check applies only when tenders are resubmitted, the project
                // is not rate bidding and the clarify type is not technical. Inside it, only
                // projects whose bidtype is not 0 require bd_taxrate on each detail row of every
                // section, and the first empty row cancels the submit.
                if (resubmisstenders && !isratebidding && !"TECHNICAL".equals(clarifytype)) {
                    DynamicObjectCollection bidsection = dataEntity.getDynamicObjectCollection("bidsection");
                    for (DynamicObject section : bidsection) {
                        DynamicObjectCollection supplierdetail = section.getDynamicObjectCollection("supplierdetail");
                        for (DynamicObject detail : supplierdetail) {
                            int bidType = bidproject.getInt("bidtype");
                            if (bidType != 0) {
                                DynamicObject bd_taxrate = detail.getDynamicObject("bd_taxrate");
                                if (bd_taxrate == null) {
                                    this.getView().showTipNotification(ResManager.loadKDString("请填写分录税率名称。",
                                            "TenQuestionClarifyEdit_1",
                                            "scm-ten-formplugin",
                                            new Object[0]));
                                    args.setCancel(true);
                                    return;
                                }
                            }
                        }
                    }

                }
            }

            Object clarifyid = dataEntity.getPkValue();
            // A true result from the service blocks the submit with the message that the clarify
            // deadline has been reached.
            if (questionClarifyService.checkClarifyDeadline(clarifyid)) {

                this.getView().showTipNotification(ResManager.loadKDString("“澄清截止时间”已到，不允许提交。",
                        "TenQuestionClarifyEdit_2",
                        "scm-ten-formplugin",
                        new Object[0]));
                args.setCancel(true);
                return;
            } else {
                // Reloads only billstatus, clarifysupplier, resubmisstenders and clarifytype of
                // the saved bill, so the checks below compare against persisted data rather than
                // the form.
                DynamicObject clarifyQest = BusinessDataServiceHelper.loadSingle(clarifyid, "bid_questionclarify", "billstatus,clarifysupplier,resubmisstenders,clarifytype");
                String billstatus = clarifyQest.getString("billstatus");
                if (ClarifyStatusEnum.INVALID.getValue().equals(billstatus)) {
                    this.getView().showTipNotification(ResManager.loadKDString("该招标项已流标，不支持澄清。",
                            "TenQuestionClarifyEdit_3",
                            "scm-ten-formplugin",
                            new Object[0]));
                    args.setCancel(true);
                    return;
                } else if (!ClarifyStatusEnum.UNCLARIFIED.getValue().equals(billstatus)) {
                    this.getView().showTipNotification(ResManager.loadKDString("该质疑单据已被撤销，请刷新后重试。",
                            "TenQuestionClarifyEdit_4",
                            "scm-ten-formplugin",
                            new Object[0]));
                    args.setCancel(true);
                    return;
                } else {
                    String clarifysupplier = clarifyQest.getString("clarifysupplier");
                    Boolean resubmisstenders = clarifyQest.getBoolean("resubmisstenders");
                    String clarifytype = clarifyQest.getString("clarifytype");
                    String clarifysupplierModel = (String) this.getModel().getValue("clarifysupplier");
                    Boolean resubmisstendersModel = (Boolean) this.getModel().getValue("resubmisstenders");
                    String clarifytypeModel = (String) this.getModel().getValue("clarifytype");
                    // The supplier key, the resubmit flag and the clarify type must match between
                    // the saved record and the form. A mismatch means the record changed since the
                    // form was opened, and the submit is cancelled with a refresh prompt.
                    Boolean isDataModel = StringUtils.equals(clarifysupplier, clarifysupplierModel) &&
                            resubmisstenders.equals(resubmisstendersModel) && StringUtils.equals(clarifytype, clarifytypeModel);
                    if (!isDataModel) {
                        this.getView().showTipNotification(ResManager.loadKDString("该数据不存在，请刷新后重试。",
                                "TenQuestionClarifyEdit_5",
                                "scm-ten-formplugin",
                                new Object[0]));
                        args.setCancel(true);
                        return;
                    } else {
                        // Attachment checks run only for resubmissions.
                        // checkAttachMustInputByClarifytype returns TRUE when a required panel is
                        // empty and has already shown the tip.
                        resubmisstenders = (Boolean) this.getModel().getValue("resubmisstenders");
                        if (resubmisstenders) {
                            clarifytype = (String) this.getModel().getValue("clarifytype");
                            if (checkAttachMustInputByClarifytype(clarifytype)) {
                                args.setCancel(true);
                                return;
                            }
                        }
                    }

                }
            }

        }

        // The import reads clarifysupplier as parts separated by "&&". Part 0 must parse as a long
        // supplier id, and when there are exactly three parts the third is the section name; the
        // middle part is not read here. For example, "1001&&x&&Section A" gives supplier 1001 and
        // section "Section A".
        if ("importlatestdata".equals(operateKey)) {
            String clarifysupplier = (String) this.getModel().getValue("clarifysupplier");
            String[] values = clarifysupplier.split("&&");
            Long supplierId = Long.parseLong(values[0]);
            String clarifySectionName = "";
            if (values.length == 3) {
                clarifySectionName = values[2];

            }
            DynamicObject bidProject = (DynamicObject) this.getModel().getValue("bidproject");
            QFilter qProject = new QFilter("bidproject", "=", bidProject.getPkValue());
            QFilter qSupplier = new QFilter("clarifysupplier", "like", supplierId + "%");
            boolean enableMultiSection = bidProject.getBoolean("enablemultisection");
            if (enableMultiSection) {
                qSupplier.and(new QFilter("clarifysupplier", "like", "%" + clarifySectionName));
            }
            new QFilter("is_again_bidding", "!=", "2");
            new QFilter("billstatus", "=", ClarifyStatusEnum.CLARIFIED.getValue());
            QFilter qClarifyType = new QFilter("clarifytype", "=", BidOpenTypeEnum.BUSSINESS).or(new QFilter("clarifytype", "=", BidOpenTypeEnum.MULTI));
            QFilter qResubmit = new QFilter("resubmisstenders", "=", Boolean.TRUE);
            String orderBys = "submitdate desc";
            int top = 1;
            Log log = LogFactory.getLog(TenQuestionClarifyEdit.class);
            // Rebuilds the section and detail entries from the bid-open bill, including the
            // original amounts. addBillsum then recomputes the header totals from the rows just
            // imported.
            importDataFromOpenBid(clarifysupplier, true);
            log.info("TenQuestionClarifyEdit--" + "从开标拿最新数据");

            addBillsum(clarifysupplier);

        }

    }

    // 从招标带数据
    @SuppressWarnings("unused")
    private void importDataFromBidding(DynamicObject bidProject, Long supplierId) {

        QFilter qProject = new QFilter("bidproject", "=", bidProject.getPkValue());
        QFilter qSupplier = new QFilter("supplier", "=", supplierId);
        QFilter qBiddingStatus = new QFilter("billstatus", "=", new String[] { "B" });
        DynamicObject[] biddingColl = BusinessDataServiceHelper.load(TenFormTypeConstants.getFormConstant("bidding", this.getClass()),
                "id,billstatus", new QFilter[] { qProject, qSupplier, qBiddingStatus });
        if (biddingColl.length == 0) {
            return;
        }

        DynamicObject bidding = BusinessDataServiceHelper.loadSingle(biddingColl[0].get("id"), TenFormTypeConstants.getFormConstant("bidding", this.getClass()));
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        DynamicObjectCollection bidsectioncoll = bidding.getDynamicObjectCollection("entry");

        for (int i = 0; i < bidsectioncoll.size(); i++) {
            DynamicObject bidsection = bidsectioncoll.get(i);
            DynamicObjectCollection sectionColl = model.getEntityEntity("bidsection");
            DynamicObjectCollection supplierDetail = bidsection.getDynamicObjectCollection("supplierdetail");

            if (sectionColl.size() - 1 < i) {
                model.createNewEntryRow("bidsection");
            }
            model.setValue("sectionname", bidsection.getString("sectionname"), i);
            for (int j = 0; j < supplierDetail.size(); j++) {
                DynamicObject supplierentry = supplierDetail.get(j);
                model.setEntryCurrentRowIndex("bidsection", i);
                DynamicObjectCollection supplierColl = this.getModel().getEntryEntity("supplierdetail");
                if (supplierColl.size() - 1 < j) {
                    model.createNewEntryRow("supplierdetail");
                }
                model.setValue("pursupplier", bidding.get("supplier"), j);
                model.setValue("purentrycontent", supplierentry.get("purentrycontent"), j);
                model.setValue("materialid", supplierentry.get("materialid"), j);
                model.setValue("purentryproject", supplierentry.get("purentryproject"), j);
                model.setValue("materialdes", supplierentry.get("materialdes"), j);
                model.setValue("qty", supplierentry.get("qty"), j);
                model.setValue("inclutaxprice", supplierentry.get("inclutaxprice"), j);
                model.setValue("inclutaxamount", supplierentry.get("inclutaxamount"), j);
                model.setValue("taxrate", supplierentry.getBigDecimal("taxrate").multiply(new BigDecimal("100")), j);
                model.setValue("taxamount", supplierentry.get("taxamount"), j);
                model.setValue("excepttaxamount", supplierentry.get("excepttaxamount"), j);
                model.setValue("costrate", supplierentry.getBigDecimal("costrate").multiply(new BigDecimal("100")), j);
            }

        }

        model.endInit();
        this.getView().updateView("supplierdetail");

    }

    /**
     * After an operation, a failed result returns at once. A successful save or submit sets the
     * success flag and re-applies the ×100 display scaling; submit also switches the form to view
     * mode.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        FormOperate operate = (FormOperate) e.getSource();
        String operateKey = operate.getOperateKey();
        OperationResult opResult = e.getOperationResult();
        if ((opResult != null) && (opResult.isSuccess() == false)) {
            return;
        }

        if ("submit".equals(operateKey) || "save".equals(operateKey)) {
            if (e.getOperationResult().isSuccess()) {
                // 用于标记保存或提交成功的缓存
                getPageCache().put(CACHESAVESUBMITSUCCESS, "true");
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                BigDecimal pricevat = dataEntity.getBigDecimal("pricevat");
                BigDecimal rate = dataEntity.getBigDecimal("rate");
                // Same scaling as beforeBindData, applied to the in-memory entity after the
                // operation, e.g. 0.06 becomes 6. Header and detail rates are both covered.
                dataEntity.set("pricevat", pricevat.multiply(new BigDecimal("100")));
                dataEntity.set("rate", rate.multiply(new BigDecimal("100")));
                DynamicObjectCollection bidSectionColl = dataEntity.getDynamicObjectCollection("bidsection");
                if (bidSectionColl != null && bidSectionColl.size() > 0) {
                    for (int i = 0; i < bidSectionColl.size(); i++) {
                        DynamicObjectCollection supplierDetailColl = bidSectionColl.get(i).getDynamicObjectCollection("supplierdetail");
                        if (supplierDetailColl != null && supplierDetailColl.size() > 0) {
                            for (int m = 0; m < supplierDetailColl.size(); m++) {
                                supplierDetailColl.get(m).set("taxrate",
                                        supplierDetailColl.get(m).getBigDecimal("taxrate").multiply(new BigDecimal("100")));
                                supplierDetailColl.get(m).set("costrate",
                                        supplierDetailColl.get(m).getBigDecimal("costrate").multiply(new BigDecimal("100")));
                            }
                        }
                    }
                }
                this.getView().updateView("supplierdetail");
                this.getView().updateView("ten_questionclarify");
            }
            // After submit, the form is read-only and the import button is disabled, so imported
            // data cannot be replaced on a submitted bill.
            if ("submit".equals(operateKey)) {
                this.getView().setStatus(OperationStatus.VIEW);
                this.getView().setEnable(Boolean.FALSE, new String[] { "importlatestdata" });
            }
        }

    }

    /**
     * On close, marks the model unchanged for the clarified, saved and unclarified statuses. It
     * then deletes attachments that the last import copied if no save or submit has succeeded
     * since that import.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String status = (String) this.getModel().getValue("billstatus");
        if (StringUtils.equals(status, "CLARIFIED") // 已澄清
                || StringUtils.equals(status, "SAVED") // 已保存
                || StringUtils.equals(status, "UNCLARIFIED")) { // 未澄清
            getModel().setDataChanged(false);
        }

        // The cached uid string is null when no import ran on this page, and that skips the
        // deletion logic. An import that copied no files caches "", which trims to empty and
        // returns early.
        String cacheImportNewFileUids = getPageCache().get(CACHEIMPORTNEWFILEUIDS);
        Log log = LogFactory.getLog(TenQuestionClarifyEdit.class);
        log.info("TenQuestionClarifyEdit--" + "开始进行附件删除判断");

        if (cacheImportNewFileUids != null) {
            if ("".equals(cacheImportNewFileUids.trim())) {
                return;
            }
            log.info("TenQuestionClarifyEdit--" + "cacheImportNewFileUids" + "--" + "本次引入新增的附件uid", cacheImportNewFileUids);
            // 保存提交仍然成功的话不进行删除附件操作
            String cacheSuccessSaveSubmit = getPageCache().get(CACHESAVESUBMITSUCCESS);
            // No success flag means the imported files were never saved with the bill. The uid
            // string is split, e.g. "u1#@#u2" becomes ["u1", "u2"], and those files are removed
            // from this bill's form id and primary key.
            if (cacheSuccessSaveSubmit == null) {
                String[] uidArray = cacheImportNewFileUids.split(SPLITSTR);
                int uidArrayLength = uidArray.length;
                List<String> uidList = new ArrayList<>(uidArrayLength);
                for (String uidArrayOne : uidArray) {
                    uidList.add(uidArrayOne);
                }

                BidFileHelper.removeSpecificFile(this.getFromId(), this.getModel().getDataEntity().getPkValue(), uidList);

            } else {
                log.info("TenQuestionClarifyEdit--" + "cacheSuccessSaveSubmit" + "--" + "本次不需要删除附件信息", cacheSuccessSaveSubmit);
            }

        }

    }

    /**
     * Recomputes the header tender price, tax, pricevat and net price from the detail rows of one
     * section. With multi-section enabled, the rows come from the section whose name equals the
     * third "&&" part of clarifysupplier. Otherwise each section overwrites the choice, so the
     * last section's rows are used.
     */
    public void addBillsum(String clarifysupplier) {
        String[] values = clarifysupplier.split("&&");
        Long supplierid = Long.parseLong(values[0]);
        String clarifysectionname = "";
        if (values.length == 3) {
            clarifysectionname = values[2];

        }

        DynamicObject dataentity = this.getModel().getDataEntity(true);

        DynamicObjectCollection bidSectionEntry = dataentity.getDynamicObjectCollection("bidsection");
        // Starts empty, so when no section matches, the sums stay zero and the method returns
        // below without touching the header.
        DynamicObjectCollection DetailEntryCols = new DynamicObjectCollection();
        DynamicObject bidProject = (DynamicObject) this.getModel().getValue("bidproject");
        boolean enablemultisection = bidProject.getBoolean("enablemultisection");
        for (DynamicObject sectionEntry : bidSectionEntry) {
            String sectionname = sectionEntry.getString("sectionname");
            if (enablemultisection) {
                if (!clarifysectionname.equals(sectionname)) {
                    continue;
                }
            }

            DetailEntryCols = sectionEntry.getDynamicObjectCollection("supplierdetail");
        }

        // Null amounts count as zero. Unlike the edit handler, every row of the chosen section is
        // summed and no distinct-rate set is built.
        BigDecimal sumInclutaxprice = BigDecimal.ZERO;
        BigDecimal sumtaxrate = BigDecimal.ZERO;
        BigDecimal sumtaxamount = BigDecimal.ZERO;
        BigDecimal sumexcepttaxamount = BigDecimal.ZERO;
        for (DynamicObject DetailEntryCol : DetailEntryCols) {
            BigDecimal singleInclutaxprice;
            if (DetailEntryCol.getBigDecimal("inclutaxamount") == null) {
                singleInclutaxprice = BigDecimal.ZERO;
            } else {
                singleInclutaxprice = DetailEntryCol.getBigDecimal("inclutaxamount");
            }

            BigDecimal singletaxamount;
            if (DetailEntryCol.getBigDecimal("taxamount") == null) {
                singletaxamount = BigDecimal.ZERO;
            } else {
                singletaxamount = DetailEntryCol.getBigDecimal("taxamount");
            }
            BigDecimal singleexcepttaxamount;
            if (DetailEntryCol.getBigDecimal("excepttaxamount") == null) {
                singleexcepttaxamount = BigDecimal.ZERO;
            } else {
                singleexcepttaxamount = DetailEntryCol.getBigDecimal("excepttaxamount");
            }

            sumInclutaxprice = sumInclutaxprice.add(singleInclutaxprice);
            sumtaxamount = sumtaxamount.add(singletaxamount);
            sumexcepttaxamount = sumexcepttaxamount.add(singleexcepttaxamount);
        }

        // A zero net total leaves every header field unchanged, including tenderprice, rather than
        // writing partial totals.
        if (sumexcepttaxamount.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }

        sumtaxrate = sumtaxamount.divide(sumexcepttaxamount, 4, BigDecimal.ROUND_HALF_UP);

        this.getModel().setValue("tenderprice", sumInclutaxprice);
        // A single row copies its percentage rate as is. Several rows use the weighted rate, e.g.
        // tax 26 over net 200 gives 0.1300, written as 13.0000, even when all rows share a rate.
        if (DetailEntryCols.size() == 1) {
            sumtaxrate = DetailEntryCols.get(0).getBigDecimal("taxrate");
            this.getModel().setValue("pricevat", sumtaxrate);
        } else {
            this.getModel().setValue("pricevat", sumtaxrate.multiply(new BigDecimal("100")));
        }
        this.getModel().setValue("tax", sumtaxamount);
        this.getModel().setValue("notaxtenderprice", sumexcepttaxamount);

    }

    /**
     * Technical clarifications hide all pricing fields and the business attachment and show only
     * the technical attachment. Business shows the business attachment and the procurement panel.
     * Multi shows both attachments. Business and multi then refine the pricing fields by project
     * type, and any other value changes nothing.
     */
    private void setVisibleByClarifytype(String clarifytype) {
        IFormView view = this.getView();
        if (BidOpenTypeEnum.TECHNICAL.getValue().equals(clarifytype)) {
            view.setVisible(Boolean.FALSE, new String[] { "tax", "rate", "pricevat", "tenderprice", "notaxtenderprice", "businesstenderattach",
                    "procuredetailpanel", "projectmanage", "workday" });
            view.setVisible(Boolean.TRUE, new String[] { "technicaltenderattach" });
        } else if (BidOpenTypeEnum.BUSSINESS.getValue().equals(clarifytype)) {
            view.setVisible(Boolean.FALSE, new String[] { "technicaltenderattach" });
            view.setVisible(Boolean.TRUE, new String[] { "businesstenderattach", "procuredetailpanel" });
            setVisibleByMaterialpurAndRate();
        } else if (BidOpenTypeEnum.MULTI.getValue().equals(clarifytype)) {
            view.setVisible(Boolean.TRUE, new String[] { "technicaltenderattach", "businesstenderattach", "procuredetailpanel" });
            setVisibleByMaterialpurAndRate();
        }
    }

    /**
     * Returns TRUE when an attachment required by the clarify type is missing, after showing the
     * tip. The tip goes to the parent view when there is one and is sent with sendFormAction;
     * otherwise it goes to this view. Technical needs the technical panel and business the
     * commercial one. Multi needs both, and checks the technical panel first, so only the first
     * missing panel is reported.
     */
    private Boolean checkAttachMustInputByClarifytype(String clarifytype) {

        IFormView view = this.getView();
        if (this.getView().getParentView() != null)
            view = this.getView().getParentView();
        if (BidOpenTypeEnum.TECHNICAL.getValue().equals(clarifytype)) {
            Boolean checkflag = checkAttachMustInput("techattachment");
            if (checkflag) {
                view.showTipNotification(ResManager.loadKDString("请输入“技术标书附件”。",
                        "TenQuestionClarifyEdit_6",
                        "scm-ten-formplugin",
                        new Object[0]));
                this.getView().sendFormAction(view);
                return Boolean.TRUE;
            }
        } else if (BidOpenTypeEnum.BUSSINESS.getValue().equals(clarifytype)) {
            Boolean checkflag = checkAttachMustInput("commercattachment");
            if (checkflag) {
                view.showTipNotification(ResManager.loadKDString("请输入“商务标书附件”。",
                        "TenQuestionClarifyEdit_7",
                        "scm-ten-formplugin",
                        new Object[0]));
                this.getView().sendFormAction(view);
                return Boolean.TRUE;
            }
        } else if (BidOpenTypeEnum.MULTI.getValue().equals(clarifytype)) {
            Boolean checkflag = checkAttachMustInput("techattachment");
            if (checkflag) {
                view.showTipNotification(ResManager.loadKDString("请输入“技术标书附件”。",
                        "TenQuestionClarifyEdit_6",
                        "scm-ten-formplugin",
                        new Object[0]));
                this.getView().sendFormAction(view);
                return Boolean.TRUE;
            }

            checkflag = checkAttachMustInput("commercattachment");
            if (checkflag) {
                view.showTipNotification(ResManager.loadKDString("请输入“商务标书附件”。",
                        "TenQuestionClarifyEdit_7",
                        "scm-ten-formplugin",
                        new Object[0]));
                this.getView().sendFormAction(view);
                return Boolean.TRUE;
            }
        }

        return Boolean.FALSE;
    }

    /**
     * Returns TRUE when a panel has no attachments. It combines files already stored for this
     * bill, from AttachmentServiceHelper, with a page-cache JSON object keyed by panel name under
     * the "TampAttCache" prefix plus the page id. A non-empty cached array counts as present even
     * if nothing is stored yet. Without a cache entry, or without the panel key in it, only the
     * stored list decides.
     */
    private Boolean checkAttachMustInput(String attachmentpanelname) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        Object pk = dataEntity.getPkValue();
        String key = "TampAttCache" + this.getView().getPageId();
        Object xObject = this.getPageCache().get(key);
        JSONObject attObject = null;
        String formID = this.getFromId();
        List<Map<String, Object>> attachmentList = AttachmentServiceHelper.getAttachments(formID, pk, attachmentpanelname);
        if (xObject != null) {
            attObject = (JSONObject) JSONArray.parse(this.getPageCache().get(key));
            JSONArray Attacchment = (JSONArray) attObject.get(attachmentpanelname);
            if (Attacchment != null) {
                if (Attacchment.isEmpty() && attachmentList.isEmpty()) {
                    return Boolean.TRUE;
                }
            } else {
                if ((attObject.get(attachmentpanelname) == null) && (attachmentList.isEmpty())) {
                    return Boolean.TRUE;
                }
            }
        } else {
            if (attachmentList.isEmpty()) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Takes the third segment of the runtime class's package name. In this package that is "ten",
     * giving ten_questionclarify, while a subclass in a resp package gets resp_questionclarify.
     * Both callers that split on "_" therefore see "ten" or "resp".
     */
    private String getFromId() {
        String fromId = "ten_questionclarify";
        String appName = this.getClass().getPackage().getName().split("\\.")[2];
        if ("resp".equals(appName)) {
            fromId = "resp_questionclarify";
        }
        return fromId;
    }

    /**
     * Reloads the project to read bidtype and isratebidding and then sets which pricing and detail
     * columns are visible and required. This runs only for business and multi clarify types.
     */
    private void setVisibleByMaterialpurAndRate() {
        IFormView view = this.getView();
        DynamicObject bidProject = (DynamicObject) this.getModel().getValue("bidproject");
        bidProject = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), FormTypeConstants.getFormConstant("project", this.getClass()));
        int bidType = bidProject.getInt("bidtype");
        Boolean isratebidding = bidProject.getBoolean("isratebidding");

        // For a nonzero bidtype, the totals and the material-style columns are shown and the
        // totals are required. bidtype 1 hides the resource columns, and any other nonzero value
        // hides the material ones. Price, tax rate and tax-rate name are required on each row.
        if (bidType != 0) {
            view.setVisible(Boolean.TRUE, new String[] { "tenderprice", "tax", "pricevat", "notaxtenderprice" });
            setControlMustInput("tenderprice,tax,pricevat,notaxtenderprice");
            view.setVisible(Boolean.FALSE, new String[] { "rate", "projectmanage", "workday" });
            view.setVisible(Boolean.TRUE, new String[] { "materialid", "materialname", "model", "baseunit", "materialdes", "qty", "inclutaxprice" });
            view.setVisible(Boolean.FALSE, new String[] { "purentrycontent", "costrate" });

            EntryGrid entryEntityGrid = getControl("supplierdetail");
            entryEntityGrid.setColumnProperty("inclutaxamount", "l", 55);
            entryEntityGrid.setColumnProperty("taxrate", "l", 55);

            if (bidType == 1) {
                this.getView().setVisible(Boolean.FALSE, new String[] { "resourceitem", "resitemname", "resourcemodel" });
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[] { "materialid", "materialname", "model" });
            }
            setControlMustInput("inclutaxprice,taxrate,bd_taxrate");

        } else {
            // bidtype 0 hides the material and resource columns and the tax-rate name, and shows
            // the project manager and work days fields. Rate bidding then shows only rate and
            // costrate, both required. Otherwise the totals and the amount and tax columns are
            // shown and required.
            view.setVisible(Boolean.FALSE, new String[] { "materialid", "materialname", "model", "unit", "baseunit", "materialdes", "qty", "inclutaxprice",
                    "resourceitem", "resitemname", "resourcemodel", "resourceunit" });
            view.setVisible(Boolean.TRUE, new String[] { "projectmanage", "workday" });
            view.setVisible(Boolean.TRUE, new String[] { "purentrycontent" });
            this.getView().setVisible(Boolean.FALSE, new String[] { "bd_taxrate" });

            if (isratebidding) {
                view.setVisible(Boolean.FALSE, new String[] { "tenderprice", "tax", "pricevat", "notaxtenderprice" });
                view.setVisible(Boolean.TRUE, new String[] { "rate" });
                view.setVisible(Boolean.FALSE, new String[] { "purentrycontent", "inclutaxamount", "taxrate", "taxamount", "excepttaxamount" });
                view.setVisible(Boolean.TRUE, new String[] { "costrate" });
                setControlMustInput("costrate,rate");
            } else {
                view.setVisible(Boolean.TRUE, new String[] { "tenderprice", "pricevat", "tax", "notaxtenderprice" });
                setControlMustInput("tenderprice,tax,pricevat,notaxtenderprice");
                view.setVisible(Boolean.FALSE, new String[] { "rate" });
                view.setVisible(Boolean.TRUE, new String[] { "purentrycontent", "inclutaxamount", "taxrate", "taxamount", "excepttaxamount" });
                setControlMustInput("inclutaxamount,taxrate");
                view.setVisible(Boolean.FALSE, new String[] { "costrate" });
            }
        }
    }

    /**
     * Splits a comma-separated key list and marks each control as required. Every key must name a
     * field control, because each control is cast to FieldEdit.
     */
    private void setControlMustInput(String fieldKeys) {
        String[] arr = fieldKeys.split(",");
        for (String thisArg : arr) {
            FieldEdit purTypeControl = (FieldEdit) this.getView().getControl(thisArg);
            purTypeControl.setMustInput(true);
        }
    }

    /**
     * Shows or hides the full set of quote and tender-attachment fields at once. In this class it
     * is called only with FALSE, from afterBindData.
     */
    private void setVisibleByResubmisstenders(Boolean resubmisstenders) {
        // 按是否重新提交标书控制报价及标书相关项的显隐
        this.getView().setVisible(resubmisstenders, new String[] { "tax", "rate", "pricevat", "tenderprice", "notaxtenderprice", "technicaltenderattach",
                "businesstenderattach", "procuredetailpanel", "projectmanage", "workday" });

    }

    private void importDataFromlatestData(DynamicObject latestData) {
        DynamicObject dataentity = this.getModel().getDataEntity(true);
        DynamicObjectCollection bidSectionEntry = dataentity.getDynamicObjectCollection("bidsection");
        bidSectionEntry.clear();
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        DynamicObjectCollection bidsectioncoll = latestData.getDynamicObjectCollection("bidsection");
        for (int i = 0; i < bidsectioncoll.size(); i++) {
            DynamicObject bidsection = bidsectioncoll.get(i);
            DynamicObjectCollection supplierDetail = bidsection.getDynamicObjectCollection("supplierdetail");
            int index = model.createNewEntryRow("bidsection");
            model.setValue("sectionname", bidsection.get("sectionname"), index);
            for (int j = 0; j < supplierDetail.size(); j++) {
                DynamicObject supplierentry = supplierDetail.get(j);
                model.setEntryCurrentRowIndex("bidsection", index);
                int supplierdetailIndex = model.createNewEntryRow("supplierdetail");
                model.setValue("pursupplier", supplierentry.get("pursupplier"), supplierdetailIndex);
                model.setValue("purentrycontent", supplierentry.get("purentrycontent"), supplierdetailIndex);
                model.setValue("materialid", supplierentry.get("materialid"), supplierdetailIndex);
                model.setValue("purentryproject", supplierentry.get("purentryproject"), supplierdetailIndex);
                model.setValue("materialdes", supplierentry.get("materialdes"), supplierdetailIndex);
                model.setValue("qty", supplierentry.get("qty"), supplierdetailIndex);
                model.setValue("inclutaxprice", supplierentry.get("inclutaxprice"), supplierdetailIndex);
                model.setValue("inclutaxamount", supplierentry.get("inclutaxamount"), supplierdetailIndex);
                model.setValue("taxrate", supplierentry.getBigDecimal("taxrate").multiply(new BigDecimal("100")), supplierdetailIndex);
                model.setValue("taxamount", supplierentry.get("taxamount"), supplierdetailIndex);
                model.setValue("excepttaxamount", supplierentry.get("excepttaxamount"), supplierdetailIndex);
                model.setValue("costrate", supplierentry.getBigDecimal("costrate").multiply(new BigDecimal("100")), supplierdetailIndex);
            }

        }
        model.endInit();
        this.getView().updateView("supplierdetail");
    }

    /**
     * Returns the same package segment as getFromId uses, "ten" or "resp", and selects the extra
     * bid-open fields for resp.
     */
    private String getAppId() {
        String appName = this.getClass().getPackage().getName().split("\\.")[2];
        return appName;
    }

    // 从开标带入供应商分录数据及附件
    private void importDataFromOpenBid(String clarifysupplier, boolean isAddOriginalAmount) {
        // Replaces every section on the bill with rows from the project's bid-open bill, loaded
        // with billstatus not in XX or J. Only the rows whose pursupplier matches the parsed
        // supplier id are copied, and with multi-section enabled only the named section is used.
        // The supplier's files for each section are copied into the three attachment panels. Each
        // new section row is named with the parsed section name, not the bid-open one.
        Log log = LogFactory.getLog(TenQuestionClarifyEdit.class);
        String[] values = clarifysupplier.split("&&");
        Long supplierId = Long.parseLong(values[0]);
        String clarifySectionName = "";
        if (values.length == 3) {
            clarifySectionName = values[2];
        }
        DynamicObject dataentity = this.getModel().getDataEntity(true);
        DynamicObject bidProject = (DynamicObject) this.getModel().getValue("bidproject");

        DynamicObject bidOpen;
        StringBuilder selectProper = new StringBuilder(
                "id,bidsection,bidsection.sectionname,supplierdetail,supplierdetail.pursupplier,supplierdetail.purentrycontent,supplierdetail.purentryproject,"
                        + "supplierdetail.materialid,supplierdetail.baseunit,supplierdetail.materialdes,supplierdetail.qty,supplierdetail.inclutaxprice,"
                        + "supplierdetail.inclutaxamount,supplierdetail.taxrate,supplierdetail.bd_taxrate,supplierdetail.taxamount,supplierdetail.excepttaxamount,supplierdetail.costrate");
        // Both branches run the same query. The resp app also selects the list name, list number
        // and resource item fields, which the row copy below reads only for resp_questionclarify.
        if ("resp".equals(getAppId())) {
            selectProper.append(",supplierdetail.listname,supplierdetail.listnumber,supplierdetail.resourceitem");
            bidOpen = BusinessDataServiceHelper.loadSingle(FormTypeConstants.getFormConstant("bidopen", this.getClass()), selectProper.toString(),
                    new QFilter[] { new QFilter("bidproject", "=", bidProject.getPkValue()), new QFilter("billstatus", "not in", new String[] { "XX", "J" }) });
        } else {
            bidOpen = BusinessDataServiceHelper.loadSingle(FormTypeConstants.getFormConstant("bidopen", this.getClass()), selectProper.toString(),
                    new QFilter[] { new QFilter("bidproject", "=", bidProject.getPkValue()), new QFilter("billstatus", "not in", new String[] { "XX", "J" }) });
        }

        DynamicObjectCollection bidSectionEntry = dataentity.getDynamicObjectCollection("bidsection");
        bidSectionEntry.clear();
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        DynamicObjectCollection bidsectioncoll = bidOpen.getDynamicObjectCollection("bidsection");
        boolean enablemultisection = bidProject.getBoolean("enablemultisection");
        // 用于获取技术附件
        String sourceBillType = FormTypeConstants.getFormConstant("supplier_file", this.getClass());
        String destinationBillType = dataentity.getDataEntityType().getName();
        // 用于保存新增附件信息
        List<String> addUidList = new ArrayList<String>();
        for (int i = 0; i < bidsectioncoll.size(); i++) {
            DynamicObject bidsection = bidsectioncoll.get(i);
            String sectionName = bidsection.getString("sectionname");
            if (enablemultisection) {

                if (!clarifySectionName.equals(sectionName)) {
                    continue;
                }
            }
            DynamicObjectCollection supplierDetail = bidsection.getDynamicObjectCollection("supplierdetail");
            int index = model.createNewEntryRow("bidsection");
            model.setValue("sectionname", clarifySectionName, index);
            // Attachments are fetched and copied at most once per section. Later matching rows of
            // the same supplier get an empty array, so the same files are not copied twice.
            boolean attachCopied = false;
            for (int j = 0; j < supplierDetail.size(); j++) {
                DynamicObject supplierentry = supplierDetail.get(j);

                // 定位到供应商
                if (supplierId.equals(supplierDetail.get(j).getDynamicObject("pursupplier").getPkValue())) {

                    // 获取技术文档附件 技术标书附件 商务标书附件 其他文本
                    DynamicObject[] techAttachArray = attachCopied ? new DynamicObject[0] : BusinessDataServiceHelper.load(sourceBillType, "id,type",
                            new QFilter[] { new QFilter("sectionid", "=", bidsection.getPkValue()), new QFilter("supplierid", "=", supplierId) });
                    attachCopied = true;
                    for (DynamicObject techAttach : techAttachArray) {

                        // Supplier file records are routed by type: techFile goes to the technical
                        // panel, comFile to the commercial panel and otherFile to the other panel.
                        // Any other type is ignored. The uids of copied files are collected so an
                        // unsaved import can be undone on close.
                        if ("techFile".equals(techAttach.getString("type"))) {
                            Map<String, List<String>> techattReturnMap = BidFileHelper.copyFileFromAToBReturnMap(sourceBillType, techAttach.getPkValue(),
                                    "attachmentpanelap", destinationBillType, dataentity.getPkValue(), "techattachment");
                            addUidList.addAll(techattReturnMap.get("addUidList"));
                        } else if ("comFile".equals(techAttach.getString("type"))) {
                            Map<String, List<String>> commattReturnMap = BidFileHelper.copyFileFromAToBReturnMap(sourceBillType, techAttach.getPkValue(),
                                    "attachmentpanelap", destinationBillType, dataentity.getPkValue(), "commercattachment");
                            addUidList.addAll(commattReturnMap.get("addUidList"));
                        } else if ("otherFile".equals(techAttach.getString("type"))) {
                            Map<String, List<String>> otherattReturnMap = BidFileHelper.copyFileFromAToBReturnMap(sourceBillType, techAttach.getPkValue(),
                                    "attachmentpanelap", destinationBillType, dataentity.getPkValue(), "otherattachment");
                            addUidList.addAll(otherattReturnMap.get("addUidList"));
                        }
                    }

                    model.setEntryCurrentRowIndex("bidsection", index);
                    int supplierdetailIndex = model.createNewEntryRow("supplierdetail");
                    model.setValue("pursupplier", supplierentry.get("pursupplier"), supplierdetailIndex);
                    model.setValue("purentrycontent", supplierentry.get("purentrycontent"), supplierdetailIndex);
                    model.setValue("materialid", supplierentry.get("materialid"), supplierdetailIndex);
                    model.setValue("baseunit", supplierentry.get("baseunit"), supplierdetailIndex);
                    model.setValue("purentryproject", supplierentry.get("purentryproject"), supplierdetailIndex);
                    model.setValue("materialdes", supplierentry.get("materialdes"), supplierdetailIndex);
                    model.setValue("qty", supplierentry.get("qty"), supplierdetailIndex);
                    model.setValue("bd_taxrate", supplierentry.get("bd_taxrate"), supplierdetailIndex);
                    if ("resp_questionclarify".equals(getFromId())) {
                        model.setValue("resourceitem", supplierentry.get("resourceitem"), supplierdetailIndex);
                        model.setValue("listname", supplierentry.get("listname"), supplierdetailIndex);
                        model.setValue("listnumber", supplierentry.get("listnumber"), supplierdetailIndex);
                    }
                    // Amounts and rates are copied only when requested. Rates are multiplied by
                    // 100 to match the percentage scale on screen, e.g. 0.13 becomes 13.
                    if (isAddOriginalAmount) {
                        model.setValue("inclutaxprice", supplierentry.get("inclutaxprice"), supplierdetailIndex);
                        model.setValue("inclutaxamount", supplierentry.get("inclutaxamount"), supplierdetailIndex);
                        model.setValue("taxrate", supplierentry.getBigDecimal("taxrate").multiply(new BigDecimal("100")), supplierdetailIndex);
                        model.setValue("taxamount", supplierentry.get("taxamount"), supplierdetailIndex);
                        model.setValue("excepttaxamount", supplierentry.get("excepttaxamount"), supplierdetailIndex);
                        model.setValue("costrate", supplierentry.getBigDecimal("costrate").multiply(new BigDecimal("100")), supplierdetailIndex);
                    }
                }

            }

        }
        model.endInit();
        // 拼接uid字符串
        String cacheImportNewFileUid = "";
        int addUidListSize = addUidList.size();
        for (int k = 0; k < addUidListSize; k++) {
            if (k == 0) {
                cacheImportNewFileUid = addUidList.get(k);
            } else {
                cacheImportNewFileUid = cacheImportNewFileUid + "#@#" + addUidList.get(k);
            }

        }
        log.info("TenQuestionClarifyEdit" + "---" + cacheImportNewFileUid);
        getPageCache().put(CACHEIMPORTNEWFILEUIDS, cacheImportNewFileUid);
        // 移除保存或提交成功缓存
        getPageCache().remove(CACHESAVESUBMITSUCCESS);
        this.getView().updateView("supplierdetail");
        this.getView().updateView("techattachment");
        this.getView().updateView("commercattachment");
        this.getView().updateView("otherattachment");
    }

    /**
     * Subscribes this plugin to tab selection on the "tabap" tab control, so tabSelected is called
     * when the user switches tabs.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Control contractTab = this.getView().getControl("tabap");
        ((Tab) contractTab).addTabSelectListener(this);
    }

    /**
     * On the first selection of the question tab, opens the app's query_letters form in view mode
     * inside that tab. It passes the multi-question id from the bill, plus the supplier id and
     * section name taken from this form's own show parameters. The page-cache "open" flag set to
     * "1" stops it from opening again on later selections of the same page.
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        if ("questiontab".equals(tabKey) && !"1".equals(getPageCache().get("open"))) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            Object supplierId = formShowParameter.getCustomParam("supplierId");
            Object multiquestclarifyid = dataEntity.getLong("multiquestclarifyid");
            String sectionName = (String) formShowParameter.getCustomParam("sectionName");
            FormShowParameter newFormShowParameter = new FormShowParameter();
            String appName = this.getClass().getPackage().getName().split("\\.")[2];
            newFormShowParameter.setFormId(appName + "_query_letters");
            newFormShowParameter.setCustomParam("multiquestclarifyId", multiquestclarifyid);
            newFormShowParameter.setCustomParam("currentSupplierId", supplierId);
            newFormShowParameter.setCustomParam("sectionName", sectionName);
            newFormShowParameter.setCustomParam("originPage", "questclarify");
            newFormShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
            newFormShowParameter.getOpenStyle().setTargetKey(tabKey);
            newFormShowParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(newFormShowParameter);
            getPageCache().put("open", "1");
        }

    }

}
