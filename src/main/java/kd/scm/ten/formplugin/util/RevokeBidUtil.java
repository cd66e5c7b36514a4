/*
 * Resets a supplier's submitted bid on an opening-review record so that the bid counts as
 * withdrawn or rolled back, and clears the matching quote data. saveUnSubmitBidOpenData drives the
 * flow. It picks the resp or bid family of entities from the review's entity type and gathers the
 * supplier ids to act on. It resolves the invited sections through getIdAndName, blanks the
 * matching supplier rows and price rows per section, and deletes active files through
 * removeAllFileBySupplier. When index is 0 it also returns the tender to pre-tendered and bumps
 * the bidding list's revoke counter before the review is saved and a tender record is written.
 */
package kd.scm.ten.formplugin.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.enums.MyTenderStatus;
import kd.scm.ten.common.constant.TenFormTypeConstants;
import kd.sdk.annotation.SdkDeprecated;

public class RevokeBidUtil {

    /**
     * Names the header, supplier-entry and supplier-detail fields that the revoke flow reads or
     * writes, joined into one comma-separated property string.
     */
    @SdkDeprecated
    public String selectString() {
        return "id,bidsection,bidsection.sectionname,supplierentry,supplierentry.supplier,"
                + "supplierentry.supplier_istender,supplierentry.supplier_tenderdate,"
                + "supplierentry.supplier_manager,"
                + "supplierentry.supplier_pricevat,supplierentry.supplier_tenderprice,"
                + "supplierentry.supplier_exceptvat,"
                + "supplierentry.supplier_rate,supplierentry.supplier_illustration,"
                + "supplierentry.supplier_isfrombackbid,supplierentry.supplier_workday,"
                + "supplierentry.supplier_ip,"
                + "supplierentry.supplier_taxrate,"
                + "supplierentry.supplier_revokebidnumber,"
                //表体，这里只增加了这几个字段（供应商、内容、项目、物料、数量、含税成交单价、含税成交总额、税率、总税额、未税成交总额、成本降低率）
                + "supplierdetail,supplierdetail.pursupplier,supplierdetail.purentrycontent,"
                + "supplierdetail.purentryproject,supplierdetail.materialid,"
                + "supplierdetail.materialdes,supplierdetail.qty,supplierdetail.inclutaxprice,"
                + "supplierdetail.inclutaxamount,"
                + "supplierdetail.taxrate,supplierdetail.taxamount,supplierdetail.excepttaxamount,"
                + "supplierdetail.costrate,"
                + "entitytypeid,tender,isillegalbid,tenderrecord";
    }

    /**
     * 保存数据
     * 同步更新数据
     * 1、投标状态->入围状态
     * 2、供应商的回退标志为true，记录当前供应商IP
     * 3、投标标投标状态置为无，价格相关信息清空
     *
     * @param data    投标清单
     * @param bidopen 开标复核
     * @param index   0：标记成未开标  1：开标复核回退
     */
    @SdkDeprecated
    public void saveUnSubmitBidOpenData(DynamicObject data, DynamicObject bidopen, DynamicObject supplier, int index) {
        // isResp selects the entity family for every later load, file delete and record write; it
        // is true only when the review's entity type equals rebm_bidopen.
        boolean isResp = false;
        Set<Object> supplierIdSet = new HashSet<>(16);
        String entitytypeid = bidopen.getString("entitytypeid");
        if (entitytypeid != null && entitytypeid.equals("rebm_bidopen")) {
            isResp = true;
            // In the resp case only the passed supplier is acted on; otherwise every supplier
            // mapped to the current user's business partner is.
            supplierIdSet.add(supplier.getPkValue());
        } else {
            // 获取当前用户对应的供应商id
            DynamicObject[] supplierByUser = SupplierUtil.getSupplierByUser();
            for (DynamicObject tempSupplier : supplierByUser) {
                supplierIdSet.add(tempSupplier.getPkValue());
            }
        }
        // list holds one map per tender entry that is not uninvited, and its name values decide
        // which sections have their supplier rows reset below.
        List<Map<String, String>> list = getIdAndName(data);
        QFilter filter1 = new QFilter("mytender.id", "=", data.getPkValue());
        QFilter filter2 = new QFilter("billstatus", "=", BillStatusEnum.SUBMIT.getVal());
        DynamicObject bidding = null;
        if (isResp) {
            // Only a bidding list still in submitted status is found; when none exists, bidding
            // stays null and the revoke counter is neither copied nor incremented.
            bidding = BusinessDataServiceHelper.loadSingleFromCache("resp_bidding", "revokebidnumber,billstatus", new QFilter[]{filter1, filter2});
        } else {
            bidding = BusinessDataServiceHelper.loadSingleFromCache("ten_bidding", "revokebidnumber,billstatus", new QFilter[]{filter1, filter2});
        }
        // 开标复核中的分投标报价维度
        DynamicObjectCollection bidsectioncoll = bidopen.getDynamicObjectCollection("bidsection");
        // 记录IP，判断非法投标
        String ip = IsIllegalBidUtil.getLoginIp();
        for (int i = 0; i < bidsectioncoll.size(); i++) {
            DynamicObject bidsection = bidsectioncoll.get(i);
            // 取供应商
            DynamicObjectCollection suppliereEntryColl = bidsection.getDynamicObjectCollection("supplierentry");
            for (int j = 0; j < suppliereEntryColl.size(); j++) {
                DynamicObject supplierentry = suppliereEntryColl.get(j);
                // 获取供应商
                DynamicObject supplier1 = (DynamicObject) supplierentry.get("supplier");
                // Rows for other suppliers on the same section are left untouched.
                if (supplierIdSet.contains(supplier1.getPkValue())) {
                    for (int k = 0; k < list.size(); k++) {
                        Map<String, String> map = list.get(k);
                        // A row is reset only when the section's name matches one of the tender's
                        // invited sections.
                        if (map.get("name").equals(bidsection.get("sectionname").toString())) {
                            supplierentry.set("supplier_istender", Boolean.FALSE);
                            // index为0时撤销次数+1
                            if (bidding != null) {
                                // The row takes the counter before the bidding list itself is
                                // incremented below, so both end with the same value. With
                                // revokebidnumber 2, index 0 writes 3 to the row and later saves 3
                                // on the list, while index 1 writes 2 and leaves the list unsaved.
                                if (index == 0) {
                                    supplierentry.set("supplier_revokebidnumber", bidding.getInt("revokebidnumber") + 1);
                                } else {
                                    supplierentry.set("supplier_revokebidnumber", bidding.getInt("revokebidnumber"));
                                }
                            }
                            // Tender date, manager and all price, rate, remark and workday fields
                            // are cleared, and supplier_isfrombackbid marks the row as coming from
                            // a rollback.
                            supplierentry.set("supplier_tenderdate", null);
                            supplierentry.set("supplier_isfrombackbid", Boolean.TRUE);
                            supplierentry.set("supplier_manager", null);
                            supplierentry.set("supplier_tenderprice", null);
                            supplierentry.set("supplier_taxrate", null);
                            supplierentry.set("supplier_rate", null);
                            supplierentry.set("supplier_illustration", null);
                            supplierentry.set("supplier_workday", null);
                            supplierentry.set("supplier_ip", ip);
                            supplierentry.set("supplier_pricevat", null);
                            supplierentry.set("supplier_exceptvat", null);
                            // The current user is recorded on the row as the one who performed the
                            // rollback.
                            supplierentry.set("tender", RequestContext.get().getCurrUserId());
                            // 判断是否非法投标
                            DynamicObject bidproject = data.getDynamicObject("bidproject");
                            // The tender-record entity matching isResp is checked for the
                            // supplier, project, section name and IP, and the resulting flag is
                            // stored on the row.
                            String entityName = isResp ? "rebm_tenderrecord" : "bid_tenderrecord";
                            boolean isIllegal = IsIllegalBidUtil.isIllegalBidInOpen((Long) supplier.getPkValue(),
                                    (Long) bidproject.getPkValue(), bidsection.getString("sectionname"), ip, entityName);
                            supplierentry.set("isillegalbid", isIllegal);
                        }
                    }
                }
            }
            // 获取供应商明细，清空信息
            DynamicObjectCollection supplierDetailColl = bidsection.getDynamicObjectCollection("supplierdetail");
            for (DynamicObject bidOpendDetail : supplierDetailColl) {
                DynamicObject purSupplier = bidOpendDetail.getDynamicObject("pursupplier");
                if (purSupplier != null && supplierIdSet.contains(purSupplier.getPkValue())) {
                    bidOpendDetail.set("inclutaxprice", null);
                    bidOpendDetail.set("inclutaxamount", null);
                    bidOpendDetail.set("taxrate", null);
                    bidOpendDetail.set("taxamount", null);
                    bidOpendDetail.set("excepttaxamount", null);
                    bidOpendDetail.set("costrate", null);
                }
            }
            //删除供应商对应的投标文件
            removeAllFileBySupplier(supplier.getPkValue(), bidsection.getPkValue(), isResp);
        }
        //如果是标记成未开标，更新投标状态及投标清单
        if (index == 0) {
            // When index is 1, the tender status and bidding list stay as they are, and only the
            // review and the tender record change.
            revokeUpdateMyTenderStatus(data, isResp);
            if (bidding != null) {
                bidding.set("revokebidnumber", bidding.getInt("revokebidnumber") + 1);
                //将投标清单的单据状态置为暂存状态
                bidding.set("billstatus", "A");
                // The bidding list is saved on its own here, while the review below is saved in
                // every case.
                SaveServiceHelper.save(new DynamicObject[]{bidding});
            }
        }
        // The review is saved only after all section loops, so the cleared rows and reset flags
        // persist together.
        SaveServiceHelper.save(new DynamicObject[]{bidopen});
        // 生成开标复核回退记录
        TenderRecordUtil.createTenderRecordData(data, isResp ? "rebm" : "bid", false, list, bidopen.getPkValue());
    }

    //撤销之后更新投标登记-自己的实体类型中对应的投标状态
    private void revokeUpdateMyTenderStatus(DynamicObject mytender, boolean isResp) {
        // Reloads the tender from the resp or ten entity, so the status change is written to the
        // loaded record rather than to the passed object.
        String entityName = "ten_mytender";
        if (isResp) {
            entityName = "resp_mytender";
        }

        DynamicObject myTenderObject = BusinessDataServiceHelper.loadSingle(mytender.getPkValue(), entityName,
                "bidproject,tenderstatus,entry,entry.projectsection,entry.sectionstatus");

        // The header always goes to pre-tendered; section entries follow unless they are
        // uninvited, so uninvited sections keep that status.
        myTenderObject.set("tenderstatus", MyTenderStatus.PRETENDERED);

        for (DynamicObject myTenderEntry : myTenderObject.getDynamicObjectCollection("entry")) {
            if (!MyTenderStatus.UNINVITED.getValue().equals(myTenderEntry.getString("sectionstatus"))) {
                myTenderEntry.set("sectionstatus", MyTenderStatus.PRETENDERED);
            }
        }

        // Persists the header status and the entry statuses in one update.
        SaveServiceHelper.update(myTenderObject);
    }

    /**
     * Builds one map per tender entry whose status is not UNINVITED, with the keys id (the entry
     * pk), projectSectionId, enablemultisection (the project's flag as text) and name. Section
     * names are loaded in one query over all entry section ids and matched by string id, so a map
     * gets no name key when no section matches. For example, an entry for section 55, where
     * section 55 is named Lot A, yields a map whose name is Lot A.
     */
    private List<Map<String, String>> getIdAndName(DynamicObject myTender) {
        DynamicObject bidProjectF7 = (DynamicObject) myTender.get("bidproject");
        DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidProjectF7.getPkValue(),
                FormTypeConstants.getFormConstant("project", getClass()), "enablemultisection");
        Boolean enablemultisection = bidProject.getBoolean("enablemultisection");

        DynamicObjectCollection entryColll = myTender.getDynamicObjectCollection("entry");
        List<Map<String, String>> list = new ArrayList<>();
        // 查询条件，查询报名包名称
        Set<Long> set = new HashSet<>(16);
        for (int i = 0; i < entryColll.size(); i++) {
            Object projectSectionId = entryColll.get(i).get("projectsection_id");
            set.add(Long.parseLong(projectSectionId.toString()));
        }
        QFilter filter = new QFilter("id", "in", set);
        DynamicObject[] projectsection = BusinessDataServiceHelper
                .load(TenFormTypeConstants.getFormConstant("projectsection_f7", getClass()),
                        "sectionname", new QFilter[]{filter});
        // 构建数据
        for (int i = 0; i < entryColll.size(); i++) {
            DynamicObject entry = entryColll.get(i);
            String projectSectionId = entry.getString("projectsection_id");
            Object sectionStatus = entry.get("sectionstatus");
            String pk = entry.getPkValue().toString();
            // Entries whose status is the literal UNINVITED are left out of the result, so the
            // caller never resets their sections.
            if (!sectionStatus.equals("UNINVITED")) {
                Map<String, String> map = new HashMap<>();
                map.put("id", pk);
                map.put("projectSectionId", projectSectionId);
                map.put("enablemultisection", enablemultisection.toString());
                for (int j = 0; j < projectsection.length; j++) {
                    String tempId = projectsection[j].getPkValue().toString();
                    // Ids are compared as strings because the entry's id comes from getString and
                    // the loaded pk is converted with toString.
                    if (tempId.equals(projectSectionId)) {
                        map.put("name", projectsection[j].getString("sectionname"));
                    }
                }
                list.add(map);
            }
        }
        return list;
    }

    /**
     * 删除供应商在该标段下状态为启用的报名文件
     */
    @SdkDeprecated
    public void removeAllFileBySupplier(Object supplierId, Object sectionId, boolean isResp) {
        String entityName = "bid_supplier_file";
        List<Long> array = new ArrayList<>();
        if (isResp) {
            entityName = "rebm_supplier_file";
            array.add(Long.parseLong(supplierId.toString()));
        } else {
            Set<String> pkSet = SupplierUtil.getSupplierPkSet();
            array = pkSet.stream().map(item -> Long.parseLong(item)).collect(Collectors.toList());
        }
        // 该品目的报名文件信息 --启用  状态下
        QFilter filter = new QFilter("supplierid", "in", array);
        QFilter filter1 = new QFilter("sectionid", "=", sectionId);
        QFilter filter2 = new QFilter("status", "=", "A");
        DynamicObject[] supplierFiles = BusinessDataServiceHelper.load(
                entityName, "id", new QFilter[]{filter, filter1, filter2});
        // The delete is skipped when nothing matches, and the entity type is taken from the first
        // loaded file because all the files come from one entity.
        if (supplierFiles.length > 0) {
            Object[] idArr = Arrays.stream(supplierFiles).map(DataEntityBase::getPkValue).toArray();
            DeleteServiceHelper.delete(supplierFiles[0].getDataEntityType(), idArr);
        }
    }

    /**
     * 获取系统参数
     *
     * @param appNumber 应用编码
     * @param orgId     组织ID
     * @param enable    参数名
     * @return 是否启用
     */
    @SdkDeprecated
    public static boolean getSystemParameter(String appNumber, Long orgId, String enable) {
        if (orgId == 0L) {
            return false;
        }
        String appId = BizAppServiceHelp.getAppIdByAppNumber(appNumber);
        AppParam appParam = new AppParam(appId, "02", orgId, 0L);
        Object obj = SystemParamServiceHelper.loadAppParameterFromCache(appParam, enable);
        if (obj != null) {
            return (Boolean) obj;
        }
        return false;
    }
}
