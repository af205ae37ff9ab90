package kd.tmc.tm.common.enums;

/**
 * Types of business bill (tm_businessbill) that a business operation on a trade generates. The id is
 * the pk of the type's bos_billtype record.
 */
public enum BizBillTypeEnum {
    expiredey("1101"), c_expiredey("1102"), flat("1103"), bdelivery("1104"), defer("1105"),
    exercise("1106"), interestpay("1107"), capitalpay("1108");

    private final String id;

    BizBillTypeEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
