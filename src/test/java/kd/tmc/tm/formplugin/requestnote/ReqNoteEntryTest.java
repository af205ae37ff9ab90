/*
 * Covers the per-product entry grids of the request note (spot, option and swap rows) and the spot
 * note list. NOTE stops inside the form id, and each script appends the variant name and its own
 * members. Section 0 is the opening and section n follows step n. Later steps build on values set
 * by earlier ones, so reordering the steps shifts every checked section.
 */
package kd.tmc.tm.formplugin.requestnote;

import static kd.tmc.test.Play.has;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Runner;
import kd.tmc.test.Play;

class ReqNoteEntryTest {

    /**
     * Ends in the open string 'tm_reqnote_', which the variant such as spot, options or swaps
     * completes.
     */
    private static final String NOTE = "{'today':'2024-05-06','data':'data/reqnote.json','form':'tm_reqnote_";

    /** The spot row's default currency, picker, quote, amounts, delivery date and rate bounds; an early delivery date is refused. */
    @Test
    void spotEntry() {
        // Buying fills CNY as the paid currency, so the picker in step 2 leaves out id 2. Entering
        // the received amount in step 5 resets the paid amount to 0. The upper bound 7.10 in step
        // 8 is below the lower bound 7.12, so it is refused and reset to 0. Step 9 puts delivery
        // on 2024-05-09, before the trade date 2024-05-10, so that postback is cancelled.
        Runner.Run run = Play.run(NOTE + "spot','steps':[{'set':'spotbusinesstype','row':0,'value':'buy'},{'f7':'spotcurrencytypein','row':0},"
                + "{'set':'spotcurrencytypein','row':0,'value':1},{'set':'spotamountout','row':0,'value':7000},{'set':'spotamountin','row':0,'value':1000},"
                + "{'set':'spbizdate','row':0,'value':'2024-05-10'},{'set':'spotexpectratebottom','row':0,'value':7.12},"
                + "{'set':'spotexpectratetop','row':0,'value':7.10},{'postback':'spotapplydeliverydate','row':0,'value':'2024-05-09'}]}");
        // Before any step, the delivery date is already 2024-05-08 from today 2024-05-06.
        assertTrue(has(run.section(0), "value spotapplydeliverydate[0] = 2024-05-08"));
        assertTrue(has(run.section(1), "value spotcurrencytypeout[0] = bd_currency#2(CNY)"));
        assertTrue(has(run.section(2), "f7 spotcurrencytypein: list bd_currency (MainNewTabPage) filters [id not in [2]]"));
        assertTrue(has(run.section(3), "value spotexchangequotation[0] = USD/CNY"));
        assertTrue(has(run.section(3), "enable true row 0: spotexpectratebottom"));
        assertTrue(has(run.section(5), "value spotamountout[0] = 0"));
        assertTrue(has(run.section(6), "value spotapplydeliverydate[0] = 2024-05-14"));
        assertTrue(has(run.section(8), "tip: 下限必须小于上限。"));
        assertTrue(has(run.section(8), "value spotexpectratetop[0] = 0"));
        assertTrue(has(run.section(9), "tip: 交割日不能小于交易日。"));
        assertTrue(has(run.section(9), "post back spotapplydeliverydate cancelled"));
    }

    /** The option row's currencies, picker and quote, direction from the amount side, fee bounds; an early delivery date is cleared. */
    @Test
    void optionsEntry() {
        // Selling fills CNY as the received currency, and an amount entered on the received side
        // makes the option a call in USD. Fee bounds 0.5 then 0.3 are refused as in the spot row.
        // An early delivery date on an option row is cleared to null instead of being cancelled.
        Runner.Run run = Play.run(NOTE + "options','steps':[{'set':'opbustype','row':0,'value':'sell'},{'f7':'opcurrout','row':0},"
                + "{'set':'opcurrout','row':0,'value':1},{'set':'tradedirect','row':0,'value':'buy'},{'set':'opamtin','row':0,'value':10000},"
                + "{'set':'opfeebottom','row':0,'value':0.5},{'set':'opfeetop','row':0,'value':0.3},{'set':'opdeliverydate','row':0,'value':'2024-05-01'}]}");
        assertTrue(has(run.section(1), "value opcurrin[0] = bd_currency#2(CNY)"));
        assertTrue(has(run.section(2), "f7 opcurrout: list bd_currency (MainNewTabPage) filters [id not in [2]]"));
        assertTrue(has(run.section(3), "value opquote[0] = USD/CNY"));
        assertTrue(has(run.section(3), "enable true row 0: exerate"));
        assertTrue(has(run.section(5), "value opdirect[0] = call"));
        assertTrue(has(run.section(5), "value opcurrency[0] = bd_currency#1(USD)"));
        assertTrue(has(run.section(7), "tip: 下限必须小于上限。"));
        assertTrue(has(run.section(8), "tip: 交割日不得早于交易日。"));
        assertTrue(has(run.section(8), "value opdeliverydate[0] = null"));
    }

    /** Swap rows in near/far pairs: the far row mirrors the near one; settle dates in order; a pair goes from its far row. */
    @Test
    void swapsEntryInPairs() {
        // Step 1 adds a near/far pair as rows 2 and 3. Steps 2 to 4 on near row 0 are mirrored
        // into far row 1: buy becomes sell and the currencies swap sides. The received 100000 also
        // reappears as the far paid amount. A far date equal to the near date 2024-05-08 is
        // refused, and deleting from row 0 asks for the far row. After the far date becomes
        // 2024-08-08, the delete goes through.
        Runner.Run run = Play.run(NOTE + "swaps','steps':[{'click':'addswrow'},{'set':'bustype','row':0,'value':'buy'},{'set':'currin','row':0,'value':1},"
                + "{'set':'amtin','row':0,'value':100000},{'set':'swsettledate','row':0,'value':'2024-05-08'},"
                + "{'postback':'swsettledate','row':1,'value':'2024-05-08'},{'click':'delswrow'},"
                + "{'postback':'swsettledate','row':1,'value':'2024-08-08'},{'click':'delswrow'}]}");
        assertTrue(has(run.section(1), "value end[3] = farend"));
        assertTrue(has(run.section(2), "value bustype[1] = sell"));
        assertTrue(has(run.section(2), "value currin[1] = bd_currency#2(CNY)"));
        assertTrue(has(run.section(3), "value currout[1] = bd_currency#1(USD)"));
        assertTrue(has(run.section(3), "value quote[1] = USD/CNY"));
        assertTrue(has(run.section(4), "value amtout[1] = 100000"));
        assertTrue(has(run.section(6), "tip: 远端交割日只能选择近端交割日后的日期。"));
        assertTrue(has(run.section(6), "post back swsettledate cancelled"));
        assertTrue(has(run.section(7), "tip: 必须选择远端。"));
        assertTrue(has(run.section(8), "value swsettledate[1] = 2024-08-08"));
        assertTrue(has(run.section(9), "update view: swapsinfo"));
        assertTrue(has(run.section(10), "swapsinfo[1] {seq=2, end=farend}"));
    }

    /** The spot list shows spot notes, one bill's rows together; push takes one note; a note opens in the list's form. */
    @Test
    void listPerVariantForm() {
        Runner.Run run = Play.run(NOTE + "spot','list':true,'steps':[{'operate':'pushtrade'},{'select':[5001,5003]},{'operate':'pushtrade'},{'open':5001}]}");
        assertTrue(has(run.section(0), "list filters: [producttype = 1001]"));
        // The rows of bill RN-1 come together even though 5003 has a lower id than 5004.
        assertTrue(has(run.section(0), "list rows: [5001 RN-1, 5004 RN-1, 5003 RN-3]"));
        assertTrue(has(run.section(1), "operation pushtrade cancelled"));
        assertTrue(has(run.section(3), "tip: 不支持批量操作，请重新选择数据。"));
        assertTrue(has(run.section(4), "show form tm_reqnote_spot (MainNewTabPage, EDIT, pk 5001) caption \"询价单\""));
    }
}
