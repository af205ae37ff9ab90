/*
 * Edit-form logic for a business bill that gives up a forex option linked to a trade bill. On
 * binding, a new bill is pre-filled from that trade bill: premium, currencies, expiry, business
 * date, execution rate, profit-and-loss currency, and the amounts from PlHelper. The business-date
 * picker is then limited to the trade bill's business date through its adjusted expiry date. Field
 * changes recompute the dependent amounts. Every derived write goes through
 * setValWithoutPropChgEvt, so cascades do not re-enter propertyChanged, and each branch sets its
 * own follow-up fields explicitly.
 */
package kd.tmc.tm.formplugin.business;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.field.DateEdit;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.TradeDirectionEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.tm.common.enums.DeliveryWayEnum;
import kd.tmc.tm.common.helper.BusinessBillHelper;
import kd.tmc.tm.common.helper.PlHelper;

/**
 * 外汇期权放弃业务单编辑页面
 */
public class GiveupBizBillEdit extends BizBillEdit {


    @Override
    public void beforeBindData(EventObject e) {
        // The parent binding runs first; defaults are filled next, and then the date bounds are
        // applied to the control.
        super.beforeBindData(e);
        init_ForexOptions();
        initControl_ForexOptions();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);

        String propName = args.getProperty().getName();

        // The trade bill is read once and shared by every branch below; none of them checks it for
        // null.
        DynamicObject tradebill = (DynamicObject) this.getModel().getValue("tradebill");

        switch (propName) {
            case "bizdate":

                // The execution rate is set first, so the data entity handed to PlHelper already
                // carries the rate for the new date.
                setExecExrate(tradebill);
                Map<String, Object> result = PlHelper.calPlAmt_GiveUp_ForexOptionForBusinessBill(tradebill, this.getModel().getDataEntity());
                for(Map.Entry<String, Object> e : result.entrySet()){
                    // Each returned field is written without a change event, so these writes never
                    // trigger the plamt or plcurrency branches.
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), e.getKey(), e.getValue());
                }
                setBaseInfo_PL(tradebill);

                break;
            case "bizamt1":
            case "premium_pl":
                // Writing plamt here fires no event, so the plamt branch does not run; the
                // base-currency amount must therefore be refreshed right after.
                calPlAmt();
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "baseplamt", calBaseAmt_PL());
                break;
            case "premium_pl_exrate":
                //重算权利金(损益币种)、平仓盈亏（损益币种）、平仓盈亏（本位币）
                DynamicObject billData = this.getModel().getDataEntity();
                // premium_pl is written silently, so its branch is not triggered; the premium_pl
                // branch's work is repeated inline after it.
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "premium_pl",
                        BusinessBillHelper.calPremium_PL(billData));
                calPlAmt();
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "baseplamt", calBaseAmt_PL());
                break;
            case "plamt":
            case "baseexrate":
                // Only the base-currency amount depends on these two fields; the loss currency
                // amount stays as it is.
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "baseplamt", calBaseAmt_PL());
                break;
            case "plcurrency":
                // This is the same recomputation as for bizdate, without resetting the execution
                // rate, which does not depend on the currency.
                result = PlHelper.calPlAmt_GiveUp_ForexOptionForBusinessBill(tradebill, this.getModel().getDataEntity());
                for(Map.Entry<String, Object> e : result.entrySet()){
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), e.getKey(), e.getValue());
                }
                setBaseInfo_PL(tradebill);
                break;

        }

    }


    /**
     * 初始化外汇期权字段
     */
    private void init_ForexOptions(){
        // Defaults are written only for a newly added bill; an existing bill keeps its stored
        // values.
        if(OperationStatus.ADDNEW.getValue() == this.getView().getFormShowParameter().getStatus().getValue()){
            // A trade bill must already be present when the form opens, because the first read
            // below would fail on null.
            DynamicObject tradebill = (DynamicObject) this.getModel().getValue("tradebill");
            //权利金币种
            DynamicObject premCurrency = tradebill.getDynamicObject("premiumcurrency");
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "premcurrency_src", premCurrency);
            //权利金
            BigDecimal premium = tradebill.getBigDecimal("premium");
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "premium_src", premium);
            //交割币种
            DynamicObject settleCurrency = tradebill.getDynamicObject("settlecurrency");
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "settlecurrency", settleCurrency);
            //到期日
            Date expireDate = tradebill.getDate("adjexpiredate");
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "expireddate", expireDate);
            //业务日期
            Date curDate = TcDateUtils.getCurrentDate();
            Date bizdate = tradebill.getDate("bizdate");
            // Today is used only if it falls between the trade bill's business date and its
            // adjusted expiry, both ends included; otherwise bizdate keeps its existing value.
            // This is the same range enforced on the picker.
            if(!curDate.before(bizdate) && !curDate.after(expireDate)){
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "bizdate", curDate);
            }
            //执行汇率（匹配当前业务单的期权交易单上的汇率类型）
            setExecExrate(tradebill);
            //收付信息、方向
            DynamicObject plInfo = TmcDataServiceHelper.loadSingle("tbo_plinfo", "plcurrency", new QFilter[]{new QFilter("tradebill", "=", tradebill.getLong("id"))});
            // For non-deliverable trades, the settlement currency is the loss currency; for all
            // other delivery ways, the trade bill's sell currency is used.
            if(DeliveryWayEnum.non_deliverable.getValue().equals(tradebill.getString("deliveryway"))){
                // 无本金交割，损失币种没有卖，只有交割时的买卖中的卖
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "plcurrency", tradebill.getDynamicObject("settlecurrency"));
            }else{
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "plcurrency", tradebill.get("sellcurrency"));
            }

            // The receipt and payment currencies both take the profit-and-loss currency from the
            // trade bill's P/L info record.
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "reccurrency", plInfo.getDynamicObject("plcurrency"));
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "paycurrency", plInfo.getDynamicObject("plcurrency"));
            //结转盈亏、平仓盈亏（损益币种）、平仓盈亏（本位币）、平仓盈亏（损益币种兑本位币汇率）
            Map<String, Object> result = PlHelper.calPlAmt_GiveUp_ForexOptionForBusinessBill(tradebill, this.getModel().getDataEntity());
            for(Map.Entry<String, Object> e : result.entrySet()){
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), e.getKey(), e.getValue());
            }
            //本位币
            setBaseInfo_PL(tradebill);
        }
    }

    /**
     * 是否可编辑
     */
    private void initControl_ForexOptions() {
        DynamicObject tradebill = (DynamicObject) this.getModel().getValue("tradebill");
        //业务日期
        setControl_BizDate_ForexOptions(tradebill);
        //平仓盈亏
        initControl_PL();
    }


    private void setControl_BizDate_ForexOptions(DynamicObject tradebill){
        // These bounds match the range that init_ForexOptions checks before defaulting bizdate to
        // today.
        DateEdit dateEdit = (DateEdit) this.getView().getControl("bizdate");
        // 读取交易单存：开始日期、结束日期，并赋值给业务日期控件
        Date bizdate = tradebill.getDate("bizdate");
        Date expireDate = tradebill.getDate("adjexpiredate");
        dateEdit.setMinDate(bizdate);
        dateEdit.setMaxDate(expireDate);
    }

    /**
     * 设置执行汇率
     */
    private void setExecExrate(DynamicObject tradebill){
        // The date is read from the model, so it reflects either the defaulted date or the user's
        // latest change.
        Date optDate = (Date) this.getModel().getValue("bizdate");
        Date adjustSettleDate = tradebill.getDate("adjustsettledate");
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "execexrate", BusinessBillHelper.getExRateOption(tradebill, optDate, adjustSettleDate));
    }

    /**
     * 放弃行权损益金额
     * -损益币种为权利金币种时：交易单权利金×业务金额/交易单金额
     * -损益币种不为权利金币种时：权利金（损益币种）×业务金额/交易单金额
     * 买入时取负数
     */
    private void calPlAmt(){
        DynamicObject tradebill = (DynamicObject) this.getModel().getValue("tradebill");
        DynamicObject plCurrency = (DynamicObject) this.getModel().getValue("plcurrency");

        // Without a profit-and-loss currency, plamt is left unchanged.
        if(EmptyUtil.isEmpty(plCurrency)){
            return;
        }
        Long plId = plCurrency.getLong("id");
        DynamicObject premiumCur = tradebill.getDynamicObject("premiumcurrency");
        String tradeDirect = tradebill.getString("tradedirect");
        BigDecimal premium;
        // Ids are compared as Long objects, so equal ids match by value rather than by reference.
        if(!plId.equals(premiumCur.getLong("id"))){
            //不等，取交易单权利金币种汇率，损益币种权利金
            premium = (BigDecimal) this.getModel().getValue("premium_pl");
        }else{
            premium = tradebill.getBigDecimal("premium");
        }

        BigDecimal firstAmount = (BigDecimal) this.getModel().getValue("bizamt1");

        BigDecimal buyAmt = tradebill.getBigDecimal("amount");
        //放弃行权损益金额 = 权利金*业务金额/金额
        BigDecimal pl = premium.multiply(firstAmount).divide(buyAmt, 10, RoundingMode.HALF_UP);
        if(TradeDirectionEnum.buy.getValue().equals(tradeDirect)){
            //买入，平仓盈亏为负数
            pl = pl.negate();
        }

        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "plamt", pl);
    }


    /**
     * Validates the two rate fields before a value typed on the client reaches the model; other
     * keys pass through unchecked.
     */
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        Control source = (Control)e.getSource();
        String key = source.getKey();
        Object value = e.getValue();

        switch (key) {


            // This case falls through on purpose, so both rate fields share the positive-value
            // check below.
            case "premium_pl_exrate":
                //权利金（损益币种）汇率
            case "execexrate":
                BigDecimal v;
                // A blank input counts as zero, so it is rejected like any non-positive number;
                // the value is parsed from its string form.
                if(EmptyUtil.isNoEmpty(value)){
                    v = new BigDecimal(String.valueOf(value));
                }else{
                    v = BigDecimal.ZERO;
                }
                if(BigDecimal.ZERO.compareTo(v) >= 0){
                    this.getView().showTipNotification(ResManager.loadKDString("请输入大于0的数值。",
                            "BizBillEdit_1", "tmc-tm-formplugin", 2000));
                    // Cancelling keeps the model value, and updateView redraws the control so the
                    // rejected input disappears from the screen.
                    e.setCancel(true);
                    this.getView().updateView(key);
                }
                break;
        }
    }

}
