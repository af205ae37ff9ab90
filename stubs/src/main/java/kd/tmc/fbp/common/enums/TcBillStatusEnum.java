// Replacement of the outside shared library kd.tmc.fbp: the statuses of a trade bill.
package kd.tmc.fbp.common.enums;

public enum TcBillStatusEnum {
    SAVE("A", "暂存"), SUBMIT("B", "已提交"), AUDIT("C", "已审核"), SURVIVAL("D", "存续"), FINISH("E", "完结"),
    CLOSE("F", "关闭"), ADJUST("G", "调整中"), SETTLE_ING("H", "结算中"), SETTLE_DONE("I", "已结算");

    private final String value;
    private final String name;

    TcBillStatusEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
