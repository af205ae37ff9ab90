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
}
