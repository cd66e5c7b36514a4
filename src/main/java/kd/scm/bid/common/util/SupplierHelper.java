/*
 * Resolves a user to a supplier in two steps: bos_bizpartneruser gives the user's business
 * partner, and bd_supplier gives the supplier linked to that partner.
 */
package kd.scm.bid.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Supplier look-ups.
 */
public class SupplierHelper {

    /** The supplier of the user's enabled business partner, or null when the user has none. */
    public static DynamicObject getSupplierByUserId(String userId) {
        // userId must be numeric text, or Long.parseLong throws NumberFormatException. A user
        // whose partner link is disabled counts as having none.
        DynamicObject bizPartnerUser = BusinessDataServiceHelper.loadSingle("bos_bizpartneruser", "bizpartner",
                new QFilter[] { new QFilter("user", "=", Long.parseLong(userId)), new QFilter("enable", "=", true) });
        if (bizPartnerUser == null || bizPartnerUser.getDynamicObject("bizpartner") == null) {
            return null;
        }
        // Only id and name are loaded.
        return BusinessDataServiceHelper.loadSingle("bd_supplier", "id,name",
                new QFilter[] { new QFilter("bizpartner", "=", bizPartnerUser.getDynamicObject("bizpartner").getPkValue()) });
    }
}
