package kd.tmc.tm.formplugin.trade.bizopen;

/**
 * 互换开通
 *
 */
public class SwapExrateOpenLockPlugin extends AbstractBizOpenLockPlugin {
}
