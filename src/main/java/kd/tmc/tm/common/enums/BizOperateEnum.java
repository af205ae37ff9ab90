package kd.tmc.tm.common.enums;

/**
 * Business operations on a trade. The value is the constant's name and is also the operation key on
 * the trade forms; _n and _f are the near and far legs of a swap.
 */
public enum BizOperateEnum {
    bdelivery("提前交割"), bdelivery_n("近端提前交割"), bdelivery_f("远端提前交割"),
    capitalpay("本金支付"),
    defer("展期"), defer_n("近端展期"), defer_f("远端展期"),
    exercise("行权"),
    expiredey("到期交割"), expiredey_n("近端到期交割"), expiredey_f("远端到期交割"),
    flat("平仓"), flat_n("近端平仓"), flat_f("远端平仓"),
    interestpay("付息"),
    maudate("到期"), maudate_n("近端到期"), maudate_f("远端到期"),
    pay("支付"),
    ratecfg("利率设置");

    private final String name;

    BizOperateEnum(String name) {
        this.name = name;
    }

    public String getValue() {
        return name();
    }

    public String getName() {
        return name;
    }

    /** The display name of an operation value, or null when the value is no business operation. */
    public static String getName(String value) {
        for (BizOperateEnum op : values()) {
            if (op.name().equals(value)) {
                return op.name;
            }
        }
        return null;
    }
}
