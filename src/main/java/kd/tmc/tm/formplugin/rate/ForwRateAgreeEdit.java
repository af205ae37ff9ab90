/*
 * Keeps the date fields of a forward rate agreement trade bill consistent with one another: trade
 * date, settle delay, start date, settle date, end date, loan period and the "i-j" FRA month tag.
 * propertyChanged sends each edited field to helper methods that work out the other fields from
 * it, and most of these write their results through TmcViewInputHelper.setValWithoutPropChgEvt.
 * Checks that fail clear the edited field and show an error. Each raw settle or end date is paired
 * with an adjusted date taken from the adjustment method and the work calendar. Market lookups are
 * limited to the bill's currency by the F7 listener that registerListener adds.
 */
package kd.tmc.tm.formplugin.rate;

import java.util.Date;
import java.util.EventObject;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.AdjustMethodEnum;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.helper.business.TradeBusinessHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.fbp.common.util.TermUtils;
import kd.tmc.tm.formplugin.trade.AbstractTradeBillEdit;

/**
 * @desc: 远期利率协议
 */
public class ForwRateAgreeEdit  extends AbstractTradeBillEdit implements BeforeF7SelectListener{

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The parent runs its handling first, so the recalculation below works on values the
        // parent may already have set.
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            // Both inputs feed start date = trade date + settle delay in days, e.g. trade date 1
            // March with delay 2 gives 3 March.
            case "bizdate":
            case "settledelay":
                //当交易日期更改 -> 交易日期+即期天数 = 合约开始日
                setStartDate();
                break;
            case "startdate":
                //当合约开始日变化时
                if (isDate1AfterOrEqualDate2("startdate", "bizdate")){
                    //合约开始日-交易日期=即期天数
                    setSettleDelay();
                    //按FRA重新带出结算日和到期日
                    FRAchange();
                } else{
                    getModel().setValue("startdate",null);
                    this.getView().showErrorNotification(ResManager.loadKDString("远期合约开始日必须大于等于交易日期。", "ForwRateAgreeEdit_0", "tmc-tm-formplugin"));
                }
                break;
            case "settledate":
                // Settle date must fall strictly after the start date and strictly before the end
                // date. An empty date on either side passes, so a partly filled bill can still be
                // edited.
                if (isDate1AfterDate2("settledate","startdate")){
                    if (isDate1AfterDate2("enddate","settledate")){
                        setLoanPeriod(key);
                        setAdjustDate("settledate", "adjustsettledate");
                        setFRA();
                    }else {
                        getModel().setValue("settledate",null);
                        this.getView().showErrorNotification(ResManager.loadKDString("合约贷款到期日必须大于合约结算日期。","ForwRateAgreeEdit_1","tmc-tm-formplugin",new Object[0]));
                    }
                }else {
                    getModel().setValue("settledate",null);
                    this.getView().showErrorNotification(ResManager.loadKDString("合约结算日期必须大于远期合约开始日。","ForwRateAgreeEdit_2","tmc-tm-formplugin",new Object[0]));
                }
                break;
            case "enddate":
                // Only the settle date is checked here, because setting the settle date already
                // placed it after the start date.
                if (isDate1AfterDate2("enddate","settledate")){
                    setLoanPeriod(key);
                    setAdjustDate("enddate", "adjustenddate");
                    setFRA();
                }else {
                    getModel().setValue("enddate",null);
                    this.getView().showErrorNotification(ResManager.loadKDString("合约贷款到期日必须大于合约结算日期。","ForwRateAgreeEdit_1","tmc-tm-formplugin",new Object[0]));
                }
                break;
            case "loanperiod":
                //合约结算日 + 贷款期限 = 合约贷款到期日
                loanPeriod_ChangeEvent();
                setFRA();
                break;
            case "dateadjustmethod":
            // The adjustment rule or calendar changed, so only the adjusted dates are worked out
            // again. The raw settle and end dates stay as they are.
            case "workcalendar":
                setAdjustDate("settledate", "adjustsettledate");
                setAdjustDate("enddate", "adjustenddate");
                break;
            case "fra":
                //FRA变化时带出结算日、贷款期限和到期日
                FRAchange();
                break;
            case "currency":
                // The old market is cleared first because it may belong to the previous currency.
                // The market and work calendar are then set up again from the new currency.
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "market", null);
                TradeBusinessHelper.initMarketValue(this.getModel(), this.getView(), "market", "currency");
                TradeBusinessHelper.initWorkCalendar(this.getModel(), this.getView(), "currency", "workcalendar");
                break;
            case "amount":
                // The residual amount follows the amount on every edit.
                this.getModel().setValue("bizrestamt",this.getModel().getValue("amount"));
                break;

        }
    }

    protected void loanPeriod_ChangeEvent() {
        // An empty period does nothing. A period that fails TermUtils.isRightFormat is cleared. A
        // valid period with a settle date gives end date = settle date + period, adjusted
        // afterwards. With no settle date the period is kept and the end date is left alone.
        String loadPeriod = (String) this.getModel().getValue("loanperiod");
        if (EmptyUtil.isEmpty(loadPeriod)) {
            return;
        }
        if (TermUtils.isRightFormat(this.getModel(), this.getView(), loadPeriod)) {
            Date settledate = (Date)this.getModel().getValue("settledate");
            if (EmptyUtil.isNoEmpty(settledate)) {
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "enddate", TermUtils.getDateByBaseDate4ymd(loadPeriod, settledate));
                this.setAdjustDate("enddate", "adjustenddate");
            }
        } else {
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "loanperiod", null);
        }
    }

    // 判断时间1是否在时间2之后：时间为空，则返回true，避免空指针
    private boolean isDate1AfterDate2(String dateProp1, String dateProp2) {
        Date date1 = (Date) getModel().getValue(dateProp1);
        Date date2 = (Date) getModel().getValue(dateProp2);
        if(EmptyUtil.isAnyoneEmpty(date1, date2)) {
            return true;
        }
        return date1.after(date2);
    }

    private boolean isDate1AfterOrEqualDate2(String dateProp1, String dateProp2) {
        // Like isDate1AfterDate2, but equal dates also pass, so a start date equal to the trade
        // date is allowed.
        Date date1 = (Date) getModel().getValue(dateProp1);
        Date date2 = (Date) getModel().getValue(dateProp2);
        if(EmptyUtil.isAnyoneEmpty(date1, date2)) {
            return true;
        }
        return !date1.before(date2);
    }

    protected void setLoanPeriod(String changeDateProp) {
        // The period is the year, month and day difference from settle date to end date. If either
        // date is missing, the old period is kept.
        Date settleDate = (Date) getModel().getValue("settledate");
        Date endDate = (Date) getModel().getValue("enddate");
        if (!EmptyUtil.isAnyoneEmpty(settleDate, endDate)) {
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(),"loanperiod",
                    TcDateUtils.getDiffYMD(settleDate, endDate));
        }
    }

    //由开始日、结算日和到期日算出FRA（i-j），相差不是整月时清空并锁定FRA
    public void setFRA() {
        if (EmptyUtil.isAnyoneEmpty(getModel().getValue("startdate"),getModel().getValue("settledate"),getModel().getValue("enddate"))){
            return;
        }
        //开始日到结算日、到期日的月数
        int settleMonths = getDiffMonth("startdate","settledate");
        int endMonths = getDiffMonth("startdate", "enddate");
        // Minus one means a gap that is not a whole number of months. The tag is then cleared and
        // locked so it cannot contradict the dates. For example, start 15 Jan, settle 15 Apr and
        // end 15 Oct give "3-9" and leave the tag enabled.
        if (settleMonths == -1 || endMonths == -1){
            getView().setEnable(false,"fra");
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(),getModel(),"fra",null);
        }else {
            getView().setEnable(true,"fra");
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(),getModel(),"fra",String.format("%d-%d",settleMonths,endMonths));
        }
    }

    public int getDiffMonth(String start,String end){
        // Takes the month count from TcDateUtils, adds that many months back onto the start date
        // and accepts the count only if the result is the same day as the end. For example, start
        // 15 Jan and end 20 Apr with a count of 3 gives 15 Apr, which is not 20 Apr, so the result
        // is minus one.
        Date enddate = (Date)getModel().getValue(end);
        Date startdate = (Date)getModel().getValue(start);
        int diffMonth = TcDateUtils.getDiffMonth(startdate, enddate);
        Date diffDate = TcDateUtils.getNextMonth(startdate, diffMonth);
        if (TcDateUtils.isSameDay(enddate, diffDate)){
            return diffMonth;
        }else {
            return -1;
        }
    }

    public void setSettleDelay(){
        // The delay is the number of days from trade date to start date and is written only when
        // both dates are present.
        Date bizdate = (Date)getModel().getValue("bizdate");
        Date startdate = (Date)getModel().getValue("startdate");
        if (EmptyUtil.isNoEmpty(bizdate) && EmptyUtil.isNoEmpty(startdate)){
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(),getModel(),"settledelay",
                    TcDateUtils.getDiffDays(bizdate,startdate));
        }
    }
    public void setStartDate(){
        Date bizdate = (Date)getModel().getValue("bizdate");
        if (EmptyUtil.isNoEmpty(bizdate)){
            // A missing delay counts as zero days, so the start date is set to the trade date
            // itself.
            int settledelay = 0;
            if (getModel().getValue("settledelay") != null) {
                settledelay = (Integer)getModel().getValue("settledelay");
            }
            getModel().setValue("startdate",TcDateUtils.getNextDay(bizdate,settledelay));
        }
    }

    public void FRAchange() {
        String FRA = (String) getModel().getValue("fra");
        if(EmptyUtil.isEmpty(FRA)) {
            return;
        }
        // The whole value must be digits, a hyphen, then digits, e.g. "3-9". Spaces, signs or any
        // other text do not match.
        String pattern = "^(\\d+)-(\\d+)$";
        Pattern compiled = Pattern.compile(pattern);
        // 创建一个Matcher对象
        Matcher matcher = compiled.matcher(FRA);
        if (matcher.find()) {
            int startMonth = Integer.parseInt(matcher.group(1));
            int endMonth = Integer.parseInt(matcher.group(2));
            // Equal or reversed bounds such as "6-6" or "9-3" are rejected, because the loan
            // period would be zero or negative.
            if (startMonth >= endMonth) {
                //清空字段重新输入
                getModel().setValue("fra",null);
                getView().showErrorNotification(ResManager.loadKDString("FRA后面的数值需要大于前面的数值。","ForwRateAgreeEdit_3", "tmc-tm-formplugin",new Object[0]));
            } else{
                // 合约贷款期限
                int loanPeriod = endMonth - startMonth;
                //设置结算日期（开始日期+i个月）
                setSettleDate(startMonth);
                //调整结算日期
                setAdjustDate("settledate", "adjustsettledate");
                //合约贷款期限
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "loanperiod", loanPeriod + "m");
                //设置结束日期（j-i个月+结算日期）
                setEndDate(loanPeriod);
                //调整结束日期
                setAdjustDate("enddate", "adjustenddate");
            }
        }else {
            getModel().setValue("fra",null);
            getView().showErrorNotification(ResManager.loadKDString("FRA的数据需满足i-j的格式。","ForwRateAgreeEdit_4", "tmc-tm-formplugin",new Object[0]));
        }
    }

    public void setSettleDate(int period) {
        //开始时间
        Date startdate = (Date) getModel().getValue("startdate");
        // Without a start date there is nothing to count from, so the settle date is left
        // unchanged.
        if(EmptyUtil.isEmpty(startdate)) {
            return;
        }
        //开始日期 + 间隔月数
        TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "settledate", TcDateUtils.getNextMonth(startdate, period));
    }

    public void setAdjustDate(String dateProp, String adjDateProp) {
        // Nothing is written unless both the date and the method are present. Enum valueOf throws
        // IllegalArgumentException if the stored method text matches no AdjustMethodEnum constant
        // name.
        String dateAdjMethod = (String)getModel().getValue("dateadjustmethod");
        Date date = (Date)getModel().getValue(dateProp);
        if (EmptyUtil.isAnyoneEmpty(date, dateAdjMethod)) {
            return;
        }
        AdjustMethodEnum adjustmethod = AdjustMethodEnum.valueOf(dateAdjMethod);
        // Any method other than no_adjust moves the date, with its time removed, against the
        // selected work calendars. no_adjust copies the raw date unchanged.
        if (!adjustmethod.equals(AdjustMethodEnum.no_adjust)) {
            DynamicObjectCollection workCalendars = (DynamicObjectCollection)getModel().getValue("workcalendar");
            Date adjDate = TradeBusinessHelper.callAdjustSettleDate(workCalendars, TcDateUtils.truncateDate(date), adjustmethod);
            TmcViewInputHelper.setValWithoutDataChanged(getModel(), adjDateProp, adjDate);
        } else {
            TmcViewInputHelper.setValWithoutDataChanged(getModel(), adjDateProp, date);
        }
    }

    public void setEndDate(int loanPeriod) {
        // The end date is counted in months from the settle date, not from the start date. Without
        // a settle date nothing is written.
        Date settledate = (Date) getModel().getValue("settledate");
        if(EmptyUtil.isEmpty(settledate)) {
            return;
        }
        TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "enddate", TcDateUtils.getNextMonth(settledate, loanPeriod));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent arg) {
        String fieldKey = arg.getProperty().getName();
        // Only the market lookup is filtered. With no currency chosen, the list opens without this
        // filter.
        if (StringUtils.equals(fieldKey, "market")) {
            DynamicObject currency = (DynamicObject)getModel().getValue("currency");
            if (EmptyUtil.isNoEmpty(currency)) {
                QFilter qFilter = new QFilter("currency.id", "=", currency.getPkValue());
                ListShowParameter showParameter = (ListShowParameter)arg.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter(qFilter);
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // New bills start with the residual amount equal to the amount before the data is bound.
        // Existing bills keep their stored value.
        if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW)) {
            getModel().setValue("bizrestamt",this.getModel().getValue("amount"));
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration beforeF7Select is never called for the market field, and the
        // currency filter would not apply.
        BasedataEdit market = this.getView().getControl("market");
        market.addBeforeF7SelectListener(this);
    }
}
