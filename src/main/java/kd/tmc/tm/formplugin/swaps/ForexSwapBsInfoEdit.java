/*
 * Keeps a forex swap bill's four-row "entry_bs" grid in step with its header fields. Row 0 is the
 * near-leg buy currency, row 1 the near-leg sell currency, row 2 the far-leg buy currency and row
 * 3 the far-leg sell currency. Choosing a currency pair in a list popup fills the header
 * currencies; a change of pair or trade direction rebuilds the grid and derives the business type
 * from the organisation's forex base currencies. Amount edits on rows 0 and 1 are converted
 * through spotrate and forwrate into the other rows and mirrored back into header amount fields.
 */
package kd.tmc.tm.formplugin.swaps;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.TradeDirectionEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.helper.service.MarketDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;
import kd.tmc.tm.common.enums.CombReqNoteEnum;
import kd.tmc.tm.common.helper.ForexHelper;

public class ForexSwapBsInfoEdit extends AbstractTmcBillEdit implements BeforeF7SelectListener, ClickListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The market lookup is filtered in beforeF7Select, and the pair text field's button opens
        // the currency picker handled by click and closedCallBack.
        BasedataEdit market = (BasedataEdit) this.getView().getControl("market_bs");
        market.addBeforeF7SelectListener(this);

        TextEdit pair = (TextEdit) this.getView().getControl("pair");
        pair.addButtonClickListener(this);

    }

    /**
     * 按分录币种过滤市场
     *
     * @param evt F7选择事件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Only the "market_bs" lookup is filtered; the row's own currency_bs limits markets to
        // those of that currency.
        String key = evt.getProperty().getName();
        if (StringUtils.equals(key, "market_bs")) {
            DynamicObject currency = (DynamicObject) getModel().getValue("currency_bs");
            // With no currency on the row, no filter is set and every market is listed.
            if (EmptyUtil.isNoEmpty(currency)) {
                QFilter qFilter = new QFilter("currency.id", "=", currency.getPkValue());
                ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
                // 设置过滤条件
                showParameter.getListFilterParameter().setFilter(qFilter);
            }
        }
    }

    @Override
    public void click(EventObject e) {
        // Button clicks from any control other than "pair" are ignored.
        if (!(e.getSource() instanceof TextEdit && ((TextEdit) e.getSource()).getKey().equals("pair"))) {
            return;
        }
        // The list allows several rows to be picked; closedCallBack treats the first as the buy
        // currency and the second as the sell currency.
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("bd_currency_tc", true);
        showParameter.setCloseCallBack(new CloseCallBack(this, "selectPair"));
        showParameter.setShowTitle(false);
        showParameter.setCustomParam("billFormId", "bd_currency_tc");
        // 过滤条件
        QFilter qFilter = new QFilter("enable", "=", Boolean.TRUE);
        // reqnoteno holds a source request note number and decides whether the choice is limited
        // to currencies from that note.
        String noteno = (String) this.getModel().getValue("reqnoteno");
        // 已选货币对时，买卖货币均有值
        if (EmptyUtil.isNoEmpty(this.getModel().getValue("pair"))) {
            DynamicObject buyCurrency = (DynamicObject) this.getModel().getValue("currency");
            DynamicObject sellCurrency = (DynamicObject) this.getModel().getValue("sellcurrency");
            // 有来源申请单时只能选择当前买卖货币
            if (EmptyUtil.isNoEmpty(noteno)) {
                qFilter.and("id", "in", new Long[]{buyCurrency.getLong("id"), sellCurrency.getLong("id")});
            }
            // 已选数据
            showParameter.setSelectedRows(new Object[]{buyCurrency.getLong("id"), sellCurrency.getLong("id")});
        }
        // 没有选择货币对，则只能选择来源单据内的买卖货币
        else if (EmptyUtil.isNoEmpty(noteno)) {
            Object sourceBillId = this.getModel().getValue("sourcebillid");
            // 兑换货币+被兑换货币
            String buyCurrencyProp = "swapsinfo.currin";
            String sellCurrencyProp = "swapsinfo.currout";
            String entryRowIdProp = "swapsinfo.id";
            String source = (String) this.getModel().getValue("source");
            String soureEntityNum = "tm_reqnote";
            // Sources beginning with "combreqnote" use the combined note entity and its swaps
            // entry field names instead of the plain request note fields.
            if (source.startsWith("combreqnote")) {
                buyCurrencyProp = CombReqNoteEnum.SWAPS.getEntryName() + "." + CombReqNoteEnum.SWAPS.getEntryBuyCurrName();
                sellCurrencyProp = CombReqNoteEnum.SWAPS.getEntryName() + "." + CombReqNoteEnum.SWAPS.getEntrySellCurrName();
                entryRowIdProp = CombReqNoteEnum.SWAPS.getEntryName() + ".id";
                soureEntityNum = "tm_combreqnote";
            }
            // The entry row is matched by both the note's bill number and sourcebillid, which
            // holds that entry row's id.
            DynamicObject sourceBill = QueryServiceHelper.queryOne(soureEntityNum, buyCurrencyProp + "," + sellCurrencyProp,
                    new QFilter("billno", "=", noteno).and(entryRowIdProp, "=", sourceBillId).toArray());
            // If the row or either currency is missing, only the enabled-currency filter applies.
            if (sourceBill != null && sourceBill.get(buyCurrencyProp) != null && sourceBill.get(sellCurrencyProp) != null) {
                qFilter.and("id", "in", new Object[]{sourceBill.get(buyCurrencyProp), sourceBill.get(sellCurrencyProp)});
            }
        }
        showParameter.getListFilterParameter().getQFilters().add(qFilter);

        getView().showForm(showParameter);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String propName = args.getProperty().getName();
        // Only the first entry of the change set is read, so rowIndex and newValue describe a
        // single changed cell.
        int rowIndex = args.getChangeSet()[0].getRowIndex();
        Object newValue = args.getChangeSet()[0].getNewValue();
        switch (propName) {
            case "tradedirect":
            case "pair":
                // buildEntryBS ends by clearing the dirty flag, so setDataChanged(true) must come
                // after it or a pair or direction change would not count as an edit.
                this.buildEntryBS();
                this.setBiztype();
                this.getModel().setDataChanged(true);
                break;
            case "amount_bs":
                // Rows 2 and 3 cannot be typed into because of verifyInput, so only rows 0 and 1
                // reach this method from user input.
                this.amoutBsChange(rowIndex, (BigDecimal) newValue);
                break;
            case "spotrate":
                // spotrate links row 0 to row 1 and forwrate links row 2 to row 3; a new rate
                // recomputes the second row of its leg.
                this.setSecondAmt(0, 1, (BigDecimal) newValue);
                break;
            case "forwrate":
                this.setSecondAmt(2, 3, (BigDecimal) newValue);
                break;
            case "market_bs":
                // A market picked on row 0 becomes the buy market on both legs and is copied to
                // row 2 without raising another change event; other rows feed the sell markets and
                // row 3.
                if (rowIndex == 0) {
                    getModel().setValue("buymarket", newValue);
                    getModel().setValue("buymarket_far", newValue);
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "market_bs", newValue, 2);
                } else {
                    getModel().setValue("sellmarket", newValue);
                    getModel().setValue("sellmarket_far", newValue);
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "market_bs", newValue, 3);
                }
                break;
            case "amount": //映射即期金额
                // The header spot amount is copied into bizrestamt and farbizrestamt.
                getModel().setValue("bizrestamt", newValue);
                getModel().setValue("farbizrestamt", newValue);
                break;
            case "currency": //联动 金额
                // 如果买卖货币变更，则需要清空金额
                getModel().setValue("amount", null);
                if (EmptyUtil.isNoEmpty(getModel().getEntryEntity("entry_bs"))) {
                    getModel().setValue("amount_bs", null, 0);
                    getModel().setValue("amount_bs", null, 2);
                }
                break;
            case "sellcurrency":
                getModel().setValue("sellamount", null);
                if (EmptyUtil.isNoEmpty(getModel().getEntryEntity("entry_bs"))) {
                    getModel().setValue("amount_bs", null, 1);
                    getModel().setValue("amount_bs", null, 3);
                }
                break;
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Rebuilds the grid from the header fields each time data is bound, since the rows are
        // derived from those fields.
        this.buildEntryBS();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //是否复制
        if (this.getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW
                && this.getView().getFormShowParameter().getCustomParams().containsKey("iscopy")
                && (boolean) this.getView().getFormShowParameter().getCustomParam("iscopy")) {
            // On a copied new bill, row 0 is zeroed silently and then set back to its value
            // through setValue, so the amount_bs change runs as a change from zero and every
            // dependent amount is recomputed.
            BigDecimal amount = (BigDecimal) getModel().getValue("amount_bs", 0);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "amount_bs", BigDecimal.ZERO, 0);
            getModel().setValue("amount_bs", amount, 0);
        }

    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // A copied bill gets its business type from the copied pair and direction.
        setBiztype();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // Only the callback registered by click under "selectPair" is handled here.
        if (!event.getActionId().equals("selectPair")) return;
        ListSelectedRowCollection data = (ListSelectedRowCollection) event.getReturnData();
        // Fewer than two selected currencies leaves the bill unchanged.
        if (EmptyUtil.isNoEmpty(data) && data.size() >= 2) {
            Object buyCurrencyId = data.get(0).getPrimaryKeyValue();
            Object sellCurrencyId = data.get(1).getPrimaryKeyValue();
            // The configured base currencies of the bill's organisation are needed both to check
            // the pair and later by setBiztype.
            Set<Long> exCurrency = ForexHelper.getExCurrency(((DynamicObject) this.getModel().getValue("org")).getLong("id"));
            if (!EmptyUtil.isNoEmpty(exCurrency)) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前组织没有配置外汇交易本位币，无法获取业务类型。", "OrgWithoutExCurrencyConfig", "tmc-tm-formplugin", new Object[0]));
                return;
            }
            // A pair made only of base currencies is rejected before any field is written.
            if (exCurrency.contains(buyCurrencyId) && exCurrency.contains(sellCurrencyId)) {
                this.getView().showErrorNotification(ResManager.loadKDString("货币对选择错误（选择的两币种均为外汇交易本位币），请重新选择。", "ForexBsInfoEdit_0", "tmc-tm-formplugin", new Object[0]));
                return;
            }
            DynamicObject buyCurrency = TmcDataServiceHelper.loadSingleFromCache(buyCurrencyId, "bd_currency");
            DynamicObject sellCurrency = TmcDataServiceHelper.loadSingleFromCache(sellCurrencyId, "bd_currency");
            // The pair text joins the two currency numbers in selection order, e.g. "USD" then
            // "CNY" gives "USD/CNY".
            String pair = buyCurrency.getString("number") + "/" + sellCurrency.getString("number");
            DynamicObject priceRule = (DynamicObject) this.getModel().getValue("pricerule");

            // A missing price rule only shows a tip, and the fields are still set; a rule without
            // a forex quote stops here.
            if (EmptyUtil.isNoEmpty(priceRule)) {
                if (EmptyUtil.isEmpty(priceRule.getDynamicObject("forexquote"))) {
                    this.getView().showErrorNotification(ResManager.loadKDString("该定价规则没有设置外汇报价。", "PriceRuleWithoutFX", "tmc-tm-formplugin", new Object[0]));
                    return;
                }
                Long fqId = priceRule.getDynamicObject("forexquote").getLong("id");
                MarketDataServiceHelper.getForexQuoteInfo(fqId, pair, null, TcDateUtils.getCurrentDate());

            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请填写定价规则获取外汇报价方式。", "PriceRuleIsNull", "tmc-tm-formplugin", new Object[0]));
            }

            // The currencies are written before "pair" because setting "pair" raises the change
            // that runs buildEntryBS and setBiztype, which read these currency fields.
            this.getModel().setValue("currency", buyCurrencyId);
            this.getModel().setValue("sellcurrency", sellCurrencyId);
            this.getModel().setValue("buycurrency_far", buyCurrencyId);
            this.getModel().setValue("sellcurrency_far", sellCurrencyId);
            this.getModel().setValue("pair", pair);
        }

    }

    // 根据交易方向和外汇交易本位币确定业务类型
    private void setBiztype() {
        String dir = (String) this.getModel().getValue("tradedirect");
        String pair = (String) this.getModel().getValue("pair");
        // Without both a direction and a pair, no business type can be derived, so it is cleared.
        if (EmptyUtil.isAnyoneEmpty(dir, pair)) {
            this.getModel().setValue("biztype", null);
            return;
        }
        DynamicObject sellCurrency = (DynamicObject) this.getModel().getValue("sellcurrency");
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        //获取本位币

        Long orgId = ((DynamicObject) this.getModel().getValue("org")).getLong("id");

        QFilter filter_org = new QFilter("org", "=", orgId);
        // Only the organisation's enabled base-currency configuration is used.
        QFilter filter_enable = new QFilter("enable", "=", '1');

        DynamicObject exCurrencyConfig = TmcDataServiceHelper.loadSingle("tbd_excurrency", "excurrency", new QFilter[]{filter_org, filter_enable});
        if (EmptyUtil.isEmpty(exCurrencyConfig)) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前组织没有配置外汇交易本位币，无法获取业务类型。", "OrgWithoutExCurrencyConfig", "tmc-tm-formplugin", new Object[0]));
            return;
        }

        // The configuration holds a multi-select list whose "fbasedataid" entries are the base
        // currencies compared by id below.
        DynamicObjectCollection exCurrencyCol = exCurrencyConfig.getDynamicObjectCollection("excurrency");
        boolean isContainSell = false;
        for (DynamicObject oneCurrency : exCurrencyCol) {
            if (sellCurrency.getLong("id") == (oneCurrency.getDynamicObject("fbasedataid").getLong("id"))) {
                isContainSell = true;
                break;
            }
        }
        boolean isContainBuy = false;
        for (DynamicObject oneCurrency : exCurrencyCol) {
            if (currency.getLong("id") == (oneCurrency.getDynamicObject("fbasedataid").getLong("id"))) {
                isContainBuy = true;
                break;
            }
        }

        // Both currencies being base currencies is an invalid pair, so the type is blanked and an
        // error shown.
        if (isContainBuy && isContainSell) {
            this.getModel().setValue("biztype", "");
            this.getView().showErrorNotification(ResManager.loadKDString("货币对选择错误（选择的两币种均为外汇交易本位币），请重新选择。", "ForexBsInfoEdit_0", "tmc-tm-formplugin", new Object[0]));
            return;
        }

        // The type follows whether the base currency is paid or received, e.g. base currency as
        // sell currency with direction buy gives "buy", and base currency as buy currency with
        // direction buy gives "sell"; with neither currency a base currency, "diff" is used.
        if ((isContainSell && TradeDirectionEnum.buy.getValue().equals(dir))
                || (isContainBuy && TradeDirectionEnum.sell.getValue().equals(dir))) {
            getModel().setValue("biztype", "buy");
        } else if ((isContainSell && TradeDirectionEnum.sell.getValue().equals(dir))
                || (isContainBuy && TradeDirectionEnum.buy.getValue().equals(dir))) {
            getModel().setValue("biztype", "sell");
        } else {
            getModel().setValue("biztype", "diff");
        }
    }


    private void buildEntryBS() {
        String pair = (String) getModel().getValue("pair");
        String tradeDir = (String) getModel().getValue("tradedirect");
        // 若没有选择货币对或交易方向, 则清空分录
        if (EmptyUtil.isAnyoneEmpty(new Object[]{pair, tradeDir})) {
            getModel().deleteEntryData("entry_bs");
            if (getView().getFormShowParameter().getCustomParams().containsKey("iscopy")
                    && (boolean) getView().getFormShowParameter().getCustomParam("iscopy")) { //复制时 要实现刷新。
                getModel().batchCreateNewEntryRow("entry_bs", 4);
            }
            // Clearing the pair clears every header currency, amount and market it fed, on both
            // legs.
            if (EmptyUtil.isEmpty(pair)) {//货币对被清空时清空相关字段
                getModel().setValue("currency", null);
                getModel().setValue("amount", null);
                getModel().setValue("buymarket", null);
                getModel().setValue("sellcurrency", null);
                getModel().setValue("sellamount", null);
                getModel().setValue("sellmarket", null);
                getModel().setValue("buyamount_far", null);      //远端被清空
                getModel().setValue("sellamount_far", null);
            }
        } else {
            // Old rows are always dropped and four recreated, so rows 0 to 3 match the fixed leg
            // layout.
            getModel().deleteEntryData("entry_bs");
            getModel().batchCreateNewEntryRow("entry_bs", 4);
            // Buy direction is buy then sell on the near leg and the reverse on the far leg, e.g.
            // rows 0 to 3 read buy, sell, sell, buy; sell direction mirrors this.
            if (TradeDirectionEnum.buy.getValue().equals(tradeDir)) { //汇率定价，买： 即先买后卖
                getModel().setValue("direct_bs", "buy", 0);
                getModel().setValue("direct_bs", "sell", 1);
                getModel().setValue("direct_bs", "sell", 2);
                getModel().setValue("direct_bs", "buy", 3);
            } else { //卖：即先卖后买
                getModel().setValue("direct_bs", "sell", 0);
                getModel().setValue("direct_bs", "buy", 1);
                getModel().setValue("direct_bs", "buy", 2);
                getModel().setValue("direct_bs", "sell", 3);
            }

            // 即期
            getModel().setValue("dir_bs", "spot", 0);
            getModel().setValue("currency_bs", getModel().getValue("currency"), 0);
            // Amounts are loaded without change events so the rebuild does not start amoutBsChange
            // and recompute the header amounts it is reading.
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "amount_bs", getModel().getValue("amount"), 0);
            getModel().setValue("market_bs", getModel().getValue("buymarket"), 0);
            getModel().setValue("currency_bs", getModel().getValue("sellcurrency"), 1);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "amount_bs", getModel().getValue("sellamount"), 1);
            getModel().setValue("market_bs", getModel().getValue("sellmarket"), 1);
            // 远期
            getModel().setValue("dir_bs", "fwd", 2);
            getModel().setValue("currency_bs", getModel().getValue("currency"), 2);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "amount_bs", getModel().getValue("buyamount_far"), 2);
            // The far-leg rows reuse the near-leg buy and sell markets, since the header keeps one
            // market per side here.
            getModel().setValue("market_bs", getModel().getValue("buymarket"), 2);
            getModel().setValue("currency_bs", getModel().getValue("sellcurrency"), 3);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "amount_bs", getModel().getValue("sellamount_far"), 3);
            getModel().setValue("market_bs", getModel().getValue("sellmarket"), 3);
            // Far-leg amounts and markets are read-only, since they are derived from the near leg
            // and the forward rate.
            this.getView().setEnable(false, 2, new String[]{"amount_bs", "market_bs"});
            this.getView().setEnable(false, 3, new String[]{"amount_bs", "market_bs"});
        }
        this.getView().updateView("entry_bs");
        // Rebuilding the derived grid alone does not mark the bill as edited.
        this.getModel().setDataChanged(false);
    }

    /**
     * 换汇交易金额更改，计算买卖交易金额
     * 交易金额都由即期来規定，远端交易金额随即期交易金额变换
     *
     * @param rowIndex 换汇那行
     * @param amountBs 换汇交易金额
     */
    private void amoutBsChange(int rowIndex, BigDecimal amountBs) {
        BigDecimal spotRate = (BigDecimal) getModel().getValue("spotrate");
        // Row 0 drives the buy amounts on both legs and both sell amounts through the rates; any
        // other row is treated as the near-leg sell amount and drives back through setFirstAmt.
        if (rowIndex == 0) {
            // 即期第一行金额变更：设置买入金额并重算即期第二行
            getModel().setValue("amount", amountBs);
            setSecondAmt(0, 1, spotRate);
            // The far buy amount always equals the near buy amount, and is written to row 2
            // silently to avoid re-entering this method.
            getModel().setValue("buyamount_far", amountBs);
            //设置远期的交易金额，此时是以分录方式设置，2行代表是远期买入
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "amount_bs", amountBs, 2);
            //重算远期卖出
            BigDecimal forwRate = (BigDecimal) getModel().getValue("forwrate");
            setSecondAmt(2, 3, forwRate);
        } else {
            getModel().setValue("sellamount", amountBs);
            setFirstAmt(spotRate);
        }
    }

    private boolean isSameFX() {
        String pair = (String) this.getModel().getValue("pair");
        String fxquote = (String) this.getModel().getValue("fxquote");
        // True only when both pair and fxquote are filled and equal, which decides whether amounts
        // are multiplied or divided by a rate.
        return !EmptyUtil.isAnyoneEmpty(new Object[]{pair, fxquote}) && pair.equals(fxquote);
    }

    private void setFirstAmt(BigDecimal exRate) {
        if (EmptyUtil.isNoEmpty(getModel().getEntryEntity("entry_bs"))) {
            BigDecimal amtSecondRow = (BigDecimal) getModel().getValue("amount_bs", 1);
            // Without a spot rate or a row 1 amount nothing is derived.
            if (EmptyUtil.isAnyoneEmpty(exRate, amtSecondRow)) {
                return;
            }
            boolean isSame = isSameFX();
            BigDecimal amtFirstRow;
            // This inverts setSecondAmt: with matching quote, row 1 of 7100 at rate 7.1 gives 7100
            // / 7.1 = 1000.000000, at six decimals rounded half up (rounding mode 4); otherwise
            // row 1 is multiplied by the rate.
            if (isSame) {
                amtFirstRow = amtSecondRow.divide(exRate, 6, 4);
            } else {
                amtFirstRow = amtSecondRow.multiply(exRate);
            }
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "amount_bs", amtFirstRow, 0);
            //同时设置远期买入
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "amount_bs", amtFirstRow, 2);
            //设置即期买入
            getModel().setValue("amount", amtFirstRow);
            //设置远期买入
            getModel().setValue("buyamount_far", amtFirstRow);

            //重算远期卖出
            BigDecimal forwRate = (BigDecimal) getModel().getValue("forwrate");
            // Without a forward rate, row 3 and sellamount_far keep their old values.
            if (EmptyUtil.isNoEmpty(forwRate)) {
                BigDecimal amtSecondRowFar;
                // e.g. matching quote with far buy 1000 and forward rate 7.2 gives a far sell of
                // 7200.
                if (isSame) {
                    amtSecondRowFar = amtFirstRow.multiply(forwRate);
                } else {
                    amtSecondRowFar = amtFirstRow.divide(forwRate, 6, 4);
                }
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "amount_bs", amtSecondRowFar
                        , 3);
                //同时设置远期卖出
                getModel().setValue("sellamount_far", amtSecondRowFar);
            }
        }
    }

    private void setSecondAmt(int firstRowIndex, int secondRowIndex, BigDecimal exRate) {
        if (EmptyUtil.isNoEmpty(getModel().getEntryEntity("entry_bs"))) {
            // Both the first row's amount and the rate must be set; otherwise the second row keeps
            // its value.
            BigDecimal amtFirstRow = (BigDecimal) getModel().getValue("amount_bs", firstRowIndex);
            if (EmptyUtil.isAnyoneEmpty(amtFirstRow, exRate)) {
                return;
            }
            BigDecimal amtSecondRow;
            // With matching quote, 1000 at rate 7.1 gives 7100; otherwise 1000 / 7.1 = 140.845070,
            // at six decimals rounded half up.
            if (isSameFX()) {
                amtSecondRow = amtFirstRow.multiply(exRate);
            } else {
                amtSecondRow = amtFirstRow.divide(exRate, 6, 4);
            }
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "amount_bs", amtSecondRow, secondRowIndex);
            // Row 1 feeds the near-leg sell amount and any other target row feeds the far-leg sell
            // amount.
            if (secondRowIndex == 1) {
                //设置即期卖出
                getModel().setValue("sellamount", amtSecondRow);
            } else {
                //设置远期卖出
                getModel().setValue("sellamount_far", amtSecondRow);
            }
            // Disabling the far rows again after the update keeps them read-only once the grid is
            // refreshed.
            this.getView().setEnable(false, 2, new String[]{"amount_bs", "market_bs"});
            this.getView().setEnable(false, 3, new String[]{"amount_bs", "market_bs"});
            this.getView().updateView("entry_bs");
        }
    }

    protected void verifyInput(String key, Object value, BeforeFieldPostBackEvent e) {
        // Typed amounts on far-leg rows (index 2 or 3) are cancelled and the cell is redrawn with
        // its stored value, since those amounts come only from the near leg and the forward rate.
        if ("amount_bs".equals(key) && e.getRowIndex() > 1) {
            e.setCancel(true);
            this.getView().updateView(key, e.getRowIndex());
            this.getView().showTipNotification(ResManager.loadKDString("不能直接录入远端交易金额。",
                    "ForexSwapBsInfoEdit_1", "tmc-tm-formplugin", new Object[0]));

        }
    }
}
