/*
 * Checks the trade form plug-ins against recorded fixtures. Each Play.run opens one form from a
 * JSON-like script and replays its steps. Section 0 holds what opening the form produced, and
 * section n holds what the n-th step produced, so each assertion's index must follow the order of
 * the steps. has looks for an expected line in a section. The scripts cover the record cards, the
 * chain panels, the business and settle tabs, and the profit and loss fields.
 */
package kd.tmc.tm.formplugin.trade;

import static kd.tmc.test.Play.has;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Runner;
import kd.tmc.test.Play;

class TradeTabsTest {

    /**
     * DATA is an object left open on purpose: each run appends its form, its pk and its status or
     * steps, then the closing brace. The user's org 10 shows up later as company = 10 in the
     * account filters.
     */
    private static final String DATA = "{'data':'data/tradetabs.json','user':{'id':1,'org':10},";

    /** An option's record card relabels date and rate, shows the end date and sorts its rows by date. */
    @Test
    void recordCard() {
        Runner.Run run = Play.run(DATA + "'form':'tm_bizrecord','pk':34,'status':'VIEW'}");
        assertTrue(has(run.section(0), "text label_date = 调整交割日："));
        assertTrue(has(run.section(0), "text label_exrate = 执行汇率："));
        assertTrue(has(run.section(0), "visible true: label_enddate, enddate"));
        assertTrue(has(run.section(0), "update view: entryentity"));
        // Row 0 carries seq 2, so the rows are ordered by opdate and not by their stored sequence.
        assertTrue(has(run.lines(), "entryentity[0] {seq=2, bizop=exercise, opdate=2024-03-01}"));
        // Record 33 is the counter-case: opening it neither refreshes the grid nor relabels the
        // rate.
        List<String> plain = Play.run(DATA + "'form':'tm_bizrecord','pk':33,'status':'VIEW'}").section(0);
        assertFalse(has(plain, "update view: entryentity"));
        assertFalse(has(plain, "label_exrate"));
    }

    /** The chain of a forward's records in nested panels, one card in each; the swap's near and far chains. */
    @Test
    void businessChain() {
        Runner.Run run = Play.run(DATA + "'form':'tm_forex_forward','pk':900,'steps':[{'operate':'refresh'}]}");
        // The expected line spells out the whole tree. Containers 1 and 2 sit inside container 0,
        // each container holds the card of the same index, and the labels name the kind of
        // contract.
        assertTrue(has(run.section(0), "add controls fp_bizbody: recordcontain0 \"原合约\" [bizrecord0, "
                + "recordcontain1 \"到期日调整合约\" [bizrecord1], recordcontain2 \"展期合约\" [bizrecord2]]"));
        // Record 33 is the same record the recordCard test opens plainly, here shown read-only
        // inside card 1.
        assertTrue(has(run.section(0), "show form tm_bizrecord (InContainer in bizrecord1, VIEW, pk 33)"));
        assertTrue(has(run.section(0), "value contract_v = Forward deal"));
        // Section 1 is the refresh step, which deletes by key all three panels the opening added.
        assertTrue(has(run.section(1), "delete controls fp_bizbody: recordcontain0, recordcontain1, recordcontain2"));
        // Forward 901 has no chain of records, so the body panel is hidden instead of built.
        assertTrue(has(Play.run(DATA + "'form':'tm_forex_forward','pk':901}").section(0), "visible false: fp_bizbody"));
        Runner.Run swaps = Play.run(DATA + "'form':'tm_forex_swaps','pk':950}");
        // The near and far chains are built into separate bodies, each numbering its containers
        // from 0 and prefixing its cards with near or far.
        assertTrue(has(swaps.section(0), "add controls fp_nearbizbody: recordcontain0 \"原合约\" [nearbizrecord0]"));
        assertTrue(has(swaps.section(0), "add controls fp_farbizbody: recordcontain0 \"原合约\" [farbizrecord0, recordcontain1 \"展期合约\" [farbizrecord1]]"));
        assertTrue(has(swaps.section(0), "visible true: tabbiz"));
        // Swap 950 shows tabbiz on opening, while for swap 951 the tab switch in step 1 hides it.
        assertTrue(has(Play.run(DATA + "'form':'tm_forex_swaps','pk':951,'steps':[{'tab':'tabap','key':'tabbusiness'}]}").section(1),
                "visible false: tabbiz"));
    }

    /** The rate swap's business tab: its record's date and rows, the bill's amounts; none hides the body. */
    @Test
    void rateSwapBusinessTab() {
        // Only section 1, the switch to the business tab, is read, so these values are filled when
        // the tab is entered.
        List<String> tab = Play.run(DATA + "'form':'tm_rateswap','pk':2102,'steps':[{'tab':'tabap','key':'tabbusiness'}]}").section(1);
        assertTrue(has(tab, "value dateview1 = 2024-01-02"));
        assertTrue(has(tab, "value amtview2 = 1000000"));
        assertTrue(has(tab, "value recamtview3 = 7000000"));
        assertTrue(has(tab, "value op_bizview[0] = 付息"));
        assertTrue(has(tab, "value amt_bizview[0] = 12500"));
        // Swap 2104 has no business record, so the same tab switch hides the body.
        assertTrue(has(Play.run(DATA + "'form':'tm_rateswap','pk':2104,'steps':[{'tab':'tabap','key':'tabbusiness'}]}").section(1),
                "visible false: fp_bizbody"));
    }

    /** The plain business grid, a row for each operation of the business record, and the built column. */
    @Test
    void businessGrid() {
        Runner.Run run = Play.run(DATA + "'form':'tm_trade','pk':900,'steps':[{'tab':'tabap','key':'tabbusiness'}]}");
        // On opening, the grid entrystest gets one text column, entryfield1, which fires update
        // events.
        assertTrue(has(run.section(0), "custom controls: [{columns=[{id=entryfield1, key=entryfield1, name=自动文本2, field=entryfield1, "
                + "fieldType=text, fireUpdEvt=true}], id=entrystest}]"));
        // Dates keep their time of day, and basedata values print as entity#id(number).
        assertTrue(has(run.section(1), "value opdate_biz[0] = 2024-01-02 10:00:00"));
        assertTrue(has(run.section(1), "value restamt_biz[0] = 40000"));
        assertTrue(has(run.section(1), "value currency_biz[0] = bd_currency#1(USD)"));
        assertTrue(has(run.section(1), "value op_biz[0] = defer"));
        assertTrue(has(run.section(1), "value amt_biz[1] = 20000"));
    }

    /** Buy settlement of a structured deposit and of an option: dates, amounts, the settle row, the account picker, (un)settle. */
    @Test
    void buySettleTab() {
        Runner.Run depositRun = Play.run(DATA + "'form':'tm_structdeposit','pk':960,'steps':[{'tab':'tabap','key':'tabsettle'},"
                + "{'operate':'settle'}]}");
        // Section 1 is the settle tab; section 2 is the settle operation.
        List<String> deposit = depositRun.section(1);
        assertTrue(has(deposit, "value buysettledate = 2024-05-06"));
        assertTrue(has(deposit, "value buysettleamt = 5000000"));
        assertTrue(has(deposit, "value cftype_settle[0] = capital"));
        // The capital outflow is the settle amount with its sign flipped: 5000000 becomes
        // -5000000.
        assertTrue(has(deposit, "value cfpayamount_settle[0] = -5000000"));
        assertTrue(has(depositRun.section(2), "enable false: paysettletype, paybankacct, opppaybankacct, opppaybank, buysettledate"));
        // The steps are numbered 1 to 7 in order: premium, premium date, settle tab, account
        // picker, account, counterparty, unsettle. The sections read below follow that order.
        Runner.Run option = Play.run(DATA + "'form':'tm_forex_options','pk':971,'steps':[{'set':'premium','value':12345.67},"
                + "{'set':'premiumdate','value':'2024-05-08'},{'tab':'tabap','key':'tabsettle'},{'f7':'paybankacct'},"
                + "{'set':'paybankacct','value':71},{'set':'counterparty','value':81},{'operate':'unsettle'}]}");
        // Setting the premium to 12345.67 changes the buy settle amount at once, to -12345.67.
        assertTrue(has(option.section(1), "value buysettleamt = -12345.67"));
        assertTrue(has(option.section(2), "value buysettledate = 2024-05-08"));
        assertTrue(has(option.section(3), "value cftype_settle[0] = premium"));
        assertTrue(has(option.section(3), "value cfpayamount_settle[0] = -12345.67"));
        // The picker keeps the org's normal accounts outside finorgtype 1 in currency 1. It also
        // admits accounts of settlement type 5 or of no settlement type.
        assertTrue(has(option.section(4), "filters [((((company = 10 and acctstatus = normal) and finorgtype != 1) and currency.fbasedataid = 1) "
                + "and (settlementtype.fbasedataid.id = 5 or settlementtype.fbasedataid.id is null))]"));
        // Choosing account 71 fills the paying bank from that account.
        assertTrue(has(option.section(5), "value paybank = bd_finorginfo#61(BK1)"));
        // Changing the counterparty clears the chosen paying account.
        assertTrue(has(option.section(6), "value paybankacct = null"));
        assertTrue(has(option.section(7), "enable true: premium, premiumcurrency, premiumdate"));
    }

    /** The rate swap's settle tab: settle date and cash flow, must-input marks, the pickers, settle; a saved bill's marks are off. */
    @Test
    void rateSwapSettleTab() {
        // Steps 1 to 4 are the settle tab, the two pickers and settle, matching sections 1 to 4.
        Runner.Run run = Play.run(DATA + "'form':'tm_rateswap','pk':2102,'steps':[{'tab':'tabap','key':'tabsettle'},"
                + "{'f7':'paybankacct'},{'f7':'plcurrency'},{'operate':'settle'}]}");
        assertTrue(has(run.section(0), "visible true: tabsettle, barsettle"));
        assertTrue(has(run.section(1), "value buysettledate = 2024-06-03"));
        assertTrue(has(run.section(1), "value cfdirect[0] = rec"));
        assertTrue(has(run.section(1), "value cfpayamount_settle[0] = 1000000"));
        assertTrue(has(run.section(1), "value cfcurrency_settle[1] = bd_currency#2(CNY)"));
        assertTrue(has(run.section(1), "value cfpayamount_settle[1] = 7100000"));
        assertTrue(has(run.section(1), "visible false: fieldsetpanelap3"));
        assertTrue(has(run.section(1), "must input buysettledate = true"));
        // Unlike the option's picker, this filter has no settlement-type clause and uses currency
        // 2.
        assertTrue(has(run.section(2), "filters [(((company = 10 and acctstatus = normal) and currency.fbasedataid = 2) and finorgtype != 1)]"));
        // The P&L currency picker offers only ids 1 and 2, the USD and CNY of the two cash-flow
        // rows.
        assertTrue(has(run.section(3), "filters [(id = 1 or id = 2)]"));
        assertTrue(has(run.section(4), "enable false: flexpay, flexrec, flexsettledetail, fp_plinfo, reclocalexrate, paylocalexrate, voucherpl"));
        // Swap 2104 opened as saved shows the settle fields as not required.
        assertTrue(has(Play.run(DATA + "'form':'tm_rateswap','pk':2104}").section(0), "must input paysettletype = false"));
    }

    /** P&L in the P&L currency and in base currency; voucher exchange P&L by rule and by typed rate; a rule without quote. */
    @Test
    void rateSwapProfitAndLoss() {
        List<String> pl = Play.run(DATA + "'form':'tm_rateswap','pk':2102,'steps':[{'set':'plcurrency','value':1}]}").section(1);
        assertTrue(has(pl, "value spotrate = 7.12"));
        // The figures fit 20000 / 7.12 = 2808.9887640449.
        assertTrue(has(pl, "value plamt = 2808.9887640449"));
        assertTrue(has(pl, "value basefq = USD/CNY"));
        assertTrue(has(pl, "value baseexrate = 7.10"));
        // 2808.9887640449 × 7.10 = 19943.820224718790, so the base amount is the P&L amount at the
        // base rate.
        assertTrue(has(pl, "value baseplamt = 19943.820224718790"));
        assertTrue(has(pl, "visible true: basefq, baseexrate, baseplamt"));
        Runner.Run voucher = Play.run(DATA + "'form':'tm_rateswap','pk':2104,'steps':[{'set':'pricerule','value':301},"
                + "{'set':'reclocalexrate','value':7.12}]}");
        // In step 1 the price rule sets the receive rate to 7.10, with its voucher P&L of
        // 16000.00.
        assertTrue(has(voucher.section(1), "value reclocalexrate = 7.10"));
        assertTrue(has(voucher.section(1), "value paylocalfq = EUR/CNY"));
        assertTrue(has(voucher.section(1), "value voucherpl = 16000.00"));
        // Typing 7.12 in step 2, 0.02 above the rule's rate, raises the voucher P&L by 20000 to
        // 36000.00.
        assertTrue(has(voucher.section(2), "value voucherpl = 36000.00"));
        // Swap 2103's price rule has no foreign exchange quote, so setting the P&L currency shows
        // this error.
        assertTrue(has(Play.run(DATA + "'form':'tm_rateswap','pk':2103,'steps':[{'set':'plcurrency','value':1}]}").section(1),
                "error: 该定价规则没有设置外汇报价。"));
    }
}
