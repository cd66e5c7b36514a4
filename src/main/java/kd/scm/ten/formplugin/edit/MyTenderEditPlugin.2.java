package kd.scm.ten.formplugin.edit;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.AttachmentDownloadListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.ClarifyStatusEnum;
import kd.scm.bid.common.enums.ClarifyTypeEnum;
import kd.scm.ten.business.bill.ITenQuestionClarifyService;
import kd.scm.ten.business.bill.serviceImpl.ITenQuestionClarifyServiceImpl;
import kd.scm.ten.common.constant.TenFormTypeConstants;
import kd.scm.ten.formplugin.base.TenBaseFormPlugin;

/**
 * 标讯协同-供应商-我的投标表单插件
 */
public class MyTenderEditPlugin extends TenBaseFormPlugin implements TabSelectListener, RowClickEventListener,AttachmentDownloadListener {

    // 质疑澄清相关业务数据处理封装类
    private ITenQuestionClarifyService questionClarifyService = new ITenQuestionClarifyServiceImpl();

    /**
     * 根据选择的标段ID绑定澄清数据
     * @param selectClarifySection
     */
    public Boolean beforeBindData_clarifyBidding(String selectClarifySection){

        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObject bidProject = dataEntity.getDynamicObject("bidproject");
        Long currentSupplierID = dataEntity.getDynamicObject("supplier").getLong("id");
        // The supplier ID is kept in the page cache as a string for later handlers on this page.
        this.getPageCache().put("clarifyCurrentSupplierID", String.valueOf(currentSupplierID));
        Object bidprojectId = bidProject.getPkValue();
        questionClarifyService.refreshCurrentQCListData(bidprojectId, currentSupplierID);	// 更新当前供应商所有质疑澄清数据

        QFilter bidProjectFilter = new QFilter("bidproject", "=", bidProject.getLong("id"));	// 投标项目ID
        QFilter replyFilter = new QFilter("replystatus", "!=", "B");	// 补录的单据不显示
        // The stored clarifysupplier value begins with the supplier ID, so this prefix match
        // limits the list to the current supplier's records.
        QFilter supplierFilter = new QFilter("clarifysupplier", "like", currentSupplierID + "%");
        String tenderstatus = (String) this.getModel().getValue("tenderstatus");
        // Under the FAILURE tender status, the status shown and filtered comes from
        // supplierlookstatus instead of billstatus. Lines 65 and 97 must branch the same way, or
        // the filter and the displayed text disagree.
        Boolean isFailure = StringUtils.equals(tenderstatus, "FAILURE");
        //废标等招标状态下，获取状态时从厂商状态中获取
        QFilter billstatusFilter = null;
        if(isFailure){
            // The supplier-view status allows only these three values. INVALIDXX is accepted only
            // in the billstatus branch below.
            billstatusFilter = (new QFilter("supplierlookstatus", "=", ClarifyStatusEnum.UNCLARIFIED.getValue()))
                    .or(new QFilter("supplierlookstatus", "=", ClarifyStatusEnum.CLARIFIED.getValue()))
                    .or(new QFilter("supplierlookstatus", "=", ClarifyStatusEnum.NOCLARIFIED.getValue()));
        }else {
            billstatusFilter = (new QFilter("billstatus", "=", ClarifyStatusEnum.UNCLARIFIED.getValue()))
                    .or(new QFilter("billstatus", "=", ClarifyStatusEnum.CLARIFIED.getValue()))
                    .or(new QFilter("billstatus", "=", ClarifyStatusEnum.INVALIDXX.getValue()))
                    .or(new QFilter("billstatus", "=", ClarifyStatusEnum.NOCLARIFIED.getValue()));
        }
        // The value "all" means no section filter. Any other value narrows supplierFilter to
        // records whose clarifysupplier ends with the selected section, so the record must match
        // both the supplier prefix and the section suffix.
        if(!"all".equals(selectClarifySection)){
            supplierFilter.and(new QFilter("clarifysupplier", "like", "%" + selectClarifySection));
        }

        String orderBys = "senddate desc";
        DynamicObject[] clarifyQests = BusinessDataServiceHelper.load("bid_questionclarify", "id,creator,clarifytheme,clarifydeadline,clarifytype,clarifysupplier,resubmisstenders,billstatus,replystatus,supplierlookstatus,multiquestclarifyid", new QFilter[]{bidProjectFilter,replyFilter,supplierFilter,billstatusFilter},orderBys);
        // With no matching records the method returns FALSE and leaves the existing card rows as
        // they were, because the clear only runs in this branch.
        if(clarifyQests.length > 0){
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            DynamicObjectCollection clarifyentrycard = dataEntity.getDynamicObjectCollection("clarifyentrycard");
            // Old rows are cleared before filling. The fill runs between beginInit and endInit so
            // each setValue does not fire change handlers, which is why the card is refreshed
            // explicitly with updateView afterwards.
            clarifyentrycard.clear();
            model.beginInit();
            for (int i = 0; i < clarifyQests.length; i++) {
                DynamicObject clarifyQest = clarifyQests[i];
                int index = model.createNewEntryRow("clarifyentrycard");
                String clarifysupplier = clarifyQest.getString("clarifysupplier");
                // The clarifysupplier value is split on "&&". The section name is taken only when
                // it has exactly three parts, for example "id&&x&&Section A" gives "Section A".
                // Any other shape leaves the text empty.
                String[] values = clarifysupplier.split("&&");
                String clarifySectionName = "";
                if(values.length == 3){
                    clarifySectionName = values[2];
                }
                model.setValue("bidsectiontext", clarifySectionName, index);
                String statustext = "";
                if(isFailure){
                    statustext = clarifyQest.getString("supplierlookstatus");
                }else {
                    statustext = clarifyQest.getString("billstatus");
                }
                Lang lang = RequestContext.get().getLang();
                // Chinese locales show the enum label. All other locales show the raw status code.
                if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang)) {
                    model.setValue("statustext", ClarifyStatusEnum.getLabelByValue(statustext).trim(), index);
                }else {
                    model.setValue("statustext", statustext, index);
                }
                model.setValue("clarifythemetext", clarifyQest.getString("clarifytheme"), index);
                String replystatus = clarifyQest.getString("replystatus");
                // A non-empty replystatus other than "A" marks the record as answered. The column
                // then shows the current user's ID, not the record creator.
                if(!"A".equals(replystatus) && !StringUtils.isEmpty(replystatus)){
                    String userId = RequestContext.get().getUserId();
                    model.setValue("createrfield", userId, index);
                }else {
                    model.setValue("createrfield", null, index);
                }
                model.setValue("clarifydeadline", clarifyQest.getDate("clarifydeadline"), index);
                if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang)) {
                    model.setValue("clarifytypetext", ClarifyTypeEnum.getLabelByValue(clarifyQest.getString("clarifytype")), index);
                }else {
                    model.setValue("clarifytypetext", clarifyQest.getString("clarifytype"), index);
                }
                model.setValue("cpkid",clarifyQest.getLong("id"),index);
            }
            model.endInit();
            this.getView().updateView("clarifyentrycard");
            CardEntry CardEntry1 = this.getControl("clarifyentrycard");
            // The first row is selected by default. It is the newest record because the load is
            // ordered by senddate descending, and line 129 shows its details to match.
            CardEntry1.selectRows(0);

            this.addClarifyDataOneById(clarifyQests[0].getPkValue()); // 默认显示第一行的数据
            return Boolean.TRUE;
        }else {
            return Boolean.FALSE;
        }
    }

    private void setNegotiatetab(Object onlieBustalkid){
        this.getView().setVisible(Boolean.TRUE,new String []{"negotiatetab"});
        Tab tab = this.getView().getControl("negotiatetab");
        tab.activeTab("negotiatetabpage");
        showOnlieBustalkInTabPage("negotiatetabpage");
    }

    /**
     * 选择左侧对应标段在线洽谈的方法
     * @param tabpageKey
     */
    private void showOnlieBustalkInTabPage(String tabpageKey) {
        // Nothing is shown unless a negotiation ID has already been put in the page cache.
        String selectNegotiateId = (String) this.getPageCache().get("selectNegotiateId");
        if(selectNegotiateId != null){
            BillShowParameter newFormShowParameter = new BillShowParameter();
            newFormShowParameter.setPkId(selectNegotiateId);
            newFormShowParameter.setFormId(getAppId() +"_onlie_bustalk");
            newFormShowParameter.setCustomParam("onlieBustalkId",selectNegotiateId);
            newFormShowParameter.setCustomParam("negotiatetabpage","true");
            newFormShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
            newFormShowParameter.getOpenStyle().setTargetKey(tabpageKey);
            newFormShowParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(newFormShowParameter);
        }
    }

    public void addClarifyDataOneById(Object clarifyId){
        this.getView().setVisible(Boolean.TRUE,new String []{"clairfytab"});
        Tab tab = this.getView().getControl("clairfytab");
        tab.activeTab("clarifytabpage");
        String clarifyQestEntityName = "bid_questionclarify";
        String entityName = "bid_query_letters";
        // The "resp" app reads both the clarification and its letters from its own entities. All
        // other apps use the bid entities.
        if ("resp".equals(this.getAppId())){
            clarifyQestEntityName = "resp_questionclarify";
            entityName = "rebm_query_letters_inh";
        }
        DynamicObject clarifyQest = BusinessDataServiceHelper.loadSingle(clarifyId, clarifyQestEntityName);
        String clarifytype = clarifyQest.getString("clarifytype");

        long multiQuestclarifyId = clarifyQest.getLong("multiquestclarifyid");
        this.getPageCache().put("multiQuestclarifyId",String.valueOf(multiQuestclarifyId));
        //判断该条澄清是否存在澄清函，如果不存在就把澄清函的页签隐藏
        boolean exists = QueryServiceHelper.exists(entityName, new QFilter[]{new QFilter("queryid", "=", multiQuestclarifyId)});
        if (!exists){
            this.getView().setVisible(Boolean.FALSE,new String []{"lettertabpage"});
        }else {
            this.getView().setVisible(Boolean.TRUE,new String []{"lettertabpage"});
        }

        IDataModel model = this.getModel();
        String questiondescription = clarifyQest.getString("bigquestiondescription_tag");
        model.setValue("questiondescription",questiondescription);
        // Attachments are looked up under the form ID built from getFromAppId. The record itself
        // was loaded from the entity chosen by getAppId.
        String questionclarifyFromId = getFromAppId() +"_questionclarify";
        List<Map<String, Object>> clarifyAttachments = AttachmentServiceHelper.getAttachments(questionclarifyFromId, clarifyId, "clarifyattachpanel");
        AttachmentPanel clarifyattachpanel = (AttachmentPanel) this.getView().getControl("clarifyattachpanel");
        clarifyattachpanel.bindData(clarifyAttachments);
        String replystatus = clarifyQest.getString("replystatus");
        // The supplier reply panel and its data appear only for answered records, using the same
        // replystatus rule as the card list.
        if(!"A".equals(replystatus) && !StringUtils.isEmpty(replystatus)){
            this.getView().setVisible(Boolean.TRUE,new String []{"supclarifyinfopanel"});
            // 供应商投标信息
            model.setValue("clarifytenderprice",clarifyQest.get("tenderprice"));
            // pricevat is stored as a fraction and shown as a percentage, for example 0.13 × 100 =
            // 13.00. The same scaling applies to rate, taxrate and costrate below.
            model.setValue("clarifypricevat",((BigDecimal) clarifyQest.getBigDecimal("pricevat")).multiply(new BigDecimal("100")));
            model.setValue("clarifytax",clarifyQest.get("tax"));
            model.setValue("clarifynotaxtenderprice",clarifyQest.get("notaxtenderprice"));
            model.setValue("clarifyrate",((BigDecimal) clarifyQest.getBigDecimal("rate")).multiply(new BigDecimal("100")));
            model.setValue("clarification",clarifyQest.getString("clarification"));
            model.setValue("clarifyworkday",clarifyQest.get("workday"));
            model.setValue("clarifyprojectmanage",clarifyQest.get("projectmanage"));
            this.importDataFromClarify(clarifyQest);
            // 供应商投标附件
            List<Map<String, Object>> techAttachments = AttachmentServiceHelper.getAttachments(questionclarifyFromId, clarifyId, "techattachment");
            List<Map<String, Object>> commAttachments = AttachmentServiceHelper.getAttachments(questionclarifyFromId, clarifyId, "commercattachment");
            List<Map<String, Object>> otherAttachments = AttachmentServiceHelper.getAttachments(questionclarifyFromId, clarifyId, "otherattachment");
            AttachmentPanel techAttachmentPanel = (AttachmentPanel) this.getView().getControl("ctechattachment");
            techAttachmentPanel.bindData(techAttachments);
            AttachmentPanel commAttachmentPanel = (AttachmentPanel) this.getView().getControl("ccommercattachment");
            commAttachmentPanel.bindData(commAttachments);
            AttachmentPanel otherAttachmentPanel = (AttachmentPanel) this.getView().getControl("cotherattachment");
            otherAttachmentPanel.bindData(otherAttachments);

            // 根据控制显示对应字段
            Boolean resubmisstenders = clarifyQest.getBoolean("resubmisstenders");
            // When resubmission is not required, every bid field is hidden. Otherwise visibility
            // depends on the clarify type.
            if(!resubmisstenders){
                this.setVisibleByResubmisstenders(Boolean.FALSE);
            }else {
                this.setVisibleByClarifytype(clarifytype);
            }
        }else {
            this.getView().setVisible(Boolean.FALSE,new String []{"supclarifyinfopanel"});
        }
    }

    /**
     * 处理质疑澄清的按钮的显示状态（显示&灰色）
     * @param bidprojectId    投标项目ID
     * @param supplierID	  供应商ID
     */
    public void setEnableClarifyLogo(Object bidprojectId, Object supplierID) {
        Boolean haveClarifyQest = null;
        String tenderstatus = (String) this.getModel().getValue("tenderstatus");
        // A failed tender checks for clarification data through a separate service method,
        // mirroring the status split used in the card list.
        if(StringUtils.equals(tenderstatus, "FAILURE")){
            haveClarifyQest = questionClarifyService.judgeHaveClarifiedDataInFailure(bidprojectId, supplierID);	// 判断是否有质疑澄清数据
        }else {
            haveClarifyQest = questionClarifyService.judgeHaveClarifiedData(bidprojectId, supplierID);	// 判断是否有质疑澄清数据
        }
        if (!haveClarifyQest){
            this.getView().setEnable(Boolean.FALSE, new String[]{"button_clarify_info"});
        }else{
            this.getView().setEnable(Boolean.TRUE, new String[]{"button_clarify_info"});
        }
    }

    public void setVisibleClarifyBtn(Object bidprojectId, Object supplierId) {
        DynamicObject clarifyQest = questionClarifyService.getUnclarifiedData(bidprojectId, supplierId);	// 获取待澄清的质疑澄清数据
        if (clarifyQest == null){
            this.getView().setVisible(Boolean.FALSE, new String[]{"btn_clarify"});
        } else{
            this.getView().setVisible(Boolean.TRUE, new String[]{"btn_clarify"});
        }

    }



    public void setEnableNegotiateLogo(Object bidprojectId, Object supplierID) {
        // Only negotiations in status A or B count toward enabling the button.
        DynamicObject[] onlieBustalk = this.getOnlieBustalk(bidprojectId, supplierID, new String[]{"A","B"});
        if(onlieBustalk.length < 1){
            this.getView().setEnable(Boolean.FALSE, new String[]{"button_negotiate_info"});
        }else{
            this.getView().setEnable(Boolean.TRUE, new String[]{"button_negotiate_info"});
        }
    }

    public void setVisibleNegotiateBtn(Object bidprojectId, Object supplierId) {

    }


    public DynamicObject[] getOnlieBustalk(Object bidprojectId,Object supplierId,String[] billstatus) {
        QFilter bidProjectFilter = new QFilter("bidproject", "=", bidprojectId);
        QFilter supplierFilter = new QFilter("supplier", "=", supplierId);
        QFilter billStatusFilter = new QFilter("billstatus","in",billstatus);
        // Results are ordered newest first by createtime.
        DynamicObject[] onlieBustalk = BusinessDataServiceHelper.load(TenFormTypeConstants.getFormConstant("onlie_bustalk", this.getClass()), "id,offerstoptime,bustalktheme,billstatus,submituser", new QFilter[]{bidProjectFilter, supplierFilter,billStatusFilter},"createtime desc");
        return onlieBustalk;
    }


    public DynamicObject getOnlieBustalkById(Object onlieBustalkId) {
        DynamicObject onlieBustalk = BusinessDataServiceHelper.loadSingle(onlieBustalkId, TenFormTypeConstants.getFormConstant("onlie_bustalk", this.getClass()));
        return onlieBustalk;
    }


    /**
     * 从投标澄清单导入数据至投标单
     * @param latestData 投标计价澄清数据源
     */
    public void importDataFromClarify(DynamicObject latestData){
        DynamicObject dataentity = this.getModel().getDataEntity(true);

        DynamicObjectCollection bidSectionEntry = dataentity.getDynamicObjectCollection("cbidsection");
        // Previous section rows are cleared so that importing another clarification replaces them
        // instead of appending.
        bidSectionEntry.clear();	//清空原来的标段数据
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        model.beginInit();
        DynamicObjectCollection bidsectioncoll = latestData.getDynamicObjectCollection("bidsection");
        for (int i = 0 ; i < bidsectioncoll.size(); i++){
            DynamicObject bidsection = (DynamicObject)bidsectioncoll.get(i);
            DynamicObjectCollection supplierDetail = bidsection.getDynamicObjectCollection("supplierdetail");// 包件信息
            int index = model.createNewEntryRow("cbidsection");
            model.setValue("clarifysectionname",  bidsection.getString("sectionname"), index);
            for (int j = 0; j < supplierDetail.size(); j++) {
                DynamicObject supplierentry = (DynamicObject)supplierDetail.get(j);
                // The current section row is set before each child row is created, so that
                // supplier detail rows attach under this section.
                model.setEntryCurrentRowIndex("cbidsection", index);
                int supplierdetailIndex = model.createNewEntryRow("csupplierdetail");
                model.setValue("clarifypursupplier",  supplierentry.get("pursupplier"), supplierdetailIndex);
                model.setValue("clarifypurentrycontent",  supplierentry.get("purentrycontent"), supplierdetailIndex);
                model.setValue("clarifymaterialid",  supplierentry.get("materialid"), supplierdetailIndex);
                model.setValue("clarifypurentryproject",  supplierentry.get("purentryproject"), supplierdetailIndex);
                model.setValue("clarifymaterialdes",  supplierentry.get("materialdes"), supplierdetailIndex);
                model.setValue("clarifyqty",  supplierentry.get("qty"), supplierdetailIndex);
                model.setValue("clarifyinclutaxprice",  supplierentry.get("inclutaxprice"), supplierdetailIndex);
                model.setValue("clarifyinclutaxamount",  supplierentry.get("inclutaxamount"), supplierdetailIndex);
                model.setValue("clarifybaseunit",  supplierentry.get("baseunit"), supplierdetailIndex);
                model.setValue("clarify_bd_taxrate",  supplierentry.get("bd_taxrate"), supplierdetailIndex);
                model.setValue("clarifytaxrate",  ((BigDecimal) supplierentry.getBigDecimal("taxrate")).multiply(new BigDecimal("100")), supplierdetailIndex);
                model.setValue("clarifytaxamount",  supplierentry.get("taxamount"), supplierdetailIndex);
                model.setValue("clarifyexcepttaxamount",  supplierentry.get("excepttaxamount"), supplierdetailIndex);
                model.setValue("clarifycostrate", ((BigDecimal) supplierentry.getBigDecimal("costrate")).multiply(new BigDecimal("100")), supplierdetailIndex);
                // resourceitem is copied only for the "resp" app.
                if ("resp".equals(getAppId())){
                    model.setValue("clarifyresourceitem",  supplierentry.get("resourceitem"), supplierdetailIndex);
                }
            }
        }
        model.endInit();
        this.getView().updateView("csupplierdetail");
    }

    /**
     * 根据澄清问题设定的是否重新投标来显示或隐藏投标数据相关字段
     * @param resubmisstenders 是否重新投标
     */
    public void setVisibleByResubmisstenders(Boolean resubmisstenders) {
        this.getView().setVisible(resubmisstenders, new String[]{"clarifytax", "clarifyrate", "clarifypricevat", "clarifytenderprice",
                "clarifynotaxtenderprice", "clarifyprojectmanage", "clarifyworkday", "ctechnicaltenderattach",
                "cbusinesstenderattach", "cprocuredetailpanel"});
    }

    /**
     * 根据澄清问题设定的开标条件显示或隐藏投标文件附件
     * @param clarifytype 开标条件
     */
    public void setVisibleByClarifytype(String clarifytype){
        IFormView view = this.getView();
        // A clarify type that matches none of the three open types leaves field visibility
        // unchanged.
        if(BidOpenTypeEnum.TECHNICAL.getValue().equals(clarifytype)){				// 技术
            view.setVisible(Boolean.FALSE, new String[]{"clarifytax", "clarifyrate", "clarifypricevat", "clarifytenderprice",
                    "clarifynotaxtenderprice", "clarifyprojectmanage", "clarifyworkday"});
            view.setVisible(Boolean.TRUE, new String[]{"ctechnicaltenderattach"});
            view.setVisible(Boolean.FALSE, new String[]{"cbusinesstenderattach", "cprocuredetailpanel"});
        }else if(BidOpenTypeEnum.BUSSINESS.getValue().equals(clarifytype)){		// 商务
            view.setVisible(Boolean.FALSE, new String[]{"ctechnicaltenderattach"});
            view.setVisible(Boolean.TRUE, new String[]{"cbusinesstenderattach", "cprocuredetailpanel"});
            // Rate and package fields need separate rules, so they are handled by a dedicated
            // method.
            setVisibleByMaterialpurAndRateClarify();// 费率、包件等需要特殊的方法设定
        }else if(BidOpenTypeEnum.MULTI.getValue().equals(clarifytype)){				// 综评
            view.setVisible(Boolean.TRUE, new String[]{"ctechnicaltenderattach", "cbusinesstenderattach", "cprocuredetailpanel"});
            setVisibleByMaterialpurAndRateClarify();// 费率、包件等需要特殊的方法设定
        }
    }


}
