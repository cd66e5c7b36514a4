/*
 * Maps clarification status codes to display labels. The labels are loaded through ResManager from
 * the "scm-ten-formplugin" resources.
 */
package kd.scm.bid.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Status of a question clarification ("billstatus", "supplierlookstatus").
 */
public enum ClarifyStatusEnum {

    UNCLARIFIED("UNCLARIFIED"),
    CLARIFIED("CLARIFIED"),
    NOCLARIFIED("NOCLARIFIED"),
    INVALID("INVALID"),
    INVALIDXX("INVALIDXX");

    private final String value;

    ClarifyStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Private, so it is reached only through getLabelByValue. INVALIDXX has no case of its own and
     * takes the default label.
     */
    private String getLabel() {
        switch (this) {
            case UNCLARIFIED:
                return ResManager.loadKDString("待澄清", "ClarifyStatusEnum_0", "scm-ten-formplugin");
            case CLARIFIED:
                return ResManager.loadKDString("已澄清", "ClarifyStatusEnum_1", "scm-ten-formplugin");
            case NOCLARIFIED:
                return ResManager.loadKDString("无需澄清", "ClarifyStatusEnum_2", "scm-ten-formplugin");
            case INVALID:
                return ResManager.loadKDString("已流标", "ClarifyStatusEnum_3", "scm-ten-formplugin");
            default:
                return ResManager.loadKDString("已失效", "ClarifyStatusEnum_4", "scm-ten-formplugin");
        }
    }

    /** The label of a stored status; an unknown code gives an empty text. */
    public static String getLabelByValue(String value) {
        // The search is a linear, case-sensitive match on each constant's code. equals is called
        // on the code, so a null value matches nothing and returns the empty text.
        for (ClarifyStatusEnum status : values()) {
            if (status.getValue().equals(value)) {
                return status.getLabel();
            }
        }
        return "";
    }
}
