/*
 * Scripts the tm_forex_options edit form through Play.run, opened with protecttype 1004 from
 * data/options.json on 2024-03-04, and checks the text each step produces. The section read after
 * a step is numbered one past the step's position. In quoteEntryAndAmounts, for example, the four
 * SETUP steps and two PICK steps put the first later step at section 7. The tests cover the pair
 * picker, the quoted amounts and entry rows, and the chain of dates from term to premium date.
 */
package kd.tmc.tm.formplugin.forxoption;

import static kd.tmc.test.Play.has;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Runner;
import kd.tmc.test.Play;

class ForexOptionsTest {

    /**
     * Left open after params, so each test adds its steps array and the closing brace.
     */
    private static final String NEW = "{'today':'2024-03-04','data':'data/options.json','form':'tm_forex_options','params':{'protecttype':'1004'},";
    /**
     * Four steps, org, buy, call and price rule 501, applied before the pair is chosen.
     */
    private static final String SETUP = "{'set':'org','value':100},{'set':'tradedirect','value':'buy'},{'set':'tradetype','value':'call'},"
            + "{'set':'pricerule','value':501},";
    /**
     * Opens the pair picker and closes it with rows 1 and 2 selected, which become USD/CNY.
     */
    private static final String PICK = "{'clickControl':'pair'},{'closed':'selectPair','rows':[1,2]}";

    /** The pair picker fills currencies, quote, entry and business type; the settle-currency F7 needs a pair. */
    @Test
    void choosesPair() {
        // The settle-currency F7 is tried before and after the pair is chosen, then the picker is
        // reopened to show its current selection.
        Runner.Run run = Play.run(NEW + "'steps':[" + SETUP + "{'f7':'settlecurrency'}," + PICK + ",{'f7':'settlecurrency'},{'clickControl':'pair'}]}");
        assertTrue(has(run.section(5), "f7 settlecurrency cancelled"));
        // The picker lists enabled bd_currency_tc rows and answers through the selectPair callback
        // on ForexOptionsEdit.
        assertTrue(has(run.section(6), "show form list bd_currency_tc (MainNewTabPage) params {billFormId=bd_currency_tc} filters [enable = true] callback ForexOptionsEdit:selectPair"));
        assertTrue(has(run.section(7), "value premiumcurrency = bd_currency#2(CNY)"));
        assertTrue(has(run.section(7), "value calculatecurrency = bd_currency#2(CNY)"));
        assertTrue(has(run.section(7), "value pair = USD/CNY"));
        // 7.12 is rule 501's buy quote for USD/CNY.
        assertTrue(has(run.section(7), "value exchangerate = 7.12"));
        assertTrue(has(run.section(7), "value currency_bs[1] = bd_currency#2(CNY)"));
        assertTrue(has(run.section(7), "value biztype = buy"));
        // Unlike the forward form's filter by id, this F7 filters by currency number.
        assertTrue(has(run.section(8), "f7 settlecurrency: list bd_currency (MainNewTabPage) filters [number in [USD, CNY]]"));
        // Reopening the picker preselects the two currencies already chosen.
        assertTrue(has(run.section(9), "selected [1, 2]"));
    }

    /** Amounts convert at the rate; a sell re-quotes and rebuilds the entry; delivery, premium and market follow. */
    @Test
    void quoteEntryAndAmounts() {
        // Steps after the pair: 100 on row 0, 1424 on row 1, sell, non-deliverable, premium 50,
        // premium currency 1, market 44 on row 1, the market F7 on row 1, then rule 502.
        Runner.Run run = Play.run(NEW + "'steps':[" + SETUP + PICK + ",{'set':'amount_bs','row':0,'value':100},{'set':'amount_bs','row':1,'value':1424},"
                + "{'set':'tradedirect','value':'sell'},{'set':'deliveryway','value':'non_deliverable'},{'set':'premium','value':50},"
                + "{'set':'premiumcurrency','value':1},{'set':'market_bs','row':1,'value':44},{'f7':'market_bs','row':1},{'set':'pricerule','value':502}]}");
        // Entering 100 on row 0 converts at 7.12 into 712.00 on row 1 and sets bizrestamt to 100.
        assertTrue(has(run.section(7), "value amount_bs[1] = 712.00"));
        assertTrue(has(run.section(7), "value bizrestamt = 100"));
        // Entering 1424 on row 1 converts back: 1424 / 7.12 = 200, written to six decimals on row
        // 0.
        assertTrue(has(run.section(8), "value amount_bs[0] = 200.000000"));
        assertTrue(has(run.section(9), "value exchangerate = 7.10"));
        // Selling re-quotes at 7.10 and rebuilds the entry with direct_bs[0] = sell; sellamount
        // 1420 is 200 times 7.10.
        assertTrue(has(run.section(9), "value sellamount = 1420.00000000"));
        assertTrue(has(run.section(9), "value direct_bs[0] = sell"));
        assertTrue(has(run.section(9), "value biztype = sell"));
        assertTrue(has(run.section(10), "must input settlecurrency = true"));
        assertTrue(has(run.section(10), "value settlecurrency = bd_currency#2(CNY)"));
        // Changing the premium currency after premium 50 resets the premium to 0.
        assertTrue(has(run.section(12), "value premium = 0"));
        assertTrue(has(run.section(13), "value sellmarket = md_market#44(M-CNY)"));
        // The market F7 on row 1 is filtered by that row's currency, CNY with id 2.
        assertTrue(has(run.section(14), "filters [currency.id = 2]"));
        assertTrue(has(run.section(15), "error: 该定价规则没有设置外汇报价。"));
        // With rule 502 there is no FX quote, and no new exchangerate value is written.
        assertFalse(has(run.section(15), "value exchangerate"));
    }

    /** Settle, adjusted, exercise and premium dates follow the term, the settle date (a negative term too) and the adjust method. */
    @Test
    void optionDates() {
        // Steps: term 3m, settle 2024-09-06, settle 2024-03-05, delay 3, settle 2024-06-08, then
        // backward adjustment.
        Runner.Run run = Play.run(NEW + "'steps':[{'set':'term','value':'3m'},{'set':'settledate','value':'2024-09-06'},"
                + "{'set':'settledate','value':'2024-03-05'},{'set':'settledelay','value':3},{'set':'settledate','value':'2024-06-08'},"
                + "{'set':'dateadjustmethod','value':'backward'}]}");
        // On open, the premium date is 2024-03-06, two days after today, 2024-03-04.
        assertTrue(has(run.section(0), "value premiumdate = 2024-03-06"));
        // Term 3m gives 2024-06-06. The adjusted expiry is two days earlier, and the settle date
        // is its upper bound.
        assertTrue(has(run.section(1), "value settledate = 2024-06-06"));
        assertTrue(has(run.section(1), "value adjexpiredate = 2024-06-04"));
        assertTrue(has(run.section(1), "max date adjexpiredate = 2024-06-06"));
        // Typing 2024-09-06 derives term 6m and expiry 2024-09-04 and leaves the premium date
        // untouched.
        assertTrue(has(run.section(2), "value term = 6m"));
        assertTrue(has(run.section(2), "value adjexpiredate = 2024-09-04"));
        assertFalse(has(run.section(2), "value premiumdate"));
        // A settle date of 2024-03-05, earlier than the 2024-03-06 premium date, shrinks the delay
        // to 1 and pulls the premium date to 2024-03-05.
        assertTrue(has(run.section(3), "value settledelay = 1"));
        assertTrue(has(run.section(3), "value premiumdate = 2024-03-05"));
        assertTrue(has(run.section(4), "value settledate = 2024-03-06"));
        // 2024-06-08 is a Saturday. It is first adjusted to Monday 2024-06-10, and after the
        // switch to backward it becomes Friday 2024-06-07.
        assertTrue(has(run.section(5), "value adjustsettledate = 2024-06-10"));
        assertTrue(has(run.section(6), "value adjustsettledate = 2024-06-07"));
    }
}
