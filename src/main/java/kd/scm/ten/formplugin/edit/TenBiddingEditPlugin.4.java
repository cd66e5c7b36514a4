package kd.scm.ten.formplugin.edit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.helper.BidFileHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.ten.common.constant.TenFormTypeConstants;
import kd.scm.ten.formplugin.base.TenBaseBillPlugIn;
import kd.scm.ten.formplugin.util.TenBiddingExportUtil;

public class TenBiddingEditPlugin extends TenBaseBillPlugIn implements TabSelectListener {

    /**
     * Copies prices, attachments and supplier rows from clarification histories into the bill's
     * entries. Matching is done by section name through the mytender entries. A null list does
     * nothing and does not refresh the view.
     */
    private void copyByClarifyQuestionHistoryBill(List<DynamicObject> clarifyQestHisList, boolean enableMultiSection) {
        if (clarifyQestHisList == null) {
            return;
        }
        DynamicObject dataEntity = getModel().getDataEntity(true);
        // 报价项目指向的投标信息报名 id
        DynamicObject myTender = (DynamicObject) dataEntity.getDynamicObject("mytender");
        // mytender must be set on the bill. It is reloaded in full because its entry rows supply
        // the section ids used in the attachment keys.
        DynamicObject myeTenderData = BusinessDataServiceHelper.loadSingle(myTender.getPkValue(), "ten_mytender");
        DynamicObjectCollection myTenderEntryColl = myeTenderData.getDynamicObjectCollection("entry");
        Map<String,DynamicObject> myTenderEntryMap = new HashMap<>();
        for (DynamicObject myTenderSection : myTenderEntryColl){
            // Sections are keyed by name. If two sections share a name, the later one replaces the
            // earlier.
            myTenderEntryMap.put(myTenderSection.getString("sectionname"), myTenderSection);
        }
        for (DynamicObject clarifyQuestionHistory : clarifyQestHisList){
            Object clarifyQuestionHisId = clarifyQuestionHistory.get("id");
            // The history is reloaded in full by id because the passed object may not carry the
            // bidsection rows and prices read below.
            clarifyQuestionHistory = BusinessDataServiceHelper.loadSingle(clarifyQuestionHisId,EntityMetadataCache.getDataEntityType(TenFormTypeConstants.getFormConstant("questionclarify", this.getClass())));
            DynamicObjectCollection entryColl = dataEntity.getDynamicObjectCollection("entry");
            DynamicObjectCollection sectionColl = clarifyQuestionHistory.getDynamicObjectCollection("bidsection");
            for(int i =0 ; i < entryColl.size() ; i++){
                DynamicObject entry = entryColl.get(i);
                // 当前标段名称
                String currentSectionName = ((DynamicObject) entry.getDynamicObject("projectsection")).getString("sectionname");
                DynamicObject myTenderSection = null;
                if (enableMultiSection){
                    // In multi-section mode a clarification history applies only to the entry
                    // whose section name equals the first row of its bidsection collection. Other
                    // entries are skipped for that history.
                    String clarifySectionName = ((DynamicObject) sectionColl.get(0)).getString("sectionname");
                    if (!StringUtils.equals(currentSectionName, clarifySectionName)){
                        continue;
                    }
                    myTenderSection = myTenderEntryMap.get(clarifySectionName);
                }else {
                    myTenderSection = myTenderEntryMap.get(currentSectionName);
                }

                if (myTenderSection != null){
                    // 标段名
                    entry.set("sectionname",myTenderSection.getString("sectionname"));
                    String entryId = myTenderSection.getString("id");
                    // 报价总价
                    entry.set("tenderprice",clarifyQuestionHistory.get("tenderprice"));
                    // 不含税总价
                    entry.set("notaxtenderprice",clarifyQuestionHistory.get("notaxtenderprice"));
                    // 增值税
                    entry.set("pricevat",clarifyQuestionHistory.getBigDecimal("pricevat"));
                    // 税金
                    entry.set("tax",clarifyQuestionHistory.get("tax"));
                    // 项目经理
                    entry.set("projectmanage",clarifyQuestionHistory.get("projectmanage"));
                    // 工期
                    entry.set("workday",clarifyQuestionHistory.get("workday"));
                    // 标段
                    entry.set("mytenderentry",myTenderSection.getPkValue());
                    // 增值税率
                    entry.set("rate",clarifyQuestionHistory.getBigDecimal("rate"));
                    // 复制附件
                    String techKey = "attatech"+entryId;
                    // Target panel keys end with the section row id of the mytender entry, so each
                    // section has its own panels. Source keys on the clarification bill are fixed
                    // names. Note that "otherattachment" is copied into the "attaother" panel.
                    String commerceKey = "attacommerce"+entryId;
                    String inviteKey = "attaother"+entryId;
                    String techHisKey = "techattachment";
                    String commerceHisKey = "commercattachment";
                    String inviteHisKey = "otherattachment";
                    String clarifyType = TenFormTypeConstants.getFormConstant("questionclarify", this.getClass());
                    String biddingType = TenFormTypeConstants.getFormConstant("bidding", this.getClass());

                    BidFileHelper.copyFileFromAToB(clarifyType,clarifyQuestionHisId,techHisKey,biddingType,dataEntity.getPkValue(),techKey);
                    BidFileHelper.copyFileFromAToB(clarifyType,clarifyQuestionHisId,inviteHisKey,biddingType,dataEntity.getPkValue(),inviteKey);
                    BidFileHelper.copyFileFromAToB(clarifyType,clarifyQuestionHisId,commerceHisKey,biddingType,dataEntity.getPkValue(),commerceKey);
                    // 供应商分录
                    DynamicObjectCollection supplierdetailColl = entryColl.get(i).getDynamicObjectCollection("supplierdetail");
                    // Supplier rows are paired by position with the first bidsection row of the
                    // history. That row must have at least as many supplier rows as the current
                    // entry.
                    DynamicObjectCollection supplierdetailHisColl = sectionColl.get(0).getDynamicObjectCollection("supplierdetail");
                    // Rows are matched by index, not by supplier. The two lists must hold the same
                    // suppliers in the same order, or values land on the wrong supplier.
                    for (int j=0 ; j< supplierdetailColl.size() ; j++){
                        supplierdetailColl.get(j).set("inclutaxprice",supplierdetailHisColl.get(j).get("inclutaxprice"));
                        supplierdetailColl.get(j).set("inclutaxamount",supplierdetailHisColl.get(j).get("inclutaxamount"));
                        supplierdetailColl.get(j).set("bd_taxrate",supplierdetailHisColl.get(j).get("bd_taxrate"));
                        supplierdetailColl.get(j).set("taxrate",supplierdetailHisColl.get(j).getBigDecimal("taxrate"));
                        supplierdetailColl.get(j).set("taxamount",supplierdetailHisColl.get(j).get("taxamount"));
                        supplierdetailColl.get(j).set("excepttaxamount",supplierdetailHisColl.get(j).get("excepttaxamount"));
                        supplierdetailColl.get(j).set("costrate",supplierdetailHisColl.get(j).getBigDecimal("costrate"));
                    }
                    // 把标识置为已投标
                    clarifyQuestionHistory.set("is_again_bidding",2);
                }
            }
            // The bill is reset to status "A" and saved once per history. With several histories,
            // the last matching one wins for each entry.
            dataEntity.set("billstatus","A");
            SaveServiceHelper.save(new DynamicObject[]{dataEntity});
            if (null != clarifyQestHisList && clarifyQestHisList.size() > 0){
                DynamicObject[] clarifyQuestionArray = new DynamicObject[clarifyQestHisList.size()];
                SaveServiceHelper.save(clarifyQestHisList.toArray(clarifyQuestionArray));
            }
        }
        this.getView().updateView();
    }

    /**
     * Copies prices, section links, attachments and supplier rows from an earlier bidding bill.
     * Entries are matched by project section id. The bill is saved and the view refreshed even
     * when nothing matched.
     */
    private void copyByBiddingHistoryBill(Object biddingHisId){
        DynamicObject dataEntity = getModel().getDataEntity(true);
        Object id = dataEntity.getPkValue();
        DynamicObject biddingHis = BusinessDataServiceHelper.loadSingle(biddingHisId,EntityMetadataCache.getDataEntityType(TenFormTypeConstants.getFormConstant("bidding", this.getClass())));
        DynamicObjectCollection entryColl = dataEntity.getDynamicObjectCollection("entry");
        DynamicObjectCollection entryHistoryColl = biddingHis.getDynamicObjectCollection("entry");
        Map<String,DynamicObject> entryHistoryMap = new HashMap<>();
        for (DynamicObject entryHistory : entryHistoryColl){
            DynamicObject projectSection = entryHistory.getDynamicObject("projectsection");
            if (projectSection != null){
                // History rows are keyed by project section id. Rows without a section are left
                // out, so they can never be matched.
                entryHistoryMap.put(projectSection.getString("id"), entryHistory);
            }
        }
        for (int i = 0 ; i < entryColl.size() ; i++) {
            // 当前标段信息
            DynamicObject entry = entryColl.get(i);
            DynamicObject projectSection = entryColl.get(i).getDynamicObject("projectsection");
            // An entry without a section looks up the empty key. That key is never in the map, so
            // the entry is left unchanged.
            String projectSectionId = "";
            if (projectSection != null){
                projectSectionId = projectSection.getString("id");
            }
            DynamicObject bidDingEntry = entryHistoryMap.get(projectSectionId);

            if (bidDingEntry != null){
                // 报价总价
                entry.set("tenderprice",bidDingEntry.getBigDecimal("tenderprice"));
                // 不含税总价
                entry.set("notaxtenderprice",bidDingEntry.getBigDecimal("notaxtenderprice"));
                // 增值税
                entry.set("pricevat",bidDingEntry.getBigDecimal("pricevat"));
                // 税金
                entry.set("tax",bidDingEntry.getBigDecimal("tax"));
                // 项目经理
                entry.set("projectmanage",bidDingEntry.get("projectmanage"));
                // 工期
                entry.set("workday",bidDingEntry.get("workday"));
                // 中标状态
                entry.set("tenderstate",bidDingEntry.get("tenderstate"));
                // 归属标段
                entry.set("projectsection",bidDingEntry.get("projectsection"));
                // 标段名称
                entry.set("sectionname",bidDingEntry.get("sectionname"));
                // 所属标段
                entry.set("mytenderentry",bidDingEntry.get("mytenderentry"));
                // 增值税率
                entry.set("rate",bidDingEntry.get("rate"));
                // 复制附件
                String entryHisId = entryColl.get(i).getString("mytenderentry");
                String techKey = "attatech"+entryHisId;
                String commerceKey = "attacommerce"+entryHisId;
                String inviteKey = "attainvite"+entryHisId;
                String otherKey = "attaother"+entryHisId;
                String techHisKey = "attatech"+entryHisId;
                String commerceHisKey = "attacommerce"+entryHisId;
                String inviteHisKey = "attainvite"+entryHisId;
                String otherKeyHis = "attaother"+entryHisId;
                String billType = TenFormTypeConstants.getFormConstant("bidding", this.getClass());
                BidFileHelper.copyFileFromAToB(billType,biddingHisId,techHisKey,billType,id,techKey);
                BidFileHelper.copyFileFromAToB(billType,biddingHisId,inviteHisKey,billType,id,inviteKey);
                BidFileHelper.copyFileFromAToB(billType,biddingHisId,commerceHisKey,billType,id,commerceKey);
                BidFileHelper.copyFileFromAToB(billType,biddingHisId,otherKeyHis,billType,id,otherKey);
                // 供应商分录
                DynamicObjectCollection supplierDetailColl = entryColl.get(i).getDynamicObjectCollection("supplierdetail");
                DynamicObjectCollection supplierDetailHisColl = bidDingEntry.getDynamicObjectCollection("supplierdetail");
                // Supplier rows are paired by index with the matched history row. The history row
                // needs at least as many supplier rows as the current entry.
                for (int j=0 ; j < supplierDetailColl.size() ; j++){
                    supplierDetailColl.get(j).set("inclutaxprice",supplierDetailHisColl.get(j).get("inclutaxprice"));
                    supplierDetailColl.get(j).set("inclutaxamount",supplierDetailHisColl.get(j).get("inclutaxamount"));
                    supplierDetailColl.get(j).set("taxrate",supplierDetailHisColl.get(j).getBigDecimal("taxrate"));
                    supplierDetailColl.get(j).set("taxamount",supplierDetailHisColl.get(j).get("taxamount"));
                    supplierDetailColl.get(j).set("excepttaxamount",supplierDetailHisColl.get(j).get("excepttaxamount"));
                    supplierDetailColl.get(j).set("costrate",supplierDetailHisColl.get(j).getBigDecimal("costrate"));
                    supplierDetailColl.get(j).set("bd_taxrate",supplierDetailHisColl.get(j).get("bd_taxrate"));
                }

            }
        }
        SaveServiceHelper.save(new DynamicObject[]{dataEntity});
        getView().updateView();
    }


    /**
     * Controls for keys starting with "text" or "atta" are created on request. This covers keys
     * built at run time, such as "attatech" followed by an entry id.
     */
    public void onGetControl(OnGetControlArgs e) {
        if (e.getKey().startsWith("text")) {
            TextEdit textEdit = new TextEdit();
            textEdit.setKey(e.getKey());
            textEdit.setView(this.getView());
            e.setControl(textEdit);
        }else if (e.getKey().startsWith("atta")) {
            AttachmentPanel panel = new AttachmentPanel();
            String key = e.getKey();
            panel.setKey(key);
            panel.setDefaultCollapse(false);
            panel.setView(this.getView());
            e.setControl(panel);
        }
    }

    /**
     * Builds one map per invited section of the mytender bill. Each map holds the entry id,
     * section id, the project's multi-section flag and doctype, plus the section name and its
     * index.
     */
    private List<Map<String,String>> getIdAndName(FormShowParameter formShowParameter){
        Object myTenderId = formShowParameter.getCustomParam("mytenderId");
        DynamicObject myTender = BusinessDataServiceHelper.loadSingle(myTenderId
                , TenFormTypeConstants.getFormConstant("mytender", this.getClass())
                , "bidproject,entry,entry.projectsection,entry.sectionstatus");
        DynamicObject bidProjectF7 = (DynamicObject)myTender.get("bidproject");

        DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidProjectF7.getPkValue()
                , FormTypeConstants.getFormConstant("project", this.getClass())
                ,"enablemultisection,doctype");
        Boolean enablemultisection = bidProject.getBoolean("enablemultisection");
        String docTypeStr = bidProject.getString("doctype");
        DynamicObjectCollection entryColl = myTender.getDynamicObjectCollection("entry");
        List<Map<String,String>> list = new ArrayList<>();
        Set<Long> set = new HashSet<>(16);
        for(int i =0;i<entryColl.size();i++){
            Object projectSectionId = entryColl.get(i).get("projectsection_id");
            // Every projectsection_id must be present and numeric, or parseLong throws.
            set.add(Long.parseLong(projectSectionId.toString()));
        }

        QFilter filter = new QFilter("id", "in", set);
        DynamicObject[] projectsection =  BusinessDataServiceHelper.load(TenFormTypeConstants.getFormConstant("projectsection_f7"
                ,this.getClass()),"sectionname", new QFilter[]{filter});
        for(int i =0;i<entryColl.size();i++){
            DynamicObject entry = entryColl.get(i);
            String projectSectionId = entry.get("projectsection_id").toString();
            Object sectionStatus = entry.get("sectionstatus");
            String pk = entry.getPkValue().toString();
            // Sections with status UNINVITED are left out. sectionstatus must not be null.
            if(!sectionStatus.equals("UNINVITED")){
                Map<String,String> map = new HashMap<>();
                map.put("id",pk);
                map.put("projectSectionId",projectSectionId);
                map.put("enablemultisection",enablemultisection.toString());
                map.put("doctype",docTypeStr);
                // seq is the position in the loaded section array, not in the entry list. If no
                // section matches, name and seq are absent from the map.
                for (int j =0; j< projectsection.length;j++){
                    String tempId = projectsection[j].getPkValue().toString();
                    if(tempId.equals(projectSectionId)){
                        map.put("name",projectsection[j].getString("sectionname"));
                        map.put("seq",String.valueOf(j));
                    }
                }
                list.add(map);
            }
        }
        return list;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Only successful save and submit operations reach the rate scaling below.
        if (afterDoOperationEventArgs.getOperateKey().equals("save") && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection bidSectionColl = dataEntity.getDynamicObjectCollection("entry");
            if (null != bidSectionColl && bidSectionColl.size() > 0){
                for (int i = 0 ; i< bidSectionColl.size() ; i++){
                    DynamicObjectCollection supplierColl = bidSectionColl.get(i).getDynamicObjectCollection("supplierdetail");
                    if (null != supplierColl && supplierColl.size() > 0){
                        for (int j = 0;j < supplierColl.size();j++) {
                            // A successful save multiplies both rates by 100 in the model only,
                            // for example 0.13 becomes 13. Nothing here saves the model again.
                            supplierColl.get(j).set("taxrate", supplierColl.get(j).getBigDecimal("taxrate").multiply(new BigDecimal("100")));
                            supplierColl.get(j).set("costrate",supplierColl.get(j).getBigDecimal("costrate").multiply(new BigDecimal("100")));
                        }
                    }
                }
            }

            // A "save" flag in the page cache hides the success message for one save only, and
            // then the flag is cleared.
            String invokeOperation = this.getPageCache().get("invokeOperation");

            if ("save".equals(invokeOperation)) {
                afterDoOperationEventArgs.getOperationResult().setShowMessage(false);
                this.getPageCache().remove("invokeOperation");
            }
            this.getView().updateView("supplierdetail");
        } else if (afterDoOperationEventArgs.getOperateKey().equals("submit") && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection bidSectionColl = dataEntity.getDynamicObjectCollection("entry");
            if (null != bidSectionColl && bidSectionColl.size() >0){
                for (int i = 0 ; i< bidSectionColl.size() ; i++){
                    DynamicObjectCollection supplierColl = bidSectionColl.get(i).getDynamicObjectCollection("supplierdetail");
                    if (null != supplierColl && supplierColl.size() > 0){
                        for (int j = 0;j < supplierColl.size();j++) {
                            // This is the same scaling by 100 as after save, applied after a
                            // successful submit.
                            supplierColl.get(j).set("taxrate", supplierColl.get(j).getBigDecimal("taxrate").multiply(new BigDecimal("100")));
                            supplierColl.get(j).set("costrate",supplierColl.get(j).getBigDecimal("costrate").multiply(new BigDecimal("100")));
                        }
                    }
                }
            }
            this.getView().updateView("supplierdetail");
                // After submit, save is hidden and submit is disabled. A pagecache value of "1" or
                // "2" re-enables unsubmit; any other value, including null, hides submit as well.
                this.getView().setVisible(Boolean.FALSE, new String[]{"save"});
                this.getView().setEnable(Boolean.FALSE, new String[]{"submit"});
                String string = this.getPageCache().get("pagecache");

                if (string != null && (string.equals("1") || string.equals("2"))) {
                    this.getView().setEnable(Boolean.TRUE, new String[]{"unsubmit"});
                } else {
                    this.getView().setVisible(Boolean.FALSE, new String[]{"submit"});
                }

            // The form is switched to view mode before messages are sent.
            this.getView().setStatus(OperationStatus.VIEW);
            // 获取单据信息
            DynamicObject data = this.getModel().getDataEntity(true);
            // 获取项目信息
            DynamicObject bidproject = (DynamicObject) data.get("bidproject");
            // 获取开标单
            DynamicObject[] bidopen = BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("bidopen", this.getClass())
                    , "bidsection,bidsection.sectionname,supplierentry,supplierentry.supplier"
                    , new QFilter[]{new QFilter("bidproject", "=", bidproject.getPkValue())}, "createtime asc");
            // Only the earliest bid-open bill of the project, by createtime ascending, is used.
            // When there is none, no message is sent.
            if (null != bidopen && bidopen.length > 0)
                sendMessageToMember(data, bidopen[0], bidproject);
        } else if (StringUtils.equals("exportlist_expt", afterDoOperationEventArgs.getOperateKey())) {
            DynamicObject dataentity = this.getView().getModel().getDataEntity(true);
            // 获取项目信息
            DynamicObject bidProject = dataentity.getDynamicObject("bidproject");
            bidProject = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), FormTypeConstants.getFormConstant("project", this.getClass()));
            // 判断是否启用多标段
            boolean enablemultisection = bidProject.getBoolean("enablemultisection");
            // 获取标段信息
            DynamicObjectCollection entry = dataentity.getDynamicObjectCollection("entry");
            DynamicObject defaultEntry = null;
            // A sequence of -1, or a project with a single section, falls back to the first entry.
            // The bill must have at least one entry.
            if ((enablemultisection) && (getEntrySeq() != -1)) {    // 多标段
                defaultEntry = entry.get(getEntrySeq());
            } else {
                defaultEntry = entry.get(0);
            }
            // 获取明细信息
            DynamicObjectCollection supplierdetail = defaultEntry
                    .getDynamicObjectCollection("supplierdetail");

            String url = TenBiddingExportUtil.exportEntry(supplierdetail, bidProject);
            // A blank url from the export is reported as a failure instead of being downloaded.
            if (StringUtils.isNotBlank(url)) {
                this.getView().download(url);
                this.getView().showSuccessNotification(ResManager.loadKDString("导出成功。", "TenBiddingEditPlugin_16", "scm-ten-formplugin",
                        new Object[0]));
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("导出失败：url生成失败。", "TenBiddingEditPlugin_56", "scm-ten-formplugin",
                        new Object[0]));
            }
        }else if (StringUtils.equals("uploadentry",afterDoOperationEventArgs.getOperateKey())) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("formId", "ten_entry_upload");

            FormShowParameter para = FormShowParameter.createFormShowParameter(map);
            OpenStyle openStyle = para.getOpenStyle();
            openStyle.setShowType(ShowType.Modal);

            para.setStatus(OperationStatus.ADDNEW);
            // The "ten_entry_upload" key identifies this modal form when its close callback
            // returns.
            CloseCallBack callBack = new CloseCallBack(this,"ten_entry_upload");
            para.setCloseCallBack(callBack);
            this.getView().showForm(para);
        }
    }
}
