package kd.scm.bid.common.enums;

/**
 * Bill status codes as stored in "billstatus".
 */
public enum BillStatusEnum {

    /** 暂存 */
    SAVE("A"),
    /** 已提交 */
    SUBMIT("B"),
    /** 已审核 */
    AUDITED("C"),
    /** 已开标 */
    OPEN("O"),
    /** 变更中 */
    ADJUSTING("J"),
    /** 已作废 */
    INVALID("X"),
    /** 已失效（被新单据替代） */
    INVALIDXX("XX");

    /**
     * Codes are compared whole: "X" (voided) and "XX" (superseded) are different statuses.
     */
    private final String val;

    BillStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
