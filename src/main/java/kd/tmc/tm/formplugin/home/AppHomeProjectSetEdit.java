/*
 * Handles a settings bill whose "entry" rows each choose a project type and a filter condition.
 * Clicking "projectcondition" finds the trade-set bill form for the current row's project type,
 * stores its entity name in "entity" and opens the tm_condition dialog with the existing condition
 * JSON. When that dialog closes, the JSON goes to "conditionnumber" and its readable expression to
 * "projectcondition". Saving is cancelled while any row lacks a project type, and blanking
 * "projectcondition" also clears "conditionnumber".
 */
package kd.tmc.tm.formplugin.home;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;
import kd.tmc.tm.common.resource.TeBizResource;

public class AppHomeProjectSetEdit extends AbstractTmcBillEdit {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"projectcondition"});
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        String key = ((Control) e.getSource()).getKey();
        switch (key) {
            case "projectcondition":
                openConditionPage();
                break;
        }
    }

    /**
     * Works on the entry row that currently has focus; the condition dialog needs an entity to
     * build expressions against, and that entity is derived from the row's project type.
     */
    private void openConditionPage() {
        int rowIndex = getModel().getEntryCurrentRowIndex("entry");
        DynamicObject row = getModel().getEntryRowEntity("entry", rowIndex);
        DynamicObject projectType = row.getDynamicObject("projecttype");
        if (EmptyUtil.isEmpty(projectType)) {
            getView().showTipNotification(TeBizResource.noSetProjectType());
            return;
        }
        String conditionJson = (String) this.getModel().getValue("conditionnumber");

        // 业务主体  billFormId
        QFilter filter = new QFilter("tradetype.id", "=", projectType.getLong("id"));
        Map<Object, DynamicObject> setColl = TmcDataServiceHelper.loadFromCache("tbd_tradeset", filter.toArray());
        Map<String, String> map = new HashMap<>();
        // Trade sets whose bill number ends in "_l" are excluded. When several qualify, each put
        // overwrites "number", so the last one iterated wins; for example, bills "x" and "x_l"
        // give "x".
        setColl.forEach((key, tradeSet) -> {
            if (EmptyUtil.isNoEmpty(tradeSet) && !tradeSet.getDynamicObject("bill").getString("number").endsWith("_l")) {
                map.put("number", tradeSet.getDynamicObject("bill").getString("number"));

            }
        });
        if (map.get("number") == null) {
            getView().showTipNotification(TeBizResource.noSetProjectType());
            return;
        }
        // The entity name is written to "entity" and also sent to the dialog, which builds its
        // condition against that entity's fields.
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(map.get("number"));
        String entityName = mainType.getName();

        this.getModel().setValue("entity", entityName);
        this.showConditionForm(conditionJson, entityName, "projectcondition");
    }

    private void showConditionForm(String conditionJson, String entityNumber, String sourceCtrlKey) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("tm_condition");
        // 传入的参数
        showParameter.getCustomParams().put("formula", conditionJson);
        showParameter.getCustomParams().put("entitynumber", entityNumber);
        // The action id given here is the one closedCallBack compares with "projectcondition".
        CloseCallBack closeCallBack = new CloseCallBack(this, sourceCtrlKey);
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * A blank return (for example, a cancelled dialog) leaves both fields unchanged. Otherwise the
     * JSON is parsed as a CRCondition only to obtain the readable description shown in
     * "projectcondition".
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        if (StringUtils.equals("projectcondition", evt.getActionId())) {
            String conditionJson = (String) evt.getReturnData();
            if (StringUtils.isNotBlank(conditionJson)) {
                CRCondition condition = (CRCondition) SerializationUtils.fromJsonString(conditionJson, CRCondition.class);
                this.getModel().setValue("conditionnumber", conditionJson);
                this.getModel().setValue("projectcondition", condition.getExprDesc());
            }
        }
    }

    /**
     * Applies only to "save", compared case-insensitively. It stops at the first row without a
     * project type, shows one tip and cancels the save.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if (source instanceof AbstractOperate) {
            AbstractOperate op = (AbstractOperate) source;
            if ("save".equalsIgnoreCase(op.getOperateKey())) {
                DynamicObjectCollection colls = this.getModel().getEntryEntity("entry");
                if (EmptyUtil.isNoEmpty(colls)) {
                    for (int i = 0; i < colls.size(); i++) {
                        DynamicObject dynamicObject = colls.get(i).getDynamicObject("projecttype");
                        if (EmptyUtil.isEmpty(dynamicObject)) {
                            getView().showTipNotification(TeBizResource.noSetProjectType());
                            args.setCancel(true);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Only an empty string clears "conditionnumber"; StringUtils.equals("", null) is false, so a
     * null value leaves the stored JSON as it is.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String name = args.getProperty().getName();

        if (StringUtils.equals(name, "projectcondition")) {
            String projectCondition = (String) this.getModel().getValue("projectcondition");
            if (StringUtils.equals("", projectCondition)) {
                this.getModel().setValue("conditionnumber", "");
            }
        }
    }
}
