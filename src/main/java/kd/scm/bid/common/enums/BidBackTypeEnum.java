package kd.scm.bid.common.enums;

/**
 * Part of the tender a supplier returns, as stored in "backbidtype".
 */
public enum BidBackTypeEnum {

    /** 技术标 */
    TECHNICAL("TECHNICAL"),
    /** 商务标 */
    BUSSINESS("BUSSINESS");

    /**
     * Each value equals the constant's name, spelling included, and must match the stored text
     * exactly.
     */
    private final String value;

    BidBackTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
