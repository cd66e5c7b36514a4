package kd.scm.bid.common.enums;

/**
 * Purchase kind of a project as stored in "bidtype" (read elsewhere as an int).
 */
public enum BidTypeEnum {

    /** 工程/服务 */
    PROJECT("0"),
    /** 物资 */
    MATERIAL("1"),
    /** 资源 */
    RESOURCE("2");

    /**
     * The values are digit texts "0" to "2", not the ordinal. Reordering the constants keeps the
     * codes.
     */
    private final String value;

    BidTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
