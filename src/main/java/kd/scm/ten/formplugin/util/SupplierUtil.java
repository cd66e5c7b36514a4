/*
 * Maps the current login to suppliers and picks the supplier to use for a bid project.
 * getCurPartnerId is the common entry: it takes the business partner from the request context or
 * from an enabled partner-user link. Most other methods return null when it yields none. Otherwise
 * the partner id filters bd_supplier or the official-supplier entity, giving a single record, an
 * array, a set of string ids or a list of raw pks. getSupplierByOrg uses the string-id set to
 * search a project's publish, invitation or section rows, falling back to the record getSupplier
 * loads.
 */
package kd.scm.ten.formplugin.util;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 获取供应商相关信息的工具类
 */
public class SupplierUtil {

    /**
     * 切换用户-供应商
     */
    public static ResmSwitchSupplier resmSupplier = new ResmSwitchSupplier();

    @SdkDeprecated
    public static DynamicObject getSupplier() {
        // Loads only the name of the bd_supplier linked to the current partner, and returns null
        // when there is no partner.
        Long partnerId = getCurPartnerId();
        BizLog.log(ResManager.loadKDString("getSupplierByUser获取当前登录商务伙伴id：", "SupplierUtil_0", "scm-ten-formplugin") + partnerId);
        if (partnerId == null) {
            return null;
        }
        // 采用商务伙伴实体去映射
        QFilter bizPartnerFilter = new QFilter("bizpartner", "=", partnerId);
        DynamicObject supplier = BusinessDataServiceHelper.loadSingle("bd_supplier", "name",
                new QFilter[]{bizPartnerFilter});
        return supplier;
    }

    /**
     * 根据项目id获取所属组织下与当前供应商相关的投标供应商
     */
    public static DynamicObject getSupplierByBidProjectId(Object bidProjectId) {
        // Returns an empty DynamicObject rather than null when the project has no org, which
        // differs from the null that getSupplier gives without a partner.
        DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidProjectId, "bid_project");
        DynamicObject org = bidProject.getDynamicObject("org");
        //如果当前组织为空,供应商也为空
        if (null == org) {
            return new DynamicObject();
        }
        return getSupplierByOrg(bidProjectId, org.getPkValue());
    }

    /**
     * 根据当前组织和项目id获取当前组织下对应的供应商
     *
     * @param bidProjectId 项目id
     * @param orgPk        项目组织pk
     * @return 供应商
     */
    public static DynamicObject getSupplierByOrg(Object bidProjectId, Object orgPk) {

        // 获取当前用户与供应商一对一对应的信息
        DynamicObject supplier = getSupplier();
        // 获取所有供应商
        Set<String> supplierPkSet = getSupplierPkSet();
        // 如果是只有一个
        if (supplierPkSet == null || supplierPkSet.size() <= 1) {
            // With no partner, no ids, or a single id, no project lookup is needed, and the
            // directly mapped supplier is returned as it is, which may be null.
            return supplier;
        }
        // 当前供应商可能是多个，根据项目进行查询供应商
        // 获取项目下的供应商
        // 查询X、XX状态以外的单据
        Set<String> billStatus = new HashSet<>();
        billStatus.add("X");
        billStatus.add("XX");
        // This filter is reused for both the publish and the invitation lookups, so X and XX bills
        // are excluded from both.
        QFilter qFilter = new QFilter("billstatus", "not in", billStatus);
        // 获取投标发布的供应商
        DynamicObject publicProject = BusinessDataServiceHelper.loadSingle("bid_bidpublish", "id",
                new QFilter[] { new QFilter("bidproject", "=", bidProjectId), qFilter });
        // 查询完整的数据
        if (publicProject != null) {
            // The first load fetches only the id, so the full bill is loaded again here to make
            // its section and supplier entries available.
            DynamicObject publicDyn = BusinessDataServiceHelper.loadSingle(publicProject.getPkValue(),
                    "bid_bidpublish");
            // 获取报价维度
            DynamicObjectCollection bidsection = publicDyn.getDynamicObjectCollection("bidsection");
            for (DynamicObject section : bidsection) {
                // 供应商
                DynamicObjectCollection supplierentry = section.getDynamicObjectCollection("supplierentry");
                // The first entry in section order whose supplier id is in the partner's set wins,
                // and later matches are never checked. For example, with partner suppliers {101,
                // 102} and a publish whose first section lists 102, the supplier object of 102 is
                // returned.
                for (DynamicObject tempSupplier : supplierentry) {
                    String supplier1 = tempSupplier.getDynamicObject("supplier").getPkValue().toString();
                    if (supplierPkSet.contains(supplier1)) {
                        supplier = tempSupplier.getDynamicObject("supplier");
                        return supplier;
                    }
                }
            }
        }
        // 从邀请招标中查找
        DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidProjectId, "bid_project");
        // Without a matching publish, invited projects search the supplier invitation and other
        // projects search their own bidrollsection rows; only one of the two branches runs.
        boolean flag = bidProject.getBoolean("supplierinvitation");
        if (flag) {
            DynamicObject tempObj = BusinessDataServiceHelper.loadSingle("bid_supplierinvitation", "id",
                    new QFilter[] { new QFilter("bidproject", "=", Long.parseLong(bidProject.getPkValue().toString())),
                            qFilter });
            if (tempObj != null) {
                // As with the publish, the invitation is first found by id and then fully loaded
                // for its entries.
                tempObj = BusinessDataServiceHelper.loadSingle(tempObj.getPkValue(), "bid_supplierinvitation");
            }
            if (tempObj != null) {
                DynamicObjectCollection bidsection = tempObj.getDynamicObjectCollection("bidsection");
                for (DynamicObject section : bidsection) {
                    DynamicObjectCollection supplierentry = section.getDynamicObjectCollection("supplierentry");
                    for (DynamicObject tempSupplier : supplierentry) {
                        String supplier1 = tempSupplier.getDynamicObject("supplier").getPkValue().toString();
                        if (supplierPkSet.contains(supplier1)) {
                            supplier = tempSupplier.getDynamicObject("supplier");
                            return supplier;
                        }
                    }
                }
            }
        } else {
            // 从项目标段中查询
            DynamicObjectCollection bidsection = bidProject.getDynamicObjectCollection("bidrollsection");
            // The project was loaded in full above, so its section rows need no second load.
            for (DynamicObject section : bidsection) {
                DynamicObjectCollection supplierentry = section.getDynamicObjectCollection("supplierentry");
                for (DynamicObject tempSupplier : supplierentry) {
                    String supplier1 = tempSupplier.getDynamicObject("supplier").getPkValue().toString();
                    if (supplierPkSet.contains(supplier1)) {
                        supplier = tempSupplier.getDynamicObject("supplier");
                        return supplier;
                    }
                }
            }
        }
        // When no source lists one of the partner's suppliers, the directly mapped supplier is
        // returned.
        return supplier;
    }

    /**
     * 获取当前商务伙伴对应的正式供应商
     */
    @SdkDeprecated
    public static DynamicObject getRESMSupplier() {
        // Runs the same partner lookup as getSupplier, but against resm_official_supplier,
        // returning its id, partner and name.
        Long partnerId = getCurPartnerId();
        BizLog.log(ResManager.loadKDString("getSupplierByUser获取当前登录商务伙伴id：", "SupplierUtil_0", "scm-ten-formplugin") + partnerId);
        if (partnerId == null) {
            return null;
        }
        // 采用商务伙伴实体去映射
        QFilter bizPartnerFilter = new QFilter("bizpartner", "=", partnerId);
        DynamicObject supplier = BusinessDataServiceHelper.loadSingle("resm_official_supplier", "id,bizpartner,name",
                new QFilter[]{bizPartnerFilter});
        return supplier;
    }


    /**
     * 根据项目id获取邀请招标的报名标段
     */
    public static DynamicObjectCollection getSupplierInvitation(String bidprojectid) {
        QFilter filter = new QFilter("bidproject", "=", Long.parseLong(bidprojectid));
        // The invitation is found by project id alone, without the status filter used in
        // getSupplierByOrg, and its bidenrollsection rows are returned.
        DynamicObject supplierinvitation = BusinessDataServiceHelper.loadSingle("bid_supplierinvitation",
                "bidsection,supplierentry,bidenrollsection.entrysectionname,", new QFilter[]{filter});
        // An empty collection is returned when the project has no supplier invitation.
        if (supplierinvitation == null) {
            return new DynamicObjectCollection();
        }
        DynamicObjectCollection bidsectioncoll = supplierinvitation.getDynamicObjectCollection("bidenrollsection");
        return bidsectioncoll;
    }

    /**
     * 根据当前登录用户获取供应商信息
     */
    @SdkDeprecated
    public static DynamicObject[] getSupplierByUser() {
        // Returns every bd_supplier of the current partner with its id and name, or null without a
        // partner; RevokeBidUtil iterates this array to build its supplier set.
        Long partnerId = getCurPartnerId();
        BizLog.log(ResManager.loadKDString("getSupplierByUser获取当前登录商务伙伴id：", "SupplierUtil_0", "scm-ten-formplugin") + partnerId);
        if (partnerId == null) {
            return null;
        }
        // 采用商务伙伴实体去映射
        QFilter bizPartnerFilter = new QFilter("bizpartner", "=", partnerId);
        DynamicObject[] suppliers = BusinessDataServiceHelper.load("bd_supplier", "id,name",
                new QFilter[] { bizPartnerFilter });
        return suppliers;
    }

    /**
     * 获取本单位的供应商id
     */
    public static Set<String> getSupplierPkSet() {
        // Ids are returned as strings, so callers compare them against a pk converted with
        // toString; the set is empty, not null, when the partner has no suppliers.
        Long partnerId = getCurPartnerId();
        BizLog.log(ResManager.loadKDString("getSupplierPkSet获取当前登录商务伙伴id：", "SupplierUtil_1", "scm-ten-formplugin") + partnerId);
        if (partnerId == null) {
            return null;
        }
        // 采用商务伙伴去映射
        QFilter bizPartnerFilter = new QFilter("bizpartner", "=", partnerId);
        DynamicObject[] suppliers = BusinessDataServiceHelper.load("bd_supplier", "name",
                new QFilter[] { bizPartnerFilter });
        Set<String> ids = new HashSet<>(suppliers.length);
        for (DynamicObject supplier : suppliers) {
            String id = supplier.getPkValue().toString();
            ids.add(id);
        }

        // Logs the resulting ids as JSON to trace which suppliers the partner maps to.
        BizLog.log(ResManager.loadKDString("getSupplierPkSet获取供应商id信息：", "SupplierUtil_2", "scm-ten-formplugin") + JSON.toJSONString(ids));

        return ids;
    }

    /**
     * 获取供应商ID
     */
    @SdkDeprecated
    public static List<Object> getSupplierPkArray() {
        // Runs the same query as getSupplierPkSet, but keeps the raw pk objects in load order in a
        // list instead of strings in a set.
        Long partnerId = getCurPartnerId();
        BizLog.log(ResManager.loadKDString("getSupplierPkArray获取当前登录商务伙伴id：", "SupplierUtil_3", "scm-ten-formplugin") + partnerId);
        if (partnerId == null) {
            return null;
        }
        // 采用商务伙伴实体去映射
        QFilter bizPartnerFilter = new QFilter("bizpartner", "=", partnerId);
        DynamicObject[] suppliers = BusinessDataServiceHelper.load("bd_supplier", "name",
                new QFilter[] { bizPartnerFilter });
        List<Object> ids = new ArrayList<>(suppliers.length);
        for (DynamicObject supplier : suppliers) {
            ids.add(supplier.getPkValue());
        }

        BizLog.log(ResManager.loadKDString("getSupplierPkArray获取供应商id信息：", "SupplierUtil_4", "scm-ten-formplugin") + JSON.toJSONString(ids));

        return ids;
    }

    /**
     * 获取入驻供应商信息
     */
    public static DynamicObject[] getRESMSupplierByUser() {
        DynamicObject supplier = getRESMSupplier();
        // Hands the official supplier found for the partner to the shared switch-supplier
        // instance, which produces the array; the call is made even when the lookup gave null.
        return resmSupplier.getSupplierByPartner(supplier);
    }

    /**
     * 获取入驻供应商Id
     */
    @SdkDeprecated
    public static List<Object> getRESMSupplierByUserPkArray() {
        DynamicObject[] officialSuppliers = getRESMSupplierByUser();
        // Collects the pk of each supplier from getRESMSupplierByUser in array order.
        List<Object> resmIds = new ArrayList<>(officialSuppliers.length);
        for (DynamicObject official : officialSuppliers) {
            resmIds.add(official.getPkValue());
        }

        return resmIds;
    }

    /**
     * 获取商务伙伴
     */
    @SdkDeprecated
    public static DynamicObject getPartner() {
        Long bizPartnerId = getCurPartnerId();
        if (bizPartnerId == null) {
            return null;
        }
        // Loads the full bd_bizpartner record for the current partner.
        DynamicObject bizPartner = BusinessDataServiceHelper.loadSingle(bizPartnerId, "bd_bizpartner");
        return bizPartner;
    }

    /**
     * 获取当前登录用户的商务伙伴
     *
     * @return 当前登录用户的商务伙伴
     */
    public static Long getCurPartnerId() {

        // The request context's partner id takes precedence, and the user-link lookup runs only
        // when it is null.
        Long bizPartnerId = RequestContext.get().getBizPartnerId();
        BizLog.log(ResManager.loadKDString("获取商务伙伴用户（RequestContext.get()）: ", "SupplierUtil_5", "scm-ten-formplugin") + bizPartnerId);
        if (bizPartnerId != null) {
            return bizPartnerId;
        }

        long userId = RequestContext.get().getCurrUserId();
        // 采用商务伙伴去映射
        QFilter userIdFilter = new QFilter("user", "=", userId);
        // Only enabled partner-user links count, so a disabled link yields no partner.
        QFilter enableFilter = new QFilter("enable", "=", true);
        DynamicObject bizPartnerUser = BusinessDataServiceHelper.loadSingle("bos_bizpartneruser", "bizpartner,org",
                new QFilter[] { userIdFilter, enableFilter });
        if (bizPartnerUser != null) {
            DynamicObject bizPartner = bizPartnerUser.getDynamicObject("bizpartner");
            if (bizPartner != null) {
                BizLog.log(
                        ResManager.loadKDString("获取商务伙伴用户（BusinessDataServiceHelper.loadSingle）: ", "SupplierUtil_6",
                                "scm-ten-formplugin") + bizPartner.getLong("id"));
                // Returns the partner's id field; when there is no enabled link, or the link has
                // no partner, the method falls through to null.
                return bizPartner.getLong("id");
            }
        }

        return null;
    }
}
