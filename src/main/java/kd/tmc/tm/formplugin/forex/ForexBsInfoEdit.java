/*
 * Keeps a two-row buy/sell entry (entry_bs) in step with the header fields pair, tradedirect,
 * currency, sellcurrency, amount, sellamount, buymarket and sellmarket on a forex trade bill.
 * Clicking the pair field opens a multi-select currency list. The list can be narrowed to the
 * currencies of the source request note, and closedCallBack turns the first two picked rows into
 * the buy and sell currency and the pair text. Changing pair or trade direction rebuilds the entry
 * and derives biztype from the organisation's exchange base-currency configuration. Editing a row
 * amount or the spot rate recomputes the other row, multiplying or dividing depending on whether
 * pair equals fxquote.
 */
package kd.tmc.tm.formplugin.forex;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.enums.TradeDirectionEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.helper.service.MarketDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;
import kd.tmc.tm.common.enums.CombReqNoteEnum;
import kd.tmc.tm.common.helper.ForexHelper;

/**
 * 外汇交易买卖信息表单插件
 */
public class ForexBsInfoEdit extends AbstractTmcBillEdit implements BeforeF7SelectListener,ClickListener {


    // 注册控件事件
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //市场
        BasedataEdit market_bs = getView().getControl("market_bs");
        // The market lookup on the entry goes through beforeF7Select so it can be narrowed to
        // markets of the row's currency.
        market_bs.addBeforeF7SelectListener(this);
        //货币对
        TextEdit pair = getView().getControl("pair");
        // The pair field has a button; clicking it calls click(), which opens the currency picker
        // instead of free text entry.
        pair.addButtonClickListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        //市场
        if (StringUtils.equals(key, "market_bs")){
            // If no row currency is chosen yet, no filter is set and the market lookup lists every
            // market.
            DynamicObject currency = (DynamicObject) this.getModel().getValue("currency_bs");
            if (EmptyUtil.isNoEmpty(currency)){
                QFilter qFilter = new QFilter("currency.id", "=", currency.getPkValue());
                ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter(qFilter);
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Rebuilding before binding makes the grid show rows derived from the stored header values
        // when the form opens.
        buildEntryBS();
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // A copied bill gets its biztype derived again from the current base-currency
        // configuration of its organisation.
        setBiztype();
    }

    @Override
    public void click(EventObject e) {
        Control source = (Control) e.getSource();
        if (source.getKey().equals("pair")) {
            // The second argument opens the list in multi-select mode; the two picked rows come
            // back to closedCallBack under the action id "selectPair".
            ListShowParameter showParameter = ShowFormHelper.createShowListForm("bd_currency_tc", true);
            showParameter.setCloseCallBack(new CloseCallBack(this,"selectPair"));
            showParameter.setShowTitle(false);
            showParameter.setCustomParam("billFormId", "bd_currency_tc");
            QFilter qFilter = new QFilter("enable", "=", Boolean.TRUE);
            // With a pair already chosen, the current buy and sell currencies are preselected. If
            // the bill also has a request note number, the list is limited to just those two ids.
            if (EmptyUtil.isNoEmpty(this.getModel().getValue("pair"))){
                DynamicObject buyCurrency = (DynamicObject) this.getModel().getValue("currency");
                DynamicObject sellCurrency = (DynamicObject) this.getModel().getValue("sellcurrency");
                if (EmptyUtil.isNoEmpty(this.getModel().getValue("reqnoteno"))) {
                    qFilter.and("id","in",new Long[]{buyCurrency.getLong("id"),sellCurrency.getLong("id")});
                }
                showParameter.setSelectedRows(new Object[]{buyCurrency.getLong("id"),sellCurrency.getLong("id")});
            }else {
                // With no pair yet, a request-note-based filter is added only when a note number
                // exists and getPairQFilterFromReqNote finds both source currencies.
                if (EmptyUtil.isNoEmpty(this.getModel().getValue("reqnoteno"))) {
                    // 货币对过滤，需要根据询价单的外汇类型、货币对过滤
                    QFilter pairQFilterFromReqNote = getPairQFilterFromReqNote();
                    if (pairQFilterFromReqNote != null) {
                        qFilter.and(pairQFilterFromReqNote);
                    }
                }
            }
            showParameter.getListFilterParameter().getQFilters().add(qFilter);
            getView().showForm(showParameter);
        }

    }

    /**
     * 货币对过滤，需要根据询价单的外汇类型、货币对过滤
     */
    private QFilter getPairQFilterFromReqNote() {
        // Only forex spot or forex forward protect types produce a filter. A null or other type
        // returns null, and the caller then keeps only the enabled filter.
        DynamicObject protectType = (DynamicObject)this.getModel().getValue("protecttype");
        if (protectType == null ||
                (! (ProductTypeEnum.FOREXSPOT.getId().equals(protectType.getString("id"))
                        || ProductTypeEnum.FOREXFORWARD.getId().equals(protectType.getString("id"))))) {
            return null;
        }
        // 获取来源单据字段判断是否是直接下推还是合并下推
        Object sourceBillId = this.getModel().getValue("sourcebillid");
        String source = (String) this.getModel().getValue("source");

        String srcEntityNum = null;
        String buyCurrencyProp = null;
        String sellCurrencyProp = null;
        String entryRowIdProp = null;
        DynamicObject sourceBill = null;
        // A combined request note stores currencies in per-product entries, so the property paths
        // are built as "entry.field" from CombReqNoteEnum. A plain request note picks the spotinfo
        // or forwardinfo entry by protect type.
        if ("combreqnote_spotinfo".equals(source)) {
            sellCurrencyProp = CombReqNoteEnum.SPOT.getEntryName() + "."+CombReqNoteEnum.SPOT.getEntrySellCurrName();
            buyCurrencyProp = CombReqNoteEnum.SPOT.getEntryName() + "."+CombReqNoteEnum.SPOT.getEntryBuyCurrName();
            entryRowIdProp = CombReqNoteEnum.SPOT.getEntryName() + ".id";
            srcEntityNum = "tm_combreqnote";
        } else if ("combreqnote_forwardinfo".equals(source)) {
            sellCurrencyProp = CombReqNoteEnum.FORWARD.getEntryName() + "."+CombReqNoteEnum.FORWARD.getEntrySellCurrName();
            buyCurrencyProp = CombReqNoteEnum.FORWARD.getEntryName() + "."+CombReqNoteEnum.FORWARD.getEntryBuyCurrName();
            entryRowIdProp = CombReqNoteEnum.FORWARD.getEntryName() + ".id";
            srcEntityNum = "tm_combreqnote";
        } else {
            if (ProductTypeEnum.FOREXSPOT.getId().equals(protectType.getString("id"))) {
                entryRowIdProp = "spotinfo.id";
                buyCurrencyProp = "spotinfo.spotcurrencytypein";
                sellCurrencyProp = "spotinfo.spotcurrencytypeout";
            } else {
                entryRowIdProp = "forwardinfo.id";
                buyCurrencyProp = "forwardinfo.currencytypein";
                sellCurrencyProp = "forwardinfo.currencytypeout";
            }
            srcEntityNum = "tm_reqnote";
        }

        // Only the two currency columns are selected, and the result exposes them under the same
        // dotted names, which is why sourceBill.get uses buyCurrencyProp and sellCurrencyProp as
        // keys.
        sourceBill = QueryServiceHelper.queryOne(srcEntityNum,
                sellCurrencyProp + "," + buyCurrencyProp, new QFilter[] { new QFilter(entryRowIdProp, "=", sourceBillId) });
        // If the source row or either currency is missing, null means no extra restriction is
        // added to the picker.
        if (sourceBill == null || sourceBill.get(buyCurrencyProp) == null || sourceBill.get(sellCurrencyProp) == null) {
            return null;
        }
        // Limits the picker to exactly the two currencies of the source entry row.
        return new QFilter("id", "in", new Object[] { sourceBill.get(buyCurrencyProp), sourceBill.get(sellCurrencyProp) });
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        if (event.getActionId().equals("selectPair")) {
            ListSelectedRowCollection data = (ListSelectedRowCollection) event.getReturnData();
            // Fewer than two picked rows leave the bill unchanged. The first picked row becomes
            // the buy currency and the second the sell currency; any further rows are ignored.
            if (EmptyUtil.isNoEmpty(data) && data.size() >= 2){
                Object buyCurrencyId =data.get(0).getPrimaryKeyValue();
                Object sellCurrencyId =data.get(1).getPrimaryKeyValue();
                // 判断是否同时为外汇交易币种（非法数据）
                Set<Long> exCurrency = ForexHelper.getExCurrency(((DynamicObject)this.getModel().getValue("org")).getLong("id"));
                // An organisation with no configured base currencies gets an error and no field is
                // written.
                if (!EmptyUtil.isNoEmpty(exCurrency)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("当前组织没有配置外汇交易本位币，无法获取业务类型。",
                            "OrgWithoutExCurrencyConfig","tmc-tm-formplugin"));
                } else {
                    // A pair whose two currencies are both base currencies is rejected, matching
                    // the check setBiztype makes later.
                    if (exCurrency.contains(buyCurrencyId) && exCurrency.contains(sellCurrencyId)) {
                        this.getView().showErrorNotification(ResManager.loadKDString("货币对选择错误（选择的两币种均为外汇交易本位币），请重新选择。",
                                "ForexBsInfoEdit_0","tmc-tm-formplugin"));
                    } else {
                        DynamicObject buyCurrency = TmcDataServiceHelper.loadSingleFromCache(buyCurrencyId,"bd_currency");
                        DynamicObject sellCurrency = TmcDataServiceHelper.loadSingleFromCache(sellCurrencyId,"bd_currency");
                        // The pair text is built from currency numbers in buy/sell order, e.g. buy
                        // USD and sell CNY give "USD/CNY".
                        String pair = buyCurrency.getString("number") + "/" + sellCurrency.getString("number");
                        //获取外汇报价
                        DynamicObject priceRule = (DynamicObject)this.getModel().getValue("pricerule");
                        // A price rule without a forex quote stops here before any field is set. A
                        // missing price rule only shows a tip, and the currencies and pair are
                        // still written below.
                        if (EmptyUtil.isNoEmpty(priceRule)){
                            if (EmptyUtil.isEmpty(priceRule.getDynamicObject("forexquote"))){
                                this.getView().showErrorNotification(ResManager.loadKDString("该定价规则没有设置外汇报价。",
                                        "PriceRuleWithoutFX","tmc-tm-formplugin"));
                                return;
                            }
                            Long fqId = priceRule.getDynamicObject("forexquote").getLong("id");
                            MarketDataServiceHelper.getForexQuoteInfo(fqId,pair,null, TcDateUtils.getCurrentDate());
                        }else {//定价规则
                            this.getView().showTipNotification(ResManager.loadKDString("请填写定价规则获取外汇报价方式。",
                                    "PriceRuleIsNull","tmc-tm-formplugin"));
                        }

                        // The currencies are set before pair on purpose. Each currency change
                        // clears its amount and market, and the pair change then rebuilds the
                        // entry from the new currencies and recomputes biztype.
                        this.getModel().setValue("currency",buyCurrencyId);
                        this.getModel().setValue("sellcurrency",sellCurrencyId);
                        this.getModel().setValue("pair",pair);
                    }
                }


            }

        }

    }

    /*
     * 根据货币对、交易方向更新买卖向分录
     */
    private void buildEntryBS() {
        // Reads the header values that decide whether the entry can be built.
        String pair = (String)getModel().getValue("pair");
        String tradeDir = (String)getModel().getValue("tradedirect"); // 交易方向
        // If pair or direction is missing, all entry rows are removed. Header currencies, amounts
        // and markets are cleared only when pair itself is empty.
        if (EmptyUtil.isAnyoneEmpty(pair,tradeDir)) {
            getModel().deleteEntryData("entry_bs");
            if (EmptyUtil.isEmpty(pair)){
                getModel().setValue("currency",null);
                getModel().setValue("amount",null);
                getModel().setValue("buymarket",null);
                getModel().setValue("sellcurrency",null);
                getModel().setValue("sellamount",null);
                getModel().setValue("sellmarket",null);
            }

        } else {
            int rowCount = getModel().getEntryRowCount("entry_bs");
            // Existing rows are kept and overwritten when there are already exactly two; any other
            // count is replaced by two fresh rows.
            if (rowCount != 2) {
                // 重置买卖向分录为两行
                getModel().deleteEntryData("entry_bs");
                getModel().batchCreateNewEntryRow("entry_bs",2);
            }

            // Only the direction labels swap with the trade direction. Row 0 is still filled from
            // currency, amount and buymarket, and row 1 from sellcurrency, sellamount and
            // sellmarket, whatever the direction.
            if (TradeDirectionEnum.buy.getValue().equals(tradeDir)) {
                getModel().setValue("direct_bs", "buy", 0);
                getModel().setValue("direct_bs", "sell", 1);
            } else {
                getModel().setValue("direct_bs", "sell", 0);
                getModel().setValue("direct_bs", "buy", 1);
            }

            // 第一行使用购买币种
            getModel().setValue("currency_bs", getModel().getValue("currency"), 0);
            // 购买金额
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), getModel(), "amount_bs", getModel().getValue("amount"), 0);
            // 市场
            getModel().setValue("market_bs", getModel().getValue("buymarket"), 0);

            // 第二行使用出售币种
            getModel().setValue("currency_bs", getModel().getValue("sellcurrency"), 1);
            // 出售金额
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), getModel(), "amount_bs", getModel().getValue("sellamount"), 1);
            // 市场
            getModel().setValue("market_bs", getModel().getValue("sellmarket"), 1);
        }


        // amount_bs is written without a change event, so a rebuild does not run amoutBsChange.
        // The market_bs writes do fire propertyChanged, but they only copy the same value back to
        // buymarket and sellmarket.
        this.getView().updateView("entry_bs");
        // Rebuilding from header values is not treated as a user edit, so the changed flag is
        // cleared. When the call comes from propertyChanged, the caller marks the data changed again.
        getModel().setDataChanged(false);
    }

    /**
     * 字段值变化时联动买卖信息、金额及业务类型
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String propName = args.getProperty().getName();
        // Only the first change in the set is read. rowIndex is meaningful for the entry fields
        // amount_bs and market_bs.
        int rowIndex = args.getChangeSet()[0].getRowIndex();
        Object newValue = args.getChangeSet()[0].getNewValue();
        switch (propName){
            case "tradedirect"://交易方向
            case "pair"://货币对
                //构建买卖信息
                buildEntryBS();
                // buildEntryBS clears the changed flag, so it is set again here because a user
                // change of pair or direction is a real edit.
                getModel().setDataChanged(true);
                setBiztype();
                break;
            case "amount_bs"://买卖金额
                // Editing a row amount updates the matching header amount and recomputes the
                // opposite row.
                amoutBsChange(rowIndex,(BigDecimal) newValue);
                break;
            case "spotrate"://即期汇率
                // A new spot rate recomputes row 1 from row 0, not the other way round.
                setSecondAmt((BigDecimal) newValue);
                break;
            case "market_bs":
                // Row 0 maps to buymarket and row 1 to sellmarket, the same mapping buildEntryBS
                // uses when filling the rows.
                if (rowIndex == 0){
                    getModel().setValue("buymarket",newValue);
                }else {
                    getModel().setValue("sellmarket",newValue);
                }
                break;
            case "currency"://购买币种
                // Setting amount to null also fires the "amount" case below, so bizrestamt is
                // cleared too.
                getModel().setValue("amount",null);
                getModel().setValue("buymarket",null);
                if (EmptyUtil.isNoEmpty(getModel().getEntryEntity("entry_bs"))) {
                    getModel().setValue("amount_bs", null, 0);
                }
                break;
            case "sellcurrency"://出售币种
                getModel().setValue("sellamount",null);
                getModel().setValue("sellmarket",null);
                if (EmptyUtil.isNoEmpty(getModel().getEntryEntity("entry_bs"))) {
                    getModel().setValue("amount_bs", null, 1);
                }
                break;
            case "amount"://金额
                // bizrestamt mirrors the buy amount on every change, including those made by
                // setFirstAmt and amoutBsChange.
                getModel().setValue("bizrestamt",newValue);
                break;
            default:break;
        }
    }

    /**
     * 买卖金额变化时，同步表头金额并按即期汇率重算另一行金额
     */
    private void amoutBsChange(int rowIndex, BigDecimal amountBs){
        // The rate is read from the header at call time. An empty rate makes setFirstAmt or
        // setSecondAmt return without changing the other row.
        BigDecimal spotrate = (BigDecimal) getModel().getValue("spotrate");
        if (rowIndex == 0){
            //买
            getModel().setValue("amount",amountBs);
            //根据即期汇率重新设置出售金额
            setSecondAmt(spotrate);
        }else {//卖
            getModel().setValue("sellamount",amountBs);
            //根据即期汇率重新设置购买金额
            setFirstAmt(spotrate);
        }
    }

    /**
     * 根据即期汇率，设置购买金额（第一行）
     */
    private void setFirstAmt(BigDecimal spotRate) {
        //存在分录时
        if (EmptyUtil.isNoEmpty(getModel().getEntryEntity("entry_bs"))) {
            // Needs both the row 1 amount and a rate. With same direction the result is row 1 ÷
            // rate at scale 6, HALF_UP (710 ÷ 7.1 = 100.000000); otherwise it is row 1 × rate,
            // unrounded.
            BigDecimal amtSecondRow = (BigDecimal) getModel().getValue("amount_bs", 1);
            if (EmptyUtil.isAnyoneEmpty(spotRate,amtSecondRow)) {
                return;
            }
            BigDecimal amtFirstRow;
            if(isSameFX()){//报价方向与货币对一致
                amtFirstRow = amtSecondRow.divide(spotRate,6,RoundingMode.HALF_UP);
            }else{//报价方向与货币对不一致
                amtFirstRow = amtSecondRow.multiply(spotRate);
            }
            // Writing without an event stops the change from re-entering amoutBsChange. Writing
            // the header amount then updates bizrestamt through propertyChanged.
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), getModel(), "amount_bs", amtFirstRow, 0);
            this.getModel().setValue("amount",amtFirstRow);
        }
    }

    /**
     * 根据即期汇率，设置出售金额（第二行）
     */
    private void setSecondAmt(BigDecimal spotRate) {
        //存在分录时
        if (EmptyUtil.isNoEmpty(getModel().getEntryEntity("entry_bs"))) {
            // Needs both the row 0 amount and a rate. With same direction the result is row 0 ×
            // rate (100 × 7.1 = 710.0); otherwise it is row 0 ÷ rate at scale 6, HALF_UP (100 ÷
            // 7.1 = 14.084507).
            BigDecimal amtFirstRow = (BigDecimal) getModel().getValue("amount_bs", 0);
            if (EmptyUtil.isAnyoneEmpty(amtFirstRow,spotRate)) {
                return;
            }
            BigDecimal amtSecondRow;
            if(isSameFX()){//报价方向与货币对一致
                amtSecondRow = amtFirstRow.multiply(spotRate);
            }else{
                amtSecondRow = amtFirstRow.divide(spotRate,6,RoundingMode.HALF_UP);
            }

            // Written without an event so the row 1 amount change does not trigger setFirstAmt in
            // turn.
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), getModel(), "amount_bs", amtSecondRow, 1);
            this.getModel().setValue("sellamount",amtSecondRow);
            this.getView().updateView("entry_bs");
        }
    }

    /*
     * 根据交易方向、货币对、外汇交易本位币配置自动设置是买还是卖
     */
    private void setBiztype() {
        String dir = (String)getModel().getValue("tradedirect"); // 交易方向
        String pair = (String)getModel().getValue("pair"); // 货币对
        // biztype is only derived when both direction and pair are present; otherwise it is
        // cleared.
        if (EmptyUtil.isAnyoneEmpty(dir,pair)) {
            getModel().setValue("biztype",null);
            return;
        }

        DynamicObject sellCurrency = (DynamicObject)getModel().getValue("sellcurrency");  // 出售货币
        DynamicObject currency = (DynamicObject)getModel().getValue("currency");  // 买入货币

        Long orgId = ((DynamicObject)getModel().getValue("org")).getLong("id");

        QFilter filter_org = new QFilter("org","=",orgId); //外汇交易本位币配置 ：当前业务单据使用组织
        QFilter filter_enable = new QFilter("enable","=",'1'); // 外汇交易本位币配置 ：启用

        // Loads the enabled base-currency configuration of the bill's organisation, with only its
        // multi-value excurrency field. No configuration clears biztype and shows an error.
        DynamicObject exCurrencyConfig = TmcDataServiceHelper.loadSingle("tbd_excurrency","excurrency",
                new QFilter[]{filter_org,filter_enable});
        if (EmptyUtil.isEmpty(exCurrencyConfig)){
            getModel().setValue("biztype",null);
            this.getView().showErrorNotification(ResManager.loadKDString("当前组织没有配置外汇交易本位币，无法获取业务类型。",
                    "OrgWithoutExCurrencyConfig","tmc-tm-formplugin"));
            return;
        }

        // 本位币配置
        DynamicObjectCollection exCurrencyCol = exCurrencyConfig.getDynamicObjectCollection("excurrency");
        // Ids are compared as primitive longs. The loop stops at the first configured currency
        // that matches the sell currency.
        boolean isContainSell = false;
        for (DynamicObject oneCurrency : exCurrencyCol){
            if (sellCurrency.getLong("id") == oneCurrency.getDynamicObject("fbasedataid").getLong("id")) {
                isContainSell = true;
                break;
            }
        }

        boolean isContainBuy = false;
        for (DynamicObject oneCurrency : exCurrencyCol){
            if(currency.getLong("id") == oneCurrency.getDynamicObject("fbasedataid").getLong("id")){
                isContainBuy = true;
                break;
            }
        }

        // 针对非法数据（同时为外汇交易币种），无法设置自动设置结售汇（买或卖）
        if (isContainBuy && isContainSell) {
            // Here biztype is set to an empty string, while the other clearing paths set null.
            getModel().setValue("biztype","");
            this.getView().showErrorNotification(ResManager.loadKDString("货币对选择错误（选择的两币种均为外汇交易本位币），请重新选择。",
                    "ForexBsInfoEdit_0","tmc-tm-formplugin"));
            return;
        }

        /* 情况 1：出售货币为本位币且交易方向为买入，或买入货币为本位币且交易方向为卖出，业务类型为买；
           情况 2：出售货币为本位币且交易方向为卖出，或买入货币为本位币且交易方向为买入，业务类型为卖；
           其他：业务类型为差额。
         */
        if ((isContainSell && TradeDirectionEnum.buy.getValue().equals(dir))
            || (isContainBuy && TradeDirectionEnum.sell.getValue().equals(dir))) { // 情况1
            // Example: base currency CNY, pair USD/CNY (sell currency CNY) and direction buy gives
            // "buy". The same pair with direction sell gives "sell".
            getModel().setValue("biztype","buy");
        } else if ((isContainSell && TradeDirectionEnum.sell.getValue().equals(dir))
                || (isContainBuy && TradeDirectionEnum.buy.getValue().equals(dir))){ // 情况2
            getModel().setValue("biztype","sell");
        } else {//差额
            // When neither currency is a configured base currency, the trade is classed as "diff".
            getModel().setValue("biztype","diff");
        }



    }

    /**
     * 判断货币对与外汇报价方向是否一致
     */
    private boolean isSameFX(){
        // Compares the pair text with the fxquote text exactly. Either being empty counts as
        // different, which makes setSecondAmt divide and setFirstAmt multiply.
        String pair = (String) getModel().getValue("pair");
        String fxquote = (String) getModel().getValue("fxquote");
        if (EmptyUtil.isAnyoneEmpty(pair,fxquote)){
            return false;
        }

        return pair.equals(fxquote);

    }

}
