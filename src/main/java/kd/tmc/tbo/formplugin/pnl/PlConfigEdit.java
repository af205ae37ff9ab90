/*
 * Makes viewing the details of the forexquote base-data field open the md_forexquote form
 * read-only in a new main tab, in place of the default view.
 */
package kd.tmc.tbo.formplugin.pnl;

import java.util.EventObject;
import java.util.Optional;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class PlConfigEdit extends AbstractFormPlugin {
	@Override
	public void registerListener(EventObject e){
		BasedataEdit forexquote = this.getView().getControl("forexquote");
        // The control may be absent from the form, so the listener is attached only when it
        // exists.
        Optional.ofNullable(forexquote).ifPresent(c -> {
            c.addBeforeF7ViewDetailListener(this::beforeF7ViewDetail);
        });
	}


    private void beforeF7ViewDetail(BeforeF7ViewDetailEvent event) {
        Object pkId = event.getPkId();
        BasedataEdit source = (BasedataEdit) event.getSource();
        String key = source.getKey();
        // The key check keeps the listener specific to the forexquote control; cancelling stops
        // the default detail view from also opening.
        if ("forexquote".equals(key)) {
            event.setCancel(true);
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setFormId("md_forexquote");
            billShowParameter.setPkId(pkId);
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            billShowParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(billShowParameter);
        }
    }
}
