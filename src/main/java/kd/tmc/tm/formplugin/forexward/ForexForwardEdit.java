/*
 * Drives the forward forex trade bill. It keeps spotrate and fxquote in step with the pricing
 * rule, pair, trade direction, business date and settlement date by querying the market data
 * service. It also switches the non-deliverable fields on and off by delivery way and changes the
 * term caption when isdaterange is set. The settlement-currency lookup is limited to the bill's
 * buy and sell currencies. The same control setup runs after data binding and on matching property
 * changes, so loaded and edited bills look alike.
 */
package kd.tmc.tm.formplugin.forexward;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.TradeDirectionEnum;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.helper.service.MarketDataServiceHelper;
import kd.tmc.fbp.common.model.ForexQuoteInfo;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.enums.DeliveryWayEnum;
import kd.tmc.tm.formplugin.trade.AbstractTradeBillEdit;

/**
 * 远期结售汇交易单界面插件
 */
public class ForexForwardEdit extends AbstractTradeBillEdit implements BeforeF7SelectListener {

    private static final Log logger = LogFactory.getLog(ForexForwardEdit.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit settleCurrency = this.getView().getControl("settlecurrency");
        settleCurrency.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after binding so the controls reflect the loaded deliveryway and isdaterange.
        setControlByDeliveryWay();
        setTermTitle();

        //复制单据
        if (this.getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW) {
            // A new bill opened with custom parameter iscopy set to true recomputes the spot rate
            // from the copied fields.
            if (this.getView().getFormShowParameter().getCustomParams().containsKey("iscopy") && (boolean) this.getView().getFormShowParameter().getCustomParam("iscopy")) {
                dealForexQuoteInfo();
            }
        }
    }

    private void setControlByDeliveryWay() {
        String deliveryWay = (String) this.getModel().getValue("deliveryway");

        // Only the non-deliverable way makes settlecurrency mandatory and shows the cfprincipal
        // and cfratefixdate fields. Any other value, including empty, hides them.
        boolean isNonDelivery = DeliveryWayEnum.non_deliverable.getValue().equals(deliveryWay);

        BasedataEdit edit = (BasedataEdit) this.getView().getControl("settlecurrency");
        edit.setMustInput(isNonDelivery);

        this.getView().setVisible(isNonDelivery, "cfprincipal", "cfprincipal_s", "cfratefixdate", "cfratefixdate_s");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);

        String propName = args.getProperty().getName();
        // Read after the change, so in the "deliveryway" case this is already the new value.
        String deliveryWay = (String) this.getModel().getValue("deliveryway");

        switch (propName) {
            case "bizdate":
            case "pricerule":
            case "tradedirect":
            case "adjustsettledate":
            case "adjsettledate_end":
                dealForexQuoteInfo();
                break;
            case "pair":
                // On a bill with a source bill, changing the pair flips buy and sell without
                // firing another property change. The tradedirect case therefore does not run, and
                // the quote is fetched once below using the flipped direction.
                if (EmptyUtil.isNoEmpty(this.getModel().getValue("sourcebillid"))) {
                    if ("buy".equals(this.getModel().getValue("tradedirect"))) {
                        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "tradedirect", "sell");
                    } else if ("sell".equals(this.getModel().getValue("tradedirect"))) {
                        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "tradedirect", "buy");
                    }
                }
                dealForexQuoteInfo();
                break;
            case "sellcurrency":
                if (DeliveryWayEnum.non_deliverable.getValue()
                        .equals(deliveryWay)) {
                    // For non-deliverable trades, settlecurrency follows each change of
                    // sellcurrency.
                    this.getModel().setValue("settlecurrency", this.getModel().getValue(propName));
                }
                break;
            case "deliveryway":
                if (DeliveryWayEnum.non_deliverable.getValue()
                        .equals(deliveryWay)) {
                    // Switching to non-deliverable seeds settlecurrency from sellcurrency; any
                    // other way clears it.
                    this.getModel().setValue("settlecurrency", this.getModel().getValue("sellcurrency"));
                } else {
                    this.getModel().setValue("settlecurrency", null);
                }
                //处理交割方式控制点
                setControlByDeliveryWay();
                break;
            case "isdaterange":
                //改变期限名字
                setTermTitle();
                break;
            default:
                break;
        }
    }

    private void setTermTitle(){
        boolean isDateRange = (boolean) this.getModel().getValue("isdaterange");
        TextEdit edit = this.getView().getControl("term");


        if(isDateRange){
            // A date-range trade labels the term as the short term; otherwise the plain term
            // caption is used.
            edit.setCaption(new LocaleString(ResManager.loadKDString("短期限(ymd)","ForexForwardEdit_1", "tmc-tm-formplugin", new Object[0])));
        }else{
            edit.setCaption(new LocaleString(ResManager.loadKDString("期限(ymd)","ForexForwardEdit_2", "tmc-tm-formplugin", new Object[0]))); 
        }
    }
    
    /**
     * 获取即期汇率
     */
    private void dealForexQuoteInfo() {
        DynamicObject priceRule = (DynamicObject) this.getModel().getValue("pricerule");
        String pair = (String) this.getModel().getValue("pair");
        Date dm;
        boolean isDateRange = (boolean) this.getModel().getValue("isdaterange");
        // The quote date is adjsettledate_end for a date range and adjustsettledate otherwise.
        if(isDateRange){
            dm = (Date) this.getModel().getValue("adjsettledate_end");
        }else{
            dm = (Date) this.getModel().getValue("adjustsettledate");
        }
        // If the rule, pair or quote date is missing, spotrate is cleared and no quote is
        // requested.
        if (EmptyUtil.isAnyoneEmpty(new Object[]{priceRule, pair, dm})) {
            this.getModel().setValue("spotrate", null);
            return;
        }

        if (EmptyUtil.isEmpty(priceRule.getDynamicObject("forexquote"))) {
            // A rule with no forex quote shows an error and leaves spotrate and fxquote as they
            // were.
            this.getView().showErrorNotification(ResManager.loadKDString("该定价规则没有设置外汇报价。", "PriceRuleWithoutFX", "tmc-tm-formplugin", new Object[0]));
            return;
        }

        Date bizdate = (Date) this.getModel().getValue("bizdate");
        Long fqId = priceRule.getDynamicObject("forexquote").getLong("id");
        ForexQuoteInfo info = MarketDataServiceHelper.getForexQuoteInfo(fqId, pair, bizdate, dm);
        String forexQuote = info.getFxquote();
        String dir = (String) this.getModel().getValue("tradedirect");

        BigDecimal exRate;
        // Picks the price side from how the returned quote is oriented against the pair. For
        // example, with tradedirect buy and pair equal to fxquote the sell price is used; with
        // tradedirect sell and the same pair the buy price is used. With the pair inverse to
        // fxquote the sides swap.
        if ((TradeDirectionEnum.buy.getValue().equals(dir) && pair.equals(forexQuote)) || (TradeDirectionEnum.sell.getValue().equals(dir) && !pair.equals(forexQuote))) {
            exRate = info.getSellPrice();
        } else {
            exRate = info.getBuyPrice();
        }

        // Stores the quote orientation next to the rate it was used to pick.
        this.getModel().setValue("fxquote", forexQuote);
        this.getModel().setValue("spotrate", exRate);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String key = beforeF7SelectEvent.getProperty().getName();
        if (StringUtils.equals(key, "settlecurrency")) {
            DynamicObject buyCurrency = (DynamicObject)this.getModel().getValue("currency");
            DynamicObject sellCurrency = (DynamicObject)this.getModel().getValue("sellcurrency");

            List<Long> ids = new ArrayList<>();
            if (EmptyUtil.isNoEmpty(buyCurrency)) {
                ids.add(buyCurrency.getLong("id"));
            }

            if (EmptyUtil.isNoEmpty(sellCurrency)) {
                ids.add(sellCurrency.getLong("id"));
            }

            QFilter qFilter = new QFilter("id", "in", ids);
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(qFilter);
        }

    }
}
