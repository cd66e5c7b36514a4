package kd.scm.ten.formplugin.edit;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.MyTenderStatus;
import kd.scm.ten.common.constant.TenFormTypeConstants;
import kd.scm.ten.formplugin.base.TenBaseBillPlugIn;
import kd.scm.ten.formplugin.util.IsIllegalBidUtil;
import kd.scm.ten.formplugin.util.RevokeBidUtil;
import kd.scm.ten.formplugin.util.SupplierUtil;
import kd.scm.ten.formplugin.util.TenderRecordUtil;

/**
 * Edit plugin for the bidding bill. It handles revoking a bid across the open-bid records and
 * my-tender statuses, lookups for the latest clarification and bid, and the result of the entry
 * upload dialog.
 */
public class TenBiddingEditPlugin extends TenBaseBillPlugIn implements TabSelectListener {



    /**
     * 查询每个标段、每种澄清类型最后一条已澄清且需重新投标的质疑单
     *
     * @param bidproject 招投标项目
     * @return 已澄清的质疑单，按创建时间倒序
     */
    public List<DynamicObject> getLastClarifyQuestion(DynamicObject bidproject, Object supplierId) {
        Long bidproject_id = bidproject.getLong("id");
        QFilter bidproject_filter = new QFilter("bidproject", "=", bidproject_id);
        // This is a prefix match, so only questions whose clarifysupplier begins with this
        // supplier id are loaded.
        QFilter supplier_filter = new QFilter("clarifysupplier", "like", supplierId + "%");
        QFilter resubmisstenders = new QFilter("resubmisstenders", "=", true);
        QFilter stutas = new QFilter("billstatus", "=", "CLARIFIED");
        QFilter is_again_bidding = new QFilter("is_again_bidding", "!=", "2");
        DynamicObject[] clarifyQuestionColl = BusinessDataServiceHelper.load("bid_questionclarify",
                "id,createtime,clarifysupplier,clarifytype",
                new QFilter[]{bidproject_filter, supplier_filter, resubmisstenders, stutas, is_again_bidding},
                "createtime desc");
        List<DynamicObject> clarifyQuestionList = new ArrayList<>();
        Map<String, DynamicObject> sectionNameMap = new HashMap<>();
        for (DynamicObject clarifyQuestion : clarifyQuestionColl) {
            String clarifySupplier = clarifyQuestion.getString("clarifysupplier");
            String[] values = clarifySupplier.split("&&");
            String clarifySectionName = "";
            String clarifyType = clarifyQuestion.getString("clarifytype");
            // Only a three-part value carries a section name. Any other shape gives an empty name,
            // so such rows are grouped by clarify type alone.
            if (values.length == 3) {
                clarifySectionName = values[2];
            }
            String key = clarifySectionName + clarifyType;
            // Rows arrive newest first, so the first row kept for each section-plus-type key is
            // the latest one.
            if (!sectionNameMap.containsKey(key)) {
                sectionNameMap.put(key, clarifyQuestion);
            }
        }

        if (sectionNameMap.size() > 0) {
            // HashMap values come back in no fixed order, so they are sorted again with the newest
            // first, matching the order of the query. When nothing matches, the empty list from
            // above is returned.
            clarifyQuestionList = sectionNameMap.values().stream().sorted(Comparator.comparingLong((DynamicObject c) -> c.getDate("createtime").getTime()).reversed()).collect(Collectors.toList());
        }
        return clarifyQuestionList;
    }

    /**
     * 投标响应最后一次投标
     *
     * @return 最后一次投标
     */
    public DynamicObject getLastBidding(Object mytenderId) {
        DynamicObject[] biddingHisColl = BusinessDataServiceHelper.load(
                TenFormTypeConstants.getFormConstant("bidding", this.getClass()),
                "id,createtime",
                new QFilter[]{new QFilter("mytender", "=", mytenderId),
                        new QFilter("billstatus", "in", new String[]{"XX", "J"})},
                "createtime desc");
        // Returns the newest bid in one of the two listed statuses, or null when there is none.
        if (biddingHisColl.length > 0) {
            return biddingHisColl[0];
        }
        return null;
    }

    /**
     * 获取实体类型
     *
     * @param id 分录标识
     */
    public DynamicObjectType getEntryType(String id) {
        MainEntityType mainType = EntityMetadataCache.getDataEntityType("ten_bidding");
        // Returns null when the bidding entity has no entry with this key.
        EntityType type = mainType.getAllEntities().get(id);
        return type;
    }

    //从页面缓存读取当前显示的标段id
    private String getDisPlaySectionID() {
        // The key must stay spelled exactly as it is written in the setter.
        return getPageCache().get("displaySetcionId");
    }

    //将当前显示的标段id写入页面缓存
    private void setDisPlaySectionID(String sectionId) {
        // The setters do nothing when there is no view, so a value may never be written and the
        // getter then returns the unset default.
        if (getView() != null) {
            getPageCache().put("displaySetcionId", sectionId);
        }
    }

    //从页面缓存读取分录序号，未设置时返回-1
    private int getEntrySeq() {
        // A value that is present but not a number makes parseInt throw.
        return StringUtils.isEmpty(getPageCache().get("entrySeq")) ? -1
                : Integer.parseInt(getPageCache().get("entrySeq"));
    }

    //将分录序号写入页面缓存
    private void setEntrySeq(int entrySeq) {
        if (getView() != null) {
            getPageCache().put("entrySeq", Integer.toString(entrySeq));
        }
    }

    //撤回投标
    private void unsubmitBiddingData(DynamicObject data, List<Map<String, String>> list) {
        DynamicObject bidproject = (DynamicObject) data.get("bidproject");
        DynamicObject project = BusinessDataServiceHelper.loadSingle(bidproject.getPkValue(), FormTypeConstants.getFormConstant("project", this.getClass()),
                "bidmode.bidopen,bidmode.biddecision,entitytypeid");
        DynamicObject bidmode = (DynamicObject) project.get("bidmode");
        Boolean isBidOpen = bidmode.getBoolean("bidopen");//判断是否需要开标
        //移除进行中的开标、评标数据
        String entityTypePre = project.getString("entitytypeid").split("_")[0];
        // The project is loaded again as bidproject_f7 to read its org, which the supplier lookup
        // for "bid" projects needs.
        bidproject = BusinessDataServiceHelper.loadSingle(bidproject.getPkValue(), "bidproject_f7");
        Object orgPk = bidproject.getDynamicObject("org").getPkValue();
        DynamicObject supplier = null;
        if ("bid".equals(entityTypePre)) {
            supplier = SupplierUtil.getSupplierByOrg(bidproject.getPkValue(), orgPk);
        } else if ("rebm".equals(entityTypePre)) {
            supplier = SupplierUtil.getRESMSupplier();
        }
        DynamicObject[] bidopenArray = BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("bidopen", this.getClass()),
                new RevokeBidUtil().selectString(), new QFilter[]{new QFilter("bidproject", "=", bidproject.getPkValue())
                        .and(new QFilter("billstatus", "in", new String[]{"D", "A"}))});
        /**
         * 不需要开标 不需要处理开标的记录
         */
        if (isBidOpen && bidopenArray != null) {
            // 做同步操作撤销所有的进行中开标row的状态(包括这个项目的所有人)
            for (DynamicObject bidopen : bidopenArray) {
                saveUnSubmitBidOpenData(data, bidopen, supplier, list, bidproject);
            }
            //同时将我的投标当前标段的状态设置为未投标
            this.revokeUpdateMyTenderStatus(data);
        }

        /**
         * 仅处理单据状态为[D-已保存]、[A-开标中]的开标，其他状态的开标保持不变，不做修改
         */
        if (bidopenArray != null && bidopenArray.length > 0) {
            // Only the first matching open-bid row is passed to the message.
            this.sendMessage(bidproject, bidopenArray[0], supplier);
        }
    }

    //状态为开标中时，修改开标记录（供应商明细）
    private void saveUnSubmitBidOpenData(DynamicObject data, DynamicObject bidopen, DynamicObject supplier, List<Map<String, String>> sectionList, DynamicObject bidProject) {
        boolean isResp = false;
        // The "resp" app reads "rebm" tender records for the illegal-bid check; every other app
        // reads "bid".
        if (StringUtils.equals("resp", this.getAppId())) {
            isResp = true;
        }
        boolean isIllegal = false;
        //标段id与我的投标id
        DynamicObject mytender = (DynamicObject) data.get("mytender");
        List<Map<String, String>> list = this.getIdAndName(mytender.getPkValue().toString());
        DynamicObjectCollection bidsectioncoll = bidopen.getDynamicObjectCollection("bidsection");
        RevokeBidUtil revokeBidUtil = new RevokeBidUtil();
        for (int i = 0; i < bidsectioncoll.size(); i++) {
            DynamicObject bidsection = (DynamicObject) bidsectioncoll.get(i);
            DynamicObjectCollection suppliereEntryColl = bidsection.getDynamicObjectCollection("supplierentry");
            for (int j = 0; j < suppliereEntryColl.size(); j++) {
                DynamicObject supplierentry = (DynamicObject) suppliereEntryColl.get(j);
                DynamicObject supplier1 = (DynamicObject) supplierentry.get("supplier");
                // Everything below runs only for this supplier's row. The checks and resets in the
                // inner loop run once per section the supplier takes part in. Tender flag and
                // revoke count are reset only where the section name matches. The other fields are
                // cleared whenever the supplier has at least one such section.
                if (supplier1.getPkValue().toString().equals(supplier.getPkValue().toString())) {
                    for (int k = 0; k < list.size(); k++) {
                        Map<String, String> map = list.get(k);
                        if (map.get("name").equals(bidsection.get("sectionname").toString())) {
                            //是否已经投标
                            supplierentry.set("supplier_istender", Boolean.FALSE);
                            //投标次数
                            supplierentry.set("supplier_revokebidnumber", data.getInt("revokebidnumber"));
                        }
                        //开标清单清空
                        supplierentry.set("supplier_tenderdate", null);
                        //判断从投标线返回的数据
                        supplierentry.set("supplier_isfrombackbid", Boolean.TRUE);
                        supplierentry.set("supplier_manager", null);
                        supplierentry.set("supplier_tenderprice", null);
                        supplierentry.set("supplier_taxrate", null);
                        supplierentry.set("supplier_rate", null);
                        supplierentry.set("supplier_illustration", null);
                        supplierentry.set("supplier_workday", null);
                        //供应商用户登陆IP
                        supplierentry.set("supplier_ip", IsIllegalBidUtil.getLoginIp());
                        //合价未税(元) 含税金额 合价含税(元):税额
                        supplierentry.set("supplier_pricevat", null);
                        supplierentry.set("supplier_exceptvat", null);
                        supplierentry.getDynamicObjectCollection("supplier_techattach").clear();
                        supplierentry.getDynamicObjectCollection("supplier_comattach").clear();
                        supplierentry.getDynamicObjectCollection("supplier_tenattach").clear();
                        supplierentry.getDynamicObjectCollection("supplier_otherattach").clear();
                        //供应商登陆用户作为开标记录的吧标人员信息
                        //增加供应商吧标人
                        supplierentry.set("tender", RequestContext.get().getCurrUserId());
                        // This picks which tender-record entity the illegal-bid check looks at,
                        // and follows the app id.
                        String entityName = isResp ? "rebm_tenderrecord" : "bid_tenderrecord";
                        //判断是否是违规操作
                        isIllegal = IsIllegalBidUtil.isIllegalBidInOpen((Long) supplier.getPkValue(), (Long) bidProject.getPkValue(),
                                bidsection.getString("sectionname"),
                                RequestContext.get().getLoginIP(), entityName);
                        supplierentry.set("isillegalbid", isIllegal);

                    }
                }
            }
            // 开标清单 - 清空数据
            DynamicObjectCollection supplierDetailColl = bidsection.getDynamicObjectCollection("supplierdetail");
            for (DynamicObject bidOpendDetail : supplierDetailColl) {
                if (bidOpendDetail == null) {
                    continue;
                }
                DynamicObject purSupplier = bidOpendDetail.getDynamicObject("pursupplier");
                if (bidOpendDetail != null &&
                        purSupplier != null &&
                        supplier != null &&
                        StringUtils.equals(supplier.getPkValue().toString(), purSupplier.getPkValue().toString())) {
                    //含税单价、含税金额、税率、税额、不含税金额
                    bidOpendDetail.set("inclutaxprice", null);
                    bidOpendDetail.set("inclutaxamount", null);
                    bidOpendDetail.set("taxrate", null);
                    bidOpendDetail.set("taxamount", null);
                    bidOpendDetail.set("excepttaxamount", null);
                    // 成本系数
                    bidOpendDetail.set("costrate", null);
                }
            }
            //删除该供应商在当前标段下的文件
            revokeBidUtil.removeAllFileBySupplier(supplier.getPkValue(), bidsection.getPkValue(), isResp);
        }
        // The whole open-bid row is saved once, after every section has been changed. The revoke
        // is then recorded against it, with "ten" mapped to "bid" and every other app to "rebm".
        SaveServiceHelper.save(new DynamicObject[]{bidopen});
        //记录撤回投标操作
        TenderRecordUtil.createTenderRecordData(data, "ten".equals(this.getAppId()) ? "bid" : "rebm", false,
                sectionList, bidopen.getPkValue());
    }

    //将我的投标当中当前标段的记录状态更新为未投标
    private void revokeUpdateMyTenderStatus(DynamicObject data) {
        DynamicObject mytender = (DynamicObject) data.get("mytender");
        DynamicObject myTenderObject = BusinessDataServiceHelper.loadSingle(mytender.getPkValue(),
                TenFormTypeConstants.getFormConstant("mytender", this.getClass()),
                "bidproject,tenderstatus,entry,entry.projectsection,entry.sectionstatus");
        // The header is always reset. Section rows marked UNINVITED keep their status, because the
        // supplier was never invited to them.
        myTenderObject.set("tenderstatus", MyTenderStatus.PRETENDERED);
        for (DynamicObject myTenderEntry : myTenderObject.getDynamicObjectCollection("entry")) {
            if (!MyTenderStatus.UNINVITED.getValue().equals(myTenderEntry.getString("sectionstatus"))) {
                myTenderEntry.set("sectionstatus", MyTenderStatus.PRETENDERED);
            }
        }
        SaveServiceHelper.update(myTenderObject);
    }

    private List<Map<String, String>> getIdAndName(Object mytendrId) {
        String selectFields = "bidproject,supplier,entry,entry.sectionname,entry.projectsection,entry.sectionstatus,ispublicbid,tenderstatus";
        DynamicObject myTender = BusinessDataServiceHelper.loadSingle(mytendrId,
                TenFormTypeConstants.getFormConstant("mytender", this.getClass()),
                "bidproject,entry,entry.projectsection,entry.sectionstatus");
        // The multi-section flag lives on the project, so the project is loaded again to read it.
        DynamicObject bidProjectF7 = (DynamicObject) myTender.get("bidproject");
        DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidProjectF7.getPkValue(),
                FormTypeConstants.getFormConstant("project", this.getClass()),
                "enablemultisection");
        Boolean enablemultisection = bidProject.getBoolean("enablemultisection");
        DynamicObjectCollection entryColll = myTender.getDynamicObjectCollection("entry");
        List<Map<String, String>> list = new ArrayList<>();
        // 查出所有的标段过滤条件
        Set<Long> set = new HashSet<>(16);
        for (int i = 0; i < entryColll.size(); i++) {
            Object projectSectionId = ((DynamicObject) entryColll.get(i)).get("projectsection_id");
            set.add(Long.parseLong(projectSectionId.toString()));
        }
        QFilter filter = new QFilter("id", "in", set);
        DynamicObject[] projectsection = BusinessDataServiceHelper.load(
                TenFormTypeConstants.getFormConstant("projectsection_f7", this.getClass()),
                "sectionname", new QFilter[]{filter});
        for (int i = 0; i < entryColll.size(); i++) {
            DynamicObject entry = (DynamicObject) entryColll.get(i);
            String projectSectionId = entry.get("projectsection_id").toString();
            //标段状态
            Object sectionStatus = entry.get("sectionstatus");
            //我的投标标段Id
            String pk = entry.getPkValue().toString();
            // Uninvited sections are left out, so callers only see sections the supplier can bid
            // on.
            if (!sectionStatus.equals("UNINVITED")) {
                // Each map holds the my-tender entry id, the project section id, the multi-section
                // flag and the section name. There is no "name" key when the section is not found.
                Map<String, String> map = new HashMap<>();
                map.put("id", pk);
                map.put("projectSectionId", projectSectionId);
                //是否启用新标段
                map.put("enablemultisection", enablemultisection.toString());
                for (int j = 0; j < projectsection.length; j++) {
                    String t = projectsection[j].getPkValue().toString();
                    if (t.equals(projectSectionId)) {
                        map.put("name", projectsection[j].getString("sectionname"));
                    }
                }
                list.add(map);
            }
        }
        return list;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Only the entry upload dialog is handled, and only when it returned data. Without a file
        // URL nothing is loaded and the view is not refreshed.
        if ("ten_entry_upload".equals(actionId) && closedCallBackEvent.getReturnData() != null) {
            Map<String, Object> map = (Map<String, Object>) closedCallBackEvent.getReturnData();
            String fileUrl = (String) map.get("fileUrl");
            String fileName = (String) map.get("fileName");
            if (StringUtils.isNotEmpty(fileUrl)) {
                this.loadXLSXFile(fileName, fileUrl);
                // The import writes into supplierdetail, so only that control needs to be
                // refreshed.
                this.getView().updateView("supplierdetail");
            }
        }
    }

}
