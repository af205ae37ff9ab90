/*
 * Drives the forex bill form's layout. After data binding it sets which fields are editable from
 * the bill status and product type, and which buy and sell cash-flow panels show from the delivery
 * way and currencies. A change to deliveryway, settlecurrency or currency re-runs only the
 * cash-flow layout. An unaudit operation re-runs only the status-based enabling. The tracelife
 * operation puts the bill's org into this view's page cache under "org", then opens a
 * tm_businessbill list filtered on tradebill equal to this bill's id.
 */
package kd.tmc.tm.formplugin.forex;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;
import kd.tmc.tm.common.enums.DeliveryWayEnum;
import kd.tmc.tm.common.enums.ForexSwapsTypeEnum;

/**
 * @Description 外汇单据form表单插件
 */
public class ForexEdit extends AbstractTmcBillEdit implements ItemClickListener {
    /**
     * Each panel key hides or shows a whole cash-flow section, and each grid key names the
     * TreeEntryGrid inside that panel; the grid's collapse option is set together with its panel.
     */
    public static final String SELLCASHFLOWPANEL = "sellcashflowpanel";
    public static final String SELLCASHFLOW = "sellcashflow";
    public static final String BUYCASHFLOWPANEL = "buycashflowpanel";
    public static final String BUYCASHFLOW = "buycashflow";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        initControlByBillStatus();
        initControlCashFlow();
    }

    /**
     * 字段值改变事件
     * @param args 属性改变事件参数
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String propName = args.getProperty().getName();
        // The cases fall through with no break and no default, so the three fields share one
        // handler and a change to any other field leaves the layout alone.
        switch (propName) {
            case "deliveryway":
            case "settlecurrency":
            case "currency":
                initControlCashFlow();
        }
    }

    /**
     * 根据交割方式控制现金流显示
     * 交割，现金流都显示
     * 无本金交割，没有有效币种都显示，买入现金流一定收款，卖出现金流一定付款
     * 无本金交割，有有效币种，等于对应卖、买币种的显示。
     */
    private void initControlCashFlow() {
        String deliveryWay = (String) this.getModel().getValue("deliveryway");
        // A non-deliverable bill with both currencies set shows exactly one panel. Equal currency
        // ids keep only the buy panel, and different ids keep only the sell panel; the grid that
        // stays visible is made non-collapsible. If either currency is still empty, nothing
        // changes and the panels keep their previous state.
        if (DeliveryWayEnum.non_deliverable.getValue().equals(deliveryWay)) {
            DynamicObject settleCurrency = (DynamicObject) this.getModel().getValue("settlecurrency");
            DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
            if (settleCurrency != null && currency != null) {
                long settleCurrencyId = settleCurrency.getLong("id");
                if (settleCurrencyId == currency.getLong("id")) {
                    this.getView().setVisible(false, SELLCASHFLOWPANEL);
                    this.getView().setVisible(true, BUYCASHFLOWPANEL);
                    ((TreeEntryGrid) this.getControl(BUYCASHFLOW)).setCollapseable(false);
                } else {
                    this.getView().setVisible(true, SELLCASHFLOWPANEL);
                    this.getView().setVisible(false, BUYCASHFLOWPANEL);
                    ((TreeEntryGrid) this.getControl(SELLCASHFLOW)).setCollapseable(false);

                }
            }
        } else {
            // Any other delivery way, including an empty one, shows both panels and lets both
            // grids collapse, which undoes the single-panel layout set above.
            this.getView().setVisible(true, BUYCASHFLOWPANEL, SELLCASHFLOWPANEL);
            ((TreeEntryGrid) this.getControl(BUYCASHFLOW)).setCollapseable(true);
            ((TreeEntryGrid) this.getControl(SELLCASHFLOW)).setCollapseable(true);
        }
    }

    private void initControlByBillStatus() {
        String billstatus = (String) this.getModel().getValue("billstatus");
        // A status other than these four matches neither branch, so the fields' enabled state is
        // left unchanged.
        if (TcBillStatusEnum.SURVIVAL.getValue().equals(billstatus) || TcBillStatusEnum.FINISH.getValue().equals(billstatus)) {
            setFxEnable(Boolean.FALSE);
        } else if (TcBillStatusEnum.AUDIT.getValue().equals(billstatus) || TcBillStatusEnum.SAVE.getValue().equals(billstatus)) {
            setFxEnable(Boolean.TRUE);
        }
    }

    private void setFxEnable(Boolean enableFlag) {
        DynamicObject productType = (DynamicObject) this.getModel().getValue("protecttype");
        // The product type's number is mapped through ProductTypeEnum to an entity name, and that
        // name picks the set of fields to toggle; an entity name outside the four cases changes
        // nothing.
        String entityType = ProductTypeEnum.getEnumByValue(productType.getString("number")).getEntity();
        switch (entityType) {
            case "tm_forex":
                this.getView().setEnable(enableFlag, "attachmentpanelT", "contractnumber", "spotrate");
                break;
            case "tm_forex_forward":
                this.getView().setEnable(enableFlag, "attachmentpanelT", "contractnumber", "spotrate", "settledate", "settledaterange");
                break;
            case "tm_forex_swaps":
                // Swaps are handled asymmetrically: disabling closes all six fields at once, but
                // enabling opens the settle dates only as far as the swap type allows.
                if (enableFlag) {
                    this.getView().setEnable(Boolean.TRUE, "attachmentpanelT", "contractnumber", "spotrate", "forwrate");
                    Object swapType = this.getModel().getValue("swaptype");
                    if (ForexSwapsTypeEnum.SPOTTOSPOT.getValue().equals(swapType)) {
                        this.getView().setEnable(true, "settledate");
                    } else if (ForexSwapsTypeEnum.SPOTTOFWD.getValue().equals(swapType)) {
                        // An overnight spot-to-forward swap leaves both settle dates untouched, so
                        // they keep whatever enabled state they had.
                        if (!(boolean) this.getModel().getValue("isovernight")) {
                            this.getView().setEnable(true, "settledate", "settledate_far");
                        }
                    } else if (ForexSwapsTypeEnum.FWDTOFWD.getValue().equals(swapType)) {
                        this.getView().setEnable(true, "settledate", "settledate_far");
                    }
                } else {
                    this.getView().setEnable(Boolean.FALSE, "attachmentpanelT", "contractnumber", "spotrate", "forwrate", "settledate", "settledate_far");
                }
                break;
            case "tm_forex_options":
                this.getView().setEnable(enableFlag, "attachmentpanelT", "contractnumber", "exchangerate", "settledate", "adjexpiredate");
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operate = ((AbstractOperate) args.getSource()).getOperateKey();
        if ("unaudit".equals(operate)) { // 反审核
            // Unauditing changes the bill status, so the status-based enabling is applied again.
            initControlByBillStatus();
        }
        if ("tracelife".equals(operate)) { // 下查生命周期
            Long id = (Long) this.getModel().getValue("id");
            QFilter qFilter = new QFilter("tradebill", "=", id);
            // A zero id short-circuits before the existence query and gets the same no-data tip,
            // shown for 1500 ms.
            if (id.equals(0L) || !QueryServiceHelper.exists("tm_businessbill", new QFilter[]{qFilter})) {
                this.getView().showTipNotification(ResManager.loadKDString("下查生命周期单，无数据。", "ForexList_0", "tmc-tm-formplugin"), 1500);
                return;
            }
            if (EmptyUtil.isNoEmpty(id)) {
                // Only the org of the tm_trade record with this id is read, and its string form is
                // cached. The tradebill filter used in the existence check is reused as the list
                // filter.
                DynamicObject forexObj = QueryServiceHelper.queryOne("tm_trade", "org", new QFilter[]{new QFilter("id", "=", id)});
                ListShowParameter param = ShowFormHelper.createShowListForm("tm_businessbill", true, 0, false);
                ListFilterParameter filterParameter = new ListFilterParameter();
                filterParameter.setFilter(qFilter);
                param.setListFilterParameter(filterParameter);
                this.getView().getPageCache().put("org", forexObj.getString("org"));
                this.getView().showForm(param);
            }
        }
    }

}
