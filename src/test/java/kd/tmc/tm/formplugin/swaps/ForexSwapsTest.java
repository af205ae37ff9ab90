/*
 * Runs a new forex swap through the setup script SWAP, then checks rates, pips, the buy/sell entry
 * and settle dates. SWAP's eight steps fill sections 1 to 8, so each test's own steps start at
 * section 9, with the opening in section 0. Rates come from the data file for the chosen rule and
 * pair, and the later amounts and pips are derived from them.
 */
package kd.tmc.tm.formplugin.swaps;

import static kd.tmc.test.Play.has;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Runner;
import kd.tmc.test.Play;

class ForexSwapsTest {

    /** A new swap (steps 1-8): org, buy, rule, the pair USD/CNY picked, forward adjustment, calendar WC1, spot-forward. */
    private static final String SWAP = "{'today':'2024-05-06','data':'data/swaps.json','form':'tm_forex_swaps','params':{'protecttype':'1003'},'steps':["
            + "{'set':'org','value':100},{'set':'tradedirect','value':'buy'},{'set':'pricerule','value':300},{'clickControl':'pair'},"
            + "{'closed':'selectPair','rows':[1,2]},{'set':'dateadjustmethod','value':'forward'},{'set':'workcalendar','value':[41]},"
            + "{'set':'swaptype','value':'SpotToFwd'},";

    /** The near rate from the spot quote, the far rate for the far date, pips both ways; a trade-date change fetches again. */
    @Test
    void nearFarRatesAndPips() {
        // Step 9 sets a 3m far term, giving near 7.11, far 7.05 and pips (7.05 - 7.11) × 10000 =
        // -600.00. Step 10 sets pips 200, so the far rate becomes 7.11 + 0.0200 = 7.13. Step 11
        // moves the trade date, the rates are fetched again, and pips come to -200.00. Step 12
        // picks rule 301, which has no forex quote.
        Runner.Run run = Play.run(SWAP + "{'set':'term_far','value':'3m'},{'set':'pips','value':200},{'set':'bizdate','value':'2024-05-07'},"
                + "{'set':'pricerule','value':301}]}");
        assertTrue(has(run.section(8), "value spotrate = 7.11"));
        assertTrue(has(run.section(9), "value forwrate = 7.05"));
        assertTrue(has(run.section(9), "value pips = -600.00"));
        assertTrue(has(run.section(10), "value forwrate = 7.1300000000"));
        assertTrue(has(run.section(11), "value adjustsettledate_far = 2024-08-12"));
        assertTrue(has(run.section(11), "value pips = -200.00"));
        assertTrue(has(run.section(12), "error: 该定价规则没有设置外汇报价。"));
    }

    /** The pair from the currency list, the four-row entry, amounts converted at the near and far rates, markets. */
    @Test
    void pairAndBuySellEntry() {
        // A near buy of 1000 USD gives 1000 × 7.11 = 7110.00 CNY, and the far side sells 7090.00.
        // Entering 7200 CNY instead gives 7200 / 7.11 = 1012.658228 USD, and the far CNY is
        // 1012.658228 × 7.09 = 7179.74683652. Far amounts cannot be typed, so the postback on row
        // 2 is refused.
        Runner.Run run = Play.run(SWAP + "{'set':'amount_bs','row':0,'value':1000},{'set':'amount_bs','row':1,'value':7200},"
                + "{'set':'market_bs','row':0,'value':11},{'postback':'amount_bs','row':2,'value':'5'}]}");
        assertTrue(has(run.section(4), "show form list bd_currency_tc (MainNewTabPage) params {billFormId=bd_currency_tc} filters [enable = true]"));
        assertTrue(has(run.section(5), "value sellcurrency_far = bd_currency#2(CNY)"));
        assertTrue(has(run.section(5), "value dir_bs[2] = fwd"));
        assertTrue(has(run.section(5), "value currency_bs[3] = bd_currency#2(CNY)"));
        assertTrue(has(run.section(5), "enable false row 3: amount_bs, market_bs"));
        assertTrue(has(run.section(5), "value biztype = buy"));
        assertTrue(has(run.section(9), "value amount_bs[1] = 7110.00"));
        assertTrue(has(run.section(9), "value farbizrestamt = 1000"));
        assertTrue(has(run.section(9), "value sellamount_far = 7090.00"));
        assertTrue(has(run.section(10), "value amount_bs[0] = 1012.658228"));
        assertTrue(has(run.section(10), "value amount_bs[3] = 7179.74683652"));
        assertTrue(has(run.section(11), "value buymarket_far = md_market#11(M-USD)"));
        assertTrue(has(run.section(12), "tip: 不能直接录入远端交易金额。"));
    }

    /** Settle dates and terms by swap type over the calendar, the overnight flag and its types, the input checks. */
    @Test
    void settleDatesBySwapType() {
        // A far date of 2024-08-10 gives the term 3m2d, adjusted to 2024-08-12. Forward-forward
        // moves the near date to 2024-05-09 and locks the delay, and a near term of 3m is refused
        // as not shorter. Overnight clears the type and offers spot-spot, which sets the far date
        // to 2024-05-07. A delay of 2 is refused; 1 gives 2024-05-07 and 2024-05-08.
        Runner.Run run = Play.run(SWAP + "{'set':'settledate_far','value':'2024-08-10'},{'set':'swaptype','value':'FwdToFwd'},"
                + "{'postback':'term','value':'3m'},{'set':'isovernight','value':true},{'set':'swaptype','value':'SpotToSpot'},"
                + "{'postback':'settledelay','value':'2'},{'set':'settledelay','value':1}]}");
        assertTrue(has(run.section(0), "combo items swaptype = [SpotToFwd \"即期-远期\", FwdToFwd \"远期-远期\"]"));
        assertTrue(has(run.section(8), "value settledate = 2024-05-08"));
        assertTrue(has(run.section(8), "value adjustsettledate_far = 2024-05-10"));
        assertTrue(has(run.section(8), "max date settledate = 2024-05-08"));
        assertTrue(has(run.section(9), "value term_far = 3m2d"));
        assertTrue(has(run.section(9), "value adjustsettledate_far = 2024-08-12"));
        assertTrue(has(run.section(10), "value settledate = 2024-05-09"));
        assertTrue(has(run.section(10), "enable false: settledelay"));
        assertTrue(has(run.section(11), "tip: 近端期限需小于远端期限。"));
        assertTrue(has(run.section(12), "value swaptype = null"));
        assertTrue(has(run.section(12), "combo items swaptype = [SpotToSpot \"即期-即期\", SpotToFwd \"即期-远期\"]"));
        assertTrue(has(run.section(13), "value settledate_far = 2024-05-07"));
        assertTrue(has(run.section(14), "tip: 即期-即期掉期类型下，即期偏移只能录入0或1。"));
        assertTrue(has(run.section(15), "value settledate = 2024-05-07"));
        assertTrue(has(run.section(15), "value adjustsettledate_far = 2024-05-08"));
    }
}
