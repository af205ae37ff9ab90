/*
 * Bill edit plugin that implements the tab-select listener with an empty handler, so it adds no
 * behavior of its own.
 */
package kd.tmc.tm.formplugin.trade;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

/**
 * @Description 摊余成本公允价值变动编辑页面
 */
public class AccrualPubValTabEdit extends AbstractTmcBillEdit implements TabSelectListener{

    @Override
    public void tabSelected(TabSelectEvent e) {
    }

}
