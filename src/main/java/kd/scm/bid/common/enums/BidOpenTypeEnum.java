package kd.scm.bid.common.enums;

/**
 * Bid document / opening type as stored in "doctype", "opentype" and "clarifytype".
 */
public enum BidOpenTypeEnum {

    /** 技术标 */
    TECHNICAL("TECHNICAL"),
    /** 商务标 */
    BUSSINESS("BUSSINESS"),
    /** 技术标和商务标 */
    MULTI("MULTI");

    /**
     * The values equal the names and are shared by three fields, so a change alters all of them.
     */
    private final String value;

    BidOpenTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
