/*
 * Fills a forex trade bill's quote pair and spot rate from market data. A lookup runs when
 * bizdate, settledate, pricerule, tradedirect or pair changes, and once after binding a saved bill
 * whose source contains combreqnote. It reads the forex quote of the price rule and picks its sell
 * or buy price by comparing the trade direction with whether the bill's pair matches the quote's
 * pair. On a bill with a source bill id, changing the pair first flips the trade direction. When
 * the price rule, pair or settlement date is missing, the spot rate is cleared.
 */
package kd.tmc.tm.formplugin.forex;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.enums.TradeDirectionEnum;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.helper.service.MarketDataServiceHelper;
import kd.tmc.fbp.common.model.ForexQuoteInfo;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.formplugin.trade.AbstractTradeBillEdit;

public class ForexSpotEdit extends AbstractTradeBillEdit {

    private static Log logger = LogFactory.getLog(ForexSpotEdit.class);

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String billStatus = (String) getModel().getValue("billstatus");
        String sourse = (String) getModel().getValue("source");
        //单据状态为保存 && 来源 不为空 && 来源包含 combreqnote
        if(TcBillStatusEnum.SAVE.getValue().equals(billStatus) && EmptyUtil.isNotEmpty(sourse) && sourse.contains("combreqnote")){
            dealForexQuoteInfo();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String propName = args.getProperty().getName();
        switch (propName) {
            case "bizdate":
            case "settledate":
                dealForexQuoteInfo();
                break;
            case "pair":
                // On a bill with a source bill, a new pair reverses the direction, buy to sell and
                // sell to buy. Any other value is left alone. The quote lookup then runs with the
                // flipped direction.
                if(EmptyUtil.isNoEmpty(getModel().getValue("sourcebillid"))){
                    if("buy".equals(getModel().getValue("tradedirect"))){
                        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(),this.getModel(),"tradedirect","sell");
                    }else if("sell".equals(getModel().getValue("tradedirect"))){
                        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(),this.getModel(),"tradedirect","buy");
                    }
                }
                dealForexQuoteInfo();
                break;
            case "pricerule":
            case "tradedirect":
                dealForexQuoteInfo();
                break;
            default:
                break;

        }
    }

    //处理外汇报价相关信息（基本汇率、即期汇率）
    private void dealForexQuoteInfo(){
        DynamicObject priceRule = (DynamicObject) getModel().getValue("pricerule");
        String pair = (String) this.getModel().getValue("pair");
        Date settleDate = (Date) this.getModel().getValue("settledate");
        // isAnyoneEmpty is true if any of the three is empty. That case falls to the else branch,
        // which clears spotrate but leaves fxquote as it was.
        if(!EmptyUtil.isAnyoneEmpty(priceRule,pair,settleDate)) {
            if(EmptyUtil.isEmpty(priceRule.getDynamicObject("forexquote"))){
                // Returns with only an error tip, so the previous fxquote and spotrate stay on the
                // bill.
                getView().showErrorNotification(ResManager.loadKDString("该定价规则没有设置外汇报价。","PriceRuleWithoutFX","tmc-tm-formplugin",new Object[0]));
                return;
            }
            // The trade date is not part of the emptiness check above and may be null when passed
            // to the lookup.
            Date bizdate = (Date) getModel().getValue("bizdate");
            Long fqId = priceRule.getDynamicObject("forexquote").getLong("id");
            ForexQuoteInfo info = MarketDataServiceHelper.getForexQuoteInfo(fqId,pair,bizdate,settleDate);
            String forexQuote = info.getFxquote();
            BigDecimal exRate;
            String dir = (String) getModel().getValue("tradedirect");
            //交易买且pair == 基本汇率，或交易卖且pair != 基本汇率时取卖价，否则取买价
            if(TradeDirectionEnum.buy.getValue().equals(dir) && pair.equals(forexQuote)
                    || TradeDirectionEnum.sell.getValue().equals(dir) && !pair.equals(forexQuote)){
                exRate = info.getSellPrice();
            }else{
                exRate = info.getBuyPrice();
            }
            this.getModel().setValue("fxquote",forexQuote);
            this.getModel().setValue("spotrate",exRate);
        }else {
            this.getModel().setValue("spotrate",null);
        }
    }

}
