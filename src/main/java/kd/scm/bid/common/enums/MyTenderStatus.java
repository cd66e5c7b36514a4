package kd.scm.bid.common.enums;

/**
 * Tender statuses of "my tender" and its sections; the stored value is the constant's name, so an
 * enum set straight into a field reads back as the same text.
 */
public enum MyTenderStatus {

    /** 已报名 */
    APPLIED,
    /** 已邀请 */
    INVITED,
    /** 已接受邀请 */
    ACCEPT_INVITED,
    /** 未受邀 */
    UNINVITED,
    /** 待投标 */
    PRETENDERED,
    /** 已投标 */
    TENDERED,
    /** 未投标 */
    UNTENDERED,
    /** 已中标 */
    DECIDED,
    /** 部分标段中标 */
    SECTIONAL_DECIDED,
    /** 未中标 */
    UNDECIDED,
    /** 已签约 */
    SIGNED,
    /** 部分标段签约 */
    SECTIONAL_SIGNED,
    /** 未签约 */
    UNSIGNED,
    /** 已流标 */
    FAILURE;

    /**
     * The stored value is the name, so renaming a constant stops existing rows from matching it.
     */
    public String getValue() {
        return name();
    }
}
