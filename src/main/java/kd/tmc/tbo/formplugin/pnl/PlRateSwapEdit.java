/*
 * Drives the edit form of a swap profit-and-loss record. It reads the linked trade bill from
 * tm_rateswap, limits which P&L currency can be picked, fetches a forex quote for the update date
 * and fills in pay, receive and total floating P&L. afterBindData sets field visibility, the
 * update date and the yields, then reads the quote and computes the amounts. propertyChanged and
 * the refreshfq operation repeat that quote-then-amount order when inputs change. forexQuoteChange
 * writes referexrate and issuedate into the data entity that setFloatplamt then hands to the
 * calculation helpers. Every handler returns at once when a trade type other than swap is set.
 */
package kd.tmc.tbo.formplugin.pnl;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.enums.YieldTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.helper.service.MarketDataServiceHelper;
import kd.tmc.fbp.common.model.ForexQuoteInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tbo.common.constant.ParamKeyConst;
import kd.tmc.tbo.common.helper.PlInfoCalculateHelper;
import kd.tmc.tm.common.helper.RateSwapPlHelper;

/**
 * @Description
 * 利率互换损益信息编辑界面插件
 */
public class PlRateSwapEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {
    @Override
    public void registerListener(EventObject e) {
        // Returning before super also skips the base registration, so a non-swap record gets no
        // listeners from this plugin.
        if (isNotExecute()) {
            return;
        }
        super.registerListener(e);

        BasedataEdit mdPlCurr = (BasedataEdit)this.getView().getControl("plcurrency");
        if (mdPlCurr != null) {
            mdPlCurr.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        if (isNotExecute()) {
            return;
        }
        String fieldKey = evt.getProperty().getName();
        // Limits the P&L currency list to the trade's pay currency (currency.number) or its
        // receive currency (reccurrency.number), joined by OR. If no trade bill is set, or the
        // query finds none, the list is left unfiltered.
        if ("plcurrency".equals(fieldKey)) {
            DynamicObject tradebill = (DynamicObject)this.getModel().getValue("tradebill");
            if (tradebill != null) {
                QFilter filter = new QFilter("id", "=", tradebill.getPkValue());
                DynamicObject rateSwap = QueryServiceHelper.queryOne("tm_rateswap", "currency.number,reccurrency.number", filter.toArray());
                if (rateSwap != null) {
                    ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
                    QFilter qFilter = new QFilter("number", "=", rateSwap.getString("currency.number"));
                    qFilter.or("number", "=", rateSwap.getString("reccurrency.number"));
                    showParameter.getListFilterParameter().getQFilters().add(qFilter);
                }

            }
        }
    }
    @Override
    public void afterBindData(EventObject e) {
        if (isNotExecute()) {
            return;
        }
        super.afterBindData(e);
        // Visibility is set first and does not depend on needCalFloatPl, so history records and
        // non-recalculated bills still get the right fields hidden.
        this.setFiledHidenOrShow();
        TmcViewInputHelper.registerMustInput(this.getView(), true, new String[]{"referexrate"});
        // History records (entity tbo_plinfo_history) keep their stored values, so the date,
        // yields, quote and amounts are only reset on the live form.
        if (this.isNotHistoryBill() && this.needCalFloatPl()) {
            this.setUpdateDateRange();
            this.setDefaultValues();

            // A quote lookup failure is shown as a notification rather than thrown, so the form
            // still opens; setFloatplamt then runs with whatever rate fields are present.
            try {
                this.forexQuoteChange();
            } catch (Exception ex) {
                this.getView().showErrorNotification(ex.getMessage());
            }

            this.setFloatplamt();
        }

        // Clears the dirty flag so the values computed during binding do not count as user edits
        // when the form is closed.
        this.getModel().setDataChanged(false);
    }

    /**
     * Float P&L is not recalculated when the selected trade bill's status is "E", or when it is an
     * audited currency swap with isbuysettle set. Also not recalculated when tradebill is empty.
     */
    private boolean needCalFloatPl() {
        // No trade bill means nothing to compute against, so the result is false before any query
        // runs.
        DynamicObject trade = (DynamicObject)this.getModel().getValue("tradebill");
        if (EmptyUtil.isEmpty(trade)) {
            return false;
        }
        String swapType = (String)this.getModel().getValue("swaptype");
        QFilter filter = new QFilter("id", "=", trade.getPkValue());
        DynamicObject tradeBill = QueryServiceHelper.queryOne("tm_rateswap", "billstatus,isbuysettle", filter.toArray());
        String billstatus = tradeBill.getString("billstatus");
        boolean isbuysettle = tradeBill.getBoolean("isbuysettle");
        // The status here comes from the tradebill reference on the form, while the audit test
        // below uses the status freshly queried from tm_rateswap.
        String billStatus = trade.getString("billstatus");
        if ("E".equals(billStatus)) {
            return false;
        } else if ("currency".equals(swapType) && TcBillStatusEnum.AUDIT.getValue().equals(billstatus) && isbuysettle) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Skipped when the update date is empty. Pay and receive amounts are computed from the current
     * form entity plus the fully loaded trade bill, and their sum is written to floatplamt. For
     * example, pay -30 and receive 50 give a total of 20.
     */
    private void setFloatplamt() {
        Date updateDate = (Date)this.getModel().getValue("updatedate");
        if (!EmptyUtil.isEmpty(updateDate)) {
            DynamicObject bill = (DynamicObject)this.getModel().getValue("tradebill");
            if (EmptyUtil.isEmpty(bill)) {
                return;
            }

            DynamicObject tradeBill = TmcDataServiceHelper.loadSingle(bill.getPkValue(), "tm_rateswap");
            DynamicObject plInfo = this.getModel().getDataEntity();
            BigDecimal payfloatplamt = RateSwapPlHelper.calPayFloatPlAmt(plInfo, tradeBill);
            BigDecimal recfloatplamt = RateSwapPlHelper.calRecFloatPlAmt(plInfo, tradeBill);
            this.getModel().setValue("payfloatplamt", payfloatplamt);
            this.getModel().setValue("recfloatplamt", recfloatplamt);
            this.getModel().setValue("floatplamt", payfloatplamt.add(recfloatplamt));
        }

    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        BigDecimal pay;
        BigDecimal rec;
        if (this.isNotExecute()) {
            return;
        } else {
            super.propertyChanged(e);
            String keyname = e.getProperty().getName();
            DynamicObject tradeBill;
            switch(keyname) {
                case "forexquote":
                case "plcurrency":
                    // Changing the quote or the P&L currency re-reads the rate for the new pair
                    // and then recomputes the amounts that depend on it.
                    if (this.needCalFloatPl()) {
                        this.forexQuoteChange();
                        this.setFloatplamt();
                    }
                    break;
                case "payfloatplamt":
                case "recfloatplamt":
                    pay = (BigDecimal)this.getModel().getValue("payfloatplamt");
                    rec = (BigDecimal)this.getModel().getValue("recfloatplamt");
                    // A cleared amount counts as zero, so pay 100 with an empty receive amount
                    // gives floatplamt 100 instead of failing on null.
                    pay = pay == null ? BigDecimal.ZERO : pay;
                    rec = rec == null ? BigDecimal.ZERO : rec;
                    this.getModel().setValue("floatplamt", pay.add(rec));
                    break;
                case "updatedate":
                    if (this.needCalFloatPl()) {
                        String traceId = RequestContext.get().getTraceId();
                        // A skip marker stored under the current request's trace id means this
                        // event was raised by the rollback below, so it is ignored.
                        if (ParamKeyConst.SKIP_PROPERTY_CHANGED_EVENT.equals(this.getView().getPageCache().get(traceId))) {
                            break;
                        }

                        try {
                            this.forexQuoteChange();
                        } catch (Exception ex) {
                            // Without a trace id there is no key for the skip marker, so the error
                            // is rethrown instead of rolled back.
                            if (!EmptyUtil.isNoEmpty(traceId)) {
                                throw ex;
                            }

                            // Roll the date back once, skipping the change event it triggers
                            this.getView().getPageCache().put(traceId, ParamKeyConst.SKIP_PROPERTY_CHANGED_EVENT);
                            this.getModel().setValue("updatedate", e.getChangeSet()[0].getOldValue());
                            this.getView().showErrorNotification(ex.getMessage());
                        }

                        this.setFloatplamt();
                    }
                    break;
                case "referexrate":
                    // Unlike the other cases, this one skips needCalFloatPl and the update-date
                    // check and recomputes straight away from the edited reference rate. It
                    // requires a trade bill to be set.
                    tradeBill = TmcDataServiceHelper.loadSingle(((DynamicObject)this.getModel().getValue("tradebill")).getPkValue(), "tm_rateswap");
                    DynamicObject plInfo = this.getModel().getDataEntity();
                    BigDecimal payfloatplamt = RateSwapPlHelper.calPayFloatPlAmt(plInfo, tradeBill);
                    BigDecimal recfloatplamt = RateSwapPlHelper.calRecFloatPlAmt(plInfo, tradeBill);
                    this.getModel().setValue("payfloatplamt", payfloatplamt);
                    this.getModel().setValue("recfloatplamt", recfloatplamt);
                    this.getModel().setValue("floatplamt", payfloatplamt.add(recfloatplamt));
            }

        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        if (this.isNotExecute()) {
            return;
        }
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Pre-checks for the quote refresh. Both checks can fail and show their tips in the same
        // call, and either one cancels the operation.
        if ("refreshfq".equals(operateKey)) {
            DynamicObject forexquote = (DynamicObject)this.getModel().getValue("forexquote");
            Date updateDate = (Date)this.getModel().getValue("updatedate");
            String swapType = (String)this.getModel().getValue("swaptype");
            DynamicObject localCurr = (DynamicObject)this.getModel().getValue("localcurrency");
            DynamicObject plCurrency = (DynamicObject)this.getModel().getValue("plcurrency");
            // Tip text: the update date cannot be empty.
            if (EmptyUtil.isEmpty(updateDate)) {
                this.getView().showTipNotification(ResManager.loadKDString("更新日期不能为空。", "PlRateSwapEdit_0", "tmc-tm-formplugin", new Object[0]));
                args.setCancel(true);
            }

            // A quote is required unless this is a rate swap whose P&L and local currencies are
            // both set and have the same id. isAnyoneEmpty is tested before getLong, so an empty
            // currency counts as needing a quote instead of failing.
            if ((!"rate".equals(swapType) || EmptyUtil.isAnyoneEmpty(new Object[]{plCurrency, localCurr}) || plCurrency.getLong("id") != localCurr.getLong("id")) && EmptyUtil.isEmpty(forexquote)) {
                // Tip text: the forex quote cannot be empty.
                this.getView().showTipNotification(ResManager.loadKDString("外汇报价不能为空。", "PlRateSwapEdit_1", "tmc-tm-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        if (this.isNotExecute()) {
            return;
        }
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Only a successful refresh re-reads the quote and recomputes, in the same
        // quote-then-amount order used elsewhere.
        if ("refreshfq".equals(operateKey) && args.getOperationResult().isSuccess()) {
            this.forexQuoteChange();
            this.setFloatplamt();
        }

    }

    private void setDefaultValues() {
        DynamicObject tradeBill = (DynamicObject)this.getModel().getValue("tradebill");
        if (EmptyUtil.isEmpty(tradeBill)) {
            return;
        }

        QFilter filter = new QFilter("id", "=", tradeBill.getPkValue());
        tradeBill = QueryServiceHelper.queryOne("tm_rateswap", "pricerule,market,recmarket", filter.toArray());
        Long priceRule = tradeBill.getLong("pricerule");
        // Without a pricing rule the yield fields keep their current values.
        if (EmptyUtil.isNoEmpty(priceRule)) {
            long market = tradeBill.getLong("market");
            long recMarket = tradeBill.getLong("recmarket");
            DynamicObject priceRuleInfo = TmcDataServiceHelper.loadSingle(priceRule, "md_pricerule");

            // Only discount-type yield rows are used. A row whose market id matches the trade's
            // pay market fills payyields, and one that matches the receive market fills recyields.
            // When several rows match, the last one wins. One row can fill both when the two
            // markets are the same.
            for (DynamicObject row : priceRuleInfo.getDynamicObjectCollection("yield")) {
                DynamicObject rowMarket = row.getDynamicObject("market");
                if (!EmptyUtil.isEmpty(market) && rowMarket != null && YieldTypeEnum.disc.getValue().equals(row.getString("type")) && market == rowMarket.getLong("id")) {
                    this.getModel().setValue("payyields", row.get("yields"));
                }

                if (!EmptyUtil.isEmpty(recMarket) && rowMarket != null && YieldTypeEnum.disc.getValue().equals(row.getString("type")) && recMarket == rowMarket.getLong("id")) {
                    this.getModel().setValue("recyields", row.get("yields"));
                }
            }
        }

    }

    private void setUpdateDateRange() {
        // The update date is always reset to today on bind, so whatever date was saved is replaced
        // on the live form.
        this.getModel().setValue("updatedate", DateUtils.getCurrentDate());
        DynamicObject tradeBill = (DynamicObject)this.getModel().getValue("tradebill");
        if (!EmptyUtil.isEmpty(tradeBill)) {
            Date bizDate = tradeBill.getDate("bizdate");
            if (bizDate != null) {
                DateEdit updateDate = (DateEdit)this.getView().getControl("updatedate");
                // Keeps the update date from going earlier than the trade's business date. Without
                // a business date no lower bound is set.
                updateDate.setMinDate(bizDate);
            }
        }
    }

    private void setFiledHidenOrShow() {
        String swapType = (String)this.getModel().getValue("swaptype");
        DynamicObject tradeBill = (DynamicObject)this.getModel().getValue("tradebill");
        if (EmptyUtil.isEmpty(tradeBill)) {
            return;
        }

        QFilter filter = new QFilter("id", "=", tradeBill.getPkValue());
        tradeBill = QueryServiceHelper.queryOne("tm_rateswap", "pricerule,billstatus,isbuysettle,market,recmarket", filter.toArray());
        String billstatus = tradeBill.getString("billstatus");
        boolean isbuysettle = tradeBill.getBoolean("isbuysettle");
        // An audited currency swap with isbuysettle set gets its market-info panel hidden, the
        // same case in which needCalFloatPl turns recalculation off.
        if ("currency".equals(swapType) && TcBillStatusEnum.AUDIT.getValue().equals(billstatus) && isbuysettle) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"fp_marketinfo"});
        }

        if ("rate".equals(swapType)) {
            DynamicObject plcurrency = (DynamicObject)this.getModel().getValue("plcurrency");
            DynamicObject localcurrency = (DynamicObject)this.getModel().getValue("localcurrency");
            if (EmptyUtil.isAnyoneEmpty(new Object[]{plcurrency, localcurrency})) {
                return;
            }

            // A rate swap needs currency conversion only when P&L and local currencies differ. For
            // example, P&L id 1 and local id 2 show the quote fields, while equal ids hide them.
            // If either currency is empty the method returns before changing any of these fields.
            this.getView().setVisible(plcurrency.getLong("id") != localcurrency.getLong("id"), new String[]{"forexquote", "issuedate", "fxquote_local", "exrate_local"});
            this.getView().setVisible(false, new String[]{"fxquotetype", "referexrate"});
        } else {
            // Every swap type other than rate shows all quote fields, including the quote type and
            // reference rate that rate swaps always hide.
            this.getView().setVisible(true, new String[]{"fxquotetype", "forexquote", "issuedate", "fxquote_local", "exrate_local", "referexrate"});
        }

    }

    protected void forexQuoteChange() {
        DynamicObject forexquote = (DynamicObject)this.getModel().getValue("forexquote");
        Date updateDate = (Date)this.getModel().getValue("updatedate");
        // Does nothing unless a quote and an update date are both set. The same holds when any of
        // the four currencies is empty.
        if (!EmptyUtil.isAnyoneEmpty(new Object[]{forexquote, updateDate})) {
            Long fqId = forexquote.getLong("id");
            DynamicObject buyCurr = (DynamicObject)this.getModel().getValue("buycurrency");
            DynamicObject sellCurr = (DynamicObject)this.getModel().getValue("sellcurrency");
            DynamicObject localCurr = (DynamicObject)this.getModel().getValue("localcurrency");
            DynamicObject plCurrency = (DynamicObject)this.getModel().getValue("plcurrency");
            if (!EmptyUtil.isAnyoneEmpty(new Object[]{buyCurr, sellCurr, localCurr, plCurrency})) {
                String buyCurrNumber = buyCurr.getString("number");
                String sellCurrNumber = sellCurr.getString("number");
                DynamicObject org = (DynamicObject)this.getModel().getValue("org");
                String swapType = (String)this.getModel().getValue("swaptype");
                if ("currency".equals(swapType)) {
                    // A currency swap quotes its own buy/sell pair, for example USD/EUR, as of the
                    // update date.
                    ForexQuoteInfo forexQuoteInfo = MarketDataServiceHelper.getForexQuoteInfo(fqId, buyCurrNumber + "/" + sellCurrNumber, updateDate, (Date)null);
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "fxquotetype", forexQuoteInfo.getFxquote());
                    // The rate converts the leg that is not in the P&L currency. With buy USD,
                    // sell EUR and P&L in USD, the EUR leg is passed. Any P&L currency that is not
                    // the buy currency makes the buy currency the one passed.
                    DynamicObject sellCurrency = plCurrency.getLong("id") == buyCurr.getLong("id") ? sellCurr : buyCurr;
                    BigDecimal exrate = PlInfoCalculateHelper.getRateByParam(org, sellCurrency, plCurrency, forexQuoteInfo);
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "referexrate", exrate);
                    // When the P&L currency is already the local currency, the local conversion
                    // fields and the local-currency amount are cleared.
                    if (plCurrency.getLong("id") == localCurr.getLong("id")) {
                        TmcViewInputHelper.clearValWithoutPropChgEvt(this.getView(), this.getModel(), new String[]{"fxquote_local", "exrate_local", "floatpllocalamt"});
                    }

                    Date issuetime = forexQuoteInfo.getIssuetime();
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "issuedate", issuetime);
                } else {
                    // A non-currency swap quotes P&L against local currency, for example EUR/CNY,
                    // and only the issue time is kept.
                    ForexQuoteInfo forexQuoteInfo = MarketDataServiceHelper.getForexQuoteInfo(fqId, plCurrency.getString("number") + "/" + localCurr.getString("number"), updateDate, (Date)null);
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "issuedate", forexQuoteInfo.getIssuetime());
                }

                // A rate swap whose P&L currency equals its local currency needs no quote, so the
                // quote and its dependent fields are cleared. This runs after the lookup above, so
                // the lookup still happens.
                if ("rate".equals(swapType) && plCurrency.getLong("id") == localCurr.getLong("id")) {
                    TmcViewInputHelper.clearValWithoutPropChgEvt(this.getView(), this.getModel(), new String[]{"forexquote", "fxquote_local", "issuedate", "exrate_local", "floatpllocalamt"});
                }

            }
        }
    }

    /**
     * An empty trade type counts as a swap and lets the plugin run. A set trade type runs it only
     * when its number equals the SWAP product value.
     */
    private boolean isNotExecute() {
        DynamicObject tradeType = (DynamicObject)this.getModel().getValue("tradetype");
        if (tradeType == null) {
            return false;
        } else {
            String number = tradeType.getString("number");
            return !ProductTypeEnum.SWAP.getValue().equals(number);
        }
    }

    private boolean isNotHistoryBill() {
        // History P&L records use the separate entity tbo_plinfo_history, so the entity name alone
        // tells the two apart.
        return !"tbo_plinfo_history".equals(this.getModel().getDataEntityType().getName());
    }
}
