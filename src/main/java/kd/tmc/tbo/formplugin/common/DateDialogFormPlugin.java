/*
 * Date picker dialog. Clicking btnok reads the "date" field and, if it holds a value, returns that
 * Date to the opening form and closes the dialog. An empty date shows an error notification
 * instead.
 */
package kd.tmc.tbo.formplugin.common;

import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.tmc.fbp.common.util.EmptyUtil;

public class DateDialogFormPlugin extends AbstractFormPlugin {

    public static final String DATE_PROP = "date";
    public static final String DATE_TITLE = "date_title";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        Date date = (Date)this.getModel().getValue(DATE_PROP);
        // Returning here keeps the dialog open and sends nothing to the parent, so the user can
        // pick a date and click again.
        if (date == null) {
            getView().showErrorNotification(ResManager.loadKDString("请选择日期。", "DateDialogFormPlugin_0", "tmc-tm-formplugin"));
            return;
        }
        getView().returnDataToParent(date);
        getView().close();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 使用调用方传入的标题作为日期字段的名称
        String dateTitle = (String)getView().getFormShowParameter().getCustomParams().get(DATE_TITLE);
        if (EmptyUtil.isNoEmpty(dateTitle)) {
            ((FieldEdit)getView().getControl(DATE_PROP)).setCaption(new LocaleString(dateTitle));
        }
    }
}
