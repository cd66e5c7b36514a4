package kd.scm.ten.formplugin.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 切换用户-供应商：the official suppliers a business partner can act for.
 */
public class ResmSwitchSupplier {

    /**
     * All official suppliers of the given supplier's business partner; null when there is no
     * supplier, the supplier alone when it has no partner.
     */
    public DynamicObject[] getSupplierByPartner(DynamicObject supplier) {
        // Null is returned here, not an empty array, so callers must check for it.
        if (supplier == null) {
            return null;
        }
        DynamicObject bizPartner = supplier.getDynamicObject("bizpartner");
        if (bizPartner == null) {
            return new DynamicObject[]{supplier};
        }
        // The given supplier is included only if it is stored with that partner. The array is
        // empty when no row matches.
        return BusinessDataServiceHelper.load("resm_official_supplier", "id,name,bizpartner",
                new QFilter[]{new QFilter("bizpartner", "=", bizPartner.getPkValue())});
    }
}
