package kd.tmc.tm.common.resource;

import kd.bos.dataentity.resource.ResManager;

/**
 * User messages of the trade business.
 */
public class TeBizResource {

    public static String noOptionStruct() {
        return ResManager.loadKDString("所选期权的调整后到期日不一致，不能组成期权结构。", "TeBizResource_0", "tmc-tm-common");
    }

    public static String notSelectAssetType() {
        return ResManager.loadKDString("请先选择标的类型。", "TeBizResource_1", "tmc-tm-common");
    }

    public static String noSetProjectType() {
        return ResManager.loadKDString("请先设置项目类型。", "TeBizResource_2", "tmc-tm-common");
    }

    /** The fields a cash-flow build needs that are empty, joined by the caller. */
    public static String propsToBuildCashflowIsNull(String props) {
        return ResManager.loadKDString("生成现金流所需的字段为空：%s。", "TeBizResource_cashflow_0", "tmc-tm-common", props);
    }

    /** The return-zone fields a cash-flow build needs that are empty. */
    public static String propToBuildCashflowIsNull(String props) {
        return ResManager.loadKDString("生成现金流所需的收益区间字段为空：%s。", "TeBizResource_cashflow_1", "tmc-tm-common", props);
    }
}
