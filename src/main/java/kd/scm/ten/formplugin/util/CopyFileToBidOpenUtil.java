/*
 * Copies prepared supplier, tender and other attachment lists onto supplier-file bills for each
 * bid-open record, run as a Runnable. The caller fills every input through the constructor or the
 * setters before run is called. For each section and supplier entry, supplierMap filters the
 * suppliers. onlineBidDetailMap, keyed by section name, gives the detail whose primary key string
 * selects lists from the tech, business and other maps. The shared invite list is attached as the
 * tender file. Existing supplier-file bills for the section and supplier are deleted, up to four
 * typed bills are saved, and then the files are copied onto them in a separate transaction.
 */
package kd.scm.ten.formplugin.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.helper.BidFileHelper;

public class CopyFileToBidOpenUtil implements Runnable {

    private String appId;

    private DynamicObject onlineBid;

    private DynamicObject[] bidOpenArray;

    /**
     * Keyed by supplier primary key; a supplier entry whose supplier key is absent here is skipped
     * entirely, so nothing of its old data is deleted either.
     */
    private Map<Object, DynamicObject> supplierMap;

    /**
     * Keyed by section name, compared with each bid section's "sectionname", so two sections with
     * the same name resolve to the same detail.
     */
    private HashMap<String, DynamicObject> onlineBidDetailMap;

    /**
     * One list shared by every matched supplier and section; when it is non-empty, each of them
     * gets a tenFile bill carrying these same files.
     */
    private List<Map<String, Object>> inviteFileList;

    /**
     * Keyed by the online bid detail's primary key as a string; the value list is handed directly
     * to copyFileToBillByPk for the techFile bill.
     */
    private Map<String, List<Map<String, Object>>> techFileMap;

    private Map<String, List<Map<String, Object>>> busFileMap;

    private Map<String, List<Map<String, Object>>> otherFileMap;

    public CopyFileToBidOpenUtil(String appId, DynamicObject onlineBid, DynamicObject[] bidOpenArray,
                                 Map<Object, DynamicObject> supplierMap,
                                 HashMap<String, DynamicObject> onlineBidDetailMap,
                                 List<Map<String, Object>> inviteFileList,
                                 Map<String, List<Map<String, Object>>> techFileMap,
                                 Map<String, List<Map<String, Object>>> busFileMap,
                                 Map<String, List<Map<String, Object>>> otherFileMap) {
        this.appId = appId;
        this.onlineBid = onlineBid;
        this.bidOpenArray = bidOpenArray;
        this.supplierMap = supplierMap;
        this.onlineBidDetailMap = onlineBidDetailMap;
        this.inviteFileList = inviteFileList;
        this.techFileMap = techFileMap;
        this.busFileMap = busFileMap;
        this.otherFileMap = otherFileMap;
    }

    @Override
    public void run() {
        // Built from appId without a separator, so appId "bid" gives the form id
        // "bid_supplier_file".
        String fileFormId = appId + "_supplier_file";
        for (DynamicObject bidOpen : bidOpenArray) {
            DynamicObjectCollection bidSectionColl = bidOpen.getDynamicObjectCollection("bidsection");
            bidSectionColl.forEach(bidSection -> {
                DynamicObjectCollection supplierEntryColl = bidSection.getDynamicObjectCollection("supplierentry");
                String sectionName = bidSection.getString("sectionname");
                supplierEntryColl.forEach(supplierEntry -> {
                    // Map.get uses equals, so this key must have the same boxed type as
                    // supplierMap's keys; a Long here never matches an Integer key.
                    Object supplierId = supplierEntry.getDynamicObject("supplier").getPkValue();
                    DynamicObject tempSupplier = supplierMap.get(supplierId);
                    if (tempSupplier != null) {
                        DynamicObject onlineBidDetail = onlineBidDetailMap.get(sectionName);
                        // The delete below runs as soon as a detail is found, before any list is
                        // checked, so a supplier with no files at all loses its previous
                        // supplier-file bills and gets none back.
                        if (onlineBidDetail != null) {
                            //删除同一标段下的供应商附件数据
                            DeleteServiceHelper.delete(fileFormId,
                                    new QFilter[]{new QFilter("sectionid", "=", bidSection.getPkValue()),
                                            new QFilter("supplierid", "=", supplierId)});
                            //设置保存单据信息（供应商附件）
                            DynamicObject techFile = BusinessDataServiceHelper.newDynamicObject(fileFormId);
                            // Ids are assigned up front so that getPkValue works later in the copy
                            // step. All four bills are always built, even those that are never
                            // saved.
                            techFile.set("id", ID.genLongId());
                            techFile.set("sectionid", bidSection.getPkValue());
                            techFile.set("status", "A");
                            techFile.set("supplierid", supplierId);
                            techFile.set("type", "techFile");
                            DynamicObject tenFile = BusinessDataServiceHelper.newDynamicObject(fileFormId);
                            tenFile.set("id", ID.genLongId());
                            tenFile.set("sectionid", bidSection.getPkValue());
                            tenFile.set("status", "A");
                            tenFile.set("supplierid", supplierId);
                            tenFile.set("type", "tenFile");
                            DynamicObject comFile = BusinessDataServiceHelper.newDynamicObject(fileFormId);
                            comFile.set("id", ID.genLongId());
                            comFile.set("sectionid", bidSection.getPkValue());
                            comFile.set("status", "A");
                            comFile.set("supplierid", supplierId);
                            comFile.set("type", "comFile");
                            DynamicObject otherFile = BusinessDataServiceHelper.newDynamicObject(fileFormId);
                            otherFile.set("id", ID.genLongId());
                            otherFile.set("sectionid", bidSection.getPkValue());
                            otherFile.set("status", "A");
                            otherFile.set("supplierid", supplierId);
                            otherFile.set("type", "otherFile");
                            //设置需要保存的供应商附件
                            List<DynamicObject> saveFileDataList = new ArrayList<>();
                            // The detail key is converted to a string to match the file maps'
                            // keys. A list that is absent or empty means the matching bill is
                            // neither saved nor filled; the same test is repeated in the copy
                            // step.
                            List<Map<String, Object>> otherFileList = otherFileMap.get(onlineBidDetail.getPkValue().toString());
                            if (!CollectionUtils.isEmpty(otherFileList)) {
                                saveFileDataList.add(otherFile);
                            }
                            List<Map<String, Object>> techFileList = techFileMap.get(onlineBidDetail.getPkValue().toString());
                            if (!CollectionUtils.isEmpty(techFileList)) {
                                saveFileDataList.add(techFile);
                            }
                            List<Map<String, Object>> busFileList = busFileMap.get(onlineBidDetail.getPkValue().toString());
                            if (!CollectionUtils.isEmpty(busFileList)) {
                                saveFileDataList.add(comFile);
                            }
                            // Unlike the three lists above, the invite list does not depend on the
                            // section or supplier.
                            if (!CollectionUtils.isEmpty(inviteFileList)) {
                                saveFileDataList.add(tenFile);
                            }
                            //保存文件的单据信息
                            if (!CollectionUtils.isEmpty(saveFileDataList)) {
                                // The array is sized exactly, so toArray fills it in place instead
                                // of allocating a new one.
                                DynamicObject[] saveData = new DynamicObject[saveFileDataList.size()];
                                SaveServiceHelper.save(saveFileDataList.toArray(saveData));
                            }
                            //复制供应商文件到所保存的单据中
                            try (TXHandle h = TX.requiresNew()) {
                                try {
                                    //技术附件
                                    if (!CollectionUtils.isEmpty(techFileList)) {
                                        // All four copies target the same attachment panel key;
                                        // only the bill's primary key tells them apart.
                                        BidFileHelper.copyFileToBillByPk(fileFormId,
                                                techFile.getPkValue(),
                                                "attachmentpanelap",
                                                techFileList);
                                    }
                                    //商务附件
                                    if (!CollectionUtils.isEmpty(busFileList)) {
                                        BidFileHelper.copyFileToBillByPk(fileFormId,
                                                comFile.getPkValue(),
                                                "attachmentpanelap",
                                                busFileList);
                                    }
                                    //其他附件
                                    if (!CollectionUtils.isEmpty(otherFileList)) {
                                        BidFileHelper.copyFileToBillByPk(fileFormId,
                                                otherFile.getPkValue(),
                                                "attachmentpanelap",
                                                otherFileList);
                                    }
                                    //招标文件附件
                                    if (!CollectionUtils.isEmpty(inviteFileList)) {
                                        // Each bill receives the full list for its type; the bills
                                        // are distinguished by their "type" value.
                                        BidFileHelper.copyFileToBillByPk(fileFormId,
                                                tenFile.getPkValue(),
                                                "attachmentpanelap",
                                                inviteFileList);
                                    }
                                } catch (Throwable throwable) {
                                    h.markRollback();
                                    throw throwable;
                                }
                            }
                        }
                    }
                });
            });
        }
    }

    /**
     * Plain accessors; run reads the fields only when it starts iterating, so setters must be
     * called before run for their values to take effect.
     */
    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public DynamicObject getOnlineBid() {
        return onlineBid;
    }

    public void setOnlineBid(DynamicObject onlineBid) {
        this.onlineBid = onlineBid;
    }

    public DynamicObject[] getBidOpenArray() {
        return bidOpenArray;
    }

    public void setBidOpenArray(DynamicObject[] bidOpenArray) {
        this.bidOpenArray = bidOpenArray;
    }

    public Map<Object, DynamicObject> getSupplierMap() {
        return supplierMap;
    }

    public void setSupplierMap(Map<Object, DynamicObject> supplierMap) {
        this.supplierMap = supplierMap;
    }

    public HashMap<String, DynamicObject> getOnlineBidDetailMap() {
        return onlineBidDetailMap;
    }

    public void setOnlineBidDetailMap(HashMap<String, DynamicObject> onlineBidDetailMap) {
        this.onlineBidDetailMap = onlineBidDetailMap;
    }

    public List<Map<String, Object>> getInviteFileList() {
        return inviteFileList;
    }

    public void setInviteFileList(List<Map<String, Object>> inviteFileList) {
        this.inviteFileList = inviteFileList;
    }

    public Map<String, List<Map<String, Object>>> getTechFileMap() {
        return techFileMap;
    }

    public void setTechFileMap(Map<String, List<Map<String, Object>>> techFileMap) {
        this.techFileMap = techFileMap;
    }

    public Map<String, List<Map<String, Object>>> getBusFileMap() {
        return busFileMap;
    }

    public void setBusFileMap(Map<String, List<Map<String, Object>>> busFileMap) {
        this.busFileMap = busFileMap;
    }

    public Map<String, List<Map<String, Object>>> getOtherFileMap() {
        return otherFileMap;
    }

    public void setOtherFileMap(Map<String, List<Map<String, Object>>> otherFileMap) {
        this.otherFileMap = otherFileMap;
    }
}
