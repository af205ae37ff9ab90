/*
 * Sets the receivable and payable currencies and their settlement details on a registration bill
 * built from a forex business bill, once field mapping is done. Every input is read from the
 * mapped target entity and its trade bill. setCurrency runs first because setOtherSettleInfo reads
 * the paycurrency and reccurrency it writes. Product type id and operate value choose between a
 * direction-based currency pair and the profit-and-loss currency. getSettleFlag decides which side
 * looks up settlement config through SettleInfoHelper, keyed by org, counterparty and currency.
 */
package kd.tmc.tm.formplugin.convert;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.enums.TradeDirectionEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.enums.BizOperateEnum;
import kd.tmc.tm.common.enums.DeliveryWayEnum;
import kd.tmc.tm.common.helper.SettleInfoHelper;

/**
 * @desc 根据外汇过程单自动生成登记单时设置收付款币种和结算信息
 *
 */
public class BizBillSettleInfoConvertPlugin extends AbstractConvertPlugIn {

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        // Only the first target entity of the main type is handled, so the lookup must return at
        // least one.
        DynamicObject dataEntity = e.getTargetExtDataEntitySet().FindByEntityKey(this.getTgtMainType().getName())[0].getDataEntity();
        // This must precede setOtherSettleInfo, which looks up settlement config by the currencies
        // set here.
        setCurrency(dataEntity);
        setOtherSettleInfo(dataEntity);
    }

    private void setCurrency(DynamicObject dataEntity) {
        DynamicObject tradeBill = dataEntity.getDynamicObject("tradebill");
        DynamicObject protectType = tradeBill.getDynamicObject("protecttype");
        String bizOp = dataEntity.getString("operate");
        String dir = tradeBill.getString("tradedirect");
        DynamicObject buyCurrency,sellCurrency;
        // For example, a buy trade with currency A and sellcurrency B receives A and pays B, and a
        // sell trade receives B and pays A.
        if (TradeDirectionEnum.buy.getValue().equals(dir)) {//买，则币种顺序相同，否则相反
            buyCurrency = tradeBill.getDynamicObject("currency");
            sellCurrency = tradeBill.getDynamicObject("sellcurrency");
        } else {
            buyCurrency = tradeBill.getDynamicObject("sellcurrency");
            sellCurrency = tradeBill.getDynamicObject("currency");
        }
        // 设置币种
        if(ProductTypeEnum.FOREXSPOT.getId().equals(protectType.getString("id"))){
                if(BizOperateEnum.expiredey.getValue().equals(bizOp)){
                    dataEntity.set("reccurrency", buyCurrency);
                    dataEntity.set("paycurrency", sellCurrency);
                }
                if(BizOperateEnum.flat.getValue().equals(bizOp)){// 平仓盈亏
                    setCurrencyByPl(dataEntity);
                }
        }
        // Forward expiry splits by delivery way. Closing, defer and maturity-date use profit and
        // loss, and bdelivery always uses the direction pair, whatever the delivery way.
        if(ProductTypeEnum.FOREXFORWARD.getId().equals(protectType.getString("id"))){
            String deliveryWay = tradeBill.getString("deliveryway");//交割方式
            if(BizOperateEnum.expiredey.getValue().equals(bizOp)){//到期交割，则区分交割方式确定币种
                if(DeliveryWayEnum.deliverable.getValue().equals(deliveryWay)) {
                    dataEntity.set("reccurrency", buyCurrency);
                    dataEntity.set("paycurrency", sellCurrency);
                }
                if(DeliveryWayEnum.non_deliverable.getValue().equals(deliveryWay)) {
                    setCurrencyByPl(dataEntity);
                }
            }
            //平仓、展期、提前交割都是平仓盈亏
            if(BizOperateEnum.flat.getValue().equals(bizOp) || BizOperateEnum.defer.getValue().equals(bizOp) || BizOperateEnum.maudate.getValue().equals(bizOp)){
                setCurrencyByPl(dataEntity);
            }
            if(BizOperateEnum.bdelivery.getValue().equals(bizOp)){//本期交割则同到期交割为可交割
                dataEntity.set("reccurrency", buyCurrency);
                dataEntity.set("paycurrency", sellCurrency);
            }

        }
        if(ProductTypeEnum.FOREXSWAPS.getId().equals(protectType.getString("id"))) {
            if(BizOperateEnum.expiredey_n.getValue().equals(bizOp) || BizOperateEnum.bdelivery_n.getValue().equals(bizOp)) {
                dataEntity.set("reccurrency", buyCurrency);
                dataEntity.set("paycurrency", sellCurrency);
            }
            // For the far leg (_f), the pair is reversed, so the receivable becomes the direction
            // pair's pay currency.
            if(BizOperateEnum.expiredey_f.getValue().equals(bizOp) || BizOperateEnum.bdelivery_f.getValue().equals(bizOp)) {
                dataEntity.set("reccurrency", sellCurrency);
                dataEntity.set("paycurrency", buyCurrency);
            }

            if(BizOperateEnum.flat_f.getValue().equals(bizOp) || BizOperateEnum.flat_n.getValue().equals(bizOp)
                    || BizOperateEnum.defer_f.getValue().equals(bizOp) || BizOperateEnum.defer_n.getValue().equals(bizOp)
                    || BizOperateEnum.maudate_f.getValue().equals(bizOp) || BizOperateEnum.maudate_n.getValue().equals(bizOp)){
                setCurrencyByPl(dataEntity);
            }
        }
        // The direction check is against the literal "buy". It gives the same assignment as the
        // direction pair above, with receivable currency and payable sellcurrency for a buy.
        if(ProductTypeEnum.FOREXOPTION.getId().equals(protectType.getString("id"))){//外汇期权 --行权  设置应收应付币种
            if(BizOperateEnum.exercise.getValue().equals(bizOp)) {
                if("buy".equals(tradeBill.getString("tradedirect"))) {
                    dataEntity.set("paycurrency",tradeBill.getDynamicObject("sellcurrency"));
                    dataEntity.set("reccurrency",tradeBill.getDynamicObject("currency"));
                }
                else {
                    dataEntity.set("paycurrency",tradeBill.getDynamicObject("currency"));
                    dataEntity.set("reccurrency",tradeBill.getDynamicObject("sellcurrency"));
                }
            }
        }
    }

    /**平仓盈亏--设置币种类型*/
    private void setCurrencyByPl(DynamicObject dataEntity) {
        // A positive plamt fills only reccurrency and a negative one fills only paycurrency. Zero
        // changes neither, leaving whatever mapping set.
        BigDecimal plAmt = dataEntity.getBigDecimal("plamt");
        if(BigDecimal.ZERO.compareTo(plAmt) < 0) {
            dataEntity.set("reccurrency", dataEntity.get("plcurrency"));
        } else if(BigDecimal.ZERO.compareTo(plAmt) > 0) {
            dataEntity.set("paycurrency", dataEntity.get("plcurrency"));
        }
    }

    // 其他结算信息
    public void setOtherSettleInfo(DynamicObject dataEntity){
        // getSettleFlag always puts both keys, so the unboxing here does not see null. Each side
        // is filled only when its flag is true, its currency is present and a non-empty config is
        // found.
        Map<String,Boolean> result = getSettleFlag(dataEntity);
        Boolean isPay = result.get("isPay");
        Boolean isRec = result.get("isRec");
        DynamicObject payCurrency = dataEntity.getDynamicObject("paycurrency");
        DynamicObject recCurrency = dataEntity.getDynamicObject("reccurrency");
        // 设置付款结算信息
        DynamicObject tradeBill = dataEntity.getDynamicObject("tradebill");
        DynamicObject cp = tradeBill.getDynamicObject("counterparty");
        DynamicObject org = tradeBill.getDynamicObject("org");
        if(isPay && payCurrency != null){
            DynamicObject config = SettleInfoHelper.getSettleConfig(org,cp,payCurrency);
            if (EmptyUtil.isNoEmpty(config)) {
                dataEntity.set("paysettletype", config.get("settletype"));//结算类型
                dataEntity.set("paybankacct",config.get("bankaccount"));//结算账户
                // The bank is read from the config's bankaccount object, so any non-empty config
                // is expected to carry an account.
                dataEntity.set("paybank",config.getDynamicObject("bankaccount").get("bank"));//结算银行
            }
        }
        // 设置收款结算信息
        if(isRec && recCurrency != null){
            DynamicObject config = SettleInfoHelper.getSettleConfig(org,cp,recCurrency);
            if (EmptyUtil.isNoEmpty(config)) {
                dataEntity.set("recsettletype", config.get("settletype"));//结算类型
                dataEntity.set("recbankacct",config.get("bankaccount"));//结算账户
                dataEntity.set("recbank",config.getDynamicObject("bankaccount").get("bank"));//结算银行
            }
        }
    }

    // 根据业务规则判断需要生成登记单应收付方向
    protected Map<String,Boolean> getSettleFlag(DynamicObject dataEntity) {

        // Both sides default to true, so combinations not overridden below, such as spot expiry or
        // forward bdelivery, look up config for both currencies.
        Map<String,Boolean> result = new HashMap<>();

        boolean isPay = true;
        boolean isRec = true;

        DynamicObject tradeBill = dataEntity.getDynamicObject("tradebill");
        DynamicObject protectType = tradeBill.getDynamicObject("protecttype");
        String bizOp = dataEntity.getString("operate");
        BigDecimal plAmt = dataEntity.getBigDecimal("plamt");

        if(ProductTypeEnum.FOREXSPOT.getId().equals(protectType.getString("id"))){
            if(BizOperateEnum.flat.getValue().equals(bizOp)){// 平仓盈亏
                // Each side follows the sign of plamt. For example, 150 gives isRec true and isPay
                // false, and 0 gives both false.
                isPay = BigDecimal.ZERO.compareTo(plAmt) > 0;
                isRec = BigDecimal.ZERO.compareTo(plAmt) < 0;
            }
        }
        if(ProductTypeEnum.FOREXFORWARD.getId().equals(protectType.getString("id"))){
            String deliveryWay = tradeBill.getString("deliveryway");//交割方式
            if(BizOperateEnum.expiredey.getValue().equals(bizOp) && DeliveryWayEnum.non_deliverable.getValue().equals(deliveryWay)){//到期交割
                isPay = BigDecimal.ZERO.compareTo(plAmt) > 0;
                isRec = BigDecimal.ZERO.compareTo(plAmt) < 0;
            }
            //平仓、展期、提前交割都是平仓盈亏
            if(BizOperateEnum.flat.getValue().equals(bizOp) || BizOperateEnum.defer.getValue().equals(bizOp) ||
                    BizOperateEnum.maudate.getValue().equals(bizOp)){
                //根据平仓盈亏的正负判定结算方向
                isPay = BigDecimal.ZERO.compareTo(plAmt) > 0;
                isRec = BigDecimal.ZERO.compareTo(plAmt) < 0;
            }
        }
        if(ProductTypeEnum.FOREXSWAPS.getId().equals(protectType.getString("id"))) {
            if(BizOperateEnum.flat_f.getValue().equals(bizOp) || BizOperateEnum.flat_n.getValue().equals(bizOp)
                    || BizOperateEnum.defer_f.getValue().equals(bizOp) || BizOperateEnum.defer_n.getValue().equals(bizOp)
                    || BizOperateEnum.maudate_f.getValue().equals(bizOp) || BizOperateEnum.maudate_n.getValue().equals(bizOp)){
                isPay = BigDecimal.ZERO.compareTo(plAmt) > 0;
                isRec = BigDecimal.ZERO.compareTo(plAmt) < 0;
            }
        }
        if(ProductTypeEnum.FOREXOPTION.getId().equals(protectType.getString("id"))) {//外汇期权 行权：可交割则收付都生成，不可交割按结算金额正负判定
        	if(BizOperateEnum.exercise.getValue().equals(bizOp)) {
        		String deliveryWay = tradeBill.getString("deliveryway");
                BigDecimal settleAmount = (BigDecimal)dataEntity.get("settleamount");
            	// In an option exercise, a deliverable trade settles both sides. A non-deliverable
            	// trade follows the sign of settleamount, so -20 gives isPay true and isRec false,
            	// and any other delivery way gives both false.
            	isRec = DeliveryWayEnum.deliverable.getValue().equals(deliveryWay)||
            			(DeliveryWayEnum.non_deliverable.getValue().equals(deliveryWay)&&(BigDecimal.ZERO.compareTo(settleAmount) < 0));
            	isPay = DeliveryWayEnum.deliverable.getValue().equals(deliveryWay)||
            			(DeliveryWayEnum.non_deliverable.getValue().equals(deliveryWay)&&(BigDecimal.ZERO.compareTo(settleAmount) > 0));
        	}
        	
        }
        result.put("isPay", isPay);
        result.put("isRec", isRec);
        return result;
    }
}
