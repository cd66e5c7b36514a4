/*
 * Decides whether a charge applies at a stage and whether a bid's payments allow it to go on.
 * statgeIsCharge compares the configured charge stage with the current stage. isCanCharge checks
 * the margin payments and returns the string "true" or a localized prompt.
 */
package kd.scm.ten.formplugin.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;

public class ChargeStagePdUtil {

    public static boolean statgeIsCharge(String currentStatge, String chargeStatge) {
        // A blank stage or "notstage" never charges. "openproject" and "backproject" charge only
        // when the current stage is the same value.
        if(StringUtils.isBlank(chargeStatge) ||
                StringUtils.equals("notstage",chargeStatge)){
            return false;
        }else if(StringUtils.equals("openproject",chargeStatge)){
            if(StringUtils.equals("openproject",currentStatge)){
                return true;
            }
            return false;
        }else if(StringUtils.equals("backproject",chargeStatge)){
            if(StringUtils.equals("backproject",currentStatge)){
                return true;
            }
            return false;
        }
        // Any other non-blank stage charges whatever the current stage is; e.g. "xyz" returns
        // true.
        return true;
    }

    /**
     * The result is the text "true" when charging can go on, otherwise a message for the user.
     */
    public static String isCanCharge(DynamicObject[] bidPayList) {
        if(bidPayList != null && bidPayList.length > 0){
            List<DynamicObject> margins = new ArrayList<>();
            for(int i = 0;i < bidPayList.length;i++){
                String type = bidPayList[i].getString("type");
                // Only type "1" rows are checked; other types are ignored.
                if("1".equals(type)){
                    margins.add(bidPayList[i]);
                }
            }
            // With no type "1" row, charging can go on.
            if(margins.size() <= 0){
                return "true";
            }
            for(DynamicObject margin : margins){
                // Rows are checked in array order, and the first one in status "0", "4" or "1"
                // decides the message. Other statuses pass.
                if("0".equals(margin.getString("status")) || "4".equals(margin.getString("status"))){
                    return ResManager.loadKDString("请缴纳投标保证金。", "ChargeStagePdUtil_2", "scm-ten-formplugin");
                }else if("1".equals(margin.getString("status"))){
                    return ResManager.loadKDString("采购方未确认投标保证金，请联系确认。", "ChargeStagePdUtil_3", "scm-ten-formplugin");
                }
            }
            return "true";
        }
        return "true";
    }
}
