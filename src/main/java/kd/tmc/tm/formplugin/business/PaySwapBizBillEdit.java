/*
 * Drives the edit form for an interest-payment or principal-payment business bill raised against a
 * rate swap trade bill, including both rate and currency swaps. When the form binds, it reloads
 * the trade bill and limits the business date to the trade's life. On a new bill it fills one pay
 * row and one receive row in the detail entry from the due cash flows, and sets the rate, period,
 * amount and close-out fields. On an existing bill it rebuilds the detail rows from the stored
 * cash flow ids. Field edits then flow through propertyChanged into amounts, close-out P&L and its
 * base-currency value.
 */
package kd.tmc.tm.formplugin.business;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.field.DateEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.bean.tc.FreqPeriodListBean;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BasisEnum;
import kd.tmc.fbp.common.enums.PayFrequeEnum;
import kd.tmc.fbp.common.helper.MarketDataHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.helper.business.TradeBusinessHelper;
import kd.tmc.fbp.common.helper.service.MarketDataServiceHelper;
import kd.tmc.fbp.common.model.ForexQuoteInfo;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.tm.common.enums.BizOperateEnum;
import kd.tmc.tm.common.enums.CashFlowTypeEnum;
import kd.tmc.tm.common.enums.ConfigPayTypeEnum;
import kd.tmc.tm.common.enums.RateSwapsPayTypeEnum;
import kd.tmc.tm.common.enums.RateTypeEnum;
import kd.tmc.tm.common.enums.SwapTypeEnum;
import kd.tmc.tm.common.helper.PlHelper;
import kd.tmc.tm.common.helper.RateSwapHelper;

/**
 * @description: 利率掉期业务单编辑页
 */
public class PaySwapBizBillEdit extends BizBillEdit {

    private static final Log logger = LogFactory.getLog(PaySwapBizBillEdit.class);

    // 定义交易单所需字段（逗号分隔）

    private static final String TRADEBILL_RATESWAP_PROPS = "org,pricerule,rateswaptype,startdate,adjustedenddate,currency,amount"
            + "," + "refindex,ratemargin,payworkcalendar,basis,ratetype,market,payfrequency," + "paytype,valuedate"
            + ",firstpaycopdate,penupaycopdate," + "stub,stubtype,dateadjustmethod,enddate," + "paydatetype,"
            + "discount," + "reccurrency,recamount,recrefindex,recratemargin,recworkcalendar,recbasis,recratetype,"
            + "recmarket,protecttype,recpayfrequency,recpaytype,recvaluedate,recfirstpaycopdate,recpenupaycopdate"
            + "," + "recstub,recstubtype,recdateadjustmethod,recpaydatetype, recdiscount";

    /**
     * Runs only when the source entity is tm_rateswap. It loads the trade bill, builds the detail
     * rows for the chosen operation, and adjusts which controls are shown and editable. It also
     * limits the business date and sets up the P&L controls. The bill is marked unchanged at the
     * end.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // Any other source type skips the whole setup and only clears the changed flag.
        String srcEntityType = this.getSrcEntityType();
        if ("tm_rateswap".equals(srcEntityType)) {
            // 获取当前业务单源头交易单
            DynamicObject tradebill = (DynamicObject) this.getModel().getValue("tradebill");
            // 按所需字段重新加载交易单
            tradebill = TmcDataServiceHelper.loadSingle("tm_rateswap", TRADEBILL_RATESWAP_PROPS,
                    new QFilter[] {new QFilter("id", "=", tradebill.getLong("id"))});
            // Done first for every operation so the entry is set up before the interest or
            // principal logic fills it.
            this.initBizEntry_RateSwap(tradebill);

            String op = (String) this.getModel().getValue("operate");
            //利息支付业务处理
            if (BizOperateEnum.interestpay.getValue().equals(op)) {
                // setControlVisible_InterestPay reads cashflow_pay and cashflow_rec, so it must
                // run after initInterestPay_RateSwap has set them on a new bill.
                this.initInterestPay_RateSwap(tradebill);
                setControlVisible_InterestPay(tradebill);
                // 利率掉期时平仓币种不可编辑
                if (SwapTypeEnum.rate.getValue().equals(tradebill.getString("rateswaptype"))) {
                    // For a rate swap, initInterestPay_RateSwap has already set plcurrency to the
                    // receive currency, so the field is locked to that value.
                    this.getView().setEnable(false, "plcurrency");
                }
            }
            //本金支付业务处理
            if (BizOperateEnum.capitalpay.getValue().equals(op)) {
                // Principal payment has no rate or period fields, so the lines below hide them
                // together with settleamount.
                this.initCapitalPay_RateSwap(tradebill);

                // 不可见平仓收益的定息信息
                this.getView().setVisible(false, "period_pay", "period_rec", "totalrate_pay", "totalrate_rec",
                        "settleamount");
                // Entry rows 0 and 1 are the pay and receive rows that createEntryDetail or
                // loadEntryDetail build, so both amounts become read-only for a principal payment.
                this.getView().setEnable(false, 0, "bizamt_detail");
                this.getView().setEnable(false, 1, "bizamt_detail");

            }
            // 限定业务日期范围
            this.setControlBizDate_Swap(tradebill);

            // Comes last so the P&L controls see the plcurrency and amounts set above.
            this.initControl_PL();
        }

        // Without this, the values written during setup would mark the new or reopened bill as
        // modified before the user edits anything.
        this.getModel().setDataChanged(false);
    }

    /**
     * Limits bizdate to the range from the trade's start date to its adjusted end date. This
     * matches the check that clears the default business date on a new bill.
     */
    private void setControlBizDate_Swap(DynamicObject tradebill) {
        DateEdit edit = (DateEdit) this.getView().getControl("bizdate");
        edit.setMinDate(tradebill.getDate("startdate"));
        edit.setMaxDate(tradebill.getDate("adjustedenddate"));
    }

    /**
     * On a new bill it defaults the dates and currency, fills the entry with interest flows and
     * their total rates, then sets the rate-swap net amount and P&L. On an existing bill it only
     * rebuilds the entry from stored ids.
     */
    private void initInterestPay_RateSwap(DynamicObject tradebill) {
        if (OperationStatus.ADDNEW.getValue() == this.getView().getFormShowParameter().getStatus().getValue()) {
            // 业务日
            Date curDate = TcDateUtils.getCurrentDate();
            // If today falls outside the start date to adjusted end date range, bizdate stays
            // empty, since the date control would not accept it anyway.
            if (curDate.before(tradebill.getDate("startdate")) || curDate.after(tradebill.getDate("adjustedenddate"))) {
                this.getModel().setValue("bizdate", null);
            } else {
                this.getModel().setValue("bizdate", curDate);
            }
            // 平仓币种
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "plcurrency",
                    tradebill.get("reccurrency"));

            // 获取现金流Mapdata
            Map<String, Object> data = RateSwapHelper.getCashFlowToInterestPay(tradebill.getLong("id"));
            // true asks createEntryDetail to also work out period_pay/period_rec and
            // totalrate_pay/totalrate_rec from the reset rows.
            this.createEntryDetail(data, true, tradebill);

            // 根据现金流的买入卖出计算平仓结果
            boolean isRate = SwapTypeEnum.rate.getValue().equals(tradebill.getString("rateswaptype"));
            // The net amount is set only for a rate swap with both legs due. Example: buy cfamount
            // -1000 and sell cfamount 1200 gives |1200| - |1000| = 200.
            if (isRate && !EmptyUtil.isAnyoneEmpty(data.get("buy"), data.get("sell"))) {
                // 业务金额
                BigDecimal buyAmt = ((DynamicObject) data.get("buy")).getBigDecimal("cfamount");
                BigDecimal sellAmt = ((DynamicObject) data.get("sell")).getBigDecimal("cfamount");
                this.getModel().setValue("settleamount", sellAmt.abs().subtract(buyAmt.abs()));
            }

            // Runs after the entry and settleamount are set, because the P&L helpers read the
            // whole data entity.
            this.initPlInfo();
            this.setBaseInfo_PL(tradebill);
        } else {
            // 加载分录信息
            this.loadEntryDetail();
        }
    }

    /**
     * Does the same as initInterestPay_RateSwap but uses the principal cash flows. It computes no
     * rates or settleamount, leaving P&L to initPlInfo.
     */
    private void initCapitalPay_RateSwap(DynamicObject tradebill) {
        if (OperationStatus.ADDNEW.getValue() == this.getView().getFormShowParameter().getStatus().getValue()) {
            // 业务日
            Date curDate = TcDateUtils.getCurrentDate();
            if (curDate.before(tradebill.getDate("startdate")) || curDate.after(tradebill.getDate("adjustedenddate"))) {
                this.getModel().setValue("bizdate", null);
            } else {
                this.getModel().setValue("bizdate", curDate);
            }
            // 获取现金流data
            Map<String, Object> data = RateSwapHelper.getCashFlowToCapitalPay(tradebill.getLong("id"));
            // 平仓币种
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "plcurrency",
                    tradebill.get("reccurrency"));

            // false skips the period and total-rate work, since principal flows carry no interest
            // reset rows that matter here.
            this.createEntryDetail(data, false, tradebill);

            this.initPlInfo();
            this.setBaseInfo_PL(tradebill);
        } else {
            // 加载分录信息
            this.loadEntryDetail();
        }
    }

    /**
     * @description 创建分录数据
     * @param data 业务单所对应的现金流data
     * @param isInterestPay 业务操作：利息支付
     * @param tradebill 交易单
     */
    private void createEntryDetail(Map<String, Object> data, boolean isInterestPay, DynamicObject tradebill) {
        // Clears any old rows so the pay row, if present, is always row 0 and the receive row
        // follows it. setAmtByTotalRate and beforeBindData rely on that order.
        this.getModel().deleteEntryData("entrydetail");
        // 付
        if (EmptyUtil.isNoEmpty(data.get("buy"))) {
            // The pay leg uses the buy cash flow. Its amount is shown as a positive value whatever
            // the sign of cfamount.
            int rowIndex = this.getModel().createNewEntryRow("entrydetail");
            DynamicObject cashflow = (DynamicObject) data.get("buy");
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "cashflow_pay",
                    cashflow.getLong("id"));
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "direct_detail", "pay",
                    rowIndex);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "currency_detail",
                    cashflow.get("cfcurrency"), rowIndex);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "bizamt_detail",
                    cashflow.getBigDecimal("cfamount").abs(), rowIndex);

            // 平仓总利率
            if (isInterestPay) {
                // Period is the sum of the reset rows' period days. useRate starts at 1 so that
                // floating rows can be compounded as growth factors.
                int period = 0;
                boolean isFloat = CashFlowTypeEnum.floatrate.getValue().equals(cashflow.getString("cftype"));
                // 利率默认为1
                BigDecimal useRate = BigDecimal.ONE;
                DynamicObjectCollection resetRows = cashflow.getDynamicObjectCollection("entrys");
                // 仅一条重置行时直接取其利率和周期
                if (resetRows.size() == 1) {
                    useRate = resetRows.get(0).getBigDecimal("cfuserate");
                    period = resetRows.get(0).getInt("cfperioddays");
                } else {
                    // 构建起息日list
                    FreqPeriodListBean freqPeriodList = RateSwapHelper.createFreqPeriodList(tradebill, true);
                    // freqPeriodList may be null. Both getBaseBasis calls then get a null
                    // frequency, and the final conversion falls back to a plain day-count
                    // annualisation.
                    PayFrequeEnum freq = freqPeriodList != null ? freqPeriodList.getFreqEnum() : null;
                    for (DynamicObject resetRow : resetRows) {
                        // 累计周期
                        period += resetRow.getInt("cfperioddays");
                        // 重置浮动利率
                        if (isFloat) {
                            // 结果利率 = 结果利率 * (1 + 利率/100 * 计息基准值）
                            BigDecimal baseBasis = TradeBusinessHelper.getBaseBasis(
                                    (Date) resetRow.get("cfadjstartdate"),
                                    (Date) resetRow.get("cfadjenddate"),
                                    BasisEnum.getEnum(tradebill.getString("basis")),
                                    tradebill.getDynamicObjectCollection("payworkcalendar").toArray(new DynamicObject[0]),
                                    null, freq, freqPeriodList);
                            // Compounds each floating period. Example: rates 2 and 3 with year
                            // fractions 0.25 each give 1 × (1 + 0.02 × 0.25) × (1 + 0.03 × 0.25) =
                            // 1.005 × 1.0075 = 1.0125375. A fixed-type row simply replaces
                            // useRate, so the last row's rate wins.
                            useRate =
                                    useRate.multiply(BigDecimal.ONE.add(resetRow.getBigDecimal("cfuserate")
                                            .divide(Constants.ONE_HUNDRED, 10, BigDecimal.ROUND_HALF_UP)
                                            .multiply(baseBasis)));
                            logger.info("buycasflow resetrow 开始日期{}，结束日期{}, 计息基准值:{}",
                                    (Date) resetRow.get("cfadjstartdate"),
                                    (Date) resetRow.get("cfadjenddate"), baseBasis);
                        } else {
                            // 重置非浮动利率重新赋值
                            useRate = resetRow.getBigDecimal("cfuserate");
                        }
                    }
                    // 浮动利率重置最终带符号利率 百分数
                    if (isFloat) {
                        // With a frequency list, the compounded growth over the whole start-to-end
                        // span is divided by that span's year fraction. Example: (1.0125375 - 1) /
                        // 0.5 = 0.025075, which becomes 2.5075 after the ×100 below.
                        if (freqPeriodList != null) {
                            // (结果利率-1）* 基准计息天数/ 实际计息天数）
                            Date adjStartdate = (Date) resetRows.get(0).get("cfadjstartdate");
                            Date adjEndate =
                                    (Date) resetRows.get(resetRows.size() - 1).get("cfadjenddate");

                            BigDecimal baseBasis = TradeBusinessHelper.getBaseBasis(adjStartdate, adjEndate,
                                    BasisEnum.getEnum(tradebill.getString("basis")),
                                    tradebill.getDynamicObjectCollection("payworkcalendar").toArray(new DynamicObject[0]),
                                    null, freq, freqPeriodList);
                            logger.info("buycasflow 开始日期{}，结束日期{}, 计息基准值:{}", adjStartdate, adjEndate, baseBasis);
                            // Removes the starting 1 so that only the accumulated interest factor
                            // is left before annualising.
                            useRate = useRate.subtract(BigDecimal.ONE);
                            useRate = useRate.multiply(BigDecimal.ONE.divide(baseBasis, 10, BigDecimal.ROUND_HALF_UP));
                        } else {
                            // Without a frequency list, the growth is annualised by days in the
                            // year over summed period days. Example: if the basis gives 360 and
                            // period = 182, then 0.0125375 × 360 / 182 ≈ 0.0248, which is about
                            // 2.48 after ×100. period comes only from the reset rows, so it
                            // decides the divisor here.
                            useRate = useRate.subtract(BigDecimal.ONE);
                            // 按年计息天数折算为年化利率
                            int days = TradeBusinessHelper.getBasis_YearDay(0,
                                    BasisEnum.getEnum(tradebill.getString("basis")));
                            useRate = useRate.multiply(new BigDecimal(days)).divide(new BigDecimal(period), 10,
                                    BigDecimal.ROUND_HALF_UP);
                        }
                        // 切换为百分比数值需要*100
                        useRate = useRate.multiply(Constants.ONE_HUNDRED);
                    }
                }
                // Written without the usual setValue path, so that setting these does not
                // immediately recompute the row amount through setAmtByTotalRate.
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "period_pay", period);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "totalrate_pay", useRate);
            }
            // bizamt1 goes through setValue, so propertyChanged recomputes settleamount and plamt
            // for a rate swap, or plamt for a currency swap.
            this.getModel().setValue("bizamt1", cashflow.getBigDecimal("cfamount").abs());
            // The receive block below sets these two fields again, so when both legs exist its pay
            // date and currency are the ones kept.
            this.getModel().setValue("plsettledate", cashflow.get("cfpaydate"));
            this.getModel().setValue("settlecurrency", cashflow.get("cfcurrency"));
        }

        // 收
        if (EmptyUtil.isNoEmpty(data.get("sell"))) {
            // Mirrors the pay block for the sell cash flow. It uses the receive-side basis, work
            // calendar and frequency list (createFreqPeriodList with false), and ends by writing
            // period_rec, totalrate_rec and bizamt2.
            int rowIndex = this.getModel().createNewEntryRow("entrydetail");
            DynamicObject cashflow = (DynamicObject) data.get("sell");
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "cashflow_rec",
                    cashflow.getLong("id"));
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "direct_detail", "rec",
                    rowIndex);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "currency_detail",
                    cashflow.get("cfcurrency"), rowIndex);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "bizamt_detail",
                    cashflow.getBigDecimal("cfamount").abs(), rowIndex);
            // 平仓总利率
            if (isInterestPay) {
                int period = 0;
                // Same compounding and annualising as the pay leg. Example: a single reset row
                // with rate 3.1 and 92 days gives totalrate_rec 3.1 and period_rec 92 directly.
                boolean isFloat = CashFlowTypeEnum.floatrate.getValue().equals(cashflow.getString("cftype"));
                // 利率默认为1
                BigDecimal useRate = BigDecimal.ONE;
                DynamicObjectCollection resetRows = cashflow.getDynamicObjectCollection("entrys");
                // 仅一条重置行时直接取其利率和周期
                if (resetRows.size() == 1) {
                    useRate = resetRows.get(0).getBigDecimal("cfuserate");
                    period = resetRows.get(0).getInt("cfperioddays");
                } else {
                    // 构建起息日list
                    FreqPeriodListBean freqPeriodList = RateSwapHelper.createFreqPeriodList(tradebill, false);
                    PayFrequeEnum freq = freqPeriodList != null ? freqPeriodList.getFreqEnum() : null;
                    for (DynamicObject resetRow : resetRows) {
                        // 累计周期
                        period += resetRow.getInt("cfperioddays");
                        // 重置浮动利率
                        if (isFloat) {
                            // 结果利率 = 结果利率 * (1 + 利率/100 * 计息基准值）
                            BigDecimal baseBasis = TradeBusinessHelper.getBaseBasis(
                                    (Date) resetRow.get("cfadjstartdate"),
                                    (Date) resetRow.get("cfadjenddate"),
                                    BasisEnum.getEnum(tradebill.getString("recbasis")),
                                    tradebill.getDynamicObjectCollection("recworkcalendar").toArray(new DynamicObject[0]),
                                    null, freq, freqPeriodList);
                            // Uses recbasis and recworkcalendar for the year fraction, so the two
                            // legs can use different day-count rules.
                            useRate =
                                    useRate.multiply(BigDecimal.ONE.add(resetRow.getBigDecimal("cfuserate")
                                            .divide(Constants.ONE_HUNDRED, 10, BigDecimal.ROUND_HALF_UP)
                                            .multiply(baseBasis)));
                            logger.info("sellcashflow resetrow 开始日期{}，结束日期{}, 计息基准值:{}",
                                    (Date) resetRow.get("cfadjstartdate"),
                                    (Date) resetRow.get("cfadjenddate"), baseBasis);
                        } else {
                            // 重置非浮动利率重新赋值
                            useRate = resetRow.getBigDecimal("cfuserate");
                        }
                    }
                    // 浮动利率重置最终带符号利率 百分数
                    if (isFloat) {
                        if (freqPeriodList != null) {
                            // (结果利率-1）* 基准计息天数/ 实际计息天数）
                            Date adjStartdate = (Date) resetRows.get(0).get("cfadjstartdate");
                            Date adjEndate =
                                    (Date) resetRows.get(resetRows.size() - 1).get("cfadjenddate");
                            BigDecimal baseBasis = TradeBusinessHelper.getBaseBasis(adjStartdate, adjEndate,
                                    BasisEnum.getEnum(tradebill.getString("recbasis")), tradebill
                                            .getDynamicObjectCollection("recworkcalendar").toArray(new DynamicObject[0]),
                                    null, freq, freqPeriodList);
                            // Subtracted before the log line here, unlike the pay leg, but the
                            // value is the same: (growth - 1) / span year fraction.
                            useRate = useRate.subtract(BigDecimal.ONE);
                            logger.info("sellcasflow 开始日期{}，结束日期{}, 计息基准值:{}", adjStartdate, adjEndate, baseBasis);
                            useRate = useRate.multiply(BigDecimal.ONE.divide(baseBasis, 10, BigDecimal.ROUND_HALF_UP));
                        } else {
                            useRate = useRate.subtract(BigDecimal.ONE);
                            // 按年计息天数折算为年化利率
                            int days = TradeBusinessHelper.getBasis_YearDay(0,
                                    BasisEnum.getEnum(tradebill.getString("recbasis")));
                            useRate = useRate.multiply(new BigDecimal(days)).divide(new BigDecimal(period), 10,
                                    BigDecimal.ROUND_HALF_UP);
                        }
                        // 切换为百分比数值需要*100
                        useRate = useRate.multiply(Constants.ONE_HUNDRED);
                    }
                }
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "period_rec", period);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "totalrate_rec", useRate);
            }
            // Triggers the same bizamt chain as bizamt1. When both rows exist, settleamount and
            // plamt are therefore recomputed once per leg.
            this.getModel().setValue("bizamt2", cashflow.getBigDecimal("cfamount").abs());
            this.getModel().setValue("plsettledate", cashflow.get("cfpaydate"));
            this.getModel().setValue("settlecurrency", cashflow.get("cfcurrency"));
        }
    }

    /**
     * Sets interest-payment visibility. Each side's rate and period are shown only if that side
     * has a cash flow. Exchange-rate fields are shown only for a currency swap. settleamount is
     * shown only for a rate swap with both legs.
     */
    private void setControlVisible_InterestPay(DynamicObject tradebill) {
        boolean isPay = EmptyUtil.isNoEmpty(this.getModel().getValue("cashflow_pay"));
        boolean isRec = EmptyUtil.isNoEmpty(this.getModel().getValue("cashflow_rec"));
        this.getView().setVisible(isPay, "totalrate_pay", "period_pay");
        this.getView().setVisible(isRec, "totalrate_rec", "period_rec");

        // 利率掉期：平盘结果
        boolean isRate = SwapTypeEnum.rate.getValue().equals(tradebill.getString("rateswaptype"));
        // A rate swap closes in a single currency, so the executed rate and quote type are hidden.
        this.getView().setVisible(!isRate, "execexrate", "fxquotetype");
        this.getView().setVisible(isRate && isPay && isRec, "settleamount");
        // 利率类型为固定利率，则不可编辑
        boolean isPayFixRate = RateTypeEnum.rate_fixed.getValue().equals(tradebill.getString("ratetype"));
        boolean isRecFixRate = RateTypeEnum.rate_fixed.getValue().equals(tradebill.getString("recratetype"));
        // A fixed-rate leg keeps the total rate worked out from its reset rows. Only floating legs
        // let the user override it.
        this.getView().setEnable(!isPayFixRate, "totalrate_pay");
        this.getView().setEnable(!isRecFixRate, "totalrate_rec");

        // settleamount is always derived, either from the flows or from bizamt1/bizamt2 in
        // propertyChanged, so it is never edited directly.
        this.getView().setEnable(Boolean.FALSE, "settleamount");

        // With no close-out currency there is nothing to compare, so the exchange-rate fields keep
        // the visibility set above.
        DynamicObject plCurrency = (DynamicObject) this.getModel().getValue("plcurrency");
        if (EmptyUtil.isEmpty(plCurrency)) {
            return;
        }
        // 平仓币种与单边现金流币种相同则不展示执行汇率
        if (isPay && !isRec && plCurrency.getLong("id") == tradebill.getDynamicObject("currency").getLong("id")
                || !isPay && isRec && plCurrency
                        .getLong("id") == tradebill.getDynamicObject("reccurrency").getLong("id")) {
            this.getView().setVisible(false, "execexrate", "fxquotetype");
        }

    }

    /**
     * @description 加载分录数据
     */
    private void loadEntryDetail() {
        // beginInit and endInit bracket the rebuild, so the row values written here do not start
        // the bizamt_detail chain in propertyChanged.
        this.getModel().beginInit();

        Long cashflow_pay = (Long) this.getModel().getValue("cashflow_pay");
        Long cashflow_rec = (Long) this.getModel().getValue("cashflow_rec");
        // Detail rows are rebuilt from the stored ids each time rather than kept. Pay is again
        // added before receive, which keeps the row-0/row-1 order.
        this.getModel().deleteEntryData("entrydetail");

        if (EmptyUtil.isNoEmpty(cashflow_pay)) {
            DynamicObject cashflow = TmcDataServiceHelper.loadSingle(cashflow_pay, "tm_cashflow");
            int rowIndex = this.getModel().createNewEntryRow("entrydetail");
            this.getModel().setValue("direct_detail", "pay", rowIndex);
            this.getModel().setValue("currency_detail", cashflow.get("cfcurrency"), rowIndex);
            // The row amount comes from the saved bizamt1, not from the cash flow, so a
            // user-edited amount survives reopening.
            this.getModel().setValue("bizamt_detail", this.getModel().getValue("bizamt1"), rowIndex);
        }

        if (EmptyUtil.isNoEmpty(cashflow_rec)) {
            DynamicObject cashflow = TmcDataServiceHelper.loadSingle(cashflow_rec, "tm_cashflow");
            int rowIndex = this.getModel().createNewEntryRow("entrydetail");
            this.getModel().setValue("direct_detail", "rec", rowIndex);
            this.getModel().setValue("currency_detail", cashflow.get("cfcurrency"), rowIndex);
            this.getModel().setValue("bizamt_detail", this.getModel().getValue("bizamt2"), rowIndex);
        }

        // Ends the init scope opened above. Without it the model would stay in init mode for later
        // edits.
        this.getModel().endInit();
    }

    /**
     * Selects the first card of entrybiz after binding so that a card is active when the form
     * opens.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        /* 默认选中第一个卡片 */
        CardEntry grid = (CardEntry) this.getView().getControl("entrybiz");
        grid.selectCard(0);
    }

    /**
     * @description 初始化平仓盈亏信息
     */
    private void initPlInfo() {
        // The trade bill here is the one on the model, which is not the partial reload from
        // beforeBindData. For a currency swap needing a quote, it is reloaded in full below.
        DynamicObject tradebill = (DynamicObject) this.getModel().getValue("tradebill"); // 交易单
        String swapType = tradebill.getString("rateswaptype"); // 掉期交易方式
        Long cashflow_pay = (Long) this.getModel().getValue("cashflow_pay");
        Long cashflow_rec = (Long) this.getModel().getValue("cashflow_rec");

        //利率掉期：按业务金额计算平仓结果
        if (SwapTypeEnum.rate.getValue().equals(swapType)) {
            // For a rate swap, P&L comes straight from the current data entity with no market
            // data.
            this.getModel()
                    .setValue("plamt", PlHelper.calPlAmt_Rate_RateSwapForBusinessBill(this.getModel().getDataEntity()));
        }

        //货币掉期：行情
        if (SwapTypeEnum.currency.getValue().equals(swapType)) {
            boolean isPay = EmptyUtil.isNoEmpty(cashflow_pay);
            boolean isRec = EmptyUtil.isNoEmpty(cashflow_rec);
            DynamicObject plCurrency = (DynamicObject) this.getModel().getValue("plcurrency");
            if (EmptyUtil.isEmpty(plCurrency)) {
                return;
            }
            // The quote lookup is skipped when only the pay leg is due and the close-out currency
            // equals the pay currency. It is also skipped when only the receive leg is due and the
            // close-out currency differs from the pay currency. Every other case fetches a rate.
            if (isPay && !isRec && plCurrency.getLong("id") == tradebill.getDynamicObject("currency").getLong("id")
                    || !isPay && isRec && plCurrency
                            .getLong("id") != tradebill.getDynamicObject("currency").getLong("id")) {
                // 无需取汇率
            } else {
                // Reloaded in full because the minimal trade bill may lack pricerule, or currency
                // numbers, or both.
                tradebill = TmcDataServiceHelper.loadSingle(tradebill.getPkValue(), "tm_rateswap");
                DynamicObject temp = QueryServiceHelper.queryOne("md_pricerule", "forexquote.id,forexquote.issuetime",
                        new QFilter[] {new QFilter("id", "=", tradebill.getDynamicObject("pricerule").getLong("id"))});
                Long fqId = temp.getLong("forexquote.id");
                DynamicObject payCurrency = tradebill.getDynamicObject("currency");
                DynamicObject recCurrency = tradebill.getDynamicObject("reccurrency");
                // The currency pair is built as pay number/receive number, for example USD/CNY.
                // Its quote and date are given by the price rule's forex quote and the bill's
                // bizdate.
                String pair = payCurrency.getString("number") + "/" + recCurrency.getString("number");
                Date bizdate = (Date) this.getModel().getValue("bizdate");
                ForexQuoteInfo fqInfo = MarketDataServiceHelper.getForexQuoteInfo(fqId, pair, bizdate, null);
                String fxquote = fqInfo.getFxquote();
                BigDecimal rate;
                // 取买入汇率or卖出汇率
                if (plCurrency.getString("number").equals(fxquote.split("/")[0])) {
                    // If the close-out currency is the first currency of the returned quote, the
                    // sell price is used. Otherwise the buy price is used. Example: quote USD/CNY
                    // with close-out USD takes the sell price.
                    rate = fqInfo.getSellPrice();
                } else {
                    rate = fqInfo.getBuyPrice();
                }
                // fxquotetype goes through setValue, while execexrate is set without starting its
                // own P&L recalculation, because plamt is computed just below.
                this.getModel().setValue("fxquotetype", fxquote);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "execexrate", rate);
            }

            // P&L is recomputed even when no quote was fetched, using whatever execexrate the bill
            // already holds.
            this.getModel().setValue("plamt",
                    PlHelper.calPlAmt_Currency_RateSwapForBusinessBill(this.getModel().getDataEntity()));
        }
    }

    /**
     * Routes field edits into recalculations that chain through the model. bizamt_detail fills
     * bizamt1 or bizamt2. Those update settleamount and plamt. plamt updates baseplamt. A
     * total-rate change reruns setAmtByTotalRate, which writes bizamt_detail and restarts the
     * chain.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String propName = args.getProperty().getName();
        String op = (String) this.getModel().getValue("operate");
        DynamicObject tradebill = (DynamicObject) this.getModel().getValue("tradebill"); // 交易单
        // Read before the switch, so every change needs the tradebill field to be filled.
        String rateType = tradebill.getString("rateswaptype");
        switch (propName) {
            // 当前修改币种的业务金额
            case "bizamt_detail":
                // 获取当前修改的行
                int rowIndex = args.getChangeSet()[0].getRowIndex();
                // The row's direct_detail decides which header amount it feeds: pay goes to
                // bizamt1 and rec goes to bizamt2.
                String type = (String) this.getModel().getValue("direct_detail", rowIndex);
                if ("pay".equals(type)) {
                    this.getModel().setValue("bizamt1", this.getModel().getValue(propName, rowIndex));
                }
                if ("rec".equals(type)) {
                    this.getModel().setValue("bizamt2", this.getModel().getValue(propName, rowIndex));
                }
                break;
            case "bizamt1":
            case "bizamt2":
                // 利率掉期：平仓结果跟随业务金额
                if (SwapTypeEnum.rate.getValue().equals(rateType)) {
                    DynamicObjectCollection entrys = this.getModel().getEntryEntity("entrydetail");
                    /* 收付两行都存在时计算差额结算金额 */
                    if (entrys.size() == 2) {
                        // Example: bizamt1 1000 and bizamt2 1200 give settleamount 1200 - 1000 =
                        // 200. With a single row, settleamount is left as it was.
                        BigDecimal amt1 = (BigDecimal) this.getModel().getValue("bizamt1");
                        BigDecimal amt2 = (BigDecimal) this.getModel().getValue("bizamt2");
                        this.getModel().setValue("settleamount", amt2.abs().subtract(amt1.abs()));
                    }
                    this.getModel().setValue("plamt",
                            PlHelper.calPlAmt_Rate_RateSwapForBusinessBill(this.getModel().getDataEntity()));

                }
                // 货币掉期：行情
                if (SwapTypeEnum.currency.getValue().equals(rateType)) {
                    this.getModel().setValue("plamt",
                            PlHelper.calPlAmt_Currency_RateSwapForBusinessBill(this.getModel().getDataEntity()));
                }
                break;
            case "settleamount":
                // 利率掉期：平仓结果 = 结算金额
                if (SwapTypeEnum.rate.getValue().equals(rateType)) {
                    // settleamount is a net cash amount in one currency, so a rate swap uses it
                    // directly as P&L. This also runs when bizamt1 or bizamt2 sets settleamount,
                    // after which that branch sets plamt again from PlHelper.
                    this.getModel().setValue("plamt", this.getModel().getValue("settleamount"));
                }
                break;
            case "execexrate":
                // 货币掉期：行情
                if (SwapTypeEnum.currency.getValue().equals(rateType)) {
                    this.getModel().setValue("plamt",
                            PlHelper.calPlAmt_Currency_RateSwapForBusinessBill(this.getModel().getDataEntity()));
                }
                break;
            case "plamt":
            case "baseexrate":
                // The base-currency P&L follows any change to plamt or to the base exchange rate.
                this.getModel().setValue("baseplamt", this.calBaseAmt_PL());
                break;
            case "totalrate_pay":
                // 利息计算:按照总利率计算
                if (BizOperateEnum.interestpay.getValue().equals(op)) {
                    // Only interest payments have total rates that drive amounts. For principal
                    // payments the edit changes nothing else.
                    this.setAmtByTotalRate(true);
                }
                break;
            case "totalrate_rec":
                if (BizOperateEnum.interestpay.getValue().equals(op)) {
                    this.setAmtByTotalRate(false);
                }
                break;
            case "plsettledate":
            case "bizdate":
                // 利息金额
                if (BizOperateEnum.interestpay.getValue().equals(op)) {
                    // Both legs are recomputed because the business and settle dates feed the
                    // discount factors in setAmtByTotalRate.
                    this.setAmtByTotalRate(true);
                    this.setAmtByTotalRate(false);
                }
                // P&L is rebuilt after the dates change, since a currency swap quote depends on
                // bizdate. Base-currency info is refreshed only once basecurrency is set.
                this.initPlInfo();
                if (this.getModel().getValue("basecurrency") != null) {
                    this.setBaseInfo_PL(tradebill);
                }
                break;
            case "plcurrency":
                this.initControl_PL();
                // 利息支付：平仓币种与单边现金流币种相同则不展示执行汇率
                if (BizOperateEnum.interestpay.getValue().equals(op)) {
                    boolean isPay = EmptyUtil.isNoEmpty(this.getModel().getValue("cashflow_pay"));
                    boolean isRec = EmptyUtil.isNoEmpty(this.getModel().getValue("cashflow_rec"));
                    DynamicObject plCurrency = (DynamicObject) this.getModel().getValue("plcurrency");
                    // Same rule as setControlVisible_InterestPay, with null checks added because
                    // the user can clear plcurrency. Here the fields are also shown again when the
                    // rule no longer applies.
                    if (isPay && !isRec && plCurrency != null
                            && plCurrency.getLong("id") == tradebill.getDynamicObject("currency").getLong("id")
                            || !isPay && isRec && plCurrency != null && plCurrency
                                    .getLong("id") == tradebill.getDynamicObject("reccurrency").getLong("id")) {
                        this.getView().setVisible(Boolean.FALSE, "execexrate", "fxquotetype");
                    } else {
                        this.getView().setVisible(Boolean.TRUE, "execexrate", "fxquotetype");
                    }

                }
                // Picks up a new quote and P&L for the new close-out currency.
                this.initPlInfo();
                if (this.getModel().getValue("basecurrency") != null) {
                    this.setBaseInfo_PL(tradebill);
                }
                break;
            default:
                break;
        }
    }

    /**
     * @description 按照总利率计算对应方向明细行的业务金额
     */
    private void setAmtByTotalRate(boolean isPay) {
        // Works out one leg's interest amount from its total rate and writes it into that leg's
        // detail row. It returns at once when that leg has no cash flow.
        Long cashflowId =
                (Long) (isPay ? this.getModel().getValue("cashflow_pay") : this.getModel().getValue("cashflow_rec"));
        if (EmptyUtil.isEmpty(cashflowId)) {
            return;
        }
        // 计算利息金额
        DynamicObject tradebill = (DynamicObject) this.getModel().getValue("tradebill");
        // 按所需字段重新加载交易单
        tradebill = TmcDataServiceHelper.loadSingle("tm_rateswap", TRADEBILL_RATESWAP_PROPS,
                new QFilter[] {new QFilter("id", "=", tradebill.getLong("id"))});
        // The trade bill is reloaded with the minimal field list on every call. It supplies the
        // notional, basis, pay-date type, discount flag and market for the chosen side.
        BigDecimal amount = isPay ? tradebill.getBigDecimal("amount") : tradebill.getBigDecimal("recamount");
        BigDecimal totalRate = isPay ? (BigDecimal) this.getModel().getValue("totalrate_pay")
                : (BigDecimal) this.getModel().getValue("totalrate_rec");
        int period = isPay ? ((Integer) this.getModel().getValue("period_pay")).intValue()
                : ((Integer) this.getModel().getValue("period_rec")).intValue();
        String basis = isPay ? tradebill.getString("basis") : tradebill.getString("recbasis");

        BigDecimal amt = BigDecimal.ZERO;

        String paydateType = isPay ? tradebill.getString("paydatetype") : tradebill.getString("recpaydatetype");
        boolean isDiscount = isPay ? tradebill.getBoolean("discount") : tradebill.getBoolean("recdiscount");
        // For a forward pay-date type with discounting on, the amount is rolled from the flow's
        // pay date to the settle date using discount factors. It is zero until bizdate and
        // plsettledate are both set.
        if (ConfigPayTypeEnum.forward.getValue().equals(paydateType) && isDiscount) {
            Date referdate = (Date) this.getModel().getValue("bizdate");
            Date settledate = (Date) this.getModel().getValue("plsettledate");
            if (EmptyUtil.isAnyoneEmpty(referdate, settledate)) {
                amt = BigDecimal.ZERO;
            } else {
                DynamicObject cashFlow = TmcDataServiceHelper.loadSingle(cashflowId, "tm_cashflow");
                // 支付日
                Date paydate = cashFlow.getDate("cfpaydate");
                DynamicObject market =
                        isPay ? tradebill.getDynamicObject("market") : tradebill.getDynamicObject("recmarket");
                // Both factors come from the same curve as of bizdate. One is read at the cash
                // flow's pay date and the other at plsettledate, each taken from the map keyed by
                // that date.
                BigDecimal df = (BigDecimal) MarketDataHelper
                        .getDiscfactor(null, referdate, tradebill.getDynamicObject("pricerule"),
                                market.getLong("id"), paydate)
                        .get(paydate);
                BigDecimal df_last = (BigDecimal) MarketDataHelper
                        .getDiscfactor(null, referdate, tradebill.getDynamicObject("pricerule"),
                                market.getLong("id"), settledate)
                        .get(settledate);
                // Example: amount 1,000,000, totalRate 3, period 180, and a basis year of 360 give
                // 1,000,000 × 3 / 100 × 180 / 360 = 15,000.
                amt = amount.multiply(totalRate).divide(Constants.ONE_HUNDRED).multiply(new BigDecimal(period))
                        .divide(new BigDecimal(TradeBusinessHelper.getBasis_YearDay(0, BasisEnum.getEnum(basis))), 10, BigDecimal.ROUND_HALF_UP);
                // Scales by df / df_last. Example: 0.99 / 0.995 ≈ 0.994975 turns 15,000 into about
                // 14,924.62. df and df_last are the factors read from the map for paydate and
                // settledate.
                amt = amt.multiply(df.divide(df_last, 10, BigDecimal.ROUND_HALF_UP));

            }

        } else {
            String payType = tradebill.getString(isPay ? "paytype" : "recpaytype");
            // 分段支付并且计息规则为ICMA实际/实际时，按计息基准值计算
            boolean isPayStage = RateSwapsPayTypeEnum.pay_stages.getValue().equals(payType);
            BasisEnum basisEnum = BasisEnum.getEnum(basis);
            // For staged payment with ICMA Actual/Actual, the interest uses the period's year
            // fraction from getBasisICMA instead of period days over days in the year.
            if (isPayStage && BasisEnum.ICMA_Actual_actual == basisEnum) {
                BigDecimal baseBasis = getBasisICMA(isPay, cashflowId, tradebill, basisEnum);
                // Example: 1,000,000 × 3 / 100 × 0.5 = 15,000. This result is not rounded, unlike
                // the day-count branch below.
                amt = amount.multiply(totalRate).divide(Constants.ONE_HUNDRED).multiply(baseBasis);
            } else {
                int days = TradeBusinessHelper.getBasis_YearDay(0, basisEnum);
                // Plain simple interest, rounded to 10 decimals. If the basis gives 365 days,
                // 1,000,000 at 3 for 92 days is about 7,561.64.
                amt = amount.multiply(totalRate).divide(Constants.ONE_HUNDRED).multiply(new BigDecimal(period))
                        .divide(new BigDecimal(days), 10, BigDecimal.ROUND_HALF_UP);

            }
        }
        String flag = isPay ? "pay" : "rec";
        // 按方向找到对应明细行
        DynamicObjectCollection detail = this.getModel().getEntryEntity("entrydetail");
        // If row 0 belongs to the requested side it is used. Otherwise row 1 is used, since rows
        // are added pay first, then receive.
        if (detail.get(0).getString("direct_detail").equals(flag)) {
            this.getModel().setValue("bizamt_detail", amt, 0);
        } else {
            this.getModel().setValue("bizamt_detail", amt, 1);
        }
    }

    /**
     * @description 计息规则为ICMA实际/实际时的计息基准值，先从pagecache读取避免频繁查询数据库，如果没有，则计算后写入pagecache；
     *              pagecache直接用cashflowid作为唯一标识
     */
    private BigDecimal getBasisICMA(boolean isPay, Long cashflowId, DynamicObject tradebill, BasisEnum basisEnum) {
        // The cache key depends only on the cash flow id. A value stored as a plain decimal string
        // is reused for later edits on the same page.
        String cacheKey = "basis" + cashflowId;
        String basisCache = this.getPageCache().get(cacheKey);
        BigDecimal baseBasis = BigDecimal.ZERO;
        // A cache hit skips both building the frequency list and querying the database.
        if (EmptyUtil.isNoEmpty(basisCache)) {
            baseBasis = new BigDecimal(basisCache);
            logger.info("getBasisICMA 从缓存获取, 计息基准值:{}", baseBasis);
        } else {
            // 构建起息日list
            FreqPeriodListBean freqPeriodList = RateSwapHelper.createFreqPeriodList(tradebill, isPay);
            // Without a frequency list, or with no reset rows found, baseBasis stays zero and
            // nothing is cached, so the interest amount comes out as zero.
            if (freqPeriodList != null) {
                Date adjStartDate = null;
                Date adjEndDate = null;
                String cashflowProps = "id, entrys.cfadjstartdate, entrys.cfadjenddate";
                QFilter cashflowQF = new QFilter("id", "=", cashflowId);
                DataSet cfDS = QueryServiceHelper.queryDataSet("alogokey-query-cashflow-with-id", "tm_cashflow",
                        cashflowProps, cashflowQF.toArray(), null);
                // Groups the cash flow's reset rows to get the earliest adjusted start and the
                // latest adjusted end. The year fraction then covers the whole period.
                cfDS = cfDS.groupBy(new String[] {"id"}).min("entrys.cfadjstartdate").max("entrys.cfadjenddate")
                        .finish();
                if (cfDS.hasNext()) {
                    Row cf = cfDS.next();
                    adjStartDate = cf.getDate("entrys.cfadjstartdate");
                    adjEndDate = cf.getDate("entrys.cfadjenddate");
                    baseBasis = TradeBusinessHelper.getBaseBasis(adjStartDate, adjEndDate, basisEnum,
                            tradebill
                                    .getDynamicObjectCollection(isPay ? "payworkcalendar" : "recworkcalendar").toArray(
                                            new DynamicObject[0]),
                            null, freqPeriodList.getFreqEnum(), freqPeriodList);
                    logger.info("getBasisICMA 开始日期{}，结束日期{}, 计息基准值:{}", adjStartDate, adjEndDate, baseBasis);
                    // Only a computed value is cached, so a failed lookup is tried again on the
                    // next edit.
                    this.getPageCache().put(cacheKey, baseBasis.toPlainString());
                }
                // Closes the dataset whichever way the lookup went. A dataset that is never closed
                // holds onto its query resources.
                cfDS.close();
            }

        }
        // Returns zero when nothing could be computed.
        return baseBasis;
    }

}
