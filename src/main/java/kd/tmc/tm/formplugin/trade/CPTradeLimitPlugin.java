/*
 * Registers itself as the tab-selection listener of the "tabap" container when the form has one;
 * its tabSelected body is empty.
 */
package kd.tmc.tm.formplugin.trade;

import java.util.EventObject;

import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

/**
 * 交易额度表单插件
 */
public class CPTradeLimitPlugin extends AbstractTmcBillEdit implements TabSelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tabap = getView().getControl("tabap");
        if (tabap != null) {
            tabap.addTabSelectListener(this);
        }
    }

    @Override
    public void tabSelected(TabSelectEvent e) {

    }
}
