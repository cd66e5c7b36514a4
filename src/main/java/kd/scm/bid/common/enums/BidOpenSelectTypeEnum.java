package kd.scm.bid.common.enums;

/**
 * Opening order of a project as stored in "bidopentype".
 */
public enum BidOpenSelectTypeEnum {

    /** 先开技术标再开商务标 */
    TECHBUSINESS("TECHBUSINESS"),
    /** 先开商务标再开技术标 */
    BUSSINESSTECH("BUSSINESSTECH"),
    /** 技术标商务标同时开标 */
    UNIONOPEN("UNIONOPEN");

    /**
     * The values equal the names and must match the stored "bidopentype" text exactly.
     */
    private final String value;

    BidOpenSelectTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
