package kd.tmc.tm.common.enums;

/**
 * Business operations on a trade. The value is the constant's name and is also the operation key on
 * the trade forms; _n and _f are the near and far legs of a swap.
 */
public enum BizOperateEnum {
    bdelivery("提前交割", "tm_bizbill_bdelivery"), bdelivery_n("近端提前交割", "tm_bizbill_bdelivery"),
    bdelivery_f("远端提前交割", "tm_bizbill_bdelivery"),
    capitalpay("本金支付", "tm_bizbill_swap_pay"),
    defer("展期", "tm_bizbill_defer"), defer_n("近端展期", "tm_bizbill_defer"), defer_f("远端展期", "tm_bizbill_defer"),
    exercise("行权", "tm_bizbill_exercise"),
    expiredey("到期交割", ""), expiredey_n("近端到期交割", "tm_businessbill_forex_d"),
    expiredey_f("远端到期交割", "tm_businessbill_forex_d"),
    flat("平仓", ""), flat_n("近端平仓", "tm_businessbill_forex_c"), flat_f("远端平仓", "tm_businessbill_forex_c"),
    giveup("放弃", "tm_bizbill_giveup"),
    interestpay("付息", "tm_bizbill_swap_pay"),
    maudate("到期", "tm_bizbill_maudate"), maudate_n("近端到期", "tm_bizbill_maudate"), maudate_f("远端到期", "tm_bizbill_maudate"),
    pay("支付", ""),
    ratecfg("利率设置", "");

    private final String name;
    private final String form;

    BizOperateEnum(String name, String form) {
        this.name = name;
        this.form = form;
    }

    public String getValue() {
        return name();
    }

    public String getName() {
        return name;
    }

    /**
     * The form of the operation's own layout, or "" when the form depends on the bill's source (expiry,
     * close-out, payment and rate setting).
     */
    public String getForm() {
        return form;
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
