/*
 * Shared editing logic for request note bills, wired up in registerListener: the "limtno" limit
 * field gets F7 filtering and its own detail view, the "tbmain" toolbar gets a price rule button,
 * and the entry grid of every ReqNoteEnum value gets hyperlinks. Hyperlinks open the linked bill
 * for viewing, and the price rule button opens a modal whose close callback writes the chosen rule
 * back. Save is blocked without a bill number. Binding and field changes call inherited refresh
 * helpers.
 */
package kd.tmc.tm.formplugin.requestnote;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FieldTip;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.fieldtip.DeleteRule;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.enums.CombReqNoteEnum;
import kd.tmc.tm.common.enums.ReqNoteEnum;

/**
 * 申请书公共插件
 */
public class ReqNoteBaseEdit extends RequestNoteEdit implements BeforeF7SelectListener, HyperLinkClickListener {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit limitNo = this.getView().getControl("limtno");
        limitNo.addBeforeF7SelectListener(this);
        addItemClickListeners("tbmain");
        limitNo.addBeforeF7ViewDetailListener(this::beforeF7ViewDetail);
        // Each grid is fetched by the entry key its enum value names, so each entry listed in
        // ReqNoteEnum has to exist on the form as an EntryGrid.
        for (ReqNoteEnum value : ReqNoteEnum.values()) {
            EntryGrid  spotinfo = this.getControl(value.getEntry());
            spotinfo.addHyperClickListener(this);
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        int rowIndex = evt.getRowIndex();
        EntryGrid source = (EntryGrid)evt.getSource();
        String entryKey = source.getEntryKey();
        // The grid's entry key selects the target bill form and the field holding the linked bill
        // id, and that id is read from the clicked row, so a click opens that row's bill in view
        // status in a new main tab.
        CombReqNoteEnum combReqNote = CombReqNoteEnum.getByEntryName(entryKey);
        BillShowParameter param = new BillShowParameter();
        param.setFormId(combReqNote.getBillType());
        param.setPkId(this.getModel().getValue(combReqNote.getBillIdName(), rowIndex));
        param.setStatus(OperationStatus.VIEW);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(param);
    }

    private void beforeF7ViewDetail(BeforeF7ViewDetailEvent event){
        Object pkId = event.getPkId();
        BasedataEdit source = (BasedataEdit) event.getSource();
        String key = source.getKey();
        if("limtno".equals(key)){
            // Cancelling stops the default detail view, so only the tm_reqlimit bill opened below
            // appears, in edit status.
            event.setCancel(true);
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setFormId("tm_reqlimit");
            billShowParameter.setPkId(pkId);
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            billShowParameter.setStatus(OperationStatus.EDIT);
            this.getView().showForm(billShowParameter);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if ("bar_pricerule".equalsIgnoreCase(evt.getItemKey())) {
            // The action id "pricerule" is what closedCallBack matches to pick up the value the
            // modal returns.
            CloseCallBack closeCallBack = new CloseCallBack(this, "pricerule");
            BaseShowParameter param = new BaseShowParameter();
            param.getOpenStyle().setShowType(ShowType.Modal);
            param.setHasRight(true);
            param.setFormId("tm_pricerule_temp");
            DynamicObject pricerule = (DynamicObject) this.getModel().getValue("pricerule");
            // When the bill already has a rule, its id goes to the modal as the "pricerule" custom
            // parameter; otherwise the modal opens without one.
            if (EmptyUtil.isNoEmpty(pricerule)) {
                param.setCustomParam("pricerule", pricerule.getLong("id"));
            }
            param.setBillStatus(BillOperationStatus.ADDNEW);
            param.setCloseCallBack(closeCallBack);
            this.getView().showForm(param);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        if ("pricerule".equals(event.getActionId())) {
            DynamicObject pricerule = (DynamicObject) event.getReturnData();
            // A null or empty return leaves the current rule untouched; setting a value fires
            // propertyChanged for "pricerule", which calls updateQuotePR.
            if (EmptyUtil.isNoEmpty(pricerule)) {
                this.getModel().setValue("pricerule", pricerule.getLong("id"));
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        // Only save is checked here, not submit; the field tip marks billno as an error, and the
        // notification is shown for 1500 milliseconds.
        if ("save".equals(formOperate.getOperateKey()) && EmptyUtil.isEmpty(this.getModel().getValue("billno"))) {
            FieldTip tip = new FieldTip();
            tip.setFieldKey("billno");
            tip.setLevel(FieldTip.FieldTipsLevel.Error);
            tip.setTip(ResManager.loadKDString("值不能为空", "ReqNoteBaseEdit_1", "tmc-tm-formplugin", new Object[0]));
            DeleteRule deleteRule = new DeleteRule();
            deleteRule.setFields(Collections.singletonList("billno"));
            tip.setDeleteRule(deleteRule);
            this.getView().showFieldTip(tip);
            this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“申请单号”。", "ReqNoteBaseEdit_2", "tmc-tm-formplugin", new Object[0]),
                    1500);
            // Cancelling stops the save, so nothing is written until billno has a value.
            args.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("pushTrade".equalsIgnoreCase(operateKey)) {
            initDealInfoPane();
            // Clearing the changed flag after the deal pane is rebuilt keeps that refresh from
            // counting as an unsaved edit.
            this.getModel().setDataChanged(false);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // The flag is saved first and restored at the end because the refresh calls below may set
        // model values; without this, just opening a bill could mark it changed.
        final boolean dataChanged = this.getModel().getDataChanged();
        setListVisible();
        setDateStart();
        initDealInfoPane();
        String status = (String) this.getModel().getValue("billstatus");
        // updateQuotePR runs only while billstatus equals the SAVE status value; every other
        // status skips it.
        if (TcBillStatusEnum.SAVE.getValue().equals(status)) {
            updateQuotePR();
        }
        this.getModel().setDataChanged(dataChanged);
    }

    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        Control source = (Control) e.getSource();
        String key = source.getKey();
        Object value = e.getValue();
        // Every posted field value is handed to verifyInput together with its control key and the
        // event.
        verifyInput(key, value, e);
    }

    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = ((BasedataEdit) evt.getSource()).getKey();
        if("limtno".equals(key)){
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
            // A product type is required first; if it is missing, the lookup is cancelled and no
            // list opens.
            if (!TmcViewInputHelper.checkMustInput(this.getView(), this.getModel(),false,"producttype")) {
                evt.setCancel(true);
                return;
            }
            DynamicObject productType = (DynamicObject) this.getModel().getValue("producttype");
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");

            // The two filters are appended to the list's own filters, limiting the choices to
            // limits whose product type set includes the bill's product type and whose org is the
            // bill's org.
            QFilter prodfilter = new QFilter("producttype.fbasedataid", "in", new Object[]{productType.getPkValue()});
            QFilter orgfilter = new QFilter("org.id", "in", new Object[] {org.getPkValue()});

            qFilters.add(prodfilter);
            qFilters.add(orgfilter);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // producttype runs setListVisible, applydate runs setDeftBizdate and then setDateStart,
        // and pricerule runs updateQuotePR; other fields are ignored here.
        switch (name) {
            case "producttype":
                setListVisible();
                break;
            case "applydate":
                setDeftBizdate();
                setDateStart();
                break;
            case "pricerule":
                updateQuotePR();
                break;
        }
    }
}
