/*
 * Drives the settlement tab of a rate swap bill. For a currency swap with actual initial principal
 * exchange, it shows the tab and rebuilds a two-row settlement cash flow. It restricts the bank
 * account and P&L currency pickers. From forex quotes of the pricing rule it derives a spot rate,
 * a P&L total in the P&L currency, that total in base currency, and a voucher exchange P&L.
 * propertyChanged routes field edits to these calculations. Plain setValue writes chain onward
 * (spotrate leads to plamt, then to baseplamt), while setValWithoutPropChgEvt writes stop the
 * chain so rate fields do not loop back. Operation results toggle editability and refresh the
 * view.
 */
package kd.tmc.tm.formplugin.trade;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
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
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.helper.service.MarketDataServiceHelper;
import kd.tmc.fbp.common.model.ForexQuoteInfo;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;
import kd.tmc.tm.common.enums.CashFlowTypeEnum;
import kd.tmc.tm.common.enums.SwapExchangeType;
import kd.tmc.tm.common.enums.SwapTypeEnum;
import kd.tmc.tm.common.helper.TcAccountHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Listens to picker opening on the bank account and P&L currency fields and to tab switches, and
 * reacts to bind, property change and operation events of the bill form.
 */
public class RateSwapsBuySettleTabEdit extends AbstractTmcBillEdit implements BeforeF7SelectListener,TabSelectListener {

    @Override
    public void registerListener(EventObject e) {
        // Each control is null-checked because the form layout may not contain it; a missing
        // control simply gets no listener.
        super.registerListener(e);
        BasedataEdit payBankAcct = this.getView().getControl("paybankacct");
        if (EmptyUtil.isNoEmpty(payBankAcct)) {
            payBankAcct.addBeforeF7SelectListener(this);
        }
        BasedataEdit recBankAcct = this.getView().getControl("recbankacct");
        if (EmptyUtil.isNoEmpty(recBankAcct)) {
            recBankAcct.addBeforeF7SelectListener(this);
        }
        BasedataEdit settleCurrency= this.getView().getControl("plcurrency");
        if (EmptyUtil.isNoEmpty(settleCurrency)) {
            settleCurrency.addBeforeF7SelectListener(this);
        }

        Tab tabap = (Tab)this.getView().getControl("tabap");
        if (tabap != null) {
            tabap.addTabSelectListener(this);
        }
    }

    @Override
    public void tabSelected(TabSelectEvent e) {

        // Only the settlement tab triggers defaulting and cash flow rebuilding; other tabs are
        // ignored.
        if(e.getTabKey().equals("tabsettle")){
            // The dirty flag is captured before the date is defaulted and the cash flow rebuilt,
            // so that merely opening the tab does not mark an unchanged bill as modified (restored
            // below).
            boolean isChanged = this.getModel().getDataChanged();
            if (EmptyUtil.isEmpty(getModel().getValue("buysettledate"))) {
                // Written without a change event so the buysettledate case of propertyChanged does
                // not rebuild the cash flow a second time; the rebuild follows directly.
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "buysettledate", this.getModel().getValue("startdate"));
            }
            createSettleCashflow();

            // 存在多币种和基础币制的时候，显示凭证汇兑损益
            if (this.isShowVoucherPlPanel()) {
                this.getView().setVisible(Boolean.TRUE, "fieldsetpanelap3");
            }
            else {
                this.getView().setVisible(Boolean.FALSE, "fieldsetpanelap3");
            }
            if(!isChanged){
                getModel().setDataChanged(false);
            }

            // 注册结算相关字段必录
            TmcViewInputHelper.registerMustInput(getView(), true, "paysettletype", "recsettletype", "buysettledate");
        }
    }


    /**
     * 根据凭证汇兑损益的汇率变化，统一计算汇兑损益
     */
    private void calVoucherPlOnPropChgEvt() {
        //本位币
        DynamicObject baseCurrency = (DynamicObject) this.getModel().getValue("basecurrency");
        // Passing true keeps the rates the user just typed into reclocalexrate/paylocalexrate and
        // only recomputes voucherpl from them.
        if (isShowVoucherPlPanel()) {
            setVoucherPlOnUnSettle(baseCurrency, true);
            this.getView().setVisible(Boolean.TRUE, "fieldsetpanelap3");
        }
        else {
            //不满足显示条件时，清空结算汇率、凭证汇兑损益并隐藏
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "reclocalfq", "");
            // Clearing is done without change events, otherwise zeroing reclocalexrate or
            // paylocalexrate would re-enter propertyChanged and call this method again.
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "reclocalexrate", BigDecimal.ZERO);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "paylocalfq", "");
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "paylocalexrate", BigDecimal.ZERO);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "voucherpl", BigDecimal.ZERO);
            this.getView().setVisible(Boolean.FALSE, "fieldsetpanelap3");
        }
    }

    /**
     * 根据汇率定价规则的变化，统一计算汇兑损益
     */
    private void calVoucherPlOnChangePriceRule() {
        //本位币
        DynamicObject baseCurrency = (DynamicObject) this.getModel().getValue("basecurrency");
        // Passing false discards the stored rates and fetches fresh ones from the quotes of the
        // newly chosen pricing rule; otherwise this method matches calVoucherPlOnPropChgEvt.
        if (isShowVoucherPlPanel()) {
            setVoucherPlOnUnSettle(baseCurrency, false);
            this.getView().setVisible(Boolean.TRUE, "fieldsetpanelap3");
        }
        else {
            //不满足显示条件时，清空结算汇率、凭证汇兑损益并隐藏
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "reclocalfq", "");
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "reclocalexrate", BigDecimal.ZERO);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "paylocalfq", "");
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "paylocalexrate", BigDecimal.ZERO);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "voucherpl", BigDecimal.ZERO);
            this.getView().setVisible(Boolean.FALSE, "fieldsetpanelap3");
        }
    }

    /**
     * 未结算时设置凭证汇兑损益
     * @param baseCurrency 本位币
     * @param isPropertyChanged 是否为汇率属性变更事件
     */
    private void setVoucherPlOnUnSettle(DynamicObject baseCurrency, boolean isPropertyChanged) {
        boolean isbuysettle = (Boolean) getModel().getValue("isbuysettle");
        //未结算时，才有汇兑损益
        if (isbuysettle) {
            return;
        }
        this.setVoucherPl(baseCurrency, isPropertyChanged);
    }

    /**
     * 设置凭证汇兑损益
     * @param baseCurrency 本位币
     * @param isPropertyChanged 是否为属性变更事件
     */
    private void setVoucherPl(DynamicObject baseCurrency, boolean isPropertyChanged) {
        //卖出金额
        BigDecimal recAmt = (BigDecimal) getModel().getValue("initexamount");
        //买入金额
        BigDecimal payAmt = (BigDecimal) getModel().getValue("recinitexamount");
        // The absolute value is taken so the buy leg is converted as a positive amount, matching
        // the pay row built in createSettleCashflow.
        payAmt = payAmt.abs();
        //卖出币种
        DynamicObject recCurrency = (DynamicObject) getModel().getValue("currency");
        // 买入币种
        DynamicObject payCurrency = (DynamicObject) getModel().getValue("reccurrency");
        // Here the initexamount leg is paired with the currency field and the recinitexamount leg
        // with reccurrency; both currencies must be set, as getString is called on them directly.
        String recCurrencyNumber = recCurrency.getString("number");
        String payCurrencyNumber = payCurrency.getString("number");
        //业务日期
        Date bizDate = (Date) getModel().getValue("bizdate");
        DynamicObject priceRule = (DynamicObject) getModel().getValue("pricerule");
        //卖方币种/本位币，业务日期的报价
        ForexQuoteInfo recCurFqInfo = MarketDataServiceHelper.getForexQuoteInfo(priceRule.getLong("forexquote.id"), recCurrencyNumber + "/" + baseCurrency.getString("number"), bizDate, null);
        String recCurFxQuote = recCurFqInfo.getFxquote();
        BigDecimal recExRate;
        BigDecimal recExAmt;
        // If the leg currency is first in the quote, the amount is multiplied by the buy price;
        // otherwise it is divided by the sell price. Example: quote USD/CNY buy 7.1, amount 100
        // gives 710; quote CNY/USD sell 0.14 gives 100 / 0.14 = 714.2857142857.
        if (recCurrencyNumber.equals(recCurFxQuote.split("/")[0])) {
            // 汇率拼接基准币为前币，取买入价
            if (isPropertyChanged) {
                // On a rate edit the rate comes from the field the user changed rather than from
                // the quote.
                recExRate = (BigDecimal) getModel().getValue("reclocalexrate");
            }
            else {
                recExRate = recCurFqInfo.getBuyPrice();
            }
            recExAmt = recAmt.multiply(recExRate);
        }
        else {
            // 汇率拼接基准币为后币，取卖出价
            if (isPropertyChanged) {
                recExRate = (BigDecimal) getModel().getValue("reclocalexrate");
            }
            else {
                recExRate = recCurFqInfo.getSellPrice();
            }
            // An empty rate yields a zero base amount instead of dividing by it.
            if (EmptyUtil.isEmpty(recExRate)) {
                recExAmt = BigDecimal.ZERO;
            }
            else {
                // Rounding mode 4 is BigDecimal's ROUND_HALF_UP, so the result carries 10
                // decimals.
                recExAmt = recAmt.divide(recExRate, 10, 4);
            }
        }
        //买方币种/本位币，业务日期的报价
        ForexQuoteInfo payCurFqInfo = MarketDataServiceHelper.getForexQuoteInfo(priceRule.getLong("forexquote.id"), payCurrencyNumber + "/" + baseCurrency.getString("number"), bizDate, null);
        String payCurFxQuote = payCurFqInfo.getFxquote();
        BigDecimal payExRate;
        BigDecimal payExAmt;
        if (payCurrencyNumber.equals(payCurFxQuote.split("/")[0])) {
            // 汇率拼接基准币为前币，取买入价
            if (isPropertyChanged) {
                payExRate = (BigDecimal) getModel().getValue("paylocalexrate");
            } else {
                payExRate = payCurFqInfo.getBuyPrice();
            }
            payExAmt = payAmt.multiply(payExRate);
        } else {
            // 汇率拼接基准币为后币，取卖出价
            if (isPropertyChanged) {
                payExRate = (BigDecimal) getModel().getValue("paylocalexrate");
            } else {
                payExRate = payCurFqInfo.getSellPrice();
            }
            if (EmptyUtil.isEmpty(payExRate)) {
                payExAmt = BigDecimal.ZERO;
            } else {
                payExAmt = payAmt.divide(payExRate, 10, 4);
            }
        }
        // 给汇率相关字段赋值
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "reclocalexrate", recExRate);
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "paylocalexrate", payExRate);
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "reclocalfq", recCurFxQuote);
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(),"paylocalfq", payCurFxQuote);
        // 给凭证汇兑损益字段赋值
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(),"voucherpl", recExAmt.subtract(payExAmt));
    }

    /**
     * 多币种产品结算时，是否显示“结算至基础币制”对应的参考信息
     */
    private boolean isShowVoucherPlPanel() {
        boolean isShowPanel;
        DynamicObject priceRule = (DynamicObject) getModel().getValue("pricerule");
        //本位币
        DynamicObject baseCurrency = (DynamicObject) this.getModel().getValue("basecurrency");
        // 卖方币种
        DynamicObject payCurrency = (DynamicObject) getModel().getValue("currency");
        // 买方币种
        DynamicObject recCurrency = (DynamicObject) getModel().getValue("reccurrency");
        // Any missing pricing rule or currency hides the panel.
        if (EmptyUtil.isAnyoneEmpty(priceRule, baseCurrency, payCurrency, recCurrency)) {
            return false;
        }
        String swapType = (String) this.getModel().getValue("rateswaptype");
        String initpriexType = (String) getModel().getValue("initpriextype");
        long payCurrencyId = payCurrency.getLong("id");
        long recCurrencyId = recCurrency.getLong("id");
        long baseCurrencyId = baseCurrency.getLong("id");
        // Shown only for a currency swap with actual initial exchange where neither leg is in base
        // currency. Example: USD against EUR with base CNY shows it, while USD against CNY hides
        // it. Only ids are compared, so which local holds which leg does not matter.
        isShowPanel = (SwapTypeEnum.currency.getValue().equals(swapType)
                && SwapExchangeType.Actual.getValue().equals(initpriexType)
                && payCurrencyId != baseCurrencyId && recCurrencyId != baseCurrencyId);
        return isShowPanel;
    }

    /**
     * Converts the leg not in the P&L currency into the P&L currency with spotrate and adds both
     * legs into plamt.
     */
    private void setPlAmt() {
        BigDecimal amtPay = (BigDecimal) this.getModel().getValue("initexamount");
        BigDecimal amtRec = (BigDecimal) this.getModel().getValue("recinitexamount");
        DynamicObject plCurrency = (DynamicObject) this.getModel().getValue("plcurrency");
        DynamicObject payCurrency = (DynamicObject) this.getModel().getValue("currency");
        String fxquote = (String) this.getModel().getValue("fxquote");
        BigDecimal spotrate = (BigDecimal) this.getModel().getValue("spotrate");
        // With any input missing, plamt is left unchanged.
        if (!EmptyUtil.isAnyoneEmpty(plCurrency, payCurrency, amtPay, amtRec)) {
            // When the P&L currency is the currency leg, recinitexamount is converted; otherwise
            // initexamount is converted, which relies on the plcurrency picker allowing only the
            // two leg currencies.
            if (plCurrency.getLong("id") == payCurrency.getLong("id")) {
                // If the P&L currency is first in fxquote, divide by the spot rate, otherwise
                // multiply. Example: fxquote USD/EUR, spot 0.9, P&L currency USD, recinitexamount
                // 90 gives 90 / 0.9 = 100.
                if (plCurrency.getString("number").equals(fxquote.split("/")[0])) {
                   if (EmptyUtil.isEmpty(spotrate))
                       amtRec=BigDecimal.ZERO;
                    else {
                       amtRec = amtRec.divide(spotrate, 10, RoundingMode.HALF_UP);
                   }
                } else {
                    amtRec = amtRec.multiply(spotrate);
                }
            }
            else {
                if (plCurrency.getString("number").equals(fxquote.split("/")[0])) {
                    if (EmptyUtil.isEmpty(spotrate)) {
                        amtPay=BigDecimal.ZERO;
                    }else {
                        amtPay = amtPay.divide(spotrate, 10, RoundingMode.HALF_UP);
                    }
                } else {
                    amtPay = amtPay.multiply(spotrate);
                }
            }

            // recinitexamount is used with its sign here, unlike the abs() used elsewhere; setting
            // plamt fires its property change, which recomputes baseplamt.
            this.getModel().setValue("plamt", amtRec.add(amtPay));
        }
    }

    /**
     * The base-currency P&L fields are shown only when the P&L currency differs from base
     * currency, and hidden if either currency is missing.
     */
    private void setVisiblePlInfo(){
        DynamicObject plCurrency = (DynamicObject) this.getModel().getValue("plcurrency");
        DynamicObject baseCurrency = (DynamicObject) this.getModel().getValue("basecurrency");
        if(!EmptyUtil.isAnyoneEmpty(plCurrency, baseCurrency)) {
            boolean isShow = plCurrency.getLong("id") != baseCurrency.getLong("id");
            this.getView().setVisible(isShow, "basefq", "baseexrate", "baseplamt");
        }else {
            this.getView().setVisible(false,"basefq", "baseexrate", "baseplamt");
        }
    }

    /**
     * Fetches the base/P&L currency quote and derives baseexrate and baseplamt, clearing all three
     * base fields when there is no pricing rule, no P&L or base currency, or both are the same
     * currency.
     */
    private void initBasePlInfo(){
        DynamicObject plCurrency = (DynamicObject) this.getModel().getValue("plcurrency");
        DynamicObject baseCurrency = (DynamicObject) this.getModel().getValue("basecurrency");
        if(!EmptyUtil.isAnyoneEmpty(plCurrency, baseCurrency)) {
            if(plCurrency.getLong("id") != baseCurrency.getLong("id")) {
                DynamicObject priceRule = (DynamicObject) this.getModel().getValue("pricerule");
                if(EmptyUtil.isEmpty(priceRule)){
                    this.getModel().setValue("basefq", null);
                    this.getModel().setValue("baseexrate", null);
                    this.getModel().setValue("baseplamt", null);
                    return;
                }
                //外汇报价
                DynamicObject fxQuoteObj = priceRule.getDynamicObject("forexquote");
                //判断定价规则是否设置外汇报价
                if(EmptyUtil.isEmpty(fxQuoteObj)){
                    // With a pricing rule that has no forex quote, a notification is shown and the
                    // base fields keep their previous values.
                    this.getView().showErrorNotification(ResManager.loadKDString("该定价规则没有设置外汇报价。", "PriceRuleWithoutFX", "tmc-tm-formplugin", new Object[0]));
                    return;
                }
                String pair = baseCurrency.getString("number") + "/" + plCurrency.getString("number");
                Long fqId = priceRule.getDynamicObject("forexquote").getLong("id");
                // The quote date is taken from settledate, not from bizdate or buysettledate.
                Date bizdate = (Date) this.getModel().getValue("settledate");
                ForexQuoteInfo fqInfo = MarketDataServiceHelper.getForexQuoteInfo(fqId, pair, bizdate, null);
                this.getModel().setValue("basefq", fqInfo.getFxquote());
                BigDecimal baseExrate;
                BigDecimal baseAmt;

                //损益金额
                BigDecimal amt_pl = (BigDecimal) this.getModel().getValue("plamt");

                // If the P&L currency is first in the returned quote, plamt is multiplied by the
                // buy price; otherwise it is divided by the sell price. Example: quote USD/CNY buy
                // 7.1, plamt 100 USD gives 710.
                if(plCurrency.getString("number").equals(fqInfo.getFxquote().split("/")[0])){
                    baseExrate = fqInfo.getBuyPrice();
                    baseAmt = amt_pl.multiply(baseExrate);
                }else{
                    baseExrate = fqInfo.getSellPrice();
                    if (EmptyUtil.isEmpty(baseExrate)) {
                        baseAmt = BigDecimal.ZERO;
                    } else {
                        baseAmt = amt_pl.divide(baseExrate, 10, 4);
                    }
                }
                // Written without events so the baseexrate case of propertyChanged does not
                // recompute baseplamt a second time.
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "baseexrate", baseExrate);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "baseplamt", baseAmt);
            } else {
                this.getModel().setValue("basefq",null);
                this.getModel().setValue("baseexrate",null);
                this.getModel().setValue("baseplamt",null);
            }
        } else {
            this.getModel().setValue("basefq",null);
            this.getModel().setValue("baseexrate",null);
            this.getModel().setValue("baseplamt",null);
        }
    }


    /**
     * Looks up the currency/reccurrency quote with no date and stores its name in fxquote and a
     * rate in spotrate.
     */
    private void setSpotRate(){

        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        DynamicObject recCurrency = (DynamicObject) this.getModel().getValue("reccurrency");
        DynamicObject priceRule = (DynamicObject) this.getModel().getValue("pricerule");

        if(!EmptyUtil.isAnyoneEmpty(currency, recCurrency, priceRule)) {
            //外汇报价
            DynamicObject fxQuoteObj = priceRule.getDynamicObject("forexquote");
            //判断定价规则是否设置外汇报价
            if(EmptyUtil.isEmpty(fxQuoteObj)){
                // Same notification as initBasePlInfo; fxquote and spotrate stay unchanged.
                this.getView().showErrorNotification(ResManager.loadKDString("该定价规则没有设置外汇报价。", "PriceRuleWithoutFX", "tmc-tm-formplugin", new Object[0]));
                return;
            }
            Long fqId = priceRule.getDynamicObject("forexquote").getLong("id");
            String pair = currency.getString("number") + "/" + recCurrency.getString("number");
            ForexQuoteInfo fqInfo = MarketDataServiceHelper.getForexQuoteInfo(fqId, pair, null, null);
            this.getModel().setValue("fxquote", fqInfo.getFxquote());
            DynamicObject plCurrency = (DynamicObject) this.getModel().getValue("plcurrency");
            BigDecimal spotrate;
            // Sell price is used when the P&L currency is first in the quote, buy price otherwise,
            // including when no P&L currency is set.
            if(plCurrency != null && plCurrency.getString("number").equals(fqInfo.getFxquote().split("/")[0])) {
                spotrate = fqInfo.getSellPrice();
            }else{
                spotrate = fqInfo.getBuyPrice();
            }
            // setValue fires the spotrate case, so plamt and then baseplamt are recomputed in
            // turn.
            this.getModel().setValue("spotrate", spotrate);
        }

    }

    /**
     * Recomputes baseplamt from the stored baseexrate and basefq without fetching a new quote; if
     * any input is missing, baseplamt is cleared.
     */
    private void setBasePlAmt(){
        DynamicObject plCurrency = (DynamicObject) this.getModel().getValue("plcurrency");
        BigDecimal baseExrate = (BigDecimal) this.getModel().getValue("baseexrate");
        String basefq = (String) this.getModel().getValue("basefq");
        if(EmptyUtil.isAnyoneEmpty(plCurrency,baseExrate,basefq)){
            this.getModel().setValue("baseplamt", null);
            return;
        }
        BigDecimal amt_pl = (BigDecimal) this.getModel().getValue("plamt");
        BigDecimal baseAmt;
        // Same direction rule as initBasePlInfo: multiply when the P&L currency is first in
        // basefq, otherwise divide with 10 decimals, half-up.
        if(plCurrency.getString("number").equals(basefq.split("/")[0])) {
            baseAmt = amt_pl.multiply(baseExrate);
        }else{
            baseAmt = amt_pl.divide(baseExrate, 10, 4);
        }
        this.getModel().setValue("baseplamt", baseAmt);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // The pay account is filtered by reccurrency and paysettletype, and the receive account by
        // currency and recsettletype, matching the currencies of the pay and rec cash flow rows.
        if ("paybankacct".equals(event.getProperty().getName())) {
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            showParameter.getListFilterParameter().getQFilters().add(getBankAcctFilter("reccurrency", "paysettletype"));
        }
        if ("recbankacct".equals(event.getProperty().getName())) {
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            showParameter.getListFilterParameter().getQFilters().add(getBankAcctFilter("currency", "recsettletype"));

        }
        // The P&L currency picker is limited to the two leg currencies; if either leg is unset, no
        // filter is added.
        if ("plcurrency".equals(event.getProperty().getName())) {
            DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
            DynamicObject recCurrency = (DynamicObject) this.getModel().getValue("reccurrency");

            if (EmptyUtil.isNoEmpty(currency) && EmptyUtil.isNoEmpty(recCurrency)) {
                ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
                QFilter qFilter = new QFilter("id", "=", currency.getPkValue());
                qFilter.or("id", "=", recCurrency.getPkValue());
                showParameter.getListFilterParameter().getQFilters().add(qFilter);
            }
        }

    }
    /**
     * Builds the account filter: accounts of the bill's org in normal status, of the given
     * currency when one is set, with finorgtype not "1", and whose settlement type matches or is
     * empty. The org must be set, as its id is read directly.
     */
    private QFilter getBankAcctFilter(String curyName,String settleType) {
        //按组织过滤银行账户
        QFilter qFilter = TcAccountHelper.getAccountBankFilterByOrg(((DynamicObject) this.getModel().getValue("org")).getLong("id"));
        qFilter.and(new QFilter("acctstatus", "=", "normal"));

        DynamicObject currency = (DynamicObject) this.getModel().getValue(curyName);
        if (currency != null) {
            qFilter = qFilter.and(new QFilter("currency.fbasedataid", "=", currency.getPkValue()));
        }
        qFilter = qFilter.and(new QFilter("finorgtype", "!=", "1"));

        DynamicObject settletype = this.getModel().getDataEntity().getDynamicObject(settleType);
        if (settletype != null) {
            QFilter qFilter1 = new QFilter("settlementtype.fbasedataid.id", "=", settletype.getPkValue());
            QFilter qFilter2 = new QFilter("settlementtype.fbasedataid.id", "is null", null);
            // Accounts with no settlement type restriction are also allowed through the is-null
            // alternative.
            qFilter = qFilter.and(qFilter1.or(qFilter2));
        }
        return qFilter;
    }


    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String propName = args.getProperty().getName();
        String swapType = (String) this.getModel().getValue("rateswaptype");
        String initPriExType = (String) this.getModel().getValue("initpriextype");
        // All field reactions apply only to a currency swap with actual initial exchange; other
        // swap types ignore changes here.
        if (SwapTypeEnum.currency.getValue().equals(swapType)
                && SwapExchangeType.Actual.getValue().equals(initPriExType)) {
            switch (propName) {
                case "paybankacct":
                    DynamicObject payBankAcct = (DynamicObject) this.getModel().getValue("paybankacct");
                    if (EmptyUtil.isNoEmpty(payBankAcct)) {
                        // The account's bank is copied into the bank field; clearing the account
                        // leaves the bank as it was.
                        this.getModel().setValue("paybank", Long.valueOf(payBankAcct.getDynamicObject("bank").getLong("id")));
                    }
                    break;
                case "recbankacct":
                    DynamicObject buyBankAcct = (DynamicObject) this.getModel().getValue("recbankacct");
                    if (EmptyUtil.isNoEmpty(buyBankAcct)) {
                        this.getModel().setValue("recbank", Long.valueOf(buyBankAcct.getDynamicObject("bank").getLong("id")));
                    }
                    break;
                case "buysettledate":
                    // The cash flow rows depend on the settle date, so they are rebuilt while
                    // keeping the bill's dirty state.
                    this.createSettleCashflowOnUnChanged();
                    break;
                // 起息日期变更，同步结算日期
                case "startdate": //币种互换起息日期
                    // The settle date follows the start date without an event, so the cash flow is
                    // not rebuilt here; that happens on the next tab selection or data bind.
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "buysettledate", this.getModel().getValue("startdate"));
                    break;
                case "pricerule": //汇率定价规则
                    // A new pricing rule changes every quote, so the spot rate, base P&L and
                    // voucher P&L are all refetched.
                    this.setSpotRate();
                    this.initBasePlInfo();
                    //多币种产品结算时，是否显示“结算至基础币制值”对应的参考信息
                    calVoucherPlOnChangePriceRule();
                    break;
                case "plcurrency":
                    this.setSpotRate();
                    this.initBasePlInfo();
                    this.setVisiblePlInfo();
                    break;
                case "spotrate":
                case "initexamount":
                case "recinitexamount":
                    //根据即期汇率计算折合结算币种合计金额
                    this.setPlAmt();
                    break;
                case "plamt":
                case "baseexrate":
                    this.setBasePlAmt();
                    break;
                case "currency":
                    // Only the spot rate is refreshed; plcurrency keeps its value, unlike a
                    // reccurrency change.
                    this.setSpotRate();
                    break;
                case "reccurrency":
                    // Copying reccurrency into plcurrency fires the plcurrency case, which
                    // refreshes the spot rate, base P&L info and visibility.
                    this.getModel().setValue("plcurrency", this.getModel().getValue("reccurrency"));
                    break;
                case "counterparty":
                    // A new counterparty clears the settlement types, accounts and banks on both
                    // sides.
                    this.getModel().setValue("paysettletype", null);
                    this.getModel().setValue("paybankacct", null);
                    this.getModel().setValue("paybank", null);
                    this.getModel().setValue("opppaybankacct", null);
                    this.getModel().setValue("opppaybank", null);

                    this.getModel().setValue("recsettletype", null);
                    this.getModel().setValue("recbankacct", null);
                    this.getModel().setValue("recbank", null);
                    this.getModel().setValue("opprecbankacct", null);
                    this.getModel().setValue("opprecbank", null);
                    break;
                case "paysettletype":
                    // The account picker is filtered by settlement type, so a new type clears the
                    // chosen account and its bank.
                    this.getModel().setValue("paybankacct", null);
                    this.getModel().setValue("paybank", null);
                    break;
                case "recsettletype":
                    this.getModel().setValue("recbankacct", null);
                    this.getModel().setValue("recbank", null);
                    break;
                case "reclocalexrate":
                case "paylocalexrate":
                    this.calVoucherPlOnPropChgEvt();
                    break;
            }
        }
    }

    private void createSettleCashflow() {
        Date buysettledate = (Date) this.getModel().getValue("buysettledate");
        // Without a settle date the existing rows are kept as they are.
        if (EmptyUtil.isEmpty(buysettledate)) {
            return;
        }
        // Old rows are deleted before two new rows are created: row 0 receives
        // currency/initexamount and row 1 pays reccurrency/recinitexamount.
        this.getModel().deleteEntryData("settlecashflow");
        this.getModel().batchCreateNewEntryRow("settlecashflow", 2);
        this.getModel().setValue("cftype_settle", CashFlowTypeEnum.capital.getValue(), 0);
        this.getModel().setValue("cfdirect", "rec", 0);
        this.getModel().setValue("cfcurrency_settle", this.getModel().getValue("currency"), 0);
        this.getModel().setValue("cfpayamount_settle", this.getModel().getValue("initexamount"), 0);
        this.getModel().setValue("cftype_settle", CashFlowTypeEnum.capital.getValue(), 1);
        this.getModel().setValue("cfdirect", "pay", 1);
        this.getModel().setValue("cfcurrency_settle", this.getModel().getValue("reccurrency"), 1);

        BigDecimal recinitexamount = (BigDecimal) this.getModel().getValue("recinitexamount");
        // The pay row stores the absolute amount, so it is positive even if recinitexamount is
        // negative.
        this.getModel().setValue("cfpayamount_settle", recinitexamount.abs(), 1);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setSettleVisible();
        this.setVisiblePlInfo();
        // The settlement fields are editable only while isbuysettle is false.
        this.getView().setEnable(Boolean.valueOf(!(Boolean) this.getModel().getValue("isbuysettle")), new String[]{"paysettletype", "paybankacct", "opppaybankacct", "opppaybank", "buysettledate", "recsettletype", "recbankacct", "opprecbankacct", "opprecbank", "flexpay", "flexrec", "flexsettledetail", "fp_plinfo", "reclocalexrate", "paylocalexrate", "voucherpl"});

        // Rows are rebuilt on every bind, so they always reflect the current amounts and date
        // without marking a loaded bill as changed.
        this.createSettleCashflowOnUnChanged();
        // 单据状态为保存时，取消结算信息必录
        String billStatus = (String) this.getModel().getValue("billstatus");
        if (StringUtils.equals(BillStatusEnum.SAVE.getValue(), billStatus)) {
            TmcViewInputHelper.registerMustInput(getView(), false, "paysettletype", "recsettletype", "buysettledate");
        }
    }


    /**
     * 在不改变数据变更的情况下，创建结算现金流
     */
    private void createSettleCashflowOnUnChanged() {
        // The flag is reset only if the bill was clean before; a bill that already had edits stays
        // marked as changed.
        boolean isChanged = this.getModel().getDataChanged();
        this.createSettleCashflow();
        if (!isChanged) {
            this.getModel().setDataChanged(false);
        }
    }

    private void setSettleVisible() {
        String swapType = (String) this.getModel().getValue("rateswaptype");
        String initPriExType = (String) this.getModel().getValue("initpriextype");
        if (SwapTypeEnum.currency.getValue().equals(swapType)
                && SwapExchangeType.Actual.getValue().equals(initPriExType)) {
            // The tab and its toolbar are shown only for a currency swap with actual initial
            // exchange.
            this.getView().setVisible(true, "tabsettle", "barsettle");

            // 存在多币种和基础币制的时候，显示凭证汇兑损益
            if (this.isShowVoucherPlPanel()) {
                this.getView().setVisible(Boolean.TRUE, "fieldsetpanelap3");
            }
            else { //不满足条件时，不显示
                this.getView().setVisible(Boolean.FALSE, "fieldsetpanelap3");
            }
        }
        else {
            this.getView().setVisible(false, "tabsettle", "barsettle");
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Only a new bill gets its base currency defaulted from the org's accounting info; the org
        // must already be set.
        if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW)) {

            Map<String, Long> result = BaseDataServiceHelper.getBaseAccountingInfo((Long) ((DynamicObject) this.getModel().getValue("org")).getLong("id"));
            Long localCurrencyId = (Long) result.get("baseCurrencyID");
            this.getModel().setValue("basecurrency", localCurrencyId);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        // After a successful audit, visibility is re-evaluated and the view is refreshed.
        if (StringUtils.equals("audit", formOperate.getOperateKey()) && args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            this.setSettleVisible();
            this.getView().invokeOperation("refresh");
        }
        if (StringUtils.equals("unaudit", formOperate.getOperateKey()) && args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            this.getView().invokeOperation("refresh");
            // After a successful unaudit, the view returns to the tabpageap page of tabap.
            Tab taplvlone = (Tab) this.getControl("tabap");
            taplvlone.activeTab("tabpageap");
        }

        if (StringUtils.equals("settle", formOperate.getOperateKey()) && args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            // A successful settle locks the flexible settlement and voucher rate fields before
            // refreshing.
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"flexpay", "flexrec", "flexsettledetail", "fp_plinfo", "reclocalexrate", "paylocalexrate", "voucherpl"});
            this.getView().invokeOperation("refresh");
        }

        if (StringUtils.equals("unsettle", formOperate.getOperateKey()) && args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            // A successful unsettle makes the same fields editable again without a refresh.
            this.getView().setEnable(Boolean.valueOf(true), new String[]{"flexpay", "flexrec", "flexsettledetail", "fp_plinfo", "reclocalexrate", "paylocalexrate", "voucherpl"});
        }
    }

}
