package kd.tmc.tm.formplugin.trade.bizopen;

/**
 * 利率开通
 *
 */
public class RateOpenLockPlugin extends AbstractBizOpenLockPlugin {
}
