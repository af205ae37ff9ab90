package kd.tmc.tm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * The asset types of an option combination. The value is the trade list that the option trades are
 * picked from; the name is written to the combination's variety.
 */
public enum OptionComAssetTypeEnum {
    forex("tm_forex_options", ResManager.loadKDString("外汇", "OptionComAssetTypeEnum_0", "tmc-tm-common")),
    rate("rate", ResManager.loadKDString("利率", "OptionComAssetTypeEnum_1", "tmc-tm-common"));

    private final String value;
    private final String name;

    OptionComAssetTypeEnum(String value, String name) {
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
