/*
 * Withdraws a supplier's submitted bid and sends the related data back to draft. revokeBid works
 * out the app from the project's entity type, resets the current-round tendered sections, and,
 * only when the project has a bid open in status D or A, calls revokeBidOpenData, then
 * revokeUpdateMyTenderStatus, then saves the online bid. After that it writes a tender record and
 * sends the withdrawal message. revokeBidOpenData clears the supplier's entries and amounts on the
 * bid opens and resets the online bid details. removeAllFileBySupplier is separate and deletes a
 * supplier's draft files for given sections.
 */
package kd.scm.ten.formplugin.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.enums.MyTenderStatus;
import kd.scm.ten.common.util.AppIdUtil;
import kd.scm.ten.common.util.CommonUtil;

public class BidRevokeUtil {

    /**
     * 撤标
     *
     * @param onlineBidEntity 投标单
     */
    public static synchronized void revokeBid(DynamicObject onlineBidEntity) {
        // The app id is the prefix of the project's entity type, e.g. "rebm_project" gives "rebm".
        // The project is then reloaded in full from that app's project form.
        DynamicObject bidProject = onlineBidEntity.getDynamicObject("bidproject");
        String appId = bidProject.getString("entitytypeid").split("_")[0];
        bidProject = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), appId + "_project");
        // If the project cannot be loaded, nothing is changed.
        if (bidProject != null) {
            Object orgPk = bidProject.getDynamicObject("org").getPkValue();
            DynamicObject supplier = null;
            // The supplier comes from the org for "bid" and from the response logic for "rebm";
            // any other app id leaves it null.
            if("bid".equals(appId)){
                supplier = SupplierUtil.getSupplierByOrg(bidProject.getPkValue(), orgPk);
            }else if("rebm".equals(appId)){
                //rebm 按响应逻辑获取供应商
                supplier = SupplierUtil.getRESMSupplier();
            }

            // tenAppId selects the online bid detail and my tender forms, while appId selects the
            // project and bid open forms.
            String tenAppId = AppIdUtil.getTenAppId(appId);
            List<String> currentSectionList = new ArrayList<>();
            DynamicObjectCollection sectionEntryCol = onlineBidEntity.getDynamicObjectCollection("sectionentry");
            for (DynamicObject sectionEntry : sectionEntryCol) {
                String sectionStatus = sectionEntry.getString("sectionstatus");
                String sectionName = sectionEntry.getString("sectionname");
                Boolean currentRoundFlag = sectionEntry.getBoolean("currentroundflag");
                // Only sections that are in the current round and in TENDERED status are reset and
                // collected. The change stays in memory until the save below, which only runs when
                // a bid open exists.
                if (currentRoundFlag && MyTenderStatus.TENDERED.getValue().equals(sectionStatus)) {
                    sectionEntry.set("sectionstatus", MyTenderStatus.PRETENDERED.getValue());
                    currentSectionList.add(sectionName);
                }
            }
            String onlineBidDetailFormId = tenAppId + "_online_bid_detail";
            // Details are limited to this online bid and the section names just collected.
            DynamicObject[] onlineBidDetailArray = BusinessDataServiceHelper.load(onlineBidDetailFormId,
                    CommonUtil.getAllSelectProperties(onlineBidDetailFormId),
                    new QFilter[]{new QFilter("onlinebidid", "=", onlineBidEntity.getPkValue()),
                            new QFilter("sectionname", "in", currentSectionList)});

            String bidOpenFormId = appId + "_bidopen";
            // 当前投招项目对应的开标单，其单据状态为 暂存 数据A/已提交 数据D
            DynamicObject[] bidOpenArray = BusinessDataServiceHelper.load(bidOpenFormId,
                    CommonUtil.getAllSelectProperties(bidOpenFormId),
                    new QFilter[]{new QFilter("bidproject", "=", bidProject.getPkValue()),
                            new QFilter("billstatus", "in", new String[]{"D", "A"})});
            // With no matching bid open, none of the in-memory changes are saved, and no record or
            // message is produced.
            if (bidOpenArray != null && bidOpenArray.length > 0) {
                // The bid opens and details are saved here first, then my tender, then the online
                // bid itself.
                revokeBidOpenData(appId, onlineBidEntity, onlineBidDetailArray, bidOpenArray, supplier, bidProject);

                // 还原 我的投标 上 当前标段的状态
                revokeUpdateMyTenderStatus(tenAppId, onlineBidEntity, currentSectionList);

                // 更新投标单 撤标次数 +1
                int revokeBidNumber = onlineBidEntity.getInt("revokebidnumber");
                // The bid-open supplier entries already hold this raised count (revokeBidOpenData).
                onlineBidEntity.set("revokebidnumber", revokeBidNumber + 1);
                // 单据状态改为暂存，投标状态改为待投标
                onlineBidEntity.set("billstatus", BillStatusEnum.SAVE.getVal());
                onlineBidEntity.set("tenderstatus", MyTenderStatus.PRETENDERED.getValue());
                // The bid date is cleared along with the status reset.
                onlineBidEntity.set("biddate", null);
                SaveServiceHelper.save(new DynamicObject[]{onlineBidEntity});

                // 生成撤标记录
                TenderRecordUtil.createTenderRecordDataV2(onlineBidEntity, appId, false, currentSectionList, bidOpenArray);

                // 发送撤标消息
                BidMessageUtil.sendRevokeBidMessage(appId, onlineBidEntity, bidProject, bidOpenArray[0], supplier);
            }
        }
    }

    /**
     * 清空开标单中该供应商的投标数据
     */
    public static void revokeBidOpenData(String bidAppId, DynamicObject onlineBid,
                                         DynamicObject[] onlineBidDetailArray, DynamicObject[] bidOpenArray, DynamicObject supplier, DynamicObject bidProject) {
        // The map is keyed by section name; a later detail with the same name replaces an earlier
        // one.
        HashMap<String, DynamicObject> onlineBidDetailMap = new HashMap<>();
        // 构造 sectionname--onlineBidDetail 映射
        for (DynamicObject onlineBidDetail : onlineBidDetailArray) {
            // Each detail is reset to SAVE and PRETENDERED here, but it is only persisted by the
            // save at the end.
            onlineBidDetail.set("billstatus", BillStatusEnum.SAVE.getVal());
            onlineBidDetail.set("sectionstatus", MyTenderStatus.PRETENDERED.getValue());
            String sectionName = onlineBidDetail.getString("sectionname");
            onlineBidDetailMap.put(sectionName, onlineBidDetail);
        }

        boolean isIllegal = false;
        for (DynamicObject bidOpen : bidOpenArray) {
            DynamicObjectCollection bidSectionColl = bidOpen.getDynamicObjectCollection("bidsection");
            for (int i = 0; i < bidSectionColl.size(); i++) {
                DynamicObject bidSection = bidSectionColl.get(i);
                String sectionName = bidSection.getString("sectionname");
                DynamicObjectCollection supplierEntryColl = bidSection.getDynamicObjectCollection("supplierentry");
                for (int j = 0; j < supplierEntryColl.size(); j++) {
                    DynamicObject supplierEntry = supplierEntryColl.get(j);
                    DynamicObject bidOpenSupplier = supplierEntry.getDynamicObject("supplier");
                    DynamicObject onlineBidDetail = onlineBidDetailMap.get(sectionName);
                    // A supplier entry is cleared only in sections that have a detail, and only
                    // when the supplier ids match as strings.
                    if (onlineBidDetail != null && bidOpenSupplier.getPkValue().toString().equals(supplier.getPkValue().toString())) {
                        supplierEntry.set("supplier_istender", Boolean.FALSE);
                        // The count written is the online bid's current value plus one, read
                        // before revokeBid raises that value.
                        supplierEntry.set("supplier_revokebidnumber", onlineBid.getInt("revokebidnumber") + 1);
                        supplierEntry.set("supplier_tenderdate", null);
                        supplierEntry.set("supplier_isfrombackbid", Boolean.TRUE);
                        supplierEntry.set("supplier_manager", null);
                        supplierEntry.set("supplier_tenderprice", null);
                        supplierEntry.set("supplier_taxrate", null);
                        supplierEntry.set("supplier_rate", null);
                        supplierEntry.set("supplier_illustration", null);
                        supplierEntry.set("supplier_workday", null);
                        // The login IP and the current user are recorded as the ones who made the
                        // withdrawal.
                        supplierEntry.set("supplier_ip", IsIllegalBidUtil.getLoginIp());
                        supplierEntry.set("supplier_pricevat", null);
                        supplierEntry.set("supplier_exceptvat", null);
                        // 清空附件
                        supplierEntry.getDynamicObjectCollection("supplier_techattach").clear();
                        supplierEntry.getDynamicObjectCollection("supplier_comattach").clear();
                        supplierEntry.getDynamicObjectCollection("supplier_tenattach").clear();
                        supplierEntry.getDynamicObjectCollection("supplier_otherattach").clear();

                        supplierEntry.set("tender", RequestContext.get().getCurrUserId());
                        String entityName = "bid".equals(bidAppId) ? "bid_tenderrecord" : "rebm_tenderrecord";
                        // The casts need both primary keys to be Long. The illegal-bid check runs
                        // once for each matching entry.
                        isIllegal = IsIllegalBidUtil.isIllegalBidInOpen((Long) supplier.getPkValue(), (Long) bidProject.getPkValue(), bidSection.getString("sectionname"), RequestContext.get().getLoginIP(), entityName);
                        supplierEntry.set("isillegalbid", isIllegal);
                    }
                }

                //撤标后清除开标明细-投标金额
                DynamicObjectCollection supplierDetailColl = bidSection.getDynamicObjectCollection("supplierdetail");
                for (DynamicObject bidOpendDetail : supplierDetailColl) {
                    if (bidOpendDetail == null) continue;
                    DynamicObject purSupplier = bidOpendDetail.getDynamicObject("pursupplier");
                    if (bidOpendDetail != null && purSupplier != null && supplier != null &&
                            StringUtils.equals(supplier.getPkValue().toString(), purSupplier.getPkValue().toString())) {
                        bidOpendDetail.set("inclutaxprice", null);
                        bidOpendDetail.set("inclutaxamount", null);
                        bidOpendDetail.set("taxrate", null);
                        bidOpendDetail.set("taxamount", null);
                        bidOpendDetail.set("excepttaxamount", null);
                        bidOpendDetail.set("costrate", null);
                    }
                }
            }
        }

        // The bid opens are saved before the details, in one call for each group.
        SaveServiceHelper.save(bidOpenArray);
        SaveServiceHelper.save(onlineBidDetailArray);
    }

    /**
     * 撤标后更新我的投标单据中标记信息
     * @param appId
     * @param onlineBidData  投标单
     * @param currentSectionList    当前轮次标段
     */
    public static void revokeUpdateMyTenderStatus(String appId, DynamicObject onlineBidData, List<String> currentSectionList) {
        // 获取我的投标
        DynamicObject myTender = onlineBidData.getDynamicObject("mytender");
        // 获取我的投标的标段（多轮投标下，只有当前轮次需要更新为撤标状态）
        DynamicObject[] onlineBidDetailArray = BusinessDataServiceHelper.load(appId + "_online_bid_detail", "supplier,sectionname",
                new QFilter[]{new QFilter("onlinebidid", "=", onlineBidData.getPkValue()),
                        new QFilter("sectionname", "in", currentSectionList)});
        // This holds only names that have a detail, so it can be shorter than currentSectionList.
        List<String> sectionNameList = new ArrayList<>(16);
        // 取投标单上 当前轮次标段名
        for (DynamicObject onlineBidDetail : onlineBidDetailArray) {
            sectionNameList.add(onlineBidDetail.getString("sectionname"));
        }
        // Only the header status, the date and the entry fields are loaded for the update.
        DynamicObject myTenderObject = BusinessDataServiceHelper.loadSingle(myTender.getPkValue(), appId + "_mytender",
                "bidproject,tenderstatus,biddingdate,entry,entry.projectsection,entry.sectionname,entry.sectionstatus");

        DynamicObjectCollection myTenderSectionEntryCol = myTenderObject.getDynamicObjectCollection("entry");
        for (DynamicObject myTenderEntry : myTenderSectionEntryCol) {
            String sectionName = myTenderEntry.getString("sectionname");
            // 若标段在当前轮次中，则更新标记信息
            if (sectionNameList.contains(sectionName)) {
                // Only entries for the reset sections change; the header status and date below are
                // reset whatever the entries hold.
                myTenderEntry.set("sectionstatus", MyTenderStatus.PRETENDERED);
            }
        }
        myTenderObject.set("tenderstatus", MyTenderStatus.PRETENDERED);
        myTenderObject.set("biddingdate", null);
        SaveServiceHelper.save(new DynamicObject[]{myTenderObject});
    }


    /**
     * 清除指定供应商对应符合性文件（暂存）
     *
     * @param supplierId 供应商id
     * @param sectionIdList 标段id
     * @param isResp 是否响应
     */
    public static void removeAllFileBySupplier(Object supplierId,List<Object> sectionIdList,boolean isResp){
        String entityName = "bid_supplier_file";
        // The response flag switches the file entity from bid to rebm.
        if(isResp){
            entityName = "rebm_supplier_file";
        }
        QFilter filter = new QFilter("supplierid","=",supplierId);
        QFilter filter1 = new QFilter("sectionid","in",sectionIdList);
        // Only files in status "A" for this supplier and these sections are deleted.
        QFilter filter2 = new QFilter("status","=","A");
        DynamicObject[] supplierFiles = BusinessDataServiceHelper.load(entityName,"id",new QFilter[]{filter,filter1,filter2});
        // If nothing matches, no delete call is made.
        if(supplierFiles.length>0){
            Object[] idArr = Arrays.stream(supplierFiles).map(DataEntityBase::getPkValue).toArray();
            // The entity type is taken from the first loaded row; all rows come from the same
            // entity.
            DeleteServiceHelper.delete(supplierFiles[0].getDataEntityType(),idArr);
        }
    }
}
