/*
 * Checks how the P&L info form computes floating P&L for forwards, options, forward rate
 * agreements, rate swaps and structured deposits as fields change and operations run. Each run
 * loads the form over a shared data set on a fixed today. Section 0 is the opening output and
 * section n follows step n, so each assertion ties a value to the step that set it.
 */
package kd.tmc.tbo.formplugin.pnl;

import static kd.tmc.test.Play.has;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Runner;
import kd.tmc.test.Play;

class PlCalcTest {

    private static final String PL = "{'today':'2024-03-15','data':'data/plinfo.json','form':'tbo_plinfo',";
    /**
     * Clearing the quote before setting 601 makes the second set a change, so the quote's rates
     * are applied again.
     */
    private static final String NEW_QUOTE = "{'set':'forexquote','value':null},{'set':'forexquote','value':601}";

    /** A forward opened on a later day takes today's date and the business record's remaining amount. */
    @Test
    void forexOpening() {
        // Runs on a later today than PL, so the stored update date is empty at first and the form
        // fills in today and the remaining amount.
        Runner.Run run = Play.run("{'today':'2024-03-18','data':'data/plinfo.json','form':'tbo_plinfo','pk':900,'steps':[{'f7':'plcurrency'}]}");
        assertTrue(has(run.section(0), "value updatedate = null"));
        assertTrue(has(run.section(0), "value bizrestamt = 6000"));
        // 6000 at the forward's 1.1 sell-per-buy ratio gives 6600.00, and 6000 × 1.09 − 6600 gives
        // the −60.00 checked below.
        assertTrue(has(run.section(0), "value sellamount = 6600.00"));
        assertTrue(has(run.section(0), "value updatedate = 2024-03-18"));
        assertTrue(has(run.section(0), "tip: 该日期后存在生命周期操作，未交割金额可能错误，可手工修改更新。"));
        assertTrue(has(run.section(0), "value floatplamt = -60.00"));
        assertTrue(has(run.section(0), "min date updatedate = 2024-01-10"));
        assertTrue(has(run.section(0), "visible false: spotexrate"));
        // The P&L currency picker offers only the forward's two currencies.
        assertTrue(has(run.section(1), "f7 plcurrency: list bd_currency (MainNewTabPage) filters [(number = EUR or number = USD)]"));
    }

    /** A quote sets the forward's reference rate, floating and booking P&L; no quote or a reversed one is refused. */
    @Test
    void forwardQuoteRefresh() {
        // Steps: clear the quote, refresh (refused), set quote 601, then set quote 602.
        Runner.Run run = Play.run(PL + "'pk':900,'steps':[{'set':'forexquote','value':null},{'operate':'refreshfq'},"
                + "{'set':'forexquote','value':601},{'set':'forexquote','value':602}]}");
        assertTrue(has(run.section(2), "operation refreshfq cancelled"));
        assertTrue(has(run.section(3), "value referexrate = 1.09"));
        // At rate 1.09 on the remaining 8000: 8000 × 1.09 − 8800 = −80.00.
        assertTrue(has(run.section(3), "value floatplamt = -80.00"));
        assertTrue(has(run.section(3), "value buy_local_fq = EUR/CNY"));
        assertTrue(has(run.section(3), "value sell_local_exrate = 7.11"));
        // Booking P&L at the local rates: 8000 × 7.8 − 8800 × 7.11 = −168.00.
        assertTrue(has(run.section(3), "value voucher_pl = -168.00"));
        // Quote 602 quotes the pair the other way round from the trade, so it is refused.
        assertTrue(has(run.section(4), "报价来源的外汇报价方式与交易单据的外汇报价方式不一致，请重新选择报价来源。"));
    }

    /** An option by current value takes the reference premium of its rates; a zero spot rate is refused. */
    @Test
    void optionReferencePremium() {
        // Steps: post back a zero spot rate, switch to current value, then set the forward rate,
        // the two currency rates and the volatility one by one. Sections 3 to 6 follow each.
        Runner.Run run = Play.run(PL + "'pk':910,'steps':[{'postback':'spotexrate','value':'0'},{'set':'plcalcmethod','value':'currentvalue'},"
                + "{'set':'forwrate','value':1.09},{'set':'currencyrate','value':3},{'set':'pricecurrencyrate','value':5},{'set':'volatility','value':8}]}");
        assertTrue(has(run.section(0), "visible true: forwrate"));
        assertTrue(has(run.section(1), "tip: “即期汇率”不能为空，请重新输入。"));
        assertTrue(has(run.section(2), "value floatplamt = -120.00"));
        assertTrue(has(run.section(2), "visible false: voucher_pl"));
        assertTrue(has(run.section(6), "value referpremium = 195.04"));
        // The P&L is the reference premium less the 120.00 shown before the rates: 195.04 − 120.00
        // = 75.04.
        assertTrue(has(run.section(6), "value floatplamt = 75.04"));
    }

    /** A remaining amount typed by hand sets the amounts and P&L; empty, negative or too large is refused. */
    @Test
    void manualRemainingAmount() {
        // NEW_QUOTE takes sections 1 and 2, so the four postbacks land in sections 3 to 6.
        Runner.Run run = Play.run(PL + "'pk':900,'steps':[" + NEW_QUOTE + ",{'postback':'bizrestamt','value':''},"
                + "{'postback':'bizrestamt','value':'-5'},{'postback':'bizrestamt','value':'12000'},{'postback':'bizrestamt','value':'1000'}]}");
        assertTrue(has(run.section(3), "tip: “未交割金额”不能为空，请重新输入。"));
        assertTrue(has(run.section(4), "tip: 未交割金额不能小于0，请重新输入。"));
        // 12000 exceeds the trade's base-currency amount.
        assertTrue(has(run.section(5), "tip: 未交割金额不能大于基准币种金额，请重新输入。"));
        assertTrue(has(run.section(6), "value sellamount = 1100.00"));
        // At rate 1.09: 1000 × 1.09 − 1100 = −10.00, and the booking P&L is 1000 × 7.8 − 1100 ×
        // 7.11 = −21.
        assertTrue(has(run.section(6), "value floatplamt = -10.00"));
        assertTrue(has(run.section(6), "value voucher_pl = -21.0000"));
    }

    /** The agreement's predicted rate from its curve, then the fixed rate; a quote without the local pair is refused. */
    @Test
    void forwardRateAgreement() {
        // Steps: open the curve picker, post back quote 603, refresh, then move the update date.
        Runner.Run run = Play.run(PL + "'pk':920,'steps':[{'f7':'yieldcurve'},{'postback':'forexquote','value':'603'},"
                + "{'operate':'refreshfq'},{'set':'updatedate','value':'2024-06-03'}]}");
        assertTrue(has(run.section(0), "value yieldcurve = md_yieldline#701(YC1)"));
        assertTrue(has(run.section(0), "value referexrate = 3.696567"));
        assertTrue(has(run.section(0), "value floatplamt = 1763.46"));
        // The curve picker offers only enabled curves of currency 1.
        assertTrue(has(run.section(1), "filters [(currency = 1 and enable = 1)]"));
        assertTrue(has(run.section(2), "error: 损益币种/本位币USD/CNY在外汇报价FQ3中未设置报价方式，请先设置或重新选择外汇报价"));
        // Because the postback is cancelled, the refresh in section 3 finds no quote.
        assertTrue(has(run.section(2), "post back forexquote cancelled"));
        assertTrue(has(run.section(3), "tip: 外汇报价不能为空。"));
        // On the later day the agreement takes its fixed rate 3.5 instead of the curve's
        // prediction, which lowers the P&L.
        assertTrue(has(run.section(4), "value referexrate = 3.5"));
        assertTrue(has(run.section(4), "value floatplamt = 1266.45"));
    }

    /** The swap's legs valued on their discount curves; a hand-edited leg; no quote is refused. */
    @Test
    void rateSwapLegs() {
        // Steps: zero the receive leg, clear the quote, refresh.
        Runner.Run run = Play.run(PL + "'pk':930,'steps':[{'set':'recfloatplamt','value':0},{'set':'forexquote','value':null},{'operate':'refreshfq'}]}");
        assertTrue(has(run.section(0), "visible false: fxquotetype, referexrate"));
        assertTrue(has(run.section(0), "value payyields = md_yieldline#702(YC-P)"));
        assertTrue(has(run.section(0), "value payfloatplamt = -1029121.04"));
        assertTrue(has(run.section(0), "value recfloatplamt = 1042756.49"));
        // The total is the sum of the legs: 1042756.49 − 1029121.04 = 13635.45.
        assertTrue(has(run.section(0), "value floatplamt = 13635.45"));
        // With the receive leg at zero, only the pay leg is left in the total.
        assertTrue(has(run.section(1), "value floatplamt = -1029121.04"));
        assertTrue(has(run.section(3), "tip: 外汇报价不能为空。"));
    }

    /** The deposit's floating P&L and its interest amortisation; refresh takes the cash flow's rate, or fails without it. */
    @Test
    void structuredDeposit() {
        // Steps: set the reference rate, set the P&L calculation date, set type AC, then refresh.
        Runner.Run run = Play.run(PL + "'pk':940,'steps':[{'set':'referexrate','value':1.50},{'set':'floatplamtcalcdate','value':'2024-03-01'},"
                + "{'set':'type','value':'AC'},{'operate':'refresh'}]}");
        assertTrue(has(run.section(0), "max date floatplamtcalcdate = 2024-06-29"));
        assertTrue(has(run.section(2), "value floatplamt = 24.6575"));
        assertTrue(has(run.section(3), "caption floatplamt = 利息摊销"));
        // Type AC relabels the field as interest amortisation and fills it with the amortised
        // amount.
        assertTrue(has(run.section(3), "value floatplamt = 0.410445085482884193"));
        assertTrue(has(run.section(4), "value lastobsdate = 2024-03-01"));
        // Refresh takes the observation date and rate from the matching cash flow, which here
        // equal the values set by hand.
        assertTrue(has(run.section(4), "value referexrate = 1.50"));
        Runner.Run none = Play.run(PL + "'pk':941,'steps':[{'operate':'refresh'}]}");
        // Bill 941 has no cash flow numbered 2, so refresh fails with this message.
        assertTrue(has(none.section(1), "编号为2的现金流数据不存在。"));
    }
}
