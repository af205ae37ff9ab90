package kd.tmc.tm.formplugin.trade.bizopen;

/**
 * 外汇开通
 *
 */
public class ExrateOpenLockPlugin extends AbstractBizOpenLockPlugin {
}
