/*
 * Re-runs the write-back of online bids into bid-opening sheets when the form's audit operation
 * fires, and then records the outcome on the form. Before audit, it derives the project's
 * application prefix, finds the tender records for the bid project (narrowed to one supplier if
 * the form has one), and for each online bid with billstatus B loads its detail rows and the open
 * bid-opening sheets. saveBidOpenData gathers the bid's attachments into one keyed map and calls
 * setBidOpenData, which copies supplier fields, attachments and line-item prices onto the sheets
 * before they are saved. After audit, bizstatus is set from the operation result.
 */
package kd.scm.ten.formplugin.repair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.common.enums.MyTenderStatus;
import kd.scm.ten.common.util.AppIdUtil;
import kd.scm.ten.common.util.AttachmentUtil;
import kd.scm.ten.common.util.CommonUtil;

/**
 * @description 重新执行投标反写开标插件
 */
public class TenBidRePair extends AbstractFormPlugin {
    /**
     * Suffixes appended to a detail row's primary key so its technical, business and other
     * attachments can share one fileMap without key clashes; the online bid's own invite
     * attachments use its bare key.
     */
    private static final String TECH_SUFFIX = "_tech";
    private static final String BUS_SUFFIX = "_bus";
    private static final String OTHER_SUFFIX = "_other";

    /**
     * Does all write-back work for the audit key. Each online bid's sheets are saved before the
     * next bid is processed, so a KDBizException thrown partway leaves earlier bids already
     * written.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if ("audit".equals(operateKey)) {
            DynamicObject dataEntity = getModel().getDataEntity(true);
            DynamicObject bidProject = dataEntity.getDynamicObject("bidproject");
            DynamicObject supplier = dataEntity.getDynamicObject("supplier");
            // Reloads the project with only entitytypeid, because the application prefix is taken
            // from that field.
            DynamicObject realBidProject = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), "bid_project", "entitytypeid");
            // The prefix is the text before the first underscore, so an entitytypeid of
            // "rebm_project" yields "rebm"; with no underscore the whole value is used.
            String appId = realBidProject.getString("entitytypeid").split("_")[0];
            // Tender-side form ids (_mytender, _online_bid, _online_bid_detail) are built from
            // tenAppId, while the opening sheet form below uses appId directly.
            String tenAppId = AppIdUtil.getTenAppId(appId);
            List<QFilter> myTenderQFilterList = new ArrayList<>();
            myTenderQFilterList.add(new QFilter("bidproject", "=", bidProject.getPkValue()));
            // With no supplier on the form, every tender of the bid project is processed.
            if (null != supplier) {
                myTenderQFilterList.add(new QFilter("supplier", "=", supplier.getPkValue()));
            }
            DynamicObject[] myTenderArray = BusinessDataServiceHelper.load(tenAppId + "_mytender", "id", myTenderQFilterList.toArray(new QFilter[] {}));
            // No tender record means nothing to write back, and the handler returns without
            // touching any sheet.
            if (null == myTenderArray || myTenderArray.length == 0) {
                return;
            }

            for (DynamicObject myTender : myTenderArray) {
                // All properties are selected because supplier, biddate, revokebidnumber and the
                // detail entries are read later.
                DynamicObject[] onlineBidArray = BusinessDataServiceHelper.load(tenAppId + "_online_bid", CommonUtil.getAllSelectProperties(tenAppId + "_online_bid"),
                        new QFilter[] {new QFilter("billstatus", "=", "B"), new QFilter("mytender", "=", myTender.getPkValue())});
                for (DynamicObject onlineBidData : onlineBidArray) {
                    DynamicObject[] onlineBidDetailArray = BusinessDataServiceHelper.load(tenAppId + "_online_bid_detail", CommonUtil.getAllSelectProperties(tenAppId + "_online_bid_detail"),
                            new QFilter[] {new QFilter("onlinebidid", "=", onlineBidData.getPkValue())});
                    // Sheets are reloaded inside the loop, so each online bid works on sheets that
                    // already hold the previous bid's saved changes. Rows with billstatus X, XX or
                    // J are excluded, and the rest are ordered oldest first.
                    DynamicObject[] bidOpenArray = BusinessDataServiceHelper.load(appId + "_bidopen", CommonUtil.getAllSelectProperties(appId + "_bidopen"),
                            new QFilter[] {new QFilter("bidproject", "=", bidProject.getPkValue()), new QFilter("billstatus", "not in", new String[] {"X", "XX", "J"})}, "createtime asc");
                    if (bidOpenArray == null || bidOpenArray.length == 0) {
                        throw new KDBizException(ResManager.loadKDString("未找到开标数据，数据异常。", "TenBidRePair_0", "scm-ten-formplugin"));
                    }
                    // The supplier comes from the online bid rather than the form, so when no
                    // supplier filter was applied each bid updates only its own supplier's rows.
                    saveBidOpenData(appId, onlineBidData, onlineBidData.getDynamicObject("supplier"), onlineBidDetailArray, bidOpenArray);
                }
            }
        }
    }

    /**
     * Reflects the audit result in bizstatus on the in-memory model and refreshes only that field
     * in the view; nothing is saved here.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        if ("audit".equals(operateKey)) {
            DynamicObject dataEntity = getModel().getDataEntity(true);
            if (operationResult.isSuccess()) {
                dataEntity.set("bizstatus", "success");
            } else {
                dataEntity.set("bizstatus", "fail");
            }
            getView().updateView("bizstatus");
        }
    }

    /**
     * 反写开标单
     *
     * @param appId            appId
     * @param onlineBidData    投标单
     * @param supplier         供应商
     * @param onlineBidDetailArray 投标单明细
     * @param bidOpenArray     开标单数据
     */
    public void saveBidOpenData(String appId, DynamicObject onlineBidData, DynamicObject supplier, DynamicObject[] onlineBidDetailArray, DynamicObject[] bidOpenArray) {

        // Filled by setBidOpenData with the primary keys of the opening sections the supplier was
        // matched in.
        List<Object> onlineBidDetailPkList = new ArrayList<>();
        List<Object> allBidOpenSectionIdList = new ArrayList<>();
        // Keyed by section name and holding only details whose sectionstatus equals TENDERED; if
        // two details share a section name, the later one replaces the earlier.
        HashMap<String, DynamicObject> onlineBidDetailMap = new HashMap<>(16);
        for (DynamicObject onlineBidDetail : onlineBidDetailArray) {
            String sectionStatus = onlineBidDetail.getString("sectionstatus");
            if (MyTenderStatus.TENDERED.getValue().equals(sectionStatus)) {
                String sectionName = onlineBidDetail.getString("sectionname");
                onlineBidDetailMap.put(sectionName, onlineBidDetail);
                // Used for the three batch attachment lookups below, one query per attachment
                // field.
                onlineBidDetailPkList.add(onlineBidDetail.getPkValue());
            }
        }

        String onlineBidDetailFormId = AppIdUtil.getTenAppId(appId) + "_online_bid_detail";
        // Keys are the online bid's key string for invite files, or a detail key plus a suffix;
        // lists that come back empty are not stored, so a later lookup for them returns null.
        HashMap<String, List<Map<String, Object>>> fileMap = new HashMap<>(5);

        List<Map<String, Object>> inviteFileList = AttachmentServiceHelper.getAttachments(AppIdUtil.getTenAppId(appId) + "_online_bid", onlineBidData.getPkValue(), "inviteattachment", false);
        if (!CollectionUtils.isEmpty(inviteFileList)) {
            fileMap.put(onlineBidData.getPkValue().toString(), inviteFileList);
        }

        // The batch lookup returns a map keyed by detail primary key, which is why the suffix is
        // added to that key.
        Map<String, List<Map<String, Object>>> techFileMap = AttachmentServiceHelper.getAttachments(onlineBidDetailFormId,  onlineBidDetailPkList.toArray(), "techattachment", false);
        if (!CollectionUtils.isEmpty(techFileMap)) {
            for (Map.Entry<String, List<Map<String, Object>>> techFileMapData : techFileMap.entrySet()) {
                List<Map<String, Object>> fileList = techFileMapData.getValue();
                if (!CollectionUtils.isEmpty(fileList)) {
                    fileMap.put(techFileMapData.getKey() + TECH_SUFFIX, fileList);
                }
            }
        }

        Map<String, List<Map<String, Object>>> busFileMap = AttachmentServiceHelper.getAttachments(onlineBidDetailFormId,  onlineBidDetailPkList.toArray(), "busattachment", false);
        if (!CollectionUtils.isEmpty(busFileMap)) {
            for (Map.Entry<String, List<Map<String, Object>>> busFileMapData : busFileMap.entrySet()) {
                List<Map<String, Object>> fileList = busFileMapData.getValue();
                if (!CollectionUtils.isEmpty(fileList)) {
                    fileMap.put(busFileMapData.getKey() + BUS_SUFFIX, fileList);
                }
            }
        }

        Map<String, List<Map<String, Object>>> otherFileMap = AttachmentServiceHelper.getAttachments(onlineBidDetailFormId,  onlineBidDetailPkList.toArray(), "otherattachment", false);
        if (!CollectionUtils.isEmpty(otherFileMap)) {
            for (Map.Entry<String, List<Map<String, Object>>> otherFileMapData : otherFileMap.entrySet()) {
                List<Map<String, Object>> fileList = otherFileMapData.getValue();
                if (!CollectionUtils.isEmpty(fileList)) {
                    fileMap.put(otherFileMapData.getKey() + OTHER_SUFFIX, fileList);
                }
            }
        }
        // setBidOpenData changes the sheets in place; the save then persists every sheet in the
        // array, including any that had no matching rows.
        setBidOpenData(appId, onlineBidData, onlineBidDetailMap, fileMap, bidOpenArray, supplier, allBidOpenSectionIdList);
        SaveServiceHelper.save(bidOpenArray);
        BizLog.log(ResManager.loadKDString("投标反写--开标单成功！", "TenBidRePair_1", "scm-ten-formplugin"));
    }

    /**
     * 设置开标单数据
     *
     * @param appId                appId
     * @param onlineBid            投标单
     * @param onlineBidDetailMap   投标单明细
     * @param fileMap              文件map
     * @param bidOpenArray         开标数据
     * @param supplier             供应商
     * @param bidOpenSectionIdList 开标分标
     */
    public void setBidOpenData(String appId, DynamicObject onlineBid, HashMap<String, DynamicObject> onlineBidDetailMap, HashMap<String,
            List<Map<String, Object>>> fileMap, DynamicObject[] bidOpenArray, DynamicObject supplier, List<Object> bidOpenSectionIdList) {
        // One map is reused across sheets; it is cleared per sheet before being refilled.
        if (bidOpenArray != null && bidOpenArray.length > 0) {
            HashMap<String, DynamicObject> bidOpenDetailMap = new HashMap<>();
            for (DynamicObject bidOpen : bidOpenArray) {
                bidOpenDetailMap.clear();
                BizLog.log(ResManager.loadKDString("投标反写开标单id：", "TenBidRePair_2", "scm-ten-formplugin") + bidOpen.getPkValue());
                // First pass: for each section, finds the supplier entry of this supplier in a
                // section the supplier tendered for, and overwrites its tender fields.
                DynamicObjectCollection bidSectionColl = bidOpen.getDynamicObjectCollection("bidsection");
                for (int i = 0; i < bidSectionColl.size(); i++) {
                    DynamicObject bidSection = bidSectionColl.get(i);
                    String sectionName = bidSection.getString("sectionname");
                    DynamicObjectCollection supplierEntryColl = bidSection.getDynamicObjectCollection("supplierentry");
                    for (int j = 0; j < supplierEntryColl.size(); j++) {
                        DynamicObject supplierEntry = supplierEntryColl.get(j);
                        DynamicObject bidOpenSupplier = supplierEntry.getDynamicObject("supplier");
                        // A section counts only if a TENDERED detail with the same section name
                        // exists; sections are matched by name, not by key.
                        DynamicObject onlineBidDetail = onlineBidDetailMap.get(sectionName);
                        // Suppliers are compared by their id string, so two different references
                        // to the same supplier record match.
                        if (onlineBidDetail != null && bidOpenSupplier.getString("id").equals(supplier.getString("id"))) {
                            bidOpenSectionIdList.add(bidSection.getPkValue());
                            supplierEntry.set("supplier_istender", Boolean.TRUE);
                            supplierEntry.set("supplier_tenderdate", onlineBid.getDate("biddate"));
                            supplierEntry.set("supplier_isfrombackbid", Boolean.TRUE);
                            supplierEntry.set("supplier_revokebidnumber", onlineBid.getInt("revokebidnumber"));
                            supplierEntry.set("supplier_manager", onlineBidDetail.get("projectmanage"));
                            supplierEntry.set("supplier_tenderprice", onlineBidDetail.get("tenderprice"));
                            supplierEntry.set("supplier_taxrate", onlineBidDetail.getBigDecimal("pricevat"));
                            supplierEntry.set("supplier_rate", onlineBidDetail.getBigDecimal("rate"));
                            supplierEntry.set("supplier_illustration", onlineBidDetail.get("illustration"));
                            supplierEntry.set("supplier_workday", onlineBidDetail.get("workday"));
                            // Each call replaces the entry's attachment collection, so re-running
                            // the repair does not duplicate files. The invite files belong to the
                            // whole bid and are copied to every matched section.
                            this.copyToEntryAttach(fileMap.get(onlineBid.getPkValue().toString()), supplierEntry, "supplier_tenattach");
                            this.copyToEntryAttach(fileMap.get(onlineBidDetail.getPkValue() + OTHER_SUFFIX), supplierEntry, "supplier_otherattach");
                            this.copyToEntryAttach(fileMap.get(onlineBidDetail.getPkValue() + TECH_SUFFIX), supplierEntry, "supplier_techattach");
                            this.copyToEntryAttach(fileMap.get(onlineBidDetail.getPkValue() + BUS_SUFFIX), supplierEntry, "supplier_comattach");
                            // Fixed localized label written as the tender record link text.
                            supplierEntry.set("tenderrecord", ResManager.loadKDString("查看", "TenBidRePair_3", "scm-ten-formplugin"));
                            supplierEntry.set("supplier_pricevat", onlineBidDetail.get("tax"));
                            supplierEntry.set("supplier_exceptvat", onlineBidDetail.get("notaxtenderprice"));
                        }
                    }
                }
                // 收集开标单中该供应商的所有清单明细
                for (DynamicObject bidOpenSectionEntry : bidOpen.getDynamicObjectCollection("bidsection")) {
                    for (DynamicObject bidOpenDetailEntry : bidOpenSectionEntry.getDynamicObjectCollection("supplierdetail")) {
                        // Rows with no supplier, or another supplier, are skipped so only this
                        // supplier's line items can be updated.
                        DynamicObject bidOpenDetailSupplier = bidOpenDetailEntry.getDynamicObject("pursupplier");
                        if (bidOpenDetailSupplier == null || !bidOpenDetailSupplier.getString("id").equals(supplier.getString("id"))) {
                            continue;
                        }
                        DynamicObject bidOpenDetailMaterial = bidOpenDetailEntry.getDynamicObject("materialid");
                        String sectionName = bidOpenSectionEntry.getString("sectionname");
                        // The map is cleared for each bid-open sheet, so a key built here always
                        // points at a detail row of the current sheet.
                        String key = createKey(sectionName, bidOpenDetailEntry, bidOpenDetailMaterial, appId);
                        bidOpenDetailMap.put(key, bidOpenDetailEntry);
                    }
                }
                // Third pass: for each tendered section, matches the bid's line items to existing
                // sheet rows by key. A match updates price and tax fields; no match appends a new
                // row.
                for (Map.Entry<String, DynamicObject> onlineBidDetailMapData : onlineBidDetailMap.entrySet()) {
                    String sectionName = onlineBidDetailMapData.getKey();
                    DynamicObject onlineBidDetail = onlineBidDetailMapData.getValue();
                    for (DynamicObject bidOpenSectionEntry : bidOpen.getDynamicObjectCollection("bidsection")) {
                        if (!sectionName.equals(bidOpenSectionEntry.getString("sectionname"))) {
                            continue;
                        }
                        DynamicObjectCollection bidOpenDetailColl = bidOpenSectionEntry.getDynamicObjectCollection("supplierdetail");
                        for (DynamicObject onlineBidSupplierDetailEntry : onlineBidDetail.getDynamicObjectCollection("supplierdetail")) {
                            DynamicObject biddingDetailMaterial = onlineBidSupplierDetailEntry.getDynamicObject("materialid");
                            // Built with the same createKey as the sheet rows above, so equal line
                            // items from both sides produce equal strings.
                            String key = createKey(sectionName, onlineBidSupplierDetailEntry, biddingDetailMaterial, appId);
                            if (bidOpenDetailMap.containsKey(key)) {
                                DynamicObject bidOpenDetail = bidOpenDetailMap.get(key);
                                bidOpenDetail.set("inclutaxprice", onlineBidSupplierDetailEntry.get("inclutaxprice"));
                                bidOpenDetail.set("inclutaxamount", onlineBidSupplierDetailEntry.get("inclutaxamount"));
                                bidOpenDetail.set("taxrate", onlineBidSupplierDetailEntry.get("taxrate"));
                                bidOpenDetail.set("taxamount", onlineBidSupplierDetailEntry.get("taxamount"));
                                bidOpenDetail.set("excepttaxamount", onlineBidSupplierDetailEntry.get("excepttaxamount"));
                                bidOpenDetail.set("costrate", onlineBidSupplierDetailEntry.get("costrate"));
                                bidOpenDetail.set("bd_taxrate", onlineBidSupplierDetailEntry.get("bd_taxrate"));
                            } else {
                                // 把投标数据带到开标上
                                DynamicObject newSupplierDetail = bidOpenDetailColl.addNew();
                                // seq is read after addNew, so with 3 existing rows the new row
                                // gets seq 4.
                                newSupplierDetail.set("seq", bidOpenDetailColl.size());
                                // Appended rows are not added to bidOpenDetailMap, so two bid
                                // lines with the same key within one run each become a separate
                                // row.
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
                                // Extra fields copied only for rebm, matching the extra
                                // resourceitem part that createKey adds for that app.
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
    }

    /**
     * 拷贝附件
     *
     * @param attachList    附件列表
     * @param supplierEntry 供应商分录
     * @param entryProperty 实体属性
     */
    protected void copyToEntryAttach(List<Map<String, Object>> attachList, DynamicObject supplierEntry, String entryProperty) {
        // Converts the attachment maps from AttachmentServiceHelper into base data objects for the
        // entry's attachment field.
        List<DynamicObject> attachments = AttachmentUtil.copyToEntryAttachment(attachList);

        DynamicObjectCollection inviteAttachFiles = supplierEntry.getDynamicObjectCollection(entryProperty);
        // Cleared first so the entry ends up holding exactly the bid's current attachments.
        inviteAttachFiles.clear();
        attachments.stream().forEach(item -> {
            DynamicObject inviteAttach = inviteAttachFiles.addNew();
            // Each new collection row points at one attachment through fbasedataid.
            inviteAttach.set("fbasedataid", item);
        });

        supplierEntry.set(entryProperty, inviteAttachFiles);
    }

    /**
     * 根据投标清单明细创建关键字
     *
     * @param sectionName    分标名称
     * @param detailEntry    明细行
     * @param detailMaterial 物料
     * @param appId          appId
     * @return 关键字
     */
    public static String createKey(String sectionName, DynamicObject detailEntry, DynamicObject detailMaterial, String appId) {
        // Joins section name, entry content, material key, project id and material description
        // with "|"; null or empty parts become "". For section "S1", no content, material key 100,
        // no project and description "steel" the key is "S1||100||steel".
        StringJoiner stringJoiner = new StringJoiner("|");
        stringJoiner.add(sectionName);
        // StringUtils.isEmpty treats null and "" alike, so both give the same key part.
        stringJoiner.add(StringUtils.isEmpty(detailEntry.getString("purentrycontent")) ? "" : detailEntry.getString("purentrycontent"));
        stringJoiner.add(detailMaterial == null ? "" : detailMaterial.getPkValue().toString());
        stringJoiner.add(detailEntry.getDynamicObject("purentryproject") == null ? "" : detailEntry.getDynamicObject("purentryproject").getString("id"));
        stringJoiner.add(detailEntry.getString("materialdes") == null ? "" : detailEntry.getString("materialdes"));
        // rebm 应用额外以资源事项区分明细
        if ("rebm".equals(appId)) {
            // For rebm the resource item id is appended as a sixth part, so rows that differ only
            // by resource item get different keys.
            stringJoiner.add(detailEntry.getDynamicObject("resourceitem") == null ? "" : detailEntry.getDynamicObject("resourceitem").getString("id"));
        }
        return stringJoiner.toString();
    }
}
