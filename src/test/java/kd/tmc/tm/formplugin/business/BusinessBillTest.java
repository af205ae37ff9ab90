/*
 * Drives the generic business bill form and the forex delivery form on saved and new bills,
 * checking tracing, the pay or receive side, settlement accounts, P&L amounts, delivery cards and
 * locking by status. Each step changes one field or runs one operation, and its section holds what
 * it logged, so a refused postback shows as a tip and a cancelled postback. Some checks use
 * List.contains rather than Play.has: the whole line must then equal the text, form prefix
 * included, which fixes the exact field list of a visible or enable line.
 */
package kd.tmc.tm.formplugin.business;

import static kd.tmc.test.Play.has;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Runner;
import kd.tmc.test.Play;

class BusinessBillTest {

    /**
     * BILL opens the generic form and CARDS the forex delivery form, both on the same data file.
     */
    private static final String BILL = "{'data':'data/bizbill.json','form':'tm_businessbill',";
    private static final String CARDS = "{'data':'data/bizbill.json','form':'tm_businessbill_forex_d',";

    /** The bill traces up to its trade; without a trade, a tip. */
    @Test
    void traceUp() {
        // Clearing tradebill before the second trace leaves no trade to find, so it tips and opens
        // no form.
        Runner.Run run = Play.run(BILL + "'pk':9003,'steps':[{'click':'bar_uptrace'},{'set':'tradebill','value':null},{'click':'bar_uptrace'}]}");
        assertTrue(has(run.section(1), "show form tm_forex_forward (MainNewTabPage, VIEW, pk 5001)"));
        assertTrue(has(run.section(3), "tip: 上查交易单，无数据。"));
        assertFalse(has(run.section(3), "show form"));
    }

    /** A forward's close-out settles its P&L: paid when negative, received when positive, neither at zero. */
    @Test
    void settlementSides() {
        // Bill 9003 opens on the pay side; setting 500 moves it to receive and 0 hides both
        // panels.
        Runner.Run run = Play.run(BILL + "'pk':9003,'steps':[{'set':'plamt','value':500},{'set':'plamt','value':0}]}");
        assertTrue(has(run.section(0), "value paycurrency = bd_currency#2(CNY)"));
        assertTrue(run.section(0).contains("[tm_businessbill] visible true: panelpay"));
        assertTrue(has(run.section(1), "value reccurrency = bd_currency#2(CNY)"));
        assertTrue(run.section(1).contains("[tm_businessbill] visible true: panelrec"));
        assertTrue(has(run.section(2), "visible false: panelrec, panelpay"));
    }

    /** The settlement tab fills the pay side from the configuration; the account picker; a new type clears it; an audited bill keeps it. */
    @Test
    void settlementAccounts() {
        // Sections: 1 fills the pay side on the tab switch, 2 opens the account picker filtered by
        // company, status, currency 2 and settlement type 11, 3 changes the type and clears
        // account and bank, and 5 logs nothing once the bill is audited.
        Runner.Run run = Play.run(BILL + "'pk':9003,'steps':[{'tab':'tabap','key':'tabsettle'},{'f7':'paybankacct'},"
                + "{'set':'paysettletype','value':12},{'operate':'audit'},{'tab':'tabap','key':'tabsettle'}]}");
        assertTrue(has(run.section(1), "value paysettletype = bd_settlementtype#11(ST1)"));
        assertTrue(has(run.section(1), "value paybankacct = bd_accountbanks#401(BA1)"));
        assertTrue(has(run.section(1), "value paybank = bd_finorginfo#501(BK1)"));
        assertTrue(has(run.section(2), "f7 paybankacct: list bd_accountbanks (MainNewTabPage) filters [((((company = 100 and acctstatus = normal) "
                + "and finorgtype != 1) and currency.fbasedataid = 2) and (settlementtype.fbasedataid.id = 11 or settlementtype.fbasedataid.id is null))]"));
        assertTrue(has(run.section(3), "value paybankacct = null"));
        assertTrue(has(run.section(3), "value paybank = null"));
        assertTrue(run.section(5).isEmpty());
    }

    /** Voucher P&L and base-currency P&L at the date's quotes; a typed rate; a zero rate refused; the P&L currency's picker and change. */
    @Test
    void plAmounts() {
        // Raising the buy rate from 7.10 to 7.20 lifts voucher_pl from 80 to 180, so each 0.01
        // adds 10; the P&L currency picker offers only ids 1 and 3.
        Runner.Run run = Play.run(BILL + "'pk':9006,'steps':[{'set':'bizdate','value':'2024-06-20'},{'postback':'buy_local_exrate','value':'7.20'},"
                + "{'postback':'baseexrate','value':'0'},{'f7':'plcurrency'},{'set':'plcurrency','value':1},{'operate':'save'}]}");
        assertTrue(has(run.section(1), "value show_voucher_pl_panel = true"));
        assertTrue(has(run.section(1), "value buy_local_exrate = 7.10"));
        assertTrue(has(run.section(1), "value sell_local_exrate = 7.80"));
        assertTrue(has(run.section(1), "value voucher_pl = 80.0000"));
        assertTrue(has(run.section(1), "value baseplamt = 390.00"));
        assertTrue(has(run.section(2), "value voucher_pl = 180.00"));
        assertTrue(has(run.section(3), "tip: 请输入大于0的数值。"));
        assertTrue(has(run.section(3), "post back baseexrate cancelled"));
        assertTrue(has(run.section(4), "f7 plcurrency: list bd_currency (MainNewTabPage) filters [id in [1, 3]]"));
        // Currency 1 switches the base quote to USD/CNY and recomputes baseplamt to 355.
        assertTrue(has(run.section(5), "value basefq = USD/CNY"));
        assertTrue(has(run.section(5), "value baseplamt = 355.00"));
        assertTrue(has(run.section(6), "operation save {srcEntityType=tm_forex_forward}: success"));
    }

    /** A new bill lists the trade's open records as cards and builds its delivery rows; a click on a card rebuilds them. */
    @Test
    void recordCards() {
        // bizrecordid 201 selects the first card; a click on card 1 moves the record to 202 and
        // refills bizamt1 and bizamt2 (400 × 6.6 = 2640).
        Runner.Run run = Play.run(CARDS + "'status':'ADDNEW','newData':{'tradebill':5004,'operate':'expiredey','bizrecordid':201},"
                + "'steps':[{'rowClick':'entrybiz','row':1}]}");
        assertTrue(has(run.section(0), "value title_biz[1] = 展期合约"));
        assertTrue(has(run.section(0), "value bizdate_biz[1] = 2024-03-05"));
        // No third card is logged, so two open records are listed.
        assertFalse(has(run.section(0), "value record_biz[2]"));
        assertTrue(has(run.section(0), "text datelab = 调整交割日："));
        assertTrue(has(run.section(0), "value bizamt_detail[1] = 6500.0"));
        assertTrue(has(run.section(0), "select card entrybiz[0]"));
        assertTrue(has(run.section(1), "value bizrecordid = 202"));
        assertTrue(has(run.section(1), "value bizamt1 = 400"));
        assertTrue(has(run.section(1), "value bizamt2 = 2640.0"));
    }

    /** Delivery amounts of either row and the delivery spot rate; an amount above the rest refused; submit reloads. */
    @Test
    void deliveryAmounts() {
        // Row 1 is row 0 times 6.6: 400 gives 2640, typing 2000 in row 1 gives 2000 / 6.6 = 303.03
        // in row 0, and spot rate 6.7 then gives bizamt2 303.03 × 6.7 = 2030.301.
        Runner.Run run = Play.run(CARDS + "'pk':9008,'steps':[{'postback':'bizamt_detail','row':0,'value':'400'},"
                + "{'postback':'bizamt_detail','row':0,'value':'1200'},{'postback':'bizamt_detail','row':1,'value':'2000'},"
                + "{'set':'spotrate_dey','value':6.7},{'operate':'submit'}]}");
        assertTrue(has(run.section(0), "value bizamt_detail[1] = 6600.00"));
        assertTrue(has(run.section(1), "value bizamt_detail[1] = 2640.00"));
        assertTrue(has(run.section(1), "value restamt2 = 3900.0"));
        // 1200 is refused because it exceeds the undelivered amount, which stood at 3900 after the
        // 400 delivery.
        assertTrue(has(run.section(2), "tip: 请输入大于零且小于等于未交割金额的数值。"));
        assertTrue(has(run.section(2), "post back bizamt_detail cancelled"));
        assertTrue(has(run.section(3), "value bizamt_detail[0] = 303.03"));
        assertTrue(has(run.section(3), "value restamt2 = 4530.305"));
        assertTrue(has(run.section(4), "value bizamt2 = 2030.301"));
        // After submit the bill is reloaded and one record card remains.
        assertTrue(has(run.section(5), "value restamt_biz[0] = 1000"));
        assertFalse(has(run.section(5), "value record_biz[1]"));
    }

    /** P&L confirmation of a deferral follows its rate method and the flag; settling unsaved edits says so and reloads. */
    @Test
    void plConfirmation() {
        // On a new deferral, RatePlusFwdPips shows the settle tab and sets confirmation to
        // tobeconfirmed; the isplconfirm flag then switches it between confirmed and
        // tobeconfirmed.
        Runner.Run run = Play.run(BILL + "'status':'ADDNEW','newData':{'tradebill':5001,'operate':'defer'},'steps':["
                + "{'set':'exratecalmtd','value':'RatePlusFwdPips'},{'set':'isplconfirm','value':true},{'set':'isplconfirm','value':false},"
                + "{'operate':'settle'}]}");
        assertTrue(has(run.section(0), "value plconfirmstatus = none"));
        assertTrue(has(run.section(1), "visible true: tabsettle"));
        assertTrue(has(run.section(1), "value plconfirmstatus = tobeconfirmed"));
        assertTrue(has(run.section(2), "value plconfirmstatus = confirmed"));
        assertTrue(has(run.section(3), "value plconfirmstatus = tobeconfirmed"));
        // Settling with unsaved edits passes DataChangedBeforeSettle=true, and a refresh follows
        // in the same section.
        assertTrue(has(run.section(4), "operation settle {srcEntityType=tm_forex_forward, DataChangedBeforeSettle=true}: success"));
        assertTrue(has(run.section(4), "operation refresh: success"));
    }

    /** An audited bill is locked and a forward's delivery at market rate opens its P&L again, unless a payment exists. */
    @Test
    void lockByStatus() {
        // Audited bill 9004 hides its edit buttons and locks bizdate but leaves the rate and P&L
        // fields open.
        Runner.Run run = Play.run(BILL + "'pk':9004}");
        assertTrue(has(run.section(0), "visible false: bar_del, bar_save, bar_modify, bar_submit"));
        assertTrue(run.section(0).contains("[tm_businessbill] enable false: bizdate"));
        assertTrue(run.section(0).contains("[tm_businessbill] enable true: execexrate, plamt"));
        assertTrue(run.section(0).contains("[tm_businessbill] enable true: baseexrate, baseplamt"));
        // A linked cas_paybill locks rate and P&L, while the base-currency pair stays editable.
        Runner.Run paid = Play.run(BILL + "'pk':9004,'links':[['tm_businessbill',9004,'cas_paybill',1]]}");
        assertTrue(paid.section(0).contains("[tm_businessbill] enable false: execexrate, plamt"));
        assertTrue(paid.section(0).contains("[tm_businessbill] enable true: baseexrate, baseplamt"));
    }
}
