/*
 * Drives the edit form of a business transaction record raised against a trade bill, deciding
 * whether the settlement tab and its pay and receive panels show, which currencies they carry and
 * which accounts can be picked. Framework hooks share the model's fields: afterBindData and
 * propertyChanged call setSettleInfo, setTabSettleVisible and the profit-and-loss helpers, while
 * tabSelected asks getSettlePanelVisible which sides apply and then fills or clears their
 * settlement data. Both settlement routines branch on the trade bill's product type and the
 * operate field, and use the sign of plamt or settleamount to choose receive or pay.
 * beforeF7Select narrows the account and currency pickers to match, and calcVoucherPl turns buy
 * and sell amounts into voucher_pl through local exchange rates.
 */
package kd.tmc.tm.formplugin.business;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.EntityOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.common.enums.OptionsTradeTypeEnum;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.enums.TradeDirectionEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.enums.BizOperateEnum;
import kd.tmc.tm.common.enums.DeliveryWayEnum;
import kd.tmc.tm.common.enums.ExRateCalMethodEnum;
import kd.tmc.tm.common.enums.SwapTypeEnum;
import kd.tmc.tm.common.helper.SettleInfoHelper;
import kd.tmc.tm.common.helper.TcAccountHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 业务交易记录 编辑插件
 *
 */
public class BusinessBillEdit extends BizBillEdit implements BeforeF7SelectListener, TabSelectListener {
    /**
     * Toolbar item key that opens the trade bill this record was raised from.
     */
    private static final String BAR_UP_TRACE = "bar_uptrace";

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Up-trace needs both the trade bill and the product type: the type chooses which bill
        // form opens and the bill supplies its primary key.
        if(BAR_UP_TRACE.equals(evt.getItemKey())) {
            DynamicObject tradeBill = (DynamicObject)getModel().getValue("tradebill");
            DynamicObject protectType = (DynamicObject)getModel().getValue("protecttype");
            if(tradeBill == null || protectType == null)
                getView().showTipNotification(ResManager.loadKDString("上查交易单，无数据。", "BusinessBillEdit_0", "tmc-tm-formplugin", new Object[0]), Integer.valueOf(1500));
            else {
                Object tradeId = tradeBill.getPkValue();
                Long protectTypeId = (Long)protectType.getPkValue();
                // The product type's primary key, as a string, is looked up in ProductTypeEnum to
                // get the entity id of the source bill's form, so the form opened follows the
                // product.
                ProductTypeEnum productType = ProductTypeEnum.getEnumById(protectTypeId.toString());
                String tradeEntity = productType.getEntity();
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.setFormId(tradeEntity);
                showParameter.setPkId(tradeId);
                // Opened in a new main tab with view status, so the source bill is shown read-only
                // from here.
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setStatus(OperationStatus.VIEW);
                getView().showForm(showParameter);
            }
        }
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each control is null-checked before the listener is added, so a layout without that
        // control is skipped instead of failing.
        BasedataEdit payBankAcct = this.getView().getControl("paybankacct");
        if (EmptyUtil.isNoEmpty(payBankAcct)) {
            payBankAcct.addBeforeF7SelectListener(this);
        }
        BasedataEdit recBankAcct = this.getView().getControl("recbankacct");
        if (EmptyUtil.isNoEmpty(recBankAcct)) {
            recBankAcct.addBeforeF7SelectListener(this);
        }
        BasedataEdit currency_pl = (BasedataEdit)this.getView().getControl("plcurrency");
        if (EmptyUtil.isNoEmpty(currency_pl)) {
            currency_pl.addBeforeF7SelectListener(this);
        }

        BasedataEdit settleCurrency = this.getView().getControl("settlecurrency");
        if (EmptyUtil.isNoEmpty(settleCurrency)) {
            settleCurrency.addBeforeF7SelectListener(this);
        }
        // Settlement defaults are filled when the user opens the settlement tab, through
        // tabSelected.
        Tab tabap = this.getView().getControl("tabap");
        if (tabap != null)
            tabap.addTabSelectListener(this);
    }

    @Override
    public void tabSelected(TabSelectEvent e) {
        // Only the settlement tab triggers defaulting; other tabs are ignored.
        if (e.getTabKey().equals("tabsettle")) {
            String billStatus = (String) getModel().getValue("billstatus");
            // Defaults apply only while the status is empty or still the saved status; a record in
            // any later status keeps its settlement data as it stands.
            if (!EmptyUtil.isEmpty(billStatus) && !TcBillStatusEnum.SAVE.getValue().equals(billStatus)) {
                return;
            }

            // Both flags come from the product and operation rules in getSettlePanelVisible; e.g.
            // a spot flat with plamt -50 gives isPay true and isRec false.
            Map<String, Boolean> result = this.getSettlePanelVisible();
            Boolean isPay = (Boolean) result.get("isPay");
            Boolean isRec = (Boolean)result.get("isRec");
            DynamicObject paySettleType = (DynamicObject) this.getModel().getValue("paysettletype");
            DynamicObject payBankAcct = (DynamicObject)this.getModel().getValue("paybankacct");
            DynamicObject payCurrency = (DynamicObject)this.getModel().getValue("paycurrency");

            DynamicObject recSettleType = (DynamicObject) this.getModel().getValue("recsettletype");
            DynamicObject recBankAcct = (DynamicObject)this.getModel().getValue("recbankacct");
            DynamicObject recCurrency = (DynamicObject)this.getModel().getValue("reccurrency");

            // The trade bill's counterparty and organisation, with the side's currency, key the
            // settlement configuration lookup.
            DynamicObject tradeBill = (DynamicObject) this.getModel().getValue("tradebill");
            DynamicObject cp = tradeBill.getDynamicObject("counterparty");
            DynamicObject org = tradeBill.getDynamicObject("org");
            if (isPay && isRec) {
                // A side is defaulted only when its currency is known and neither a settlement
                // type nor an account has been chosen yet, so entries the user already made are
                // kept.
                if (EmptyUtil.isNoEmpty(payCurrency) && EmptyUtil.isEmpty(paySettleType) && EmptyUtil.isEmpty(payBankAcct)) {
                    DynamicObject config = SettleInfoHelper.getSettleConfig(org, cp, payCurrency);
                    if (EmptyUtil.isNoEmpty(config)) {
                        // The settlement type is set before the account because the paysettletype
                        // branch of propertyChanged clears paybankacct; the reverse order would
                        // wipe the account just defaulted.
                        this.getModel().setValue("paysettletype", config.get("settletype"));
                        this.getModel().setValue("paybankacct", config.get("bankaccount"));
                        // The bank is read from the configured account so paybank matches the
                        // account set above.
                        this.getModel().setValue("paybank", config.getDynamicObject("bankaccount").get("bank"));
                    }
                }
                // Same defaulting for the receive side, keyed by reccurrency.
                if (EmptyUtil.isNoEmpty(recCurrency) && EmptyUtil.isEmpty(recSettleType) && EmptyUtil.isEmpty(recBankAcct)) {
                    DynamicObject config = SettleInfoHelper.getSettleConfig(org, cp,recCurrency);
                    if (EmptyUtil.isNoEmpty(config)) {
                        this.getModel().setValue("recsettletype", config.get("settletype"));
                        this.getModel().setValue("recbankacct", config.get("bankaccount"));
                        this.getModel().setValue("recbank", config.getDynamicObject("bankaccount").get("bank"));
                    }
                }
            } else if (isPay) {
                if (EmptyUtil.isNoEmpty(payCurrency) && EmptyUtil.isEmpty(paySettleType) && EmptyUtil.isEmpty(payBankAcct)) {
                    DynamicObject config = SettleInfoHelper.getSettleConfig(org, cp, payCurrency);
                    if (EmptyUtil.isNoEmpty(config)) {
                        this.getModel().setValue("paysettletype", config.get("settletype"));
                        this.getModel().setValue("paybankacct", config.get("bankaccount"));
                        this.getModel().setValue("paybank", config.getDynamicObject("bankaccount").get("bank"));
                    }
                }

                // With only the pay side applicable, every receive-side field, including the
                // counterparty's account and bank, is cleared so no leftover receive data stays on
                // the record.
                this.getModel().setValue("recsettletype", null);
                this.getModel().setValue("recbankacct", null);
                this.getModel().setValue("recbank", null);
                this.getModel().setValue("opprecbankacct", null);
                this.getModel().setValue("opprecbank", null);
            } else if (isRec) {
                // Receive-only case: default the receive side as above, then clear all pay-side
                // fields.
                if (EmptyUtil.isNoEmpty(recCurrency) && EmptyUtil.isEmpty(recSettleType) && EmptyUtil.isEmpty(recBankAcct)) {
                    DynamicObject config = SettleInfoHelper.getSettleConfig(org, cp,recCurrency);
                    if (EmptyUtil.isNoEmpty(config)) {
                        this.getModel().setValue("recsettletype", config.get("settletype"));
                        this.getModel().setValue("recbankacct", config.get("bankaccount"));
                        this.getModel().setValue("recbank", config.getDynamicObject("bankaccount").get("bank"));
                    }
                }

                this.getModel().setValue("paysettletype", (Object) null);
                this.getModel().setValue("paybankacct", null);
                this.getModel().setValue("paybank", null);
                this.getModel().setValue("opppaybankacct", null);
                this.getModel().setValue("opppaybank", null);
            } else {
                // Neither side applies, e.g. a zero plamt on a flat, so all ten settlement fields
                // on both sides are cleared.
                this.getModel().setValue("paysettletype", (Object) null);
                this.getModel().setValue("paybankacct", null);
                this.getModel().setValue("paybank", null);
                this.getModel().setValue("opppaybankacct", null);
                this.getModel().setValue("opppaybank", null);
                this.getModel().setValue("recsettletype", (Object) null);
                this.getModel().setValue("recbankacct", null);
                this.getModel().setValue("recbank", null);
                this.getModel().setValue("opprecbankacct", null);
                this.getModel().setValue("opprecbank", null);
            }
        }
    }

    /*
     * 界面值校验
     *
     */
    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        // Rejects non-positive exchange rates before they reach the model.
        Control source = (Control) e.getSource();
        String key = source.getKey();
        // The three rate fields must be positive: an empty value, "0" or "-1.5" cancels the
        // post-back, while "6.9" passes and other keys are not checked.
        if (("baseexrate".equals(key) || "buy_local_exrate".equals(key) || "sell_local_exrate".equals(key))
                && (EmptyUtil.isEmpty(e.getValue()) || BigDecimal.ZERO.compareTo(new BigDecimal((String)e.getValue())) >= 0)) {
            e.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请输入大于0的数值。", "BizBillEdit_1", "tmc-tm-formplugin", new Object[]{Integer.valueOf(2000)}));
            // Redraws the field from the model so the rejected input is replaced by the value held
            // before.
            this.getView().updateView(key);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        // The base class handles the change first; each case below returns once its own field is
        // dealt with.
        super.propertyChanged(args);

        String propName = args.getProperty().getName();
        // The trade bill is read once and shared by the cases below.
        DynamicObject tradebill = (DynamicObject) getModel().getValue("tradebill");
        switch (propName) {
            // A change to either local exchange rate recomputes voucher_pl.
            case "buy_local_exrate":
            case "sell_local_exrate":
                this.calcVoucherPl(tradebill);
                return;
            // Changing a settlement type drops the chosen account and bank, since beforeF7Select
            // limits accounts by settlement type and the old account may no longer qualify.
            case "recsettletype":
                getModel().setValue("recbankacct", null);
                getModel().setValue("recbank", null);
                return;
            case "paysettletype":
                getModel().setValue("paybankacct", null);
                getModel().setValue("paybank", null);
                return;
            // The rate calculation method decides settlement tab visibility for defer and
            // maturity-change operations.
            case "exratecalmtd":
                this.setTabSettleVisible();
                return;
            case "recbankacct":
                // Keeps recbank in step with the account: the bank's id is copied when an account
                // is chosen and recbank is cleared when the account is removed.
                DynamicObject recBankAcct = (DynamicObject)getModel().getValue("recbankacct");
                if (EmptyUtil.isNoEmpty(recBankAcct)) {
                    getModel().setValue("recbank", recBankAcct.getDynamicObject("bank").getLong("id"));
                } else {
                    getModel().setValue("recbank", null);
                }
                return;
            case "paybankacct":
                // Same rule for the pay side: paybank follows paybankacct.
                DynamicObject payBankAcct = (DynamicObject)getModel().getValue("paybankacct");
                if (EmptyUtil.isNoEmpty(payBankAcct)) {
                    getModel().setValue("paybank", payBankAcct.getDynamicObject("bank").getLong("id"));
                } else {
                    getModel().setValue("paybank", null);
                }
                return;
            // A new business date re-derives base-currency data: dealVoucherPl runs only when
            // basecurrency is set, and the base pricing runs only when basefq is filled.
            case "bizdate":
                if (getModel().getValue("basecurrency") != null)
                    this.dealVoucherPl(tradebill, (DynamicObject)getModel().getValue("basecurrency"));
                if (EmptyUtil.isNoEmpty(getModel().getValue("basefq"))) {
                    DynamicObject priceRule = this.queryPriceRule(tradebill);
                    this.setBaseInfo_PL(tradebill, priceRule);
                }
                return;
            case "plcurrency": {
                // Settlement currencies are refreshed for every product, before the FX-only check
                // below.
                setSettleInfo();

                DynamicObject protectType = tradebill.getDynamicObject("protecttype");
                // Base-currency profit-and-loss handling applies only to the four FX products;
                // other products stop after the settlement refresh.
                if (!ProductTypeEnum.FOREXSPOT.getId().equals(protectType.getString("id")) &&
                        !ProductTypeEnum.FOREXFORWARD.getId().equals(protectType.getString("id")) &&
                        !ProductTypeEnum.FOREXSWAPS.getId().equals(protectType.getString("id")) &&
                        !ProductTypeEnum.FOREXOPTION.getId().equals(protectType.getString("id"))) {
                    return;
                }

                this.initControl_PL();
                DynamicObject priceRule = this.queryPriceRule(tradebill);
                // With both currencies present, reSet re-fires the change on execexrate so logic
                // tied to it reruns for the new currency.
                if (getModel().getValue("basecurrency") != null && getModel().getValue("plcurrency") != null) {
                    this.reSet("execexrate");
                }

                this.setBaseInfo_PL(tradebill, priceRule);
                return;
            }
            // The sign of these amounts picks the receive or pay panel inside setSettleInfo.
            case "settleamount":
            case "plamt":
                this.setSettleInfo();
                return;
            case "bizamt1":
            case "bizamt2": {
                DynamicObject protectType = tradebill.getDynamicObject("protecttype");
                // Voucher profit and loss is recomputed only for the four FX products and SWAP,
                // the products whose sides calcVoucherPl knows how to orient.
                if (!ProductTypeEnum.FOREXSPOT.getId().equals(protectType.getString("id")) &&
                        !ProductTypeEnum.FOREXFORWARD.getId().equals(protectType.getString("id")) &&
                        !ProductTypeEnum.FOREXSWAPS.getId().equals(protectType.getString("id")) &&
                        !ProductTypeEnum.FOREXOPTION.getId().equals(protectType.getString("id")) &&
                        !ProductTypeEnum.SWAP.getId().equals(protectType.getString("id"))) {
                    return;
                }

                this.calcVoucherPl(tradebill);
                return;
            }
            default:
                break;
        }
    }

    /**
     * Forces a property change on prop while leaving its final value unchanged; fields that are
     * empty are left alone.
     */
    public void reSet(String prop) {
        Object v = this.getModel().getValue(prop);
        if (EmptyUtil.isNoEmpty(v)) {
            // The blank used matches the value's type: an empty string, zero, or null for anything
            // else.
            if (v instanceof String) {
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), prop, "");
            } else if (v instanceof BigDecimal) {
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), prop, BigDecimal.ZERO);
            } else {
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), prop, null);
            }

            // Because the field was blanked without an event, restoring the original value counts
            // as a change and fires propertyChanged; e.g. execexrate 6.9 goes silently to 0, then
            // back to 6.9 with the event.
            this.getModel().setValue(prop, v);
        }
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // One listener serves all four pickers registered in registerListener, told apart by
        // property name.
        String name = event.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
        if ("paybankacct".equals(name) || "recbankacct".equals(name)) {
            // Account pickers start from accounts open to the record's organisation, narrowed to
            // acctstatus normal and to finorgtype other than "1".
            QFilter qFilter = TcAccountHelper.getAccountBankFilterByOrg(((DynamicObject)this.getModel().getValue("org")).getLong("id"));
            qFilter.and(new QFilter("acctstatus", "=", "normal"));
            qFilter.and(new QFilter("finorgtype", "!=", "1"));
            DynamicObject currency = null;
            DynamicObject settletype = null;
            // Each account field takes its currency and settlement type from its own side of the
            // record.
            if ("paybankacct".equals(name)) {
                currency = (DynamicObject)this.getModel().getValue("paycurrency");
                settletype = this.getModel().getDataEntity().getDynamicObject("paysettletype");
            }

            if ("recbankacct".equals(name)) {
                currency = (DynamicObject)this.getModel().getValue("reccurrency");
                settletype = this.getModel().getDataEntity().getDynamicObject("recsettletype");
            }

            // When the side's currency is chosen, only accounts in that currency are listed.
            if (currency != null) {
                qFilter = qFilter.and(new QFilter("currency.fbasedataid", "=", currency.getPkValue()));
            }

            // With a settlement type chosen, accounts tied to that type and accounts with no
            // settlement type are both listed.
            if (settletype != null) {
                QFilter qFilter1 = new QFilter("settlementtype.fbasedataid.id", "=", settletype.getPkValue());
                QFilter qFilter2 = new QFilter("settlementtype.fbasedataid.id", "is null", (Object)null);
                qFilter = qFilter.and(qFilter1.or(qFilter2));
            }

            showParameter.getListFilterParameter().setFilter(qFilter);
        }

        // The profit-and-loss currency may only be one of the trade's two currencies; without a
        // trade bill the picker is left unfiltered.
        if ("plcurrency".equals(name)) {
            DynamicObject tradeBill = (DynamicObject)this.getModel().getValue("tradebill");
            if (tradeBill == null) {
                return;
            }

            DynamicObject protectType = tradeBill.getDynamicObject("protecttype");
            String protectTypeId = protectType != null ? protectType.getString("id") : "";
            // FX products pair currency with sellcurrency; SWAP, below, pairs currency with
            // reccurrency.
            if (ProductTypeEnum.FOREXFORWARD.getId().equals(protectTypeId) ||
                    ProductTypeEnum.FOREXSWAPS.getId().equals(protectTypeId) ||
                    ProductTypeEnum.FOREXOPTION.getId().equals(protectTypeId) || ProductTypeEnum.FOREXSPOT.getId().equals(protectTypeId)) {
                // Both currencies must be set, otherwise no limit is added.
                if (tradeBill.get("currency") != null && tradeBill.get("sellcurrency") != null) {
                    DynamicObject currency = tradeBill.getDynamicObject("currency");
                    DynamicObject rightCurrency = tradeBill.getDynamicObject("sellcurrency");
                    showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", new Object[]{currency.getPkValue(), rightCurrency.getPkValue()}));
                }
            }
            if (ProductTypeEnum.SWAP.getId().equals(protectTypeId)) {
                if (tradeBill.get("currency") != null && tradeBill.get("reccurrency") != null) {
                    DynamicObject currency = tradeBill.getDynamicObject("currency");
                    DynamicObject recCurrency = tradeBill.getDynamicObject("reccurrency");
                    showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", new Object[]{currency.getPkValue(), recCurrency.getPkValue()}));
                }
            }


        }

        if ("settlecurrency".equals(name)) {
            DynamicObject tradeBill = (DynamicObject)this.getModel().getValue("tradebill");
            if (tradeBill == null) {
                return;
            }

            DynamicObject protectType = tradeBill.getDynamicObject("protecttype");
            String protectTypeId = protectType != null ? protectType.getString("id") : "";
            // Only FX options outside the flat operation limit the settlement currency to the
            // option's two currencies.
            if (ProductTypeEnum.FOREXOPTION.getId().equals(protectTypeId)&&!BizOperateEnum.flat.getValue().equals(this.getModel().getValue("operate"))) {
                if (tradeBill.get("currency") != null && tradeBill.get("sellcurrency") != null) {
                    DynamicObject currency = tradeBill.getDynamicObject("currency");
                    DynamicObject rightCurrency = tradeBill.getDynamicObject("sellcurrency");
                    showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", new Object[]{currency.getPkValue(), rightCurrency.getPkValue()}));
                }
            }
        }

    }



    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only entity operations get the option; srcEntityType carries the entity id of the trade
        // bill form for this product.
        if (args.getSource() instanceof EntityOperate) {
            EntityOperate operate = (EntityOperate)args.getSource();
            DynamicObject tradbill = (DynamicObject) getModel().getValue("tradebill");
            DynamicObject productType = tradbill.getDynamicObject("protecttype");
            // Here the enum is looked up by the product type's number, while itemClick looks it up
            // by its id.
            String entityType = ProductTypeEnum.getEnumByValue(productType.getString("number")).getEntity();
            operate.getOption().setVariableValue("srcEntityType", entityType);
        }
    }
    /**
     * 计算损益
     *
     * @param tradebill
     */
    private void calcVoucherPl(DynamicObject tradebill) {
        // Nothing is computed until both local exchange rates and both local quotes are filled.
        if (!EmptyUtil.isAnyoneEmpty(new Object[]{getModel().getValue("buy_local_exrate"), getModel().getValue("sell_local_exrate"), getModel().getValue("buy_local_fq"), getModel().getValue("sell_local_fq")})) {
            DynamicObject buyCurrency;
            DynamicObject sellCurrency;
            BigDecimal buyAmt;
            BigDecimal sellAmt;
            DynamicObject protectType = tradebill.getDynamicObject("protecttype");
            String protectId = protectType.getString("id");
            // For SWAP, bizamt2 in reccurrency is the buy side and bizamt1 in currency the sell
            // side.
            if (ProductTypeEnum.SWAP.getId().equals(protectId)) {
                buyAmt = (BigDecimal)getModel().getValue("bizamt2");
                sellAmt = (BigDecimal)getModel().getValue("bizamt1");
                buyCurrency = tradebill.getDynamicObject("reccurrency");
                sellCurrency = tradebill.getDynamicObject("currency");
            } else {
                // flag true means bizamt1 in currency is bought and bizamt2 in sellcurrency is
                // sold; false swaps both amounts and currencies.
                boolean flag = true;
                String op = (String)getModel().getValue("operate");
                String tradeType = tradebill.getString("tradetype");
                String dir = tradebill.getString("tradedirect");
                if (ProductTypeEnum.FOREXOPTION.getId().equals(protectId)) {
                    // For FX options a sold call or a bought put flips the sides.
                    if ((OptionsTradeTypeEnum.call.getValue().equals(tradeType) && TradeDirectionEnum.sell.getValue().equals(dir)) || (OptionsTradeTypeEnum.put.getValue().equals(tradeType) && TradeDirectionEnum.buy.getValue().equals(dir))) {
                        flag = false;
                    }
                } else if ((op.indexOf("_f") < 0 && "sell".equals(dir)) || (op.indexOf("_f") > 0 && "buy".equals(dir))) {
                    flag = false;
                }

                if (flag) {
                    buyAmt = (BigDecimal)getModel().getValue("bizamt1");
                    sellAmt = (BigDecimal)getModel().getValue("bizamt2");
                    buyCurrency = tradebill.getDynamicObject("currency");
                    sellCurrency = tradebill.getDynamicObject("sellcurrency");
                } else {
                    buyAmt = (BigDecimal)getModel().getValue("bizamt2");
                    sellAmt = (BigDecimal)getModel().getValue("bizamt1");
                    buyCurrency = tradebill.getDynamicObject("sellcurrency");
                    sellCurrency = tradebill.getDynamicObject("currency");
                }
            }

            // Each amount is converted to local currency through its quote: if the currency's
            // number is the text before "/", the amount is multiplied by the rate; otherwise it is
            // divided at 10 decimals, half up.
            String buyCurrencyNumber = buyCurrency.getString("number");
            String sellCurrencyNumber = sellCurrency.getString("number");
            String buyCurFxQuote = (String)getModel().getValue("buy_local_fq");
            BigDecimal buyExRate = (BigDecimal)getModel().getValue("buy_local_exrate");
            BigDecimal buyExAmt = null;
            if (buyCurrencyNumber.equals(buyCurFxQuote.split("/")[0])) {
                // E.g. buy 100 with buy currency USD, buy_local_fq "USD/CNY" and rate 7.1 gives
                // 710.
                buyExAmt = buyAmt.multiply(buyExRate);
            } else {
                // E.g. 700 in CNY against "USD/CNY" at rate 7 gives 700 / 7 = 100.0000000000.
                buyExAmt = buyAmt.divide(buyExRate, 10, RoundingMode.HALF_UP);
            }

            String sellCurFxQuote = (String)getModel().getValue("sell_local_fq");
            BigDecimal sellExRate = (BigDecimal)getModel().getValue("sell_local_exrate");
            BigDecimal sellExAmt = null;
            // Same rule for the sell side with sell_local_fq and sell_local_exrate.
            if (sellCurrencyNumber.equals(sellCurFxQuote.split("/")[0])) {
                sellExAmt = sellAmt.multiply(sellExRate);
            } else {
                sellExAmt = sellAmt.divide(sellExRate, 10, RoundingMode.HALF_UP);
            }

            // Profit is local value bought minus local value sold; e.g. 710 bought against 690
            // sold stores 20, and a larger sell value stores a negative amount.
            getModel().setValue("voucher_pl", buyExAmt.subtract(sellExAmt));
        }

    }



    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        DynamicObject tradeBill = (DynamicObject) getModel().getValue("tradebill");
        // A record without a trade bill is bound as it stands.
        if (EmptyUtil.isEmpty(tradeBill)) {
            return;
        }

        // The product type is copied from the trade bill before binding; resetting the
        // data-changed flag keeps this copy from marking the form as edited.
        getModel().setValue("protecttype", tradeBill.get("protecttype"));
        getModel().setDataChanged(false);
    }
    /**
     * 结算信息 按损益
     */
    private void setSetttleInfoByPl() {
        BigDecimal plAmt = (BigDecimal)getModel().getValue("plamt");
        // The sign of plamt decides: a gain shows only the receive panel in plcurrency, a loss
        // only the pay panel in plcurrency, and zero hides both. E.g. plamt 120 sets reccurrency
        // to plcurrency.
        if (BigDecimal.ZERO.compareTo(plAmt) < 0) {
            getModel().setValue("reccurrency", getModel().getValue("plcurrency"));
            getView().setVisible(Boolean.valueOf(true), new String[]{"panelrec"});
            getView().setVisible(Boolean.valueOf(false), new String[]{"panelpay"});
        } else if (BigDecimal.ZERO.compareTo(plAmt) > 0) {
            getModel().setValue("paycurrency", getModel().getValue("plcurrency"));
            getView().setVisible(Boolean.valueOf(false), new String[]{"panelrec"});
            getView().setVisible(Boolean.valueOf(true), new String[]{"panelpay"});
        } else {
            getView().setVisible(Boolean.valueOf(false), new String[]{"panelrec", "panelpay"});
        }
    }

    /*
     * 结算信息 按结算金额
     */
    private void setSetttleInfoBySettleAmt() {
        DynamicObject tradebill = (DynamicObject) getModel().getValue("tradebill");
        String deliveryWay = tradebill.getString("deliveryway");
        BigDecimal settleAmount = (BigDecimal)getModel().getValue("settleamount");
        // The receive panel shows for deliverable trades, or for non-deliverable trades with a
        // positive settleamount; any other delivery way hides it.
        if (!DeliveryWayEnum.deliverable.getValue().equals(deliveryWay) && (!DeliveryWayEnum.non_deliverable.getValue().equals(deliveryWay) || BigDecimal.ZERO.compareTo(settleAmount) >= 0)) {
            getView().setVisible(Boolean.valueOf(false), new String[]{"panelrec"});
        } else {
            getView().setVisible(Boolean.valueOf(true), new String[]{"panelrec"});
        }

        // Mirror of the rule above with the sign reversed, so a non-deliverable trade with zero
        // settleamount hides both panels.
        if (!DeliveryWayEnum.deliverable.getValue().equals(deliveryWay) && (!DeliveryWayEnum.non_deliverable.getValue().equals(deliveryWay) || BigDecimal.ZERO.compareTo(settleAmount) <= 0)) {
            getView().setVisible(Boolean.valueOf(false), new String[]{"panelpay"});
        } else {
            getView().setVisible(Boolean.valueOf(true), new String[]{"panelpay"});
        }

        // For non-deliverable trades the shown side takes plcurrency and the other side's currency
        // is cleared, both without change events; a zero amount leaves both currencies as they
        // are.
        if (DeliveryWayEnum.non_deliverable.getValue().equals(deliveryWay)) {
            if (BigDecimal.ZERO.compareTo(settleAmount) < 0) {
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "reccurrency", this.getModel().getValue("plcurrency"));
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "paycurrency", (Object)null);
            } else if (BigDecimal.ZERO.compareTo(settleAmount) > 0) {
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "paycurrency", this.getModel().getValue("plcurrency"));
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "reccurrency", (Object)null);
            }

        }
    }

    /**
     *  按产品类型和业务操作设置收付币种及收付面板显隐
     */
    private void setSettleInfo() {
        DynamicObject tradebill = (DynamicObject) getModel().getValue("tradebill");
        DynamicObject protectType = tradebill.getDynamicObject("protecttype");
        String bizop =(String)getModel().getValue("operate");
        String dir = tradebill.getString("tradedirect");
        DynamicObject buyCurrency;
        DynamicObject sellCurrency;
        // Trade direction orients the pair: for a buy trade currency is bought and sellcurrency
        // sold; for any other direction the two swap. The bought currency is received and the sold
        // one paid.
        if(TradeDirectionEnum.buy.getValue().equals(dir)){
            buyCurrency = tradebill.getDynamicObject("currency");
            sellCurrency = tradebill.getDynamicObject("sellcurrency");
        }else{
            buyCurrency = tradebill.getDynamicObject("sellcurrency");
            sellCurrency = tradebill.getDynamicObject("currency");
        }
        // Spot: expiry delivery exchanges both currencies; flat settles only the net profit or
        // loss.
        if (ProductTypeEnum.FOREXSPOT.getId().equals(protectType.getString("id"))) {
            if (BizOperateEnum.expiredey.getValue().equals(bizop)) {
                getModel().setValue("reccurrency", buyCurrency);
                getModel().setValue("paycurrency", sellCurrency);
                getView().setVisible(Boolean.valueOf(true), new String[]{"panelrec", "panelpay"});
            }

            if (BizOperateEnum.flat.getValue().equals(bizop)) {
                this.setSetttleInfoByPl();
            }
        }

        // Forward: deliverable expiry and early delivery exchange both currencies; non-deliverable
        // expiry, flat, defer and maturity change settle the net amount.
        if (ProductTypeEnum.FOREXFORWARD.getId().equals(protectType.getString("id"))) {
            String deliveryWay = tradebill.getString("deliveryway");
            if (BizOperateEnum.expiredey.getValue().equals(bizop)) {
                if (DeliveryWayEnum.deliverable.getValue().equals(deliveryWay)) {
                    getModel().setValue("reccurrency", buyCurrency);
                    getModel().setValue("paycurrency", sellCurrency);
                    getView().setVisible(Boolean.valueOf(true), new String[]{"panelrec", "panelpay"});
                }

                if (DeliveryWayEnum.non_deliverable.getValue().equals(deliveryWay)) {
                    this.setSetttleInfoByPl();
                }
            }

            if (BizOperateEnum.flat.getValue().equals(bizop) || BizOperateEnum.defer.getValue().equals(bizop) || BizOperateEnum.maudate.getValue().equals(bizop)) {
                this.setSetttleInfoByPl();
            }

            if (BizOperateEnum.bdelivery.getValue().equals(bizop)) {
                getModel().setValue("reccurrency", buyCurrency);
                getModel().setValue("paycurrency", sellCurrency);
                getView().setVisible(Boolean.valueOf(true), new String[]{"panelrec", "panelpay"});
            }
        }

        // FX swap operations have "_n" and "_f" variants; "_f" delivery receives the sell currency
        // and pays the buy currency, the reverse of "_n".
        if (ProductTypeEnum.FOREXSWAPS.getId().equals(protectType.getString("id"))) {
            if (BizOperateEnum.expiredey_n.getValue().equals(bizop) || BizOperateEnum.bdelivery_n.getValue().equals(bizop)) {
                getModel().setValue("reccurrency", buyCurrency);
                getModel().setValue("paycurrency", sellCurrency);
                getView().setVisible(Boolean.valueOf(true), new String[]{"panelrec", "panelpay"});
            }

            if (BizOperateEnum.expiredey_f.getValue().equals(bizop) || BizOperateEnum.bdelivery_f.getValue().equals(bizop)) {
                getModel().setValue("reccurrency", sellCurrency);
                getModel().setValue("paycurrency", buyCurrency);
                getView().setVisible(Boolean.valueOf(true), new String[]{"panelrec", "panelpay"});
            }

            // Flat, defer and maturity change on either variant settle only net profit or loss.
            if (BizOperateEnum.flat_f.getValue().equals(bizop) || BizOperateEnum.flat_n.getValue().equals(bizop)
                    || BizOperateEnum.defer_f.getValue().equals(bizop) || BizOperateEnum.defer_n.getValue().equals(bizop)
                    || BizOperateEnum.maudate_f.getValue().equals(bizop) || BizOperateEnum.maudate_n.getValue().equals(bizop)) {
                this.setSetttleInfoByPl();
            }

        }

        // Option exercise goes by delivery way and the sign of settleamount.
        if (ProductTypeEnum.FOREXOPTION.getId().equals(protectType.getString("id")) && BizOperateEnum.exercise.getValue().equals(bizop)) {
            this.setSetttleInfoBySettleAmt();
        }

        if (ProductTypeEnum.SWAP.getId().equals(protectType.getString("id"))) {
            // Swap interest payment: with just one cash flow set, only its side is shown; with
            // both set, a rate swap nets by settleamount sign and a currency swap shows both
            // sides.
            if (BizOperateEnum.interestpay.getValue().equals(bizop)) {
                Long cashflow_pay = (Long)getModel().getValue("cashflow_pay");
                Long cashflow_rec = (Long)getModel().getValue("cashflow_rec");
                // True when at least one cash flow is empty; if both are empty neither inner
                // branch runs and the panels keep their state.
                if (EmptyUtil.isAnyoneEmpty(new Object[]{cashflow_pay, cashflow_rec})) {
                    if (EmptyUtil.isNoEmpty(cashflow_pay)) {
                        getModel().setValue("paycurrency", tradebill.getDynamicObject("currency"));
                        getView().setVisible(Boolean.valueOf(true), new String[]{"tabsettle", "panelpay"});
                        getView().setVisible(Boolean.valueOf(false), new String[]{"panelrec"});
                    } else if (EmptyUtil.isNoEmpty(cashflow_rec)) {
                        getModel().setValue("reccurrency", tradebill.getDynamicObject("reccurrency"));
                        getView().setVisible(Boolean.valueOf(true), new String[]{"tabsettle", "panelrec"});
                        getView().setVisible(Boolean.valueOf(false), new String[]{"panelpay"});
                    }
                } else {
                    String rateswapType = tradebill.getString("rateswaptype");
                    if (SwapTypeEnum.rate.getValue().equals(rateswapType)) {
                        BigDecimal settleAmt = (BigDecimal)getModel().getValue("settleamount");
                        // E.g. settleamount 300 receives in reccurrency, -300 pays in currency,
                        // and zero hides the whole settlement tab.
                        if (BigDecimal.ZERO.compareTo(settleAmt) < 0) {
                            getModel().setValue("reccurrency", tradebill.getDynamicObject("reccurrency"));
                            getView().setVisible(Boolean.valueOf(true), new String[]{"tabsettle", "panelrec"});
                            getView().setVisible(Boolean.valueOf(false), new String[]{"panelpay"});
                        } else if (BigDecimal.ZERO.compareTo(settleAmt) > 0) {
                            getModel().setValue("paycurrency", tradebill.getDynamicObject("currency"));
                            getView().setVisible(Boolean.valueOf(true), new String[]{"tabsettle", "panelpay"});
                            getView().setVisible(Boolean.valueOf(false), new String[]{"panelrec"});
                        } else {
                            getView().setVisible(Boolean.valueOf(false), new String[]{"tabsettle"});
                        }
                    }

                    if (SwapTypeEnum.currency.getValue().equals(rateswapType)) {
                        // A currency swap exchanges both legs, so both currencies are set and both
                        // panels shown.
                        getModel().setValue("reccurrency", tradebill.getDynamicObject("reccurrency"));
                        getModel().setValue("paycurrency", tradebill.getDynamicObject("currency"));
                        getView().setVisible(Boolean.valueOf(true), new String[]{"tabsettle", "panelpay", "panelrec"});
                    }
                }
            }

            // Capital payment sets both currencies but leaves panel visibility unchanged.
            if (BizOperateEnum.capitalpay.getValue().equals(bizop)) {
                getModel().setValue("paycurrency", tradebill.getDynamicObject("currency"));
                getModel().setValue("reccurrency", tradebill.getDynamicObject("reccurrency"));
            }
        }

        if (ProductTypeEnum.FORWRATEAGREE.getId().equals(protectType.getString("id"))&&BizOperateEnum.interestpay.getValue().equals(bizop)) {
            // For FORWRATEAGREE interest payment, plcurrency is loaded from the tbo_plinfo record
            // of this trade bill and the first detail row's direct_detail picks the side.
            DynamicObject plInfo = TmcDataServiceHelper.loadSingle("tbo_plinfo", "plcurrency",
                    new QFilter[] { new QFilter("tradebill", "=", tradebill.getLong("id")) });
            getModel().setValue("plcurrency", plInfo.getDynamicObject("plcurrency"));
            DynamicObjectCollection entrydetails = getModel().getEntryEntity("entrydetail");
            // Without detail rows plcurrency is still set but the panels are left untouched.
            if (!EmptyUtil.isNoEmpty(entrydetails))return;
            DynamicObject entrydetail = entrydetails.get(0);
            String direct = entrydetail.getString("direct_detail");
            DynamicObject plcurrency = plInfo.getDynamicObject("plcurrency");
            if ("pay".equals(direct)) {
                this.getView().setVisible(Boolean.valueOf(true), new String[]{"panelpay"});
                this.getView().setVisible(Boolean.valueOf(false), new String[]{"panelrec"});
                this.getModel().setValue("paycurrency", plcurrency);
            } else {
                this.getView().setVisible(Boolean.valueOf(false), new String[]{"panelpay"});
                this.getView().setVisible(Boolean.valueOf(true), new String[]{"panelrec"});
                this.getModel().setValue("reccurrency", plcurrency);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Tab visibility runs before setSettleInfo, which can hide the tab again for a swap rate
        // interest payment with zero settleamount.
        this.setTabSettleVisible();
        this.setSettleInfo();
        DynamicObject tradeBill = (DynamicObject) getModel().getValue("tradebill");
        DynamicObject protectType = tradeBill.getDynamicObject("protecttype");
        String protectNumber = protectType.getString("number");
        // FX products default the quote fq from the trade bill's fxquote when fq is empty.
        if ((ProductTypeEnum.FOREXSPOT.getValue().equals(protectNumber) || ProductTypeEnum.FOREXFORWARD.getValue().equals(protectNumber) || ProductTypeEnum.FOREXSWAPS.getValue().equals(protectNumber) || ProductTypeEnum.FOREXOPTION.getValue().equals(protectNumber)) && EmptyUtil.isEmpty(getModel().getValue("fq"))) {
            getModel().setValue("fq", tradeBill.getString("fxquote"));
        }

        // In edit or view status a record without basecurrency gets the organisation's base
        // accounting currency; resetting the data-changed flag keeps merely opening the record
        // from marking it edited.
        if ((OperationStatus.EDIT == this.getView().getFormShowParameter().getStatus() || OperationStatus.VIEW == this.getView().getFormShowParameter().getStatus()) && getModel().getValue("basecurrency") == null) {
            Map<String, Long> result = BaseDataServiceHelper.getBaseAccountingInfo(tradeBill.getDynamicObject("org").getLong("id"));
            Long localCurrencyId = (Long)result.get("baseCurrencyID");
            if (EmptyUtil.isNoEmpty(localCurrencyId)) {
                DynamicObject localCurrency = TmcDataServiceHelper.loadSingleFromCache(localCurrencyId, "bd_currency");
                getModel().setValue("basecurrency", localCurrency);
                getModel().setDataChanged(false);
            }
        }

        // The detail amount is made mandatory when that control exists on the layout.
        FieldEdit bizamtDetail = (FieldEdit)this.getView().getControl("bizamt_detail");
        if (bizamtDetail != null) {
            bizamtDetail.setMustInput(true);
        }

    }

    private void setTabSettleVisible() {
        String bizop = (String)getModel().getValue("operate");
        // Any operation other than the six defer and maturity-change codes shows the settlement
        // tab; those six show it only when exratecalmtd is RatePlusFwdPips.
        if (!BizOperateEnum.defer.getValue().equals(bizop)
                && !BizOperateEnum.maudate.getValue().equals(bizop)
                && !BizOperateEnum.defer_n.getValue().equals(bizop)
                && !BizOperateEnum.maudate_n.getValue().equals(bizop)
                && !BizOperateEnum.defer_f.getValue().equals(bizop)
                && !BizOperateEnum.maudate_f.getValue().equals(bizop)) {
            getView().setVisible(Boolean.valueOf(true), new String[]{"tabsettle"});
        } else {
            String exrateCalMtd = (String)getModel().getValue("exratecalmtd");
            boolean isView = ExRateCalMethodEnum.RatePlusFwdPips.getValue().equals(exrateCalMtd);
            getView().setVisible(Boolean.valueOf(isView), new String[]{"tabsettle"});
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        // After a successful save or submit the form is marked unchanged; failed operations or
        // other keys leave the flag as it is.
        if ((StringUtils.equals("save", formOperate.getOperateKey()) || StringUtils.equals("submit", formOperate.getOperateKey())) && args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            getModel().setDataChanged(false);
        }

    }

    /**
     * Returns isPay and isRec for tabSelected; both start true and the rules mirror setSettleInfo
     * without touching the view or the model.
     */
    protected Map<String, Boolean> getSettlePanelVisible() {
        Map<String, Boolean> result = new HashMap<>();
        boolean isPay = true;
        boolean isRec = true;
        DynamicObject tradebill = (DynamicObject) getModel().getValue("tradebill");
        DynamicObject protectType = tradebill.getDynamicObject("protecttype");
        String bizop = (String)getModel().getValue("operate");
        BigDecimal plAmt = (BigDecimal)getModel().getValue("plamt");
        // Net settlement uses the sign of plamt: e.g. 80 gives isRec only, -80 isPay only, and 0
        // neither.
        if (ProductTypeEnum.FOREXSPOT.getId().equals(protectType.getString("id")) && BizOperateEnum.flat.getValue().equals(bizop)) {
            isPay = BigDecimal.ZERO.compareTo(plAmt) > 0;
            isRec = BigDecimal.ZERO.compareTo(plAmt) < 0;
        }

        // Forward: non-deliverable expiry, flat, defer and maturity change follow plamt; other
        // forward operations keep both sides.
        if (ProductTypeEnum.FOREXFORWARD.getId().equals(protectType.getString("id"))) {
            String deliveryWay = tradebill.getString("deliveryway");
            if (BizOperateEnum.expiredey.getValue().equals(bizop) && DeliveryWayEnum.non_deliverable.getValue().equals(deliveryWay)) {
                isPay = BigDecimal.ZERO.compareTo(plAmt) > 0;
                isRec = BigDecimal.ZERO.compareTo(plAmt) < 0;
            }

            if (BizOperateEnum.flat.getValue().equals(bizop) || BizOperateEnum.defer.getValue().equals(bizop) || BizOperateEnum.maudate.getValue().equals(bizop)) {
                isPay = BigDecimal.ZERO.compareTo(plAmt) > 0;
                isRec = BigDecimal.ZERO.compareTo(plAmt) < 0;
            }
        }

        // FX swap flat, defer and maturity change in either variant follow plamt; the delivery
        // operations keep both sides.
        if (ProductTypeEnum.FOREXSWAPS.getId().equals(protectType.getString("id"))
                && (BizOperateEnum.flat_f.getValue().equals(bizop) || BizOperateEnum.flat_n.getValue().equals(bizop)
                || BizOperateEnum.defer_f.getValue().equals(bizop)
                || BizOperateEnum.defer_n.getValue().equals(bizop)
                || BizOperateEnum.maudate_f.getValue().equals(bizop)
                || BizOperateEnum.maudate_n.getValue().equals(bizop))) {
            isPay = BigDecimal.ZERO.compareTo(plAmt) > 0;
            isRec = BigDecimal.ZERO.compareTo(plAmt) < 0;
        }

        if (ProductTypeEnum.FOREXOPTION.getId().equals(protectType.getString("id")) && BizOperateEnum.exercise.getValue().equals(bizop)) {
            String deliveryWay = tradebill.getString("deliveryway");
            BigDecimal settleAmount = (BigDecimal)getModel().getValue("settleamount");
            // Option exercise: deliverable needs both sides; non-deliverable needs receive for a
            // positive and pay for a negative settleamount, and any other delivery way needs
            // neither.
            isRec = (DeliveryWayEnum.deliverable.getValue().equals(deliveryWay) || (DeliveryWayEnum.non_deliverable.getValue().equals(deliveryWay) && BigDecimal.ZERO.compareTo(settleAmount) < 0));
            isPay = (DeliveryWayEnum.deliverable.getValue().equals(deliveryWay) || (DeliveryWayEnum.non_deliverable.getValue().equals(deliveryWay) && BigDecimal.ZERO.compareTo(settleAmount) > 0));
        }

        if (ProductTypeEnum.SWAP.getId().equals(protectType.getString("id"))) {
            if (BizOperateEnum.interestpay.getValue().equals(bizop)) {
                Long cashflow_pay = (Long)getModel().getValue("cashflow_pay");
                Long cashflow_rec = (Long)getModel().getValue("cashflow_rec");
                // With one swap cash flow present only its side applies; with both, a rate swap
                // goes by settleamount sign and other swap types keep both flags true.
                if (EmptyUtil.isAnyoneEmpty(new Object[]{cashflow_pay, cashflow_rec})) {
                    if (EmptyUtil.isNoEmpty(cashflow_pay)) {
                        isPay = true;
                        isRec = false;
                    } else if (EmptyUtil.isNoEmpty(cashflow_rec)) {
                        isPay = false;
                        isRec = true;
                    }
                } else {
                    String rateswapType = tradebill.getString("rateswaptype");
                    if (SwapTypeEnum.rate.getValue().equals(rateswapType)) {
                        BigDecimal settleAmt = (BigDecimal)getModel().getValue("settleamount");
                        isPay = BigDecimal.ZERO.compareTo(settleAmt) > 0;
                        isRec = BigDecimal.ZERO.compareTo(settleAmt) < 0;
                    }
                }
            }
        }

        if(ProductTypeEnum.FORWRATEAGREE.getId().equals(protectType.getString("id"))&&BizOperateEnum.interestpay.getValue().equals(bizop)){
            DynamicObjectCollection entrydetails = getModel().getEntryEntity("entrydetail");
            // FORWRATEAGREE interest payment follows the first detail row's direction; with no
            // rows both flags stay true.
            if (EmptyUtil.isNoEmpty(entrydetails)) {
                DynamicObject entrydetail = entrydetails.get(0);
                String direct = entrydetail.getString("direct_detail");
                if ("pay".equals(direct)) {
                    isPay = true;
                    isRec = false;
                } else {
                    isPay = false;
                    isRec = true;
                }
            }
        }
        result.put("isPay", isPay);
        result.put("isRec", isRec);
        return result;
    }

    @Override
    protected void initControl_PL() {
        boolean isShow = false;
        // Base-currency fields are shown only when both base and profit-and-loss currencies are
        // set and differ.
        if (getModel().getValue("basecurrency") != null && getModel().getValue("plcurrency") != null) {
            DynamicObject localCurrency = (DynamicObject)getModel().getValue("basecurrency");
            Long localCurrencyId = localCurrency.getLong("id");
            DynamicObject plCurrency = (DynamicObject)getModel().getValue("plcurrency");
            if (plCurrency != null) {
                // Compares the two ids as numbers; e.g. both 1 keeps the fields hidden, 1 against
                // 2 shows them.
                isShow = plCurrency.getLong("id") != localCurrencyId;
            }
        }

        getView().setVisible(Boolean.valueOf(isShow), new String[]{"basefq", "baseexrate", "baseplamt"});
        // Hidden fields are blanked without change events so no stale base quote, rate or amount
        // remains on the record.
        if (!isShow) {
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "basefq", "");
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "baseexrate", BigDecimal.ZERO);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "baseplamt", BigDecimal.ZERO);
        }

    }
}
