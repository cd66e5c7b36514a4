package kd.scm.bid.common.enums;

/**
 * Publish strategy of a supplier row of a publish bill ("pubstrategy").
 */
public enum BidPubStrategyEnum {

    /** 沿用原发标 */
    KEEP("KEEP");

    /**
     * The value must match the stored "pubstrategy" text exactly.
     */
    private final String value;

    BidPubStrategyEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
