/*
 * Fills a receipt registration bill from a business bill during bill conversion. After field
 * mapping, each target bill reloads its source business bill with a fixed field list. The bill's
 * operate value picks a switch branch, and the entity name of its product type decides whether
 * that branch writes anything. Most branches end in a fill helper that takes the absolute amount,
 * rounds it half-up to the currency's amtprecision, sets currency and actrecamt, and then calls
 * addEntry to copy the amount into the first entry row. The source bill id and type are set after
 * the amounts are filled.
 */
package kd.tmc.tm.formplugin.convert;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.enums.TradeDirectionEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.enums.BizOperateEnum;
import kd.tmc.tm.common.enums.DeliveryWayEnum;
import kd.tmc.tm.common.enums.SwapTypeEnum;
import kd.tmc.tm.common.helper.ForexOptionsHelper;

import org.apache.commons.lang.StringUtils;

/**
 * @desc 过程单据自动生成交易结果登记单
 *
 */
public class BizBill2RecBillConvertPlugin extends AbstractConvertPlugIn {

    /**
     * The fields are joined with commas into the select string passed to loadSingle, so a
     * business-bill field read later in this class needs to appear here. Sub-fields such as
     * deliveryway and tradedirect are read through the referenced tradebill object.
     */
    private List<String> getSelector() {
        List<String> fields = new ArrayList(20);
        fields.add("id");
        fields.add("billno");//单据编号
        fields.add("settleamount");//结算金额
        fields.add("settlecurrency");//结算币种
        fields.add("operate");//业务操作
        fields.add("cashflow");//现金流摘要
        fields.add("tradebill");//交易单
        fields.add("isrollsettle");//借款展期
        fields.add("cfpayamount");//利息金额
        fields.add("bizamt1");//交易金额1
        fields.add("bizamt2");//交易金额2
        fields.add("deliverydate");//交割日期
        fields.add("plcurrency");//平仓盈亏币种
        fields.add("plamt");//平仓盈亏
        fields.add("plsettledate");//平仓结算日期
        fields.add("protecttype");//产品类型
        fields.add("reccurrency");//应收币种
        fields.add("cashflow_pay");//应付现金流
        fields.add("cashflow_rec");//应收现金流
        return fields;
    }

    /**
     * Handles every target entity of the main type. The source id comes from the first
     * ConvertSource row only, so a target built from several source rows is filled from the first
     * row's business bill.
     */
    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        // get target entity's ext object info
        String descEntity = this.getTgtMainType().getName();
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(descEntity);
        for (ExtendedDataEntity dataEntity : billDataEntitys) {
            // get target bill data object persistent entity & source data entities
            DynamicObject recBill = dataEntity.getDataEntity();
            List<DynamicObject> srcRows = (List) dataEntity.getValue("ConvertSource");
            // Reads the id through the mapped field property rather than directly from the row.
            // srcRows must hold at least one row.
            Object srcId = ((DynamicProperty) e.getFldProperties().get("id")).getValue(srcRows.get(0));
            DynamicObject bizBill = TmcDataServiceHelper.loadSingle(srcId, this.getSrcMainType().getName(), StringUtils.join(this.getSelector(), ","));
            this.dealRecData(recBill, bizBill);
            recBill.set("sourcebillid", bizBill.getPkValue());
            recBill.set("sourcebilltype", "tm_businessbill");
        }
    }

    /**
     * The amount starts at zero and is reassigned only by the rate bound and rate swap branches.
     * Operations with no case here leave recBill as it was after mapping.
     */
    private void dealRecData(DynamicObject recBill, DynamicObject bizBill) {
        BigDecimal amount = Constants.ZERO;
        String entityType;
        DynamicObject productType =  bizBill.getDynamicObject("protecttype");
        // productType must be present and its number must resolve to an enum entry, because the
        // entity name taken from it gates every branch below.
        ProductTypeEnum  proEnum = ProductTypeEnum.getEnumByValue(productType.getString("number"));//产品类型实体
        entityType = proEnum.getEntity();

        String operate = bizBill.getString("operate");
        // Enum.valueOf throws IllegalArgumentException when operate is not exactly a constant name
        // of BizOperateEnum.
        BizOperateEnum bizOp = BizOperateEnum.valueOf(operate);
        switch (bizOp){

            // 平仓
            case flat:
                dealFlat(entityType,bizBill,recBill);
                break;

            // For flat_n and flat_f only forex swaps produce a result, and it is based on profit
            // and loss.
            case flat_n:
            case flat_f:
                if("tm_forex_swaps".equals(entityType)){
                    fillRecInfoWithPl(bizBill,recBill);
                }
                break;

            // 行权
            case exercise:
                // A deliverable forex option takes the traded currency amount. Any other delivery
                // way takes the settlement amount and settlement currency.
                if ("tm_forex_options".equals(entityType)){
                    DynamicObject tradeBill = bizBill.getDynamicObject("tradebill");
                    String deliveryWay = tradeBill.getString("deliveryway");//交割方式
                    if(DeliveryWayEnum.deliverable.getValue().equals(deliveryWay)) {
                        fillRecInfoWithDeyOption(bizBill,recBill);
                    }else {
                        fillRecInfoWithSettle(bizBill,recBill);
                    }

                }

                // A rate bound puts the signed settleamount into the entry without abs, rounding
                // or a currency change.
                if("tm_ratebound".equals(entityType)){
                    amount = getRecAmountBySettle(bizBill);
                    this.addEntry(amount,bizBill,recBill);
                }
                break;

            // 展期
            case defer:
            case maudate:
            case defer_n:
            case defer_f:
            case maudate_n:
            case maudate_f:
                // All defer and maturity-date variants settle forwards and swaps on profit and
                // loss.
                if("tm_forex_forward".equals(entityType) || "tm_forex_swaps".equals(entityType)){
                    fillRecInfoWithPl(bizBill,recBill);
                }
                break;

            // 到期
            case expiredey:
            case expiredey_n:
            case expiredey_f:
                // Spot and swaps take the delivery amounts. For swaps, the _f variants flip the
                // currency side inside fillRecInfoWithDey.
                if("tm_forex".equals(entityType) ||"tm_forex_swaps".equals(entityType)){
                    fillRecInfoWithDey(bizBill,recBill);
                }

                // A deliverable forward takes delivery amounts and a non-deliverable forward takes
                // profit and loss. Any other delivery way writes nothing.
                if("tm_forex_forward".equals(entityType)){
                    DynamicObject tradeBill = bizBill.getDynamicObject("tradebill");
                    String deliveryWay = tradeBill.getString("deliveryway");//交割方式
                    if(DeliveryWayEnum.deliverable.getValue().equals(deliveryWay)) {
                        fillRecInfoWithDey(bizBill,recBill);
                    }
                    if(DeliveryWayEnum.non_deliverable.getValue().equals(deliveryWay)) {
                        fillRecInfoWithPl(bizBill,recBill);
                    }
                }

                break;

            // 交割
            case bdelivery:
            case bdelivery_n:
            case bdelivery_f:
                if("tm_forex_forward".equals(entityType) || "tm_forex_swaps".equals(entityType)){
                    // When the conversion option carries the variable onemorebill, the bill is
                    // filled from profit and loss instead of delivery amounts.
                    if (this.getOption().containsVariable("onemorebill")){
                        fillRecInfoWithPl(bizBill,recBill);
                    }else {
                        fillRecInfoWithDey(bizBill,recBill);
                    }
                }
                break;


            // 借款、还款、远期利率协议 —— 还款
            case pay:
                dealPay(entityType,bizBill,recBill);
                break;

                // 利息支付、远期利率协议 —— 利息支付
            case interestpay:
                // If either cash-flow id is empty, bizamt2 is used. Otherwise a rate swap uses the
                // absolute settleamount and a currency swap uses bizamt2, while other swap types
                // leave the amount at zero. Only the settleamount path drops the sign.
                if("tm_rateswap".equals(entityType)) {
                    Long cashflow_pay = bizBill.getLong("cashflow_pay");//付款现金流
                    Long cashflow_rec = bizBill.getLong("cashflow_rec");//收款现金流
                    //支付金额
                    if (EmptyUtil.isAnyoneEmpty(cashflow_pay, cashflow_rec)){//任其一为空时
                        amount = bizBill.getBigDecimal("bizamt2");
                    }else{//现金流不为空时
                        DynamicObject tradeBill = bizBill.getDynamicObject("tradebill");
                        String rateswapType = tradeBill.getString("rateswaptype");//利率互换类型
                        if(SwapTypeEnum.rate.getValue().equals(rateswapType)) {
                            amount =bizBill.getBigDecimal("settleamount").abs();//取结算金额
                        }
                        if(SwapTypeEnum.currency.getValue().equals(rateswapType)) {
                            amount = bizBill.getBigDecimal("bizamt2");
                        }
                    }
                    //设置应收金额、实收金额
                    DynamicObject currency = bizBill.getDynamicObject("reccurrency");
                    // Rounding mode 4 is BigDecimal.ROUND_HALF_UP. For example, with amtprecision
                    // 2, 12.345 becomes 12.35. The reccurrency value must be present.
                    amount = amount.setScale(currency.getInt("amtprecision"), 4);
                    recBill.set("currency",currency);
                    recBill.set("actrecamt",amount);
                    this.addEntry(amount,bizBill,recBill);
                }

                // A forward rate agreement's interest payment reuses dealPay, which takes the
                // settlement amount and settlement currency.
                if("tm_forwrateagree".equals(entityType)){
                    dealPay(entityType,bizBill,recBill);
                }
                break;

            // 本金支付
            case capitalpay:
                // A rate swap's capital payment takes the signed bizamt2, rounded to the
                // receivable currency's precision.
                if("tm_rateswap".equals(entityType)) {
                     amount = bizBill.getBigDecimal("bizamt2");
                    //设置应收金额、实收金额
                    DynamicObject currency = bizBill.getDynamicObject("reccurrency");
                    amount = amount.setScale(currency.getInt("amtprecision"), 4);
                    recBill.set("currency",currency);
                    recBill.set("actrecamt",amount);
                    this.addEntry(amount,bizBill,recBill);
                }
                break;
        }
    }

    // 填充登记单第一行分录的单据编号和金额，无分录时新增一行
    protected void addEntry(BigDecimal amount, DynamicObject bizBill, DynamicObject recBill) {
        // Only the first row is written. Further rows are left as mapped, and receivable and
        // actual amounts are set to the same value.
        DynamicObjectCollection entrys = recBill.getDynamicObjectCollection("entry");
        if (entrys.size() <= 0) {
            entrys.addNew();
        }
        DynamicObject entry = (DynamicObject)entrys.get(0);
        entry.set("e_corebillno", bizBill.get("billno"));
        entry.set("e_receivableamt", amount);
        entry.set("e_actamt", amount);
    }

    /**
     * A buy trade receives currency with bizamt1, and a sell trade receives sellcurrency with
     * bizamt2. An operate containing _f flips this choice. For example, a sell with expiredey_f
     * receives currency and bizamt1.
     */
    protected void fillRecInfoWithDey(DynamicObject bizBill, DynamicObject recBill) {
        DynamicObject tradeBill = bizBill.getDynamicObject("tradebill");
        String dir = tradeBill.getString("tradedirect");
        DynamicObject currency;
        BigDecimal amount;
        if (TradeDirectionEnum.buy.getValue().equals(dir)) {
            currency = tradeBill.getDynamicObject("currency");
            amount = bizBill.getBigDecimal("bizamt1");
        } else {
            currency = tradeBill.getDynamicObject("sellcurrency");
            amount = bizBill.getBigDecimal("bizamt2");
        }
        String op = bizBill.getString("operate");
        //如果是n结尾，不变。如果是_f结尾，则对调
        if (op.indexOf("_f") > 0) {//如果是_f的结算币种是sellcurrency,则需要置换
            if (TradeDirectionEnum.buy.getValue().equals(dir)) {
                currency = tradeBill.getDynamicObject("sellcurrency");
                amount = bizBill.getBigDecimal("bizamt2");
            } else {
                currency = tradeBill.getDynamicObject("currency");
                amount = bizBill.getBigDecimal("bizamt1");
            }
        }
        // Negative source amounts become positive before rounding. The chosen currency must be
        // present for amtprecision to be read.
        amount = amount.abs();
        amount = amount.setScale(currency.getInt("amtprecision"), 4);
        recBill.set("currency",currency);
        recBill.set("actrecamt",amount);
        this.addEntry(amount,bizBill,recBill);
    }

    /**
     * The helper decides from trade direction and option trade type whether currency with bizamt1
     * or sellcurrency with bizamt2 is received. No _f flip applies here.
     */
    protected void fillRecInfoWithDeyOption(DynamicObject bizBill, DynamicObject recBill) {
        DynamicObject tradeBill = bizBill.getDynamicObject("tradebill");
        String dir = tradeBill.getString("tradedirect");
        String tradeType = tradeBill.getString("tradetype");
        DynamicObject currency;
        BigDecimal amount ;
        if(ForexOptionsHelper.callAndBuyORPutAndsell(dir,tradeType)){
            currency = tradeBill.getDynamicObject("currency");
            amount = bizBill.getBigDecimal("bizamt1");
        }
        else{
            currency=tradeBill.getDynamicObject("sellcurrency");
            amount = bizBill.getBigDecimal("bizamt2");
        }
        amount = amount.abs();
        amount = amount.setScale(currency.getInt("amtprecision"), 4);
        recBill.set("currency",currency);
        recBill.set("actrecamt",amount);
        this.addEntry(amount,bizBill,recBill);
    }

    /**
     * Profit and loss is stored as a magnitude, so -300.456 with precision 2 becomes 300.46. When
     * plcurrency is null, rounding is skipped and currency is set to null.
     */
    protected void fillRecInfoWithPl(DynamicObject bizBill,DynamicObject recBill) {
        BigDecimal amount = bizBill.getBigDecimal("plamt");
        amount = amount.abs();
        DynamicObject currency = bizBill.getDynamicObject("plcurrency");
        if(currency!=null){
            amount = amount.setScale(currency.getInt("amtprecision"), 4);
        }
        recBill.set("currency",currency);
        recBill.set("actrecamt",amount);
        this.addEntry(amount,bizBill,recBill);
    }

    /**
     * Takes the magnitude of settleamount. settlecurrency must be present, because its precision
     * is read without a null check.
     */
    protected void fillRecInfoWithSettle(DynamicObject bizBill,DynamicObject recBill) {
        BigDecimal amount = bizBill.getBigDecimal("settleamount");
        amount = amount.abs();
        DynamicObject currency = bizBill.getDynamicObject("settlecurrency");
        amount = amount.setScale(currency.getInt("amtprecision"), 4);
        recBill.set("currency",currency);
        recBill.set("actrecamt",amount);
        this.addEntry(amount,bizBill,recBill);
    }

    /**
     * Options use the settlement amount, rate bounds use the raw signed settlement amount in the
     * entry only, and spot and forwards use profit and loss. Other entity types write nothing.
     */
    protected void dealFlat(String entityType, DynamicObject bizBill, DynamicObject recBill) {
        if("tm_forex_options".equals(entityType)){
            fillRecInfoWithSettle(bizBill,recBill);
        }
        if("tm_ratebound".equals(entityType)){
            BigDecimal amount = getRecAmountBySettle(bizBill);
            this.addEntry(amount,bizBill,recBill);
        }
        if("tm_forex".equals(entityType) || "tm_forex_forward".equals(entityType)){
            fillRecInfoWithPl(bizBill,recBill);
        }
    }

    /**
     * Unlike the fill helpers, this sets no actrecamt. An entity type not listed still reaches
     * addEntry with zero, creating or overwriting the first row with the bill number and zero
     * amounts.
     */
    protected void dealPay(String entityType, DynamicObject bizBill, DynamicObject recBill) {
        BigDecimal amount = BigDecimal.ZERO;
        if("tm_loan".equals(entityType)) {//贷款
            // A loan with isrollsettle takes the settlement amount. Otherwise the trade direction
            // chooses bizamt1 or bizamt2.
            boolean isRollSettle = bizBill.getBoolean("isrollsettle");//是否拆分结算
            if(isRollSettle){
                amount = getRecAmountBySettle(bizBill);
            }else{
                amount = getRecAmount(bizBill);
            }
        }
        if("tm_deposit".equals(entityType)){
            amount = getRecAmount(bizBill);
        }
        // A forward rate agreement sets the settlement currency but keeps the amount unrounded.
        // Only a structured deposit rounds it, to that currency's precision.
        if("tm_forwrateagree".equals(entityType)){
            amount = getRecAmountBySettle(bizBill);
            //设置币种
            DynamicObject currency = bizBill.getDynamicObject("settlecurrency");
            recBill.set("currency",currency);
        }
        if("tm_structdeposit".equals(entityType)){
            DynamicObject currency = bizBill.getDynamicObject("settlecurrency");
            recBill.set("currency",currency);
            amount = getRecAmountBySettle(bizBill);
            amount = amount.setScale(currency.getInt("amtprecision"), 4);
        }

        this.addEntry(amount,bizBill,recBill);
    }

    /**
     * Adds bizamt1 for a buy or bizamt2 otherwise to zero, keeping the sign. Currency on recBill
     * is not changed.
     */
    private BigDecimal getRecAmount(DynamicObject bizBill) {
        BigDecimal amount = Constants.ZERO;
        DynamicObject tradeBill = bizBill.getDynamicObject("tradebill");
        String dir = tradeBill.getString("tradedirect");
        if (TradeDirectionEnum.buy.getValue().equals(dir)) {
            amount = amount.add(bizBill.getBigDecimal("bizamt1"));
        } else {
            amount = amount.add(bizBill.getBigDecimal("bizamt2"));
        }
        return amount;
    }

    /**
     * Returns the signed settleamount with no rounding. Callers decide whether to round it.
     */
    private BigDecimal getRecAmountBySettle(DynamicObject bizBill) {
        return bizBill.getBigDecimal("settleamount");
    }
}
