/*
 * Keeps a forex swap bill's near rate (spotrate), far rate (forwrate) and their scaled difference
 * (pips) in step. A change to the pricing rule, direction, trade date, pair or either settlement
 * date reloads both rates from the market-data service in dealForexQuoteInfo. Editing a rate
 * recomputes pips, and editing pips recomputes the far rate from the near one. Pips is written
 * without firing a property-change event, so updating it does not re-enter these handlers. Quotes
 * are also reloaded after a copy and when certain saved bills are bound.
 */
package kd.tmc.tm.formplugin.swaps;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.enums.TradeDirectionEnum;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.helper.service.MarketDataServiceHelper;
import kd.tmc.fbp.common.model.ForexQuoteInfo;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.formplugin.trade.AbstractTradeBillEdit;

/**
 * @Description 外汇掉期单编辑插件 
 */
public class ForexSwapsEdit extends AbstractTradeBillEdit  {
 
    
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String propName = args.getProperty().getName();
        switch (propName) {
            case "pricerule" :
            case "tradedirect" :
            case "bizdate" : //交易日
            case "adjustsettledate" :
            case "adjustsettledate_far" :
                dealForexQuoteInfo();
                break;
            case "pair" :
                // On a bill with a source bill, a pair change flips the direction between buy and
                // sell. The flip is set silently, so the direction case does not run a second
                // reload, and the quotes below are fetched with the flipped direction.
                if (EmptyUtil.isNoEmpty(getModel().getValue("sourcebillid"))) {
                    if ("buy".equals(getModel().getValue("tradedirect"))) {
                        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "tradedirect", "sell");
                    }else if ("sell".equals(getModel().getValue("tradedirect"))) {
                        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "tradedirect", "buy");
                    }
                }
                dealForexQuoteInfo();
                break;
            case "spotrate" : 
            case "forwrate" : 
                setPips();
                break;
            case "pips" :
                setForwRate();
            default :
                break;
        }
        
    }
    
    
    @Override
    public void beforeBindData(EventObject e) {
        
        super.beforeBindData(e);
        
    }
    
    
    @Override
    public void afterCopyData(EventObject e) {
        // 复制粘贴带汇率
        super.afterCopyData(e);
        dealForexQuoteInfo();
    }
    
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        
        String billStatus = (String)getModel().getValue("billstatus");
        String sourse = (String)getModel().getValue("source");
        
        // Only a bill still in save status whose source contains combreqnote gets fresh quotes on
        // bind; other bills keep their stored rates.
        if (TcBillStatusEnum.SAVE.getValue().equals(billStatus) 
                && EmptyUtil.isNotEmpty(sourse) 
                && sourse.contains("combreqnote")) {
            dealForexQuoteInfo();
        }
        
    }
    
    /**
     * @Description 设置汇差的值 
     */
    protected void setPips() {
        BigDecimal spotRate = (BigDecimal) getModel().getValue("spotrate");
        BigDecimal forwRate = (BigDecimal) getModel().getValue("forwrate");
        // Assumes both rates are set. The difference is scaled by Constants.TEN_THOUSAND, so a
        // near rate of 6.5000 and a far rate of 6.5230 give 0.0230 times that constant.
        TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "pips", forwRate.subtract(spotRate).multiply(Constants.TEN_THOUSAND));
    }
    
    /**
     * @Description 设置远期汇率的值 
     */
    protected void setForwRate() {
        BigDecimal spotRate = (BigDecimal) getModel().getValue("spotrate");
        BigDecimal pips = (BigDecimal) getModel().getValue("pips");
        // Reverses setPips by dividing pips by the same constant to 10 decimal places with
        // rounding mode 4 (half up) and adding the result to the near rate. Assumes both values
        // are set.
        getModel().setValue("forwrate", spotRate.add(pips.divide(Constants.TEN_THOUSAND,10,4)));
    }
    
    /**
     * Loads each leg separately, both quoted on bizdate from the pricing rule's forex quote: the
     * near rate uses adjustsettledate and the far rate uses adjustsettledate_far. A leg missing
     * the rule, the pair or its own date is cleared in the model and counts as zero in the final
     * pips.
     */
    private void dealForexQuoteInfo() {
        DynamicObject priceRule = (DynamicObject) getModel().getValue("pricerule");
        String pair = (String) getModel().getValue("pair");
        Date adjustSettleDate = (Date) getModel().getValue("adjustsettledate");
        Date adjustSettleDateFar = (Date) getModel().getValue("adjustsettledate_far");
        BigDecimal spotRate = BigDecimal.ZERO;
        BigDecimal forwRate = BigDecimal.ZERO;
        Date bizdate = (Date) getModel().getValue("bizdate");
        String dir = (String) getModel().getValue("tradedirect");
        if (EmptyUtil.isAnyoneEmpty(priceRule, pair, adjustSettleDate)) {
            getModel().setValue("spotrate", null);
        }else {
            if (EmptyUtil.isEmpty(priceRule.getDynamicObject("forexquote"))) {
                getView().showErrorNotification(ResManager.loadKDString("该定价规则没有设置外汇报价。", "PriceRuleWithoutFX", "tmc-tm-formplugin", new Object[0]));
                // Returning here also leaves the far rate and pips untouched.
                return;
            }
            Long fqId = priceRule.getDynamicObject("forexquote").getLong("id");
            ForexQuoteInfo info = MarketDataServiceHelper.getForexQuoteInfo(fqId, pair, bizdate, adjustSettleDate);
            String forexQuote = info.getFxquote();
            // Buying with the pair in the quote's own order, or selling with it in the other
            // order, takes the near leg at the sell price. Every other case, including an empty
            // direction, takes the buy price.
            if ((TradeDirectionEnum.buy.getValue().equals(dir) && pair.equals(forexQuote)) 
                    || (TradeDirectionEnum.sell.getValue().equals(dir) && !pair.equals(forexQuote))) {
                spotRate = info.getSellPrice();
            }else {
                spotRate = info.getBuyPrice();
            }
            getModel().setValue("fxquote", forexQuote);
            getModel().setValue("spotrate", spotRate);
        }
        if (EmptyUtil.isAnyoneEmpty(priceRule, pair, adjustSettleDateFar)) {
            getModel().setValue("forwrate", null);
        }else {
            if (EmptyUtil.isEmpty(priceRule.getDynamicObject("forexquote"))) {
                getView().showErrorNotification(ResManager.loadKDString("该定价规则没有设置外汇报价。", "PriceRuleWithoutFX", "tmc-tm-formplugin", new Object[0]));
                return;
            }
            Long fqId = priceRule.getDynamicObject("forexquote").getLong("id");
            ForexQuoteInfo info = MarketDataServiceHelper.getForexQuoteInfo(fqId, pair, bizdate, adjustSettleDateFar);
            String forexQuote = info.getFxquote();
            if ((TradeDirectionEnum.buy.getValue().equals(dir) && pair.equals(forexQuote)) 
                    || (TradeDirectionEnum.sell.getValue().equals(dir) && !pair.equals(forexQuote))) {
                // The far leg takes the opposite side from the near leg under the same test, so
                // the two legs of the swap always sit on opposite sides of the quote.
                forwRate = info.getBuyPrice();
            }else {
                forwRate = info.getSellPrice();
            }
            // Both legs write the same fxquote field, so when both are filled the far leg's value
            // is the one kept.
            getModel().setValue("fxquote", forexQuote);
            getModel().setValue("forwrate", forwRate);
        }
        // Uses the local values, not the model. For example, with the far date empty, forwRate
        // stays zero and pips becomes minus the near rate times the constant.
        BigDecimal pips = forwRate.subtract(spotRate).multiply(Constants.TEN_THOUSAND);
        TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "pips", pips);
    }
}
