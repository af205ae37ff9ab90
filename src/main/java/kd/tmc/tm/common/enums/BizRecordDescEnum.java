package kd.tmc.tm.common.enums;

/**
 * What a business record (tm_bizrecord) of a trade stands for: the original contract, or the part a
 * deferral or a maturity change gave new dates.
 */
public enum BizRecordDescEnum {
    original("原合约"), defer("展期合约"), maudate("到期日调整合约");

    private final String name;

    BizRecordDescEnum(String name) {
        this.name = name;
    }

    public String getValue() {
        return name();
    }

    /** The title of a record's desc value; an unknown value is its own title. */
    public static String getName(String value) {
        for (BizRecordDescEnum desc : values()) {
            if (desc.name().equals(value)) {
                return desc.name;
            }
        }
        return value;
    }
}
