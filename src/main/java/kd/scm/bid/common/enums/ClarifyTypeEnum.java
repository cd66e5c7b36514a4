package kd.scm.bid.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Kind of a question clarification ("clarifytype"), the same codes as the project's document type.
 */
public enum ClarifyTypeEnum {

    TECHNICAL("TECHNICAL"),
    BUSSINESS("BUSSINESS"),
    MULTI("MULTI");

    private final String value;

    ClarifyTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The default serves MULTI, so a new constant without its own case would show the MULTI label.
     */
    private String getLabel() {
        switch (this) {
            case TECHNICAL:
                return ResManager.loadKDString("技术澄清", "ClarifyTypeEnum_0", "scm-ten-formplugin");
            case BUSSINESS:
                return ResManager.loadKDString("商务澄清", "ClarifyTypeEnum_1", "scm-ten-formplugin");
            default:
                return ResManager.loadKDString("技术和商务澄清", "ClarifyTypeEnum_2", "scm-ten-formplugin");
        }
    }

    /** The label of a stored clarify type; an unknown code gives an empty text. */
    public static String getLabelByValue(String value) {
        // The match is exact and case-sensitive; null or an unknown code gives "".
        for (ClarifyTypeEnum type : values()) {
            if (type.getValue().equals(value)) {
                return type.getLabel();
            }
        }
        return "";
    }
}
