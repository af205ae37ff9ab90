/*
 * Scripts the forward rate agreement and rate swap forms through Play.run with data/rate.json and
 * checks the text each step leaves. The section read after a step is numbered one past its
 * position in the list. The FRA test covers dates from the delay and the i-j months. The swap
 * tests cover start, end and term derived from each other over working days, leg currencies and FX
 * rates, and rate and reset fields. The last test opens the price-rule dialog from saved bills.
 */
package kd.tmc.tm.formplugin.rate;

import static kd.tmc.test.Play.has;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Runner;
import kd.tmc.test.Play;

class RateTradeTest {

    /**
     * Opens on 2024-01-11, a Thursday, which fixes the weekend arithmetic below.
     */
    private static final String FRA = "{'today':'2024-01-11','data':'data/rate.json','form':'tm_forwrateagree','steps':[";
    /**
     * Opens on 2024-03-01, a Friday.
     */
    private static final String SWAP = "{'today':'2024-03-01','data':'data/rate.json','form':'tm_rateswap','steps':[";

    /** Start date from the delay, FRA i-j to settle and end dates, the loan period, the market by currency; order checks. */
    @Test
    void forwardRateAgreement() {
        // Steps: forward adjustment, delay 2, FRA 3-6, settle 2024-04-16, loan period 6m, amount,
        // currency 1, market F7, start 2024-01-09, FRA 6-3.
        Runner.Run run = Play.run(FRA + "{'set':'dateadjustmethod','value':'forward'},{'set':'settledelay','value':2},{'set':'fra','value':'3-6'},"
                + "{'set':'settledate','value':'2024-04-16'},{'set':'loanperiod','value':'6m'},{'set':'amount','value':500000},"
                + "{'set':'currency','value':1},{'f7':'market'},{'set':'startdate','value':'2024-01-09'},{'set':'fra','value':'6-3'}]}");
        // Delay 2 from 2024-01-11 gives start date 2024-01-13. FRA 3-6 puts the settle date three
        // months on, at 2024-04-13, a Saturday moved to Monday 2024-04-15. The 3m loan period ends
        // 2024-07-13, moved to Monday 2024-07-15.
        assertTrue(has(run.section(2), "value startdate = 2024-01-13"));
        assertTrue(has(run.section(3), "value adjustsettledate = 2024-04-15"));
        assertTrue(has(run.section(3), "value loanperiod = 3m"));
        assertTrue(has(run.section(3), "value adjustenddate = 2024-07-15"));
        // With settle date 2024-04-16 and the end still 2024-07-13, the loan period becomes 2m27d
        // and the FRA field is disabled; a 6m loan period then ends 2024-10-16.
        assertTrue(has(run.section(4), "value loanperiod = 2m27d"));
        assertTrue(has(run.section(4), "enable false: fra"));
        assertTrue(has(run.section(5), "value enddate = 2024-10-16"));
        // The amount sets bizrestamt. Currency 1 picks market M-USD and calendar WC-USD, and the
        // market F7 is filtered by that currency.
        assertTrue(has(run.section(6), "value bizrestamt = 500000"));
        assertTrue(has(run.section(7), "value market = md_market#11(M-USD)"));
        assertTrue(has(run.section(7), "value workcalendar = [bd_workcalendar#41(WC-USD)]"));
        assertTrue(has(run.section(8), "filters [currency.id = 1]"));
        // A start date of 2024-01-09, before the trade date, is refused, and so is FRA 6-3, whose
        // second number is not larger.
        assertTrue(has(run.section(9), "error: 远期合约开始日必须大于等于交易日期。"));
        assertTrue(has(run.section(10), "error: FRA后面的数值需要大于前面的数值。"));
    }

    /** Start date over working days and the delay back from it, term and end date each other's inverse, value dates. */
    @Test
    void swapDates() {
        // Steps: forward end adjustment, pay frequency 3m, delay 2, term 1y, end 2025-03-08, start
        // 2024-03-09, then an invalid term 1x.
        Runner.Run run = Play.run(SWAP + "{'set':'endadjmethod','value':'forward'},{'set':'payfrequency','value':'3m'},{'set':'settledelay','value':2},"
                + "{'set':'term','value':'1y'},{'set':'enddate','value':'2025-03-08'},{'set':'startdate','value':'2024-03-09'},{'set':'term','value':'1x'}]}");
        // A delay of 2 working days from Friday 2024-03-01 gives Tuesday 2024-03-05 as start and
        // receive value date. Term 1y gives end date 2025-03-05, and the first pay coupon date is
        // capped one day earlier.
        assertTrue(has(run.section(3), "value startdate = 2024-03-05"));
        assertTrue(has(run.section(3), "value recvaluedate = 2024-03-05"));
        assertTrue(has(run.section(4), "value enddate = 2025-03-05"));
        assertTrue(has(run.section(4), "max date firstpaycopdate = 2025-03-04"));
        // End date 2025-03-08 lies 1y3d after the start, which is not a whole number of 3m
        // periods, so a front stub is tipped; 2025-03-08 is a Saturday adjusted to Monday
        // 2025-03-10.
        assertTrue(has(run.section(5), "value term = 1y3d"));
        assertTrue(has(run.section(5), "tip: 该互换交易存在前端付息残段。"));
        assertTrue(has(run.section(5), "value adjustedenddate = 2025-03-10"));
        // Start 2024-03-09 is a Saturday and becomes Friday 2024-03-08, five working days after
        // 2024-03-01. The end keeps the 1y3d term and becomes 2025-03-11.
        assertTrue(has(run.section(6), "value settledelay = 5"));
        assertTrue(has(run.section(6), "value startdate = 2024-03-08"));
        assertTrue(has(run.section(6), "value enddate = 2025-03-11"));
        // The unit in 1x is not accepted, and the term is cleared.
        assertTrue(has(run.section(7), "value term = null"));
    }

    /** Leg currencies, current FX rates from the rule's quote, exchange amounts, nominal rate, markets by rule. */
    @Test
    void swapLegs() {
        // Steps: currency swap, pay currency 1, rule 300, receive currency 3, amount, receive
        // amount, receive currency 1, market 19, rule 301, rate swap, pay currency 1, amount
        // 5000000.
        Runner.Run run = Play.run(SWAP + "{'set':'rateswaptype','value':'currency'},{'set':'currency','value':1},{'set':'pricerule','value':300},"
                + "{'set':'reccurrency','value':3},{'set':'amount','value':1000000},{'set':'recamount','value':7000000},{'set':'reccurrency','value':1},"
                + "{'set':'market','value':19},{'set':'pricerule','value':301},{'set':'rateswaptype','value':'rate'},{'set':'currency','value':1},"
                + "{'set':'amount','value':5000000}]}");
        // The tip says the current FX rate cannot be computed without a price rule.
        assertTrue(has(run.section(2), "tip: 请选择定价规则，否则无法计算当前汇率。"));
        assertTrue(has(run.section(3), "value currentrate3 = 0.1410437236"));
        assertTrue(has(run.section(4), "value currentrate1 = 1.09"));
        assertTrue(has(run.section(4), "value currentrate2 = 7.72"));
        // Exchange amounts carry the opposite sign of the leg amounts, and nominalrate
        // 0.1428571429 is 1000000 / 7000000 to ten places.
        assertTrue(has(run.section(5), "value endexamount = -1000000"));
        assertTrue(has(run.section(6), "value recinitexamount = -7000000"));
        assertTrue(has(run.section(6), "value nominalrate = 0.1428571429"));
        // In a currency swap, choosing receive currency 1, the same as the pay currency, clears
        // it.
        assertTrue(has(run.section(7), "value reccurrency = null"));
        // Switching to rule 301 replaces market 19 with M-USD.
        assertTrue(has(run.section(9), "value market = md_market#11(M-USD)"));
        // In a rate swap, setting pay currency 1 copies it to the receive leg, and amount 5000000
        // is copied to recamount.
        assertTrue(has(run.section(11), "value reccurrency = bd_currency#1(USD)"));
        assertTrue(has(run.section(12), "value recamount = 5000000"));
    }

    /** Stubs, pay type, first fixing date and rate, reset types, input checks, the tab. */
    @Test
    void swapRatesAndResets() {
        // Steps set delay, term, staged pay, front stub, forward pay dates, index 61, margin,
        // reset offset, float rate, daily quotes and delayed reset. They then set a 5m frequency,
        // single payment, fixedrate 0 and reset frequency 2.5, switch to forward reset and change
        // tab.
        Runner.Run run = Play.run(SWAP + "{'set':'settledelay','value':2},{'set':'term','value':'1y'},{'set':'paytype','value':'pay_stages'},"
                + "{'set':'stub','value':true},{'set':'stubtype','value':'front'},{'set':'paydatetype','value':'forward'},{'set':'refindex','value':61},"
                + "{'set':'ratemargin','value':0.5},{'set':'rateresetoffset','value':2},{'set':'ratetype','value':'float'},{'set':'ratequotafreq','value':'day'},"
                + "{'set':'rateresettype','value':'delay'},{'set':'payfrequency','value':'5m'},{'set':'paytype','value':'pay_once'},"
                + "{'postback':'fixedrate','value':'0'},{'postback':'rateresetfreq','value':'2.5'},{'set':'rateresettype','value':'forward'},"
                + "{'tab':'tabap','key':'tabpageap'}]}");
        // Paying in stages enables the stub option, and a front stub makes the first pay coupon
        // date required.
        assertTrue(has(run.section(3), "enable true: stub"));
        assertTrue(has(run.section(5), "must input firstpaycopdate = true"));
        // Forward pay dates set the reset type to forward as well.
        assertTrue(has(run.section(6), "value rateresettype = forward"));
        // Reference index 61 fills the period reference rate with SHIBOR3M.
        assertTrue(has(run.section(7), "value penureferrate = md_rateindex#61(SHIBOR3M)"));
        // A float rate shows the first reference rate and sets the first fixing date to trade date
        // 2024-03-01. Daily quotes give a first fixed rate of 2.85, and a delayed reset clears the
        // fixing date.
        assertTrue(has(run.section(10), "visible true: firstreferrate"));
        assertTrue(has(run.section(10), "value firstfixeddate = 2024-03-01"));
        assertTrue(has(run.section(11), "value firstfixedrate = 2.85"));
        assertTrue(has(run.section(12), "value firstfixeddate = null"));
        // A 5m pay frequency does not divide the 1y term into whole periods, so the front stub tip
        // appears again.
        assertTrue(has(run.section(13), "tip: 该互换交易存在前端付息残段。"));
        // Paying once turns the stub off and hides the pay frequency.
        assertTrue(has(run.section(14), "value stub = false"));
        assertTrue(has(run.section(14), "visible false: payfrequency"));
        // fixedrate 0 and rateresetfreq 2.5 are flagged on the fields: the rate must be above 0,
        // and the reset frequency must be an integer from 1 to 12.
        assertTrue(has(run.section(15), "field tip fixedrate (Error): 输入数值要大于0。"));
        assertTrue(has(run.section(16), "field tip rateresetfreq (Error): 请输入1-12的整数。"));
        // Returning to a forward reset restores first fixing date 2024-03-01, and the tab switch
        // refreshes the receive leg's first fixing date.
        assertTrue(has(run.section(17), "value firstfixeddate = 2024-03-01"));
        assertTrue(has(run.section(18), "update view: recfirstfixeddate"));
    }

    /** From a swap or an FRA the price-rule dialog limits its rules to the parent's currencies. */
    @Test
    void priceRuleDialogFiltersByCurrencies() {
        // Clicks the price-rule button on a saved bill, then opens the rule F7 inside the dialog
        // page.
        String steps = "'steps':[{'click':'bar_pricerule'},{'page':'tm_priceruledialog','f7':'pricerule'}]}";
        Runner.Run swap = Play.run("{'data':'data/rate.json','form':'tm_rateswap','pk':2101," + steps);
        // The swap's filter lists rule ids directly, here 301, while the FRA filters rules by
        // their markets' currency, id 1.
        assertTrue(has(swap.section(2), "f7 pricerule: list md_pricerule (MainNewTabPage) filters [id in [301]]"));
        Runner.Run fra = Play.run("{'data':'data/rate.json','form':'tm_forwrateagree','pk':2201," + steps);
        assertTrue(has(fra.section(2), "filters [markets.fbasedataid.currency.id = 1]"));
    }
}
