package kd.scm.ten.formplugin.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * An organisation's supplier blacklist ("resm_blacklist": org, supplier) and the state of an
 * official supplier's groups in an organisation ("groupstatus" of its entry_org_group rows).
 */
public class ResmSupplierBlackUtil {

    private static final String FROZEN = "FROZEN";
    private static final String UNQUALIFIED = "UNQUALIFIED";

    /** Pks of the official suppliers on the organisation's blacklist. */
    public static List<Object> getOrgBlackSupplierIdList(Object orgId) {
        List<Object> supplierIds = new ArrayList<>();
        // A supplier listed more than once for the organisation appears that many times.
        for (DynamicObject row : QueryServiceHelper.query("resm_blacklist", "supplier",
                new QFilter[]{new QFilter("org", "=", orgId)})) {
            supplierIds.add(row.get("supplier"));
        }
        return supplierIds;
    }

    /** Pks of the supplier's groups that are frozen in the organisation. */
    public static List<Object> getFrozenGroups(Object supplierPk, Object orgId) {
        return getGroupsByStatus(supplierPk, orgId, FROZEN);
    }

    /** Pks of the supplier's groups in which it is unqualified in the organisation. */
    public static List<Object> getUnqualifiredGroups(Object supplierPk, Object orgId) {
        return getGroupsByStatus(supplierPk, orgId, UNQUALIFIED);
    }

    private static List<Object> getGroupsByStatus(Object supplierPk, Object orgId, String groupStatus) {
        List<Object> groups = new ArrayList<>();
        // An unknown supplier pk gives an empty list.
        DynamicObject supplier = BusinessDataServiceHelper.loadSingle(supplierPk, "resm_official_supplier");
        if (supplier == null) {
            return groups;
        }
        for (DynamicObject orgEntry : supplier.getDynamicObjectCollection("entry_org")) {
            DynamicObject belongOrg = orgEntry.getDynamicObject("belongorg");
            // Org pks are compared as text, so Long and String ids of the same organisation match.
            if (belongOrg == null || !String.valueOf(belongOrg.getPkValue()).equals(String.valueOf(orgId))) {
                continue;
            }
            for (DynamicObject groupEntry : orgEntry.getDynamicObjectCollection("entry_org_group")) {
                DynamicObject group = groupEntry.getDynamicObject("suppliergroup");
                // Group entries without a group are skipped even when their status matches.
                if (group != null && groupStatus.equals(groupEntry.getString("groupstatus"))) {
                    groups.add(group.getPkValue());
                }
            }
        }
        return groups;
    }
}
