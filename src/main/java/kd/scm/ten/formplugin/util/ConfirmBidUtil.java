/*
 * Confirms an online bid by moving the current round's pending sections to tendered. It then
 * writes the bidder's prices, detail lines and attachments into every active bid-opening bill of
 * the project, saves all records, updates the "my tender" record, creates tender history and
 * notifies project members. confirmBid drives the flow: it collects the section names, loads the
 * matching bid detail records and bid-open bills, and calls saveBidOpenData. saveBidOpenData
 * builds an attachment map keyed by primary key plus a suffix and a map of maintainable suppliers,
 * calls setBidOpenData, then saves. On any exception it puts the statuses back and rethrows.
 * createKey gives the shared match key between bill detail lines and bid detail lines.
 */
package kd.scm.ten.formplugin.util;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.enums.MyTenderStatus;
import kd.scm.bid.common.util.MessageCenterHelper;
import kd.scm.bid.common.util.MessageChannelUtil;
import kd.scm.ten.common.util.AppIdUtil;
import kd.scm.ten.common.util.CommonUtil;

/**
 * 投标反写业务处理
 */
public class ConfirmBidUtil {
    /**
     * These suffixes are added to a bid detail primary key to form fileMap keys, so the technical,
     * business and other attachments of one detail record do not overwrite each other;
     * setBidOpenData reads them back with the same suffixes.
     */
    private static final String TECH_SUFFIX = "_tech";
    private static final String BUS_SUFFIX = "_bus";
    private static final String OTHER_SUFFIX = "_other";

    /**
     * 投标反写处理
     *
     * @param onlineBidData ten_online_bid
     */
    public synchronized void confirmBid(DynamicObject onlineBidData) {
        BizLog.log(ResManager.loadKDString("投标反写数据开始", "ConfirmBidUtil_7", "scm-ten-formplugin"));

        DynamicObject bidProject = onlineBidData.getDynamicObject("bidproject");
        // The app id is the text before the first underscore of the project's entity type; for
        // example "rebm_project" gives "rebm". It then selects the project form, the supplier
        // lookup, the bid-open form, the tender record form and the message scene.
        String appId = bidProject.getString("entitytypeid").split("_")[0];
        // The project is reloaded in full because sendMessageToMember later reads its memberentity
        // collection.
        bidProject = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), appId + "_project");
        List<String> currentSectionList = new ArrayList<>();
        DynamicObjectCollection sectionEntryCol = onlineBidData.getDynamicObjectCollection("sectionentry");
        //标段需要更新为已响应
        for (DynamicObject sectionEntry : sectionEntryCol) {
            String sectionStatus = sectionEntry.getString("sectionstatus");
            Boolean currentRoundFlag = sectionEntry.getBoolean("currentroundflag");
            // Only sections flagged for the current round and still pre-tendered change and are
            // collected; other sections keep their status and are left out of every later query,
            // save and rollback.
            if (currentRoundFlag && MyTenderStatus.PRETENDERED.getValue().equals(sectionStatus)) {
                sectionEntry.set("sectionstatus", MyTenderStatus.TENDERED.getValue());
                currentSectionList.add(sectionEntry.getString("sectionname"));
            }
        }

        BizLog.log(ResManager.loadKDString("投标反写标段信息：", "ConfirmBidUtil_8", "scm-ten-formplugin") + JSON.toJSONString(currentSectionList));

        // An empty list means no section entry was changed, so nothing is loaded, saved or sent.
        if (!CollectionUtils.isEmpty(currentSectionList)) {
            DynamicObject supplier = null;
            // The supplier is resolved only for "bid" and "rebm"; any other app id leaves it null.
            // For "rebm" it becomes the single entry of supplierMap, and in both cases it is
            // written as pursupplier on new bill detail lines.
            if ("bid".equals(appId)) {
                supplier = SupplierUtil.getSupplier();
            } else if ("rebm".equals(appId)) {
                supplier = SupplierUtil.getRESMSupplier();
            }

            String tenAppId = AppIdUtil.getTenAppId(appId);

            String onlineBidDetailFormId = tenAppId + "_online_bid_detail";
            // Detail records are fetched by the online bid primary key and the collected section
            // names. saveBidOpenData keys them by section name, so if two records share a section,
            // the later one in the array replaces the earlier one in that map.
            DynamicObject[] onlineBidDetailArray = BusinessDataServiceHelper.load(onlineBidDetailFormId,
                    CommonUtil.getAllSelectProperties(onlineBidDetailFormId),
                    new QFilter[]{
                            new QFilter("onlinebidid", "=", onlineBidData.getPkValue()),
                            new QFilter("sectionname", "in", currentSectionList),
                    });//查询所有所需标段本供应商的投标信息详情

            String bidOpenFormId = appId + "_bidopen";
            // Bills whose billstatus is one of the three listed values are excluded, and the rest
            // are sorted oldest first; element 0, the earliest bill, is the one the notification
            // points to.
            DynamicObject[] bidOpenArray = BusinessDataServiceHelper.load(bidOpenFormId, CommonUtil.getAllSelectProperties(bidOpenFormId), new QFilter[]{
                    new QFilter("bidproject", "=", bidProject.getPkValue()),
                    new QFilter("billstatus", "not in", new String[]{"X", "XX", "J"})
            }, "createtime asc");//查询项目中所有正常的开标信息

            // A project without an active bid-open bill aborts here; at this point the section
            // status changes exist only in memory and nothing has been saved.
            if (bidOpenArray == null || bidOpenArray.length == 0) {
                throw new KDBizException(ResManager.loadKDString("未找到开标数据，数据异常。", "ConfirmBidUtil_5", "scm-ten-formplugin"));
            }
            // Saving and the rollback on failure both happen inside this call; if it throws, the
            // message below is not sent.
            saveBidOpenData(appId, onlineBidData, supplier, currentSectionList, onlineBidDetailArray, bidOpenArray);

            sendMessageToMember(appId, onlineBidData, bidOpenArray[0], bidProject);
            BizLog.log(ResManager.loadKDString("投标发送信息成功：","ConfirmBidUtil_9", "scm-ten-formplugin")+onlineBidData.getPkValue());
        }
    }

    /**
     * 投标反写开标单
     * @param appId 应用标识
     * @param onlineBidData 在线投标
     * @param currentSectionList 标段信息
     * @param onlineBidDetailArray 投标信息详情
     * @param bidOpenArray 开标信息
     */
    public void saveBidOpenData(String appId, DynamicObject onlineBidData, DynamicObject supplier, List<String> currentSectionList, DynamicObject[] onlineBidDetailArray, DynamicObject[] bidOpenArray) {
        // Keys are supplier primary keys; setBidOpenData treats a bill entry as the bidder's own
        // only when its supplier key is present here.
        Map<Object, DynamicObject> supplierMap = new HashMap(16); // 缓存所有需要反写的供应商，id为key，对象为value
        HashMap<String, DynamicObject> onlineBidDetailMap = new HashMap<>(16);
        List<Object> onlineBidDetailPkList = new ArrayList<>();
        List<Object> allBidOpenSectionIdList = new ArrayList<>();

        // Every step up to the tender history is inside this try, so a failure in any load, save
        // or status update lands in the revert block below.
        try {

            // 2 在线投标单数据打招标标签
            for (DynamicObject onlineBidDetail : onlineBidDetailArray) {
                String sectionName = onlineBidDetail.getString("sectionname");
                // Section name is the join key between these detail records and the section
                // entries of the bid-open bills.
                onlineBidDetailMap.put(sectionName, onlineBidDetail);
                // The primary keys gathered here drive the three batch attachment queries below.
                onlineBidDetailPkList.add(onlineBidDetail.getPkValue());
                // 标记为正常数据
                onlineBidDetail.set("onlinebidid", onlineBidData.getPkValue());
                onlineBidDetail.set("sectionstatus", MyTenderStatus.TENDERED.getValue());
                // These values are only set in memory here and are saved after the bid-open bills.
                onlineBidDetail.set("billstatus", BillStatusEnum.SUBMIT.getVal());
            }

            // 3 查询附件数据
            String onlineBidDetailFormId = AppIdUtil.getTenAppId(appId) + "_online_bid_detail";
            HashMap<String, List<Map<String, Object>>> fileMap = new HashMap<>(5);
            // Invitation attachments belong to the head bill and are stored under its bare primary
            // key text without a suffix; setBidOpenData looks them up with the same text.
            List<Map<String, Object>> inviteFileList = AttachmentServiceHelper.getAttachments(AppIdUtil.getTenAppId(appId) + "_online_bid", onlineBidData.getPkValue(), "inviteattachment", false);
            if (!CollectionUtils.isEmpty(inviteFileList)) {
                fileMap.put(onlineBidData.getPkValue().toString(), inviteFileList);
            }

            // 投标单附件缓存
            Map<String, List<Map<String, Object>>> techFileMap = AttachmentServiceHelper.getAttachments(onlineBidDetailFormId, onlineBidDetailPkList.toArray(), "techattachment", false);
            if (!CollectionUtils.isEmpty(techFileMap)) {
                for (Map.Entry<String, List<Map<String, Object>>> techFileMapData : techFileMap.entrySet()) {
                    List<Map<String, Object>> fileList = techFileMapData.getValue();
                    if (!CollectionUtils.isEmpty(fileList)) {
                        fileMap.put(techFileMapData.getKey() + TECH_SUFFIX, fileList);
                    }
                }
            }

            // Same pattern as the technical files, but with BUS_SUFFIX; these are later copied to
            // the bill's commercial attachment field.
            Map<String, List<Map<String, Object>>> busFileMap = AttachmentServiceHelper.getAttachments(onlineBidDetailFormId, onlineBidDetailPkList.toArray(), "busattachment", false);
            if (!CollectionUtils.isEmpty(busFileMap)) {
                for (Map.Entry<String, List<Map<String, Object>>> busFileMapData : busFileMap.entrySet()) {
                    List<Map<String, Object>> fileList = busFileMapData.getValue();
                    if (!CollectionUtils.isEmpty(fileList)) {
                        fileMap.put(busFileMapData.getKey() + BUS_SUFFIX, fileList);
                    }
                }
            }

            Map<String, List<Map<String, Object>>> otherFileMap = AttachmentServiceHelper.getAttachments(onlineBidDetailFormId, onlineBidDetailPkList.toArray(), "otherattachment", false);
            if (!CollectionUtils.isEmpty(otherFileMap)) {
                for (Map.Entry<String, List<Map<String, Object>>> otherFileMapData : otherFileMap.entrySet()) {
                    List<Map<String, Object>> fileList = otherFileMapData.getValue();
                    if (!CollectionUtils.isEmpty(fileList)) {
                        fileMap.put(otherFileMapData.getKey() + OTHER_SUFFIX, fileList);
                    }
                }
            }

            // 4 查询所有用户可以维护的供应商信息
            if("bid".equals(appId)){
                DynamicObject[] supplierByUser = SupplierUtil.getSupplierByUser();
                for (DynamicObject tempSupplier : supplierByUser) {
                    supplierMap.put(tempSupplier.getPkValue(), tempSupplier);
                }
            }else if("rebm".equals(appId)){
                supplierMap.put(supplier.getPkValue(), supplier);
            }

            // 5 投标信息设置到开标单中
            setBidOpenData(appId, onlineBidData, onlineBidDetailMap, fileMap, bidOpenArray, supplierMap, supplier, allBidOpenSectionIdList);

            // 6 保存开标数据
            SaveServiceHelper.save(bidOpenArray);
            BizLog.log(ResManager.loadKDString("投标反写--开标单成功！","ConfirmBidUtil_10", "scm-ten-formplugin"));

            SaveServiceHelper.save(onlineBidDetailArray);

            //在线投标更新投标状态
            onlineBidData.set("tenderstatus", MyTenderStatus.TENDERED.getValue());
            onlineBidData.set("biddate", new Date());
            // The head bill is saved with tendered status and the current time as bid date.
            SaveServiceHelper.save(new DynamicObject[]{onlineBidData});

            // 7 我的投标单数据打招标标签
            updateMyTenderStatus(onlineBidData, currentSectionList, MyTenderStatus.TENDERED);

            // 8 创建投标历史记录
            TenderRecordUtil.createTenderRecordDataV2(onlineBidData, appId, true, currentSectionList, bidOpenArray);
        } catch (Exception e) {
            // 当投标保存失败，回退原单据数据
            onlineBidData.set("tenderstatus", MyTenderStatus.PRETENDERED.getValue());
            onlineBidData.set("billstatus", BillStatusEnum.SAVE.getVal());
            onlineBidData.set("biddate", null);
            for (DynamicObject sectionEntry : onlineBidData.getDynamicObjectCollection("sectionentry")) {
                // The same test as in confirmBid, current round and in the collected list, picks
                // the section entries to reset, so sections outside this submission are not
                // touched.
                if (sectionEntry.getBoolean("currentroundflag") && currentSectionList.contains(sectionEntry.getString("sectionname"))) {
                    sectionEntry.set("sectionstatus", MyTenderStatus.PRETENDERED.getValue());
                }
            }
            SaveServiceHelper.save(new DynamicObject[]{onlineBidData});

            for (DynamicObject onlineBidDetail : onlineBidDetailArray) {
                onlineBidDetail.set("onlinebidid", onlineBidData.getPkValue());
                onlineBidDetail.set("sectionstatus", MyTenderStatus.PRETENDERED.getValue());
                onlineBidDetail.set("billstatus", BillStatusEnum.SAVE.getVal());
            }
            SaveServiceHelper.save(onlineBidDetailArray);
            // Called with PRETENDERED, which also clears the my-tender bidding date.
            updateMyTenderStatus(onlineBidData, currentSectionList, MyTenderStatus.PRETENDERED);
            // 回退成功后，向外抛出异常
            throw new KDBizException(ResManager.loadKDString("投标反写数据失败，数据回滚成功，请退出后重试。异常信息：", "ConfirmBidUtil_6", "scm-ten-formplugin") + e.getMessage());
        }
    }


    /**
     * 投标反写开标单
     *
     * @param onlineBid            ten_online_bid单据对象
     * @param onlineBidDetailMap   本家供应商的投标单中标段信息
     * @param fileMap              投标文件
     * @param bidOpenArray         开标单
     * @param supplierMap          用户可以维护的所有供应商信息
     * @param bidOpenSectionIdList 开标单标段主键集合
     */
    public void setBidOpenData(String appId, DynamicObject onlineBid, HashMap<String, DynamicObject> onlineBidDetailMap, HashMap<String, List<Map<String, Object>>> fileMap, DynamicObject[] bidOpenArray, Map<Object, DynamicObject> supplierMap, DynamicObject supplier, List<Object> bidOpenSectionIdList) {
        // 登陆IP地址
        String ip = IsIllegalBidUtil.getLoginIp();
        // 缓存开标单覆盖的所有投标详情，保证不漏投标详情
        HashMap<String, DynamicObject> bidOpenDetailMap = new HashMap<>();
        for (DynamicObject bidOpen : bidOpenArray) {
            // The key cache is emptied for each bill, so detail lines are only ever matched within
            // the bill being processed.
            bidOpenDetailMap.clear();
            BizLog.log(ResManager.loadKDString("投标反写开标单id：","ConfirmBidUtil_11", "scm-ten-formplugin")+bidOpen.getPkValue());
            // 开标单标段信息
            DynamicObjectCollection bidSectionColl = bidOpen.getDynamicObjectCollection("bidsection");
            // The first pass fills the supplier summary entries of each bill section from the bid
            // detail record of the same section name.
            for (int i = 0; i < bidSectionColl.size(); i++) {
                // 标段
                DynamicObject bidSection = bidSectionColl.get(i);
                String sectionName = bidSection.getString("sectionname");
                // 开标单标段投标供应商信息
                DynamicObjectCollection supplierEntryColl = bidSection.getDynamicObjectCollection("supplierentry");
                for (int j = 0; j < supplierEntryColl.size(); j++) {
                    DynamicObject supplierEntry = supplierEntryColl.get(j);
                    DynamicObject bidOpenSupplier = supplierEntry.getDynamicObject("supplier");
                    // 判断当前供应商是否属于用户可维护的供应商
                    boolean flag = supplierMap.containsKey(bidOpenSupplier.getPkValue());
                    // 当前供应商在投标单中是否有对应的标段信息
                    DynamicObject onlineBidDetail = onlineBidDetailMap.get(sectionName);
                    // 满足条件的投票信息
                    if (flag && onlineBidDetail != null) {
                        // 标段
                        bidOpenSectionIdList.add(bidSection.getPkValue());
                        supplierEntry.set("supplier_istender", Boolean.TRUE);// 是否投标
                        supplierEntry.set("supplier_tenderdate", new Date());// 投标日期
                        // 从投标单反写到开标单的投标信息设置为true,标记为投标单信息
                        supplierEntry.set("supplier_isfrombackbid", Boolean.TRUE);
                        // The revoke count comes from the head bill, not from the section detail
                        // record.
                        supplierEntry.set("supplier_revokebidnumber", onlineBid.getInt("revokebidnumber"));
                        //项目经理
                        supplierEntry.set("supplier_manager", onlineBidDetail.get("projectmanage"));
                        //投标总价
                        supplierEntry.set("supplier_tenderprice", onlineBidDetail.get("tenderprice"));
                        // The bill's tax rate comes from the detail's pricevat field and the
                        // engineering rate from its rate field.
                        supplierEntry.set("supplier_taxrate", onlineBidDetail.getBigDecimal("pricevat"));//投标单的税率
                        supplierEntry.set("supplier_rate", onlineBidDetail.getBigDecimal("rate"));//工程费率
                        supplierEntry.set("supplier_illustration", onlineBidDetail.get("illustration"));
                        supplierEntry.set("supplier_workday", onlineBidDetail.get("workday"));

                        supplierEntry.set("supplier_ip", ip);

                        // 将投标文件设置到开标单中去
                        // 开标邀请函
                        copyToEntryAttach(fileMap.get(onlineBid.getPkValue().toString()),
                                supplierEntry, "supplier_tenattach");
                        copyToEntryAttach(fileMap.get(onlineBidDetail.getPkValue() + OTHER_SUFFIX),
                                supplierEntry, "supplier_otherattach");
                        copyToEntryAttach(fileMap.get(onlineBidDetail.getPkValue() + TECH_SUFFIX),
                                supplierEntry, "supplier_techattach");
                        // Business attachments of the bid go into the bill's supplier_comattach
                        // field.
                        copyToEntryAttach(fileMap.get(onlineBidDetail.getPkValue() + BUS_SUFFIX),
                                supplierEntry, "supplier_comattach");
                        DynamicObject bidProject = onlineBid.getDynamicObject("bidproject");
                        // 是否非法投标
                        boolean isIllegalBid = IsIllegalBidUtil.isIllegalBidInOpen((Long) bidOpenSupplier.getPkValue(), (Long) bidProject.getPkValue(), sectionName, ip, appId + "_tenderrecord");
                        supplierEntry.set("isillegalbid", isIllegalBid);
                        //投标
                        supplierEntry.set("tender", RequestContext.get().getCurrUserId());
                        //投标记录
                        supplierEntry.set("tenderrecord", ResManager.loadKDString("查看", "ConfirmBidUtil_0", "scm-ten-formplugin"));
                        // 开标单税额和不含税价格
                        supplierEntry.set("supplier_pricevat", onlineBidDetail.get("tax"));//税额
                        supplierEntry.set("supplier_exceptvat", onlineBidDetail.get("notaxtenderprice"));//不含税价格

                        BizLog.log(ResManager.loadKDString("投标反写-- 标段名称：","ConfirmBidUtil_12", "scm-ten-formplugin")+ sectionName + ResManager.loadKDString(" 供应商名称：","ConfirmBidUtil_13", "scm-ten-formplugin")+ bidOpenSupplier.getString("name") + ResManager.loadKDString(" 标段id: ","ConfirmBidUtil_14", "scm-ten-formplugin")+ bidSection.getPkValue() + ResManager.loadKDString(" 税率：","ConfirmBidUtil_15", "scm-ten-formplugin")+ onlineBidDetail.getBigDecimal("pricevat") + ResManager.loadKDString(" 价格：","ConfirmBidUtil_16", "scm-ten-formplugin")+ onlineBidDetail.get("tenderprice"));
                    }
                }
            }

            // 投标供应商在开标单中存在投标详情信息，根据明细key覆盖数据，没有则新增
            // 缓存需要覆盖的所有行数据
            for (DynamicObject bidOpenSectionEntry : bidOpen.getDynamicObjectCollection("bidsection")) {
                for (DynamicObject bidOpenDetailEntry : bidOpenSectionEntry.getDynamicObjectCollection("supplierdetail")) {
                    // 开标单投标详情供应商
                    DynamicObject bidOpenDetailSupplier = bidOpenDetailEntry.getDynamicObject("pursupplier");
                    // 供应商为空则跳过
                    if(bidOpenDetailSupplier == null){
                        continue;
                    }
                    // 判断在user中是否存在
                    boolean flag = supplierMap.containsKey(bidOpenDetailSupplier.getPkValue());
                    if (flag) {
                        DynamicObject bidOpenDetailMaterial = bidOpenDetailEntry.getDynamicObject("materialid");
                        String sectionName = bidOpenSectionEntry.getString("sectionname");
                        String key = createKey(sectionName, bidOpenDetailEntry, bidOpenDetailMaterial, appId);
                        bidOpenDetailMap.put(key, bidOpenDetailEntry);
                    }
                }
            }
            // 投标详情信息覆盖到开标详情信息中
            for (Map.Entry<String, DynamicObject> onlineBidDetailMapData : onlineBidDetailMap.entrySet()) {
                String sectionName = onlineBidDetailMapData.getKey();
                DynamicObject onlineBidDetail = onlineBidDetailMapData.getValue();
                // 单据遍历时，保证可以覆盖后相同容器中的数据
                for (DynamicObject bidOpenSectionEntry : bidOpen.getDynamicObjectCollection("bidsection")) {
                    if (!sectionName.equals(bidOpenSectionEntry.getString("sectionname"))) {
                        continue;
                    }
                    DynamicObjectCollection bidOpenDetailColl = bidOpenSectionEntry.getDynamicObjectCollection("supplierdetail");
                    //覆盖/新增投标详情中的所有明细，如果同供应商同标段同物料的情况下，有多行明细，只会覆盖其中一行
                    for (DynamicObject onlineBidSupplierDetailEntry : onlineBidDetail.getDynamicObjectCollection("supplierdetail")) {
                        DynamicObject biddingDetailMaterial = onlineBidSupplierDetailEntry.getDynamicObject("materialid");
                        // The bid line's key is built from the same fields as the bill line's key:
                        // section, package content, material id, project section and material
                        // description, plus resource item for "rebm".
                        String key = createKey(sectionName, onlineBidSupplierDetailEntry, biddingDetailMaterial, appId);
                        // The map is cleared for each open bid, so a key match always updates a
                        // line of this bill.
                        if (bidOpenDetailMap.containsKey(key)) {
                            DynamicObject bidOpenDetail = bidOpenDetailMap.get(key);
                            // 投标单覆盖开标单
                            bidOpenDetail.set("inclutaxprice", onlineBidSupplierDetailEntry.get("inclutaxprice"));
                            bidOpenDetail.set("inclutaxamount", onlineBidSupplierDetailEntry.get("inclutaxamount"));
                            bidOpenDetail.set("taxrate", onlineBidSupplierDetailEntry.get("taxrate"));
                            bidOpenDetail.set("taxamount", onlineBidSupplierDetailEntry.get("taxamount"));
                            bidOpenDetail.set("excepttaxamount", onlineBidSupplierDetailEntry.get("excepttaxamount"));
                            bidOpenDetail.set("costrate", onlineBidSupplierDetailEntry.get("costrate"));
                            bidOpenDetail.set("bd_taxrate", onlineBidSupplierDetailEntry.get("bd_taxrate"));
                        } else {
                            // 投标单新增开标单没有的
                            DynamicObject newSupplierDetail = bidOpenDetailColl.addNew();
                            // seq is the collection size after addNew, so a section with three
                            // detail lines gives the new one seq 4.
                            newSupplierDetail.set("seq", bidOpenDetailColl.size());
                            // The new line takes the supplier resolved in confirmBid, not the
                            // supplier of a matched summary entry.
                            newSupplierDetail.set("pursupplier", supplier);
                            newSupplierDetail.set("purentrycontent", onlineBidSupplierDetailEntry.get("purentrycontent"));
                            newSupplierDetail.set("purentryproject", onlineBidSupplierDetailEntry.get("purentryproject"));
                            newSupplierDetail.set("materialid", onlineBidSupplierDetailEntry.get("materialid"));
                            newSupplierDetail.set("materialdes", onlineBidSupplierDetailEntry.get("materialdes"));
                            newSupplierDetail.set("qty", onlineBidSupplierDetailEntry.get("qty"));
                            newSupplierDetail.set("inclutaxprice", onlineBidSupplierDetailEntry.get("inclutaxprice"));
                            newSupplierDetail.set("inclutaxamount", onlineBidSupplierDetailEntry.get("inclutaxamount"));
                            newSupplierDetail.set("bd_taxrate", onlineBidSupplierDetailEntry.get("bd_taxrate"));
                            newSupplierDetail.set("taxrate", onlineBidSupplierDetailEntry.get("taxrate"));
                            newSupplierDetail.set("taxamount", onlineBidSupplierDetailEntry.get("taxamount"));
                            newSupplierDetail.set("excepttaxamount", onlineBidSupplierDetailEntry.get("excepttaxamount"));
                            newSupplierDetail.set("costrate", onlineBidSupplierDetailEntry.get("costrate"));
                            // For "rebm", resourceitem is copied because createKey includes it for
                            // that app, which lets a later submission match this line.
                            if ("rebm".equals(appId)) {
                                newSupplierDetail.set("listnumber", onlineBidSupplierDetailEntry.get("listnumber"));
                                newSupplierDetail.set("listname", onlineBidSupplierDetailEntry.get("listname"));
                                newSupplierDetail.set("resourceitem", onlineBidSupplierDetailEntry.get("resourceitem"));
                            }
                        }

                    }
                }
            }

        }

    }

    /**
     * 给分录附件字段赋值
     *
     * @param attachList
     * @param supplierEntry
     * @param entryProperty
     */
    protected void copyToEntryAttach(List<Map<String, Object>> attachList, DynamicObject supplierEntry, String entryProperty) {
        // The attachment maps are turned into attachment data objects that can be referenced from
        // the entry's attachment field.
        List<DynamicObject> attachments = kd.scm.ten.common.util.AttachmentUtil.copyToEntryAttachment(attachList);
        DynamicObjectCollection inviteAttachFiles = supplierEntry.getDynamicObjectCollection(entryProperty);
        // Clearing first makes the field hold exactly this list's files; an empty result leaves
        // the field empty.
        inviteAttachFiles.clear();
        attachments.stream().forEach(item -> {
            DynamicObject inviteAttach = inviteAttachFiles.addNew();
            // Each new row refers to one attachment through its fbasedataid field.
            inviteAttach.set("fbasedataid", item);
        });

        // The refilled collection is set back on the entry property it was read from.
        supplierEntry.set(entryProperty, inviteAttachFiles);
    }


    /**
     * 投标详情信息备份作为Key
     *
     * @param sectionName        标段名称
     * @param detailEntry        和detailMaterial 的状态必须为保存态，否则无法正常取值
     * @param detailMaterial     和detailEntry 的状态必须为保存态，否则无法正常取值
     */
    public static String createKey(String sectionName, DynamicObject detailEntry, DynamicObject detailMaterial, String appId) {
        // The parts are joined with "|", and missing values are added as empty strings. For
        // example, section "S1", no package content, material primary key 100, no project section
        // and description "steel" give "S1||100||steel"; "rebm" adds a sixth part.
        StringJoiner stringJoiner = new StringJoiner("|");
        stringJoiner.add(sectionName);
        // 标包
        stringJoiner.add(StringUtils.isEmpty(detailEntry.getString("purentrycontent")) ? "" : detailEntry.getString("purentrycontent"));
        // 物料id
        stringJoiner.add(detailMaterial == null ? "" : detailMaterial.getPkValue().toString());
        // 项目标段
        stringJoiner.add(detailEntry.getDynamicObject("purentryproject") == null ? "" : detailEntry.getDynamicObject("purentryproject").getString("id"));
        // 物料描述
        stringJoiner.add(detailEntry.getString("materialdes") == null ? "" : detailEntry.getString("materialdes"));
        // 供应商需求清单条目特征
        if ("rebm".equals(appId)) {
            stringJoiner.add(detailEntry.getDynamicObject("resourceitem") == null ? "" : detailEntry.getDynamicObject("resourceitem").getString("id"));
        }
        return stringJoiner.toString();
    }

    /**
     * 我的投标单数据打招标标签
     *
     * @param onlineBidData     当前在线投标单
     * @param sectionNameList   当前所投标段
     * @param tenderStatus      当前所投标段更新后的状态
     */
    public static void updateMyTenderStatus(DynamicObject onlineBidData, List<String> sectionNameList, MyTenderStatus tenderStatus) {
        DynamicObject myTender = onlineBidData.getDynamicObject("mytender");
        // The my-tender record is loaded from the fixed form ten_mytender with only the fields
        // listed, whatever the app id.
        DynamicObject myTenderObject = BusinessDataServiceHelper.loadSingle(myTender.getPkValue(), "ten_mytender", "bidproject,tenderstatus,biddingdate,entry,entry.projectsection,entry.sectionname,entry.sectionstatus");
        DynamicObjectCollection myTenderSectionEntryCol = myTenderObject.getDynamicObjectCollection("entry");
        for (DynamicObject myTenderEntry : myTenderSectionEntryCol) {
            String sectionName = myTenderEntry.getString("sectionname");
            // Sections are matched by name, so every my-tender entry whose name is in the list
            // gets the new status.
            if (sectionNameList.contains(sectionName)) {
                myTenderEntry.set("sectionstatus", tenderStatus);
            }
        }

        // The overall status is derived from all entries, not just the changed ones. Any
        // pre-tendered entry gives pre-tendered; otherwise any tendered entry gives tendered;
        // otherwise untendered. For example, [tendered, untendered] gives tendered, and
        // [pre-tendered, tendered] gives pre-tendered.
        List<String> sectionStatusList = new ArrayList<>();
        for (DynamicObject myTenderSectionEntry : myTenderSectionEntryCol) {
            String sectionStatus = myTenderSectionEntry.getString("sectionstatus");
            sectionStatusList.add(sectionStatus);
        }

        if (sectionStatusList.contains(MyTenderStatus.PRETENDERED.getValue())) {
            myTenderObject.set("tenderstatus", MyTenderStatus.PRETENDERED);
        } else if (!sectionStatusList.contains(MyTenderStatus.PRETENDERED.getValue()) && sectionStatusList.contains(MyTenderStatus.TENDERED.getValue())) {
            myTenderObject.set("tenderstatus", MyTenderStatus.TENDERED);
        } else {
            myTenderObject.set("tenderstatus", MyTenderStatus.UNTENDERED);
        }

        // The bidding date is set to now when sections are marked tendered and cleared for any
        // other status, so the rollback call in saveBidOpenData removes it.
        if (MyTenderStatus.TENDERED.equals(tenderStatus)) {
            myTenderObject.set("biddingdate", new Date());

        } else {
            myTenderObject.set("biddingdate", null);
        }
        SaveServiceHelper.save(new DynamicObject[]{myTenderObject});
    }

    /**
     * 投标反写发送信息
     *
     * @param bidAppId   appId
     * @param dataEntity onlineBid
     * @param bidOpen    开标单
     * @param bidProject 项目
     */
    public void sendMessageToMember(String bidAppId, DynamicObject dataEntity, DynamicObject bidOpen, DynamicObject bidProject) {
        if (bidOpen != null) {
            // pkId carries the bid-open bill id and id the online bid primary key; both go into
            // the message parameters.
            Object id = bidOpen.get("id");
            HashMap<String, Object> msgParam = new HashMap<>();
            msgParam.put("pkId", id);
            msgParam.put("id", dataEntity.getPkValue());
            msgParam.put("title", null);
            msgParam.put("content", null);
            String notifyType = null;
            // When the mapped tender app id is "ten", the bid-app forms and scene are used; every
            // other value falls to the "rebm" forms and scene.
            if ("ten".equals(AppIdUtil.getTenAppId(bidAppId))) {
                msgParam.put("appId", "bid");
                msgParam.put("formId", "bid_bidopen");
                msgParam.put("msgentity", "ten_online_bid");
                msgParam.put("tplScene", "ten_bidding_tender_new");
                notifyType = MessageChannelUtil.getNotifyType("ten_bidding_tender_new", "ten_online_bid");
            } else {
                msgParam.put("appId", "rebm");
                msgParam.put("formId", "rebm_bidopen");
                msgParam.put("msgentity", "resp_online_bid");
                msgParam.put("tplScene", "resp_bidding_tender_new");
                notifyType = MessageChannelUtil.getNotifyType("resp_bidding_tender_new", "resp_online_bid");
            }
            // urlParams lists the msgParam keys formId and pkId, which hold the bid-open form and
            // bill id set above.
            msgParam.put("urlParams", Arrays.asList("formId", "pkId"));
            msgParam.put("operation", "submit");
            // 消息接收人
            List<Long> receiveUserIds = new ArrayList<>();
            // 工程部+商务部+项目负责人收到消息
            HashSet<DynamicObject> memberSet = new HashSet<>();
            // 项目成员业务
            DynamicObjectCollection memberColl = bidProject.getDynamicObjectCollection("memberentity");
            for (DynamicObject member : memberColl) {
                // respbusiness is a comma-separated list. A member is added when any value equals
                // one of the three listed codes, or when the member is marked as director.
                String[] values = member.getString("respbusiness").split(",");
                if (values != null && values.length > 0) {
                    for (int i = 0; i < values.length; i++) {
                        if ("06".equals(values[i]) || "11".equals(values[i]) || "12".equals(values[i])) {
                            memberSet.add(member.getDynamicObject("user"));
                        }
                    }
                }
                if (member.getBoolean("isdirector")) {
                    memberSet.add(member.getDynamicObject("user"));
                }
            }
            if (!memberSet.isEmpty()) {
                for (DynamicObject set : memberSet) {
                    // Receivers are the ids of the collected user objects; with no matching member
                    // the list stays empty and is still passed to the send call.
                    receiveUserIds.add(set.getLong("id"));
                }
            }
            // 消息推送
            MessageCenterHelper.sendMessagesToOpetator(msgParam, true, receiveUserIds, notifyType);
        }
    }
}
