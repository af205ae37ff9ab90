/*
 * Keeps the buy-settlement fields and the "settlecashflow" entry in step with the trade for
 * several bill types, chosen by the entity name: fixed and floating bonds, structured deposits and
 * forex options. registerListener attaches an F7 filter to the pay bank account field and a tab
 * listener to "tabap". Selecting "tabsettle", changing "buysettledate" and binding data all
 * rebuild the settlement cash flow through createSettleCashflow. propertyChanged copies source
 * dates and amounts into buysettledate and buysettleamt, and clears dependent payment fields.
 * Editability of the settlement fields follows isbuysettle and bill status on bind, and follows
 * the result of the "settle" and "unsettle" operations.
 */
package kd.tmc.tm.formplugin.trade;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.enums.TradeDirectionEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;
import kd.tmc.tm.common.enums.CashFlowTypeEnum;
import kd.tmc.tm.common.helper.TcAccountHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 买入交割分录
 */
public class BuySettleTabEdit extends AbstractTmcBillEdit implements BeforeF7SelectListener, TabSelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit payBankAcct = getView().getControl("paybankacct");
        // The control may be missing from some layouts, so the listener is attached only when it
        // is found; the same applies to "tabap" below.
        if (EmptyUtil.isNoEmpty(payBankAcct)) {
            payBankAcct.addBeforeF7SelectListener(this);
        }

        Tab tabap = getView().getControl("tabap");
        if (tabap != null) {
            tabap.addTabSelectListener(this);
        }
    }

    @Override
    public void tabSelected(TabSelectEvent e) {
        if (e.getTabKey().equals("tabsettle")) {
            // 点击交割tab时，重新生成现金流
            boolean isDataChange = getModel().getDataChanged();
            // Defaults are written only while the date is empty, so a settlement date already
            // entered is never overwritten when the tab is reopened.
            if (EmptyUtil.isEmpty(getModel().getValue("buysettledate"))) {
                //买入交割日为空
                String entity = getModel().getDataEntityType().getName();
                // Bonds take settledate and totalproceeds, and structured deposits take intdate
                // and amount; any other entity, such as tm_forex_options, gets no default here.
                switch (entity) {
                    case "tm_bond_fix":
                    case "tm_bond_float":
                        //债券买入交割日默认为结算日
                        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), getModel(), "buysettledate"
                                , getModel().getValue("settledate"));
                        //债券结算金额为总收益额
                        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), getModel(), "buysettleamt"
                                , getModel().getValue("totalproceeds"));
                        break;
                    case "tm_structdeposit":
                        //结构性存款买入交割日默认为起息日
                        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), getModel(), "buysettledate"
                                , getModel().getValue("intdate"));
                        //结构性存款结算金额为本金
                        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), getModel(), "buysettleamt"
                                , getModel().getValue("amount"));
                        break;
                    default:
                        break;
                }
            }
            // 调用生成现金流方法
            this.createSettleCashflow();
            // This restores the flag captured above, so opening the tab does not by itself change
            // whether the bill counts as edited. Because of that, it also overrides the
            // setDataChanged(false) done inside createSettleCashflow.
            getModel().setDataChanged(isDataChange);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // Only the paybankacct control registers this listener, but the property name is checked
        // anyway before the filter is built.
        if ("paybankacct".equals(event.getProperty().getName())) {
            // 组织
            DynamicObject org = (DynamicObject) getModel().getValue("org");
            // With no organisation selected, 0 is passed to the account helper as the org id.
            long orgId = org == null ? 0 : Long.parseLong(org.getPkValue().toString());
            // 取银行账户过滤
            QFilter qFilter = TcAccountHelper.getAccountBankFilterByOrg(orgId);
            qFilter.and(new QFilter("acctstatus", "=", "normal"));
            qFilter.and(new QFilter("finorgtype", "!=", "1"));

            String entity = getModel().getDataEntityType().getName();
            // Forex options filter accounts by the premium currency, and every other entity
            // filters by the currency field; if the chosen currency is empty, no currency
            // condition is added.
            if ("tm_forex_options".equals(entity)) {
                //外汇期权取期权费币别
                DynamicObject premiumCurrency = (DynamicObject) getModel().getValue("premiumcurrency");
                if (EmptyUtil.isNoEmpty(premiumCurrency)) {
                    // 取币别过滤
                    qFilter = qFilter.and(new QFilter("currency.fbasedataid", "=", premiumCurrency.getPkValue()));
                }
            } else {
                // 收/付币别
                DynamicObject currency = (DynamicObject) getModel().getValue("currency");
                if (EmptyUtil.isNoEmpty(currency)) {
                    // 取币别过滤
                    qFilter = qFilter.and(new QFilter("currency.fbasedataid", "=", currency.getPkValue()));
                }
            }
            DynamicObject settletype = getModel().getDataEntity().getDynamicObject("paysettletype");
            if (settletype != null) {
                //过滤结算方式
                QFilter qFilter1 = new QFilter("settlementtype.fbasedataid.id", "=", settletype.getPkValue());
                QFilter qFilter2 = new QFilter("settlementtype.fbasedataid.id", "is null", null);
                qFilter = qFilter.and(qFilter1.or(qFilter2));
            }

            // The cast assumes the F7 opens a list form; the combined filter replaces that list's
            // filter.
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(qFilter);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String propName = args.getProperty().getName();
        String entity = getModel().getDataEntityType().getName();
        // This first switch keeps buysettledate and buysettleamt in step with each entity's source
        // fields. The date is written through the view helper, while the amount goes through the
        // model's setValue.
        switch (entity) {
            case "tm_bond_fix":
            case "tm_bond_float":
                switch (propName) {
                    case "settledate":
                        // For bonds, buysettledate always mirrors settledate, even if it was
                        // filled in earlier.
                        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), getModel(), "buysettledate"
                                , getModel().getValue("settledate"));
                        break;
                    case "totalproceeds":
                        //债券结算金额为总收益额
                        getModel().setValue("buysettleamt", getModel().getValue("totalproceeds"));
                        break;
                    default:
                        break;
                }
                break;
            case "tm_structdeposit":
                switch (propName) {
                    case "intdate":
                        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), getModel(), "buysettledate"
                                , getModel().getValue("intdate"));
                        break;
                    case "amount":
                        getModel().setValue("buysettleamt", getModel().getValue("amount"));
                        break;
                    default:
                        break;
                }
                break;
            case "tm_forex_options":
                switch (propName) {
                    case "premiumdate":
                        //期权费支付日：结算日
                        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), getModel(), "buysettledate",
                                getModel().getValue(propName));
                        break;
                    case "tradedirect":
                    case "premium":
                        //期权费乘交易方向=结算金额
                        String tradeDir = (String) getModel().getValue("tradedirect");
                        BigDecimal premium = (BigDecimal) getModel().getValue("premium");
                        // buysettleamt is set to the premium's magnitude, with its sign taken from
                        // the direction. For example, a premium of 1000 gives -1000 for a buy and
                        // 1000 for a sell, and a stored premium of -1000 gives the same results.
                        // Any other direction value leaves buysettleamt unchanged.
                        if (TradeDirectionEnum.buy.getValue().equals(tradeDir)) {
                            // 买入为负数
                            getModel().setValue("buysettleamt", premium.abs().negate());
                        }
                        if (TradeDirectionEnum.sell.getValue().equals(tradeDir)) {
                            // 卖出为正数
                            getModel().setValue("buysettleamt", premium.abs());
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        // This second switch applies to every entity type, after the entity-specific sync above.
        switch (propName) {
            case "paybankacct":
                //将结算账户的开户行赋值给付方开户行
                DynamicObject payBankAcct = (DynamicObject) getModel().getValue("paybankacct");
                if (EmptyUtil.isNoEmpty(payBankAcct)) {
                    // The paying bank is filled with the id of the bank referenced by the chosen
                    // account; clearing the account does not clear paybank here.
                    getModel().setValue("paybank", payBankAcct.getDynamicObject("bank").getLong("id"));
                }
                break;
            case "buysettledate":
                // Each change of the settlement date rebuilds the settlement cash flow rows,
                // because every rebuilt row carries that date as its pay date.
                this.createSettleCashflow();
                break;
            case "counterparty":
                // When the counterparty changes, the settlement type, both pay accounts and both
                // pay banks are cleared, so all of them must be chosen again.
                getModel().setValue("paysettletype", null);
                getModel().setValue("paybankacct", null);
                getModel().setValue("paybank", null);
                getModel().setValue("opppaybankacct", null);
                getModel().setValue("opppaybank", null);
                break;
            case "paysettletype":
                // The account F7 filter depends on paysettletype, so a change of type clears the
                // account and bank that were picked under the old type.
                getModel().setValue("paybankacct", null);
                getModel().setValue("paybank", null);
                break;
            default:
                break;
        }
    }

    /**
     * 生成交割现金流
     */
    private void createSettleCashflow() {
        // Without a settlement date, the existing settlecashflow rows are left untouched.
        Date buysettledate = (Date) getModel().getValue("buysettledate");
        if (EmptyUtil.isEmpty(buysettledate)) {
            return;
        }
        String entity = getModel().getDataEntityType().getName();
        // For forex options, the entry is replaced by one "premium" row that uses the premium
        // currency and buysettleamt, which is already signed by trade direction in
        // propertyChanged.
        if ("tm_forex_options".equals(entity)) {
            this.getModel().deleteEntryData("settlecashflow");
            int rowIndex = getModel().createNewEntryRow("settlecashflow");
            //收付类型
            getModel().setValue("cftype_settle", "premium", rowIndex);
            //产生日期
            getModel().setValue("cfpaydate_settle", buysettledate, rowIndex);
            //币别
            getModel().setValue("cfcurrency_settle", getModel().getValue("premiumcurrency"), rowIndex);
            //结算金额
            getModel().setValue("cfpayamount_settle", getModel().getValue("buysettleamt"), rowIndex);
            // The rebuilt rows are marked as unchanged so that they do not count as an edit by the
            // user.
            getModel().setDataChanged(false);
            return;
        } else if ("tm_structdeposit".equals(entity)) {
            // For structured deposits, one capital row replaces the entry, with its amount
            // negated; an amount of 500000 becomes -500000.
            this.getModel().deleteEntryData("settlecashflow");
            int rowIndex = getModel().createNewEntryRow("settlecashflow");
            //收付类型为本金
            getModel().setValue("cftype_settle", CashFlowTypeEnum.capital.getValue(), rowIndex);
            getModel().setValue("cfpaydate_settle", buysettledate, rowIndex);
            getModel().setValue("cfcurrency_settle", getModel().getValue("currency"), rowIndex);
            //购买本金为负
            getModel().setValue("cfpayamount_settle", ((BigDecimal) getModel().getValue("amount")).negate(), rowIndex);
            getModel().setDataChanged(false);
            return;
        }

        // For bonds, two rows are copied from the first two cash flow records. Those come from the
        // form's "cashflow" entry, or from tm_cashflow records loaded by bill id when that entry
        // is empty. If nothing is loaded, settlecashflow keeps its old rows. This branch does not
        // reset the dirty flag. Any other entity gets no rebuild at all.
        if (entity.equals("tm_bond_fix") || entity.equals("tm_bond_float")) {
            DynamicObjectCollection cashflowCol = getModel().getEntryEntity("cashflow");
            if (EmptyUtil.isEmpty(cashflowCol)) {
                // 分录集合为空时，从现金流表加载
                QFilter filter = new QFilter("billid", "=", getModel().getDataEntity().getPkValue());
                DynamicObject[] cashFlow = TmcDataServiceHelper.load("tm_cashflow",
                        "cftype,cfcurrency,cfpayamount",
                        new QFilter[]{filter});
                //同时生成两条分录
                if (EmptyUtil.isNoEmpty(cashFlow)) {
                    this.getModel().deleteEntryData("settlecashflow");
                    int rowIndex = getModel().createNewEntryRow("settlecashflow");
                    getModel().setValue("cftype_settle", cashFlow[0].get("cftype"), rowIndex);
                    getModel().setValue("cfpaydate_settle", buysettledate, rowIndex);
                    getModel().setValue("cfcurrency_settle", cashFlow[0].get("cfcurrency"), rowIndex);
                    getModel().setValue("cfpayamount_settle", cashFlow[0].get("cfpayamount"), rowIndex);
                    rowIndex = getModel().createNewEntryRow("settlecashflow");
                    getModel().setValue("cftype_settle", cashFlow[1].get("cftype"), rowIndex);
                    getModel().setValue("cfpaydate_settle", buysettledate, rowIndex);
                    getModel().setValue("cfcurrency_settle", cashFlow[1].get("cfcurrency"), rowIndex);
                    getModel().setValue("cfpayamount_settle", cashFlow[1].get("cfpayamount"), rowIndex);
                }
            } else {
                this.getModel().deleteEntryData("settlecashflow");
                int rowIndex = getModel().createNewEntryRow("settlecashflow");
                getModel().setValue("cftype_settle", cashflowCol.get(0).get("cftype"), rowIndex);
                getModel().setValue("cfpaydate_settle", buysettledate, rowIndex);
                getModel().setValue("cfcurrency_settle", cashflowCol.get(0).get("cfcurrency"), rowIndex);
                getModel().setValue("cfpayamount_settle", cashflowCol.get(0).get("cfpayamount"), rowIndex);
                rowIndex = getModel().createNewEntryRow("settlecashflow");
                getModel().setValue("cftype_settle", cashflowCol.get(1).get("cftype"), rowIndex);
                getModel().setValue("cfpaydate_settle", buysettledate, rowIndex);
                getModel().setValue("cfcurrency_settle", cashflowCol.get(1).get("cfcurrency"), rowIndex);
                getModel().setValue("cfpayamount_settle", cashflowCol.get(1).get("cfpayamount"), rowIndex);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String entity = getModel().getDataEntityType().getName();
        // Once the buy settlement is done, the payment fields and the settlement date are locked
        // for every entity type.
        boolean isbuysettle = (boolean) getModel().getValue("isbuysettle");
        getView().setEnable(!isbuysettle, "paysettletype", "paybankacct"
                , "opppaybankacct", "opppaybank", "buysettledate");
        if ("tm_forex_options".equals(entity)) {
            //外汇期权期权费字段控制
            getView().setEnable(!(TcBillStatusEnum.SURVIVAL.getValue().equals(getModel().getValue("billstatus"))
                            || TcBillStatusEnum.FINISH.getValue().equals(getModel().getValue("billstatus"))
                            || (boolean) getModel().getValue("isbuysettle"))
                    , "premium", "premiumcurrency", "premiumdate");
            // In those two statuses the settlement fields are locked as well, even when
            // isbuysettle is false.
            if (TcBillStatusEnum.SURVIVAL.getValue().equals(getModel().getValue("billstatus"))
                    || TcBillStatusEnum.FINISH.getValue().equals(getModel().getValue("billstatus"))) {
                //生效状态与完成状态买入交割不可再编辑
                getView().setEnable(false, "paysettletype", "paybankacct"
                        , "opppaybankacct", "opppaybank", "buysettledate");
            }
        }
        // The settlement rows are rebuilt from the bound data, and then the bill is marked
        // unchanged so that a freshly loaded form does not count as edited.
        this.createSettleCashflow();
        getModel().setDataChanged(false);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        // The fields are locked only when the "settle" operation returns a successful result; a
        // null or failed result changes nothing.
        if (StringUtils.equals("settle", formOperate.getOperateKey())
                && args.getOperationResult() != null
                && args.getOperationResult().isSuccess()) {
            getView().setEnable(false, "paysettletype", "paybankacct"
                    , "opppaybankacct", "opppaybank", "buysettledate");
            String entity = getModel().getDataEntityType().getName();
            if ("tm_forex_options".equals(entity)) {
                //外汇期权买入交割后，期权费不可编辑
                getView().setEnable(false, "premium", "premiumcurrency", "premiumdate");
            }
        }
        if (StringUtils.equals("unsettle", formOperate.getOperateKey())
                && args.getOperationResult() != null
                && args.getOperationResult().isSuccess()) {
            // A successful "unsettle" re-enables the settlement fields, and for forex options the
            // premium fields too, without checking the bill status.
            getView().setEnable(true, "paysettletype", "paybankacct"
                    , "opppaybankacct", "opppaybank", "buysettledate");
            String entity = getModel().getDataEntityType().getName();
            if ("tm_forex_options".equals(entity)) {
                //外汇期权取消买入交割后，期权费可编辑
                getView().setEnable(true, "premium", "premiumcurrency", "premiumdate");
            }
        }
    }

}
