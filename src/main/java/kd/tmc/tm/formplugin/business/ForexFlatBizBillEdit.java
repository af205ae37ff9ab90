/*
 * Drives the close-out business bill form for forex spot, forward and swap trades. On load it
 * picks a product branch from the source entity type, fills defaults only for a new bill, and sets
 * the date pickers' limits. On edits it recomputes the fields that depend on the changed one. Each
 * setDefault method runs the same chain: execution date, execution rate for that date, settle
 * date, close-out currency, then P&L and its base-currency info, so each step reads values an
 * earlier one wrote. All state lives in the form model, which is shared with the BizBillEdit base
 * helpers.
 */
package kd.tmc.tm.formplugin.business;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.DateEdit;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.tm.common.enums.DeliveryWayEnum;
import kd.tmc.tm.common.helper.BusinessBillHelper;

public class ForexFlatBizBillEdit extends BizBillEdit{

    /**
     * The three checks are independent, so an unmatched source type gets only the base setup. The
     * init step runs before the control step, so the settle-date picker's minimum comes from the
     * bizdate that was just defaulted.
     */
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String srcEntityType = getSrcEntityType();
        if("tm_forex".equals(srcEntityType)){
            init_Forex();
            initControl_Forex();
        }
        if("tm_forex_forward".equals(srcEntityType)){
            init_ForexFwd();
            initControl_ForexFwd();
        }
        if("tm_forex_swaps".equals(srcEntityType)){
            init_ForexSwap();
            initControl_ForexSwap();
        }

    }

    /**
     * Product branching here uses the trade bill's protecttype id, not the source entity type. It
     * assumes the model already holds a tradebill with protecttype set, because both are read
     * before the switch for every property name.
     */
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        //属性名
        String propName = args.getProperty().getName();
        DynamicObject tradebill = (DynamicObject) getModel().getValue("tradebill");
        DynamicObject protectType=tradebill.getDynamicObject("protecttype");

        switch (propName) {
            case "execexrate":
            case "bizamt1":
                // Forward and swap share one P&L formula, while spot has its own.
                if(ProductTypeEnum.FOREXFORWARD.getId().equals(protectType.getString("id")) || ProductTypeEnum.FOREXSWAPS.getId().equals(protectType.getString("id") )){
                    setPlAmt_ForexFwd();
                }
                if(ProductTypeEnum.FOREXSPOT.getId().equals(protectType.getString("id"))){
                    setPlAmt_Forex();
                }
                break;
            case "plamt":
            case "baseexrate":
                // A change to either the P&L amount or the base rate rederives the base-currency
                // P&L.
                getModel().setValue("baseplamt", calBaseAmt_PL());
                break;
            // A new bizdate resets the picker limits, the execution rate and the settle date. The
            // forward branch resets only the settle-date minimum, because its bizdate range does
            // not read bizdate.
            case "bizdate":
                if(ProductTypeEnum.FOREXSPOT.getId().equals(protectType.getString("id") )){
                    setControl_BizDate_Forex();
                    setControl_SettleDate_Forex();
                    Date opdate = (Date) getModel().getValue("bizdate");
                    getModel().setValue("execexrate", BusinessBillHelper.getExRate(tradebill, opdate, tradebill.getDate("settledate"),true));
                }
                if(ProductTypeEnum.FOREXFORWARD.getId().equals(protectType.getString("id") )){
                    setControl_SettleDate_ForexFwd();
                    Date opdate = (Date) getModel().getValue("bizdate");
                    getModel().setValue("execexrate", BusinessBillHelper.getExRate(tradebill, opdate, getDeyDateSrc_ForexFwd(),true));
                }
                if(ProductTypeEnum.FOREXSWAPS.getId().equals(protectType.getString("id") )) {
                    setControl_BizDate_ForexSwap();
                    setControl_SettleDate_ForexSwap();
                    // Swaps value at date_src and pass a near or far flag taken from operate,
                    // where the other products pass a fixed true.
                    getModel().setValue("execexrate", BusinessBillHelper.getExRate((DynamicObject) getModel().getValue("tradebill"), (Date) getModel().getValue("bizdate"), (Date) getModel().getValue("date_src"), BusinessBillHelper.isSwapNear((String) getModel().getValue("operate"))));
                }
                // This runs after the branches for any protecttype, so the settle date always
                // restarts at the new bizdate.
                getModel().setValue("plsettledate", getModel().getValue("bizdate"));
                break;
            // Choosing another business record reruns the same defaults and limits as opening a
            // new bill.
            case "bizrecordid":
               if(ProductTypeEnum.FOREXSPOT.getId().equals(protectType.getString("id"))){
                   setDefault_Forex();
                   initControl_Forex();
               }
               if(ProductTypeEnum.FOREXSWAPS.getId().equals(protectType.getString("id"))){
                   setDefault_ForexSwap();
                   initControl_ForexSwap();
               }
               if(ProductTypeEnum.FOREXFORWARD.getId().equals(protectType.getString("id"))){
                   setDefault_ForexFwd();
                   initControl_ForexFwd();
               }
               break;
            default:
                break;
        }
    }


    /**
     * 初始化远期-单据编辑界面
     */
    private void init_ForexFwd(){

        // For a bill that is not new, the saved values are kept and only the control limits are
        // applied.
        if (OperationStatus.ADDNEW.getValue() == getView().getFormShowParameter().getStatus().getValue()) {
            setDefault_ForexFwd();
        }
    }

    private void setDefault_ForexFwd(){
        // 设默认值
        DynamicObject tradebill = (DynamicObject) getModel().getValue("tradebill");
        Date deydate = getDeyDateSrc_ForexFwd();
        Date curdate =TcDateUtils.getCurrentDate();
        // Example: with trade date on day 1, delivery on day 30 and today on day 15, bizdate
        // becomes today. If today is day 31, bizdate is cleared, and the rate below is then
        // requested with a null date.
        if(isBetween(curdate, (Date)getModel().getValue("bizdate_src"), deydate,false)){
            //当前日期（通过业务日期控制）在即日和到期日之间
            getModel().setValue("bizdate", curdate);
        }else{
            getModel().setValue("bizdate", null);
        }
        Date opdate = (Date) getModel().getValue("bizdate");
        // The rate is fetched after bizdate is settled, because it reads bizdate back from the
        // model.
        getModel().setValue("execexrate", BusinessBillHelper.getExRate(tradebill, opdate, getDeyDateSrc_ForexFwd(),true));
        // 平仓清算日 = 平仓交易日
        getModel().setValue("plsettledate", opdate);
        // 无本金交割时取 结算币种为平仓币，否则取 卖出币种为平仓币
        if(DeliveryWayEnum.non_deliverable.getValue().equals(tradebill.get("deliveryway"))){
            // A non-deliverable forward closes out in its settlement currency instead of its sell
            // currency.
            getModel().setValue("plcurrency", tradebill.get("settlecurrency"));
        }else{
            getModel().setValue("plcurrency", tradebill.get("sellcurrency"));
        }
        // P&L comes after execexrate and plcurrency because it is derived from the execution rate
        // just set.
        setPlAmt_ForexFwd();
        setBaseInfo_PL(tradebill);
    }

    /** 设置平仓汇率、平仓交易日后，赋值平仓损益*/
    private void setPlAmt_Forex(){
        // The execution rate is compared with the trade's original rate (exrate_src), and the
        // result is computed against the close-out currency.
        BigDecimal bizexRate = (BigDecimal)getModel().getValue("execexrate");
        BigDecimal exrate = (BigDecimal)getModel().getValue("exrate_src");
        BigDecimal bizamt = calPlAmtWithPlCurrency(bizexRate, exrate);
        getModel().setValue("plamt", bizamt);
    }

    /** 设置平仓汇率、平仓交易日后，赋值平仓损益*/
    private void setPlAmt_ForexFwd(){
        BigDecimal bizexRate = (BigDecimal)getModel().getValue("execexrate");
        BigDecimal fwdExrate = (BigDecimal)getModel().getValue("exrate_src");
        BigDecimal bizamt = calAmt_PL(bizexRate, fwdExrate);
        String operate = (String)getModel().getValue("operate");
        // For a swap's far leg the sign flips, so a computed 500 becomes -500. This happens before
        // the cross-currency step, which therefore receives the signed amount.
        if(BusinessBillHelper.isSwapFar(operate)){
            bizamt = bizamt.negate();
        }
        // 平仓币种非交易币种，使用 交易币种来兑换(算交叉汇率);
        bizamt = dealPlAmt_PlCurrencyNotSrc(bizamt);
        getModel().setValue("plamt", bizamt);
    }

    /***********************************************************************
     * 外汇即期-初始化
     **********************************************************************/

    private void init_Forex(){
        if (OperationStatus.ADDNEW.getValue() == getView().getFormShowParameter().getStatus().getValue()) {
            setDefault_Forex();
        }
    }

    private void setDefault_Forex(){
        //获取外汇即期交易单
        DynamicObject tradebill = (DynamicObject) getModel().getValue("tradebill");
        // The spot settle date serves both as the end of the default window and as the valuation
        // date for the rate.
        Date settledate = tradebill.getDate("settledate");
        //设置交易单默认的参数信息；
        //==================================  业务日期设默认值  ===================================
        // 设默认值
        Date curDate = TcDateUtils.getCurrentDate();
        if(isBetween(curDate, (Date)getModel().getValue("bizdate_src"), settledate,false)){
            //当前日期（通过业务日期控制）在即日和到期日之间
            getModel().setValue("bizdate", curDate);
        }else{
            getModel().setValue("bizdate", null);
        }
        //===================================  执行汇率设默认值  ==================================
        Date opdate = (Date) getModel().getValue("bizdate");
        //估值日期选择交易单的到期日
        getModel().setValue("execexrate", BusinessBillHelper.getExRate(tradebill, opdate, tradebill.getDate("settledate"),true));
        // 平仓清算日 = 平仓交易日
        getModel().setValue("plsettledate", getModel().getValue("bizdate"));
        // 外汇即期，没有结算币种，固定返回卖出币种 为平仓币
        getModel().setValue("plcurrency", tradebill.get("sellcurrency"));
        //估值金额，估值汇差*卖出金额
        setPlAmt_Forex();
        //设置汇兑损益的折算货币信息；
        setBaseInfo_PL(tradebill);
    }

    /**
     * 初始化控制-即期
     */
    private void initControl_Forex(){
        // 业务日期
        setControl_BizDate_Forex();
        // 结算日期
        setControl_SettleDate_Forex();
        //汇兑损益控制
        initControl_PL();
    }

    /**
     * 即期 业务日期控制
     * 业务日期：[交易日期,到期日期]区间
     */
    private void setControl_BizDate_Forex(){
        // The picker allows dates from the original business date up to the trade's settle date,
        // inclusive as the existing comments state.
        DynamicObject tradebill = (DynamicObject) getModel().getValue("tradebill");
        Date bizdate = (Date) getModel().getValue("bizdate_src");
        Date settledate =tradebill.getDate("settledate");
        //执行日期
        DateEdit bizdateEdit = (DateEdit) getView().getControl("bizdate");
        //执行日期 不早于 交易日期
        bizdateEdit.setMinDate(bizdate);
        //执行日期 必须早于等于 结算日期
        bizdateEdit.setMaxDate(settledate);
    }

    /***********************************************************************
     * 外汇远期-初始化
     **********************************************************************/

    private void initControl_ForexFwd(){
        // 业务日期
        setControl_BizDate_ForexFwd();
        // 结算日期
        setControl_SettleDate_ForexFwd();
        //汇兑损益控制
        initControl_PL();
    }

    /**
     * 远期 业务日期控制
     * 业务日期：[交易日期,期值日期]区间
     */
    private void setControl_BizDate_ForexFwd(){
        // 业务日期控制 >= 交易日期，<= 期值日期
        Date usedDate = getDeyDateSrc_ForexFwd();
        // The forward's upper bound is the delivery date from getDeyDateSrc_ForexFwd, the same
        // date setDefault_ForexFwd uses for its window and its rate.
        DateEdit bizdateEdit = (DateEdit) getView().getControl("bizdate");
        bizdateEdit.setMinDate((Date) getModel().getValue("bizdate_src"));
        bizdateEdit.setMaxDate(usedDate);
    }

    /**
     * 控制结算日期
     * 结算日期：不早于业务日期(bizdate)
     */
    private void setControl_SettleDate_ForexFwd(){
        // This reads the current bizdate, so it has to run again whenever bizdate changes, as
        // propertyChanged does. If bizdate is null, the minimum is set to null.
        Date bizdate = (Date) getModel().getValue("bizdate");
        DateEdit settledateEdit = (DateEdit)getView().getControl("plsettledate");
        settledateEdit.setMinDate(bizdate);
    }



    /**
     * 外汇掉期-初始化
     */
    private void init_ForexSwap(){
        if (OperationStatus.ADDNEW.getValue() == getView().getFormShowParameter().getStatus().getValue()) {
            setDefault_ForexSwap();
        }
    }


    private void setDefault_ForexSwap(){

        DynamicObject tradebill = (DynamicObject) getModel().getValue("tradebill");
        // 设默认值
        Date curDate = TcDateUtils.getCurrentDate();
        // The swap default window ends at date_src, the same date as the date picker's
        // maximum.
        if(isBetween(curDate, (Date)getModel().getValue("bizdate_src"), (Date) getModel().getValue("date_src"),false)){
            //当前日期（通过业务日期控制）在即日和到期日之间
            getModel().setValue("bizdate", curDate);
        }else{
            getModel().setValue("bizdate", null);
        }
        // 设默认值
        Date opdate = (Date) getModel().getValue("bizdate");
        Date delveryDate = (Date) getModel().getValue("date_src");
        String operate = (String) getModel().getValue("operate");
        // The near or far flag from operate tells the helper which swap leg to price at delivery
        // date date_src.
        getModel().setValue("execexrate", BusinessBillHelper.getExRate(tradebill, opdate, delveryDate,BusinessBillHelper.isSwapNear(operate)));
        // 平仓清算日 = 平仓交易日
        getModel().setValue("plsettledate", opdate);
        //平仓货币
        getModel().setValue("plcurrency", tradebill.get("sellcurrency"));
        // Swaps reuse the forward P&L, which negates the amount when operate marks the far leg.
        setPlAmt_ForexFwd();
        //设置汇兑损益的折算货币信息；
        setBaseInfo_PL(tradebill);
    }

    private void initControl_ForexSwap(){
        setControl_BizDate_ForexSwap();
        setControl_SettleDate_ForexSwap();
        //汇兑损益控制
        initControl_PL();
    }

    /**
     * 掉期的 业务日期控制  业务日期：[交易日期,期值日期]区间
     */
    private void setControl_BizDate_ForexSwap(){
        // 远端日期，近端日期，业务日期控制 >= 交易日期，<= 期值日期
        DateEdit dateEdit = (DateEdit) getView().getControl("bizdate");
        // Both swap legs are limited to the window from bizdate_src to date_src, matching the
        // default window above.
        Date bizdate = (Date) getModel().getValue("bizdate_src");
        Date deydate = (Date) getModel().getValue("date_src");
        dateEdit.setMinDate(bizdate);
        dateEdit.setMaxDate(deydate);
    }

    /**
     * 即期 结算日期控制
     */
    private void setControl_SettleDate_Forex(){
        //外汇即期，结算日期，最早为业务日期
        DateEdit dateEdit = (DateEdit) getView().getControl("plsettledate");
        // The spot settle-date minimum follows the current bizdate and must be refreshed after it
        // changes.
        Date bizdate = (Date) getModel().getValue("bizdate");
        dateEdit.setMinDate(bizdate);
    }

    /**
     * 控制结算日期
     */
    private void setControl_SettleDate_ForexSwap(){
        // This is the swap counterpart of the same rule: plsettledate may not be earlier than
        // bizdate.
        DateEdit dateEdit = (DateEdit) getView().getControl("plsettledate");
        Date bizdate = (Date) getModel().getValue("bizdate");
        dateEdit.setMinDate(bizdate);
    }
}
