/*
 * Records that a supplier has downloaded the tender document. updateBidOpenSupplierEntry picks the
 * app prefix from the entity name and loads the project's latest bid-publish bill with status "P".
 * It marks the matching supplier rows, saves the bill, and then calls updateDowndocRecord, which
 * saves a download record and an IP record for the same project and supplier.
 */
package kd.scm.ten.formplugin.util;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.BizLog;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class DownDocumentFileUtil {

    /**
     * 反写【发标】中的供应商分录中的信息
     */
    public static void updateBidOpenSupplierEntry(DynamicObject dataEntity) {


        DynamicObject bidproject = dataEntity
                .getDynamicObject("bidproject");
        DynamicObject supplier = dataEntity
                .getDynamicObject("supplier");

        // Without a project or supplier the method returns quietly and writes nothing.
        if (bidproject == null || supplier == null) {
            return;
        }
        BizLog.log(ResManager.loadKDString("投标下载标书【DownDocumentFileUtil】，供应商id:","DownDocumentFileUtil_1", "scm-ten-formplugin")+supplier.getPkValue());
        long currentSupplierId = (Long) supplier.getPkValue();
        String entityName = dataEntity.getDataEntityType().getName();
        //appId
        String publishAppId = "ten".equals(entityName.split("_")[0]) ? "bid_" : "rebm_";
        //查询当前项目最新的发标单
        DynamicObject queryOne = QueryServiceHelper.queryOne(publishAppId+"bidpublish", "id", new QFilter[]{
                new QFilter("bidproject", "=", bidproject.getPkValue()),
                new QFilter("billstatus", "=", "P"),
                new QFilter("isnewbill", "=", Boolean.TRUE)
        });
        // The query requires billstatus "P" and isnewbill true; when no such bill exists, the
        // missing bill is logged and no rows or records are written.
        if (queryOne == null) {
            BizLog.log(ResManager.loadKDString("投标下载标书【DownDocumentFileUtil】，发标单未找到。",
                    "DownDocumentFileUtil_2", "scm-ten-formplugin"));
            return;
        }
        // Holds the result for the last matching row only, and stays false when the supplier
        // appears in no section; that value is passed on to the download record.
        boolean falg =false;
        //查询当前单据的标段
        DynamicObject publish = BusinessDataServiceHelper.
                loadSingle(queryOne.getLong("id"), publishAppId+"bidpublish");
        DynamicObjectCollection bidsection = publish.getDynamicObjectCollection("bidsection");
        // The IP is read once so that every updated row and the illegal-bid check share the same
        // value.
        String ip = IsIllegalBidUtil.getLoginIp();
        for (DynamicObject section : bidsection) {
            DynamicObjectCollection supplierentry = section.getDynamicObjectCollection("supplierentry");
            for (DynamicObject supplierRow : supplierentry) {
                long supplierId = (Long) supplierRow.getDynamicObject("supplier").getPkValue();
                if (supplierId != currentSupplierId) {
                    continue;
                }
                supplierRow.set("isdowndoc", "DOWM");
                supplierRow.set("downdoctime", new Date());
                supplierRow.set("downdocip", ip);
                supplierRow.set("downdocuser", RequestContext.get().getCurrUserId());
                // The check is repeated for every row of this supplier across sections, and each
                // call overwrites falg.
                falg = IsIllegalBidUtil.isIllegalBidInPublish
                        (currentSupplierId,(Long) bidproject.getPkValue(),ip,publishAppId+"downdocrecord");
                supplierRow.set("isillegalbid",falg);
                supplierRow.set("downrecord", ResManager.loadKDString("查看","DownDocumentFileUtil_0", "scm-ten-formplugin"));
                BizLog.log(ResManager.loadKDString("投标下载标书【DownDocumentFileUtil】，反写发标供应商分录数据设置成功：","DownDocumentFileUtil_3", "scm-ten-formplugin")+supplierId);
            }
        }
        BizLog.log(ResManager.loadKDString("投标下载标书【DownDocumentFileUtil】，反写发标完成。","DownDocumentFileUtil_4", "scm-ten-formplugin"));
        // The bill is saved even when no row matched.
        SaveServiceHelper.save(new DynamicObject[]{publish});

        // The download record is written whether or not any supplier row matched.
        updateDowndocRecord(bidproject,supplier,(Long) publish.getPkValue(),publishAppId,
                falg);
    }

    /**
     * 下载标书时 更新下载标书记录
     */
    public static void updateDowndocRecord(DynamicObject bidproject, DynamicObject supplier, long publishId
                            ,String appId,boolean falg) {
        BizLog.log(ResManager.loadKDString("投标下载标书【DownDocumentFileUtil】，写日志记录开始。","DownDocumentFileUtil_5", "scm-ten-formplugin"));
        DynamicObject downDocRecord = new DynamicObject(MetadataServiceHelper.getDataEntityType(
                appId +"downdocrecord"));

        // The generated id doubles as the bill number.
        long id = ORM.create().genLongId(appId +"downdocrecord");
        downDocRecord.set("id", id);
        downDocRecord.set("supplier",supplier);
        downDocRecord.set("bidproject",bidproject);
        downDocRecord.set("downdocuser",RequestContext.get().getCurrUserId());
        downDocRecord.set("downdoctime",new Date());
        downDocRecord.set("downdocip",IsIllegalBidUtil.getLoginIp());
        downDocRecord.set("curbidpublishid",publishId);
        downDocRecord.set("creator",RequestContext.get().getCurrUserId());

        downDocRecord.set("createtime",new Date());
        downDocRecord.set("billno",id);
        downDocRecord.set("isillegalbid",falg);
        // 保存
        SaveServiceHelper.save(new DynamicObject[]{downDocRecord});


        // Only an exact "bid_" selects bid_iprecord; any other prefix writes to rebm_iprecord.
        String entityName = "bid_".equals(appId)?"bid_iprecord":"rebm_iprecord";
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(entityName);
        dynamicObject.set("bidproject", bidproject);
        dynamicObject.set("stage", "download");
        dynamicObject.set("supplier", supplier);
        dynamicObject.set("ip", IsIllegalBidUtil.getLoginIp());
        dynamicObject.set("operationtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        BizLog.log(ResManager.loadKDString("投标下载标书【DownDocumentFileUtil】，写日志记录完成。","DownDocumentFileUtil_6", "scm-ten-formplugin"));
    }



}
