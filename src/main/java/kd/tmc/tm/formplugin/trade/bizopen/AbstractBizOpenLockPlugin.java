package kd.tmc.tm.formplugin.trade.bizopen;

import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

/**
 * 业务开通 - 外汇开通、互换开通、利率开通
 *
 */
public abstract class AbstractBizOpenLockPlugin extends AbstractTmcBillEdit {

}
