package kd.scm.bid.common.util;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Message source records.
 */
public class MsgUtils {

    /** Saves the data a supplier's refusal message shows ("bid_msg_send"); returns its pk. */
    public static Object saveBidMsgSend(Object bidProjectId, String supplierName) {
        // This needs a "bid_msg_send" entity with bidprojectid, suppliername and createtime
        // fields.
        DynamicObject msgSend = BusinessDataServiceHelper.newDynamicObject("bid_msg_send");
        msgSend.set("bidprojectid", bidProjectId);
        msgSend.set("suppliername", supplierName);
        msgSend.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[] { msgSend });
        // The pk is read after the save, so the caller gets the pk of the saved row.
        return msgSend.getPkValue();
    }
}
