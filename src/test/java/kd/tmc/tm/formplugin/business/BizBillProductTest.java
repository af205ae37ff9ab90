/*
 * Opens new business bills for forex and option trades and checks the rates, amounts, dates and
 * visibility the forms fill in, then how later edits and postbacks recompute them. Each scenario
 * names the form, and newData gives the trade and the operation. Section 0 is the opening, and
 * later sections follow the steps in order. Postback steps carry the input checks: a refused value
 * logs a tip and a cancelled postback. The two prefixes differ only in the pinned today.
 */
package kd.tmc.tm.formplugin.business;

import static kd.tmc.test.Play.has;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Runner;
import kd.tmc.test.Play;

class BizBillProductTest {

    /**
     * Left open for form, newData and steps; with status ADDNEW each run builds a new bill from
     * the trade named in newData.
     */
    private static final String JUNE10 = "{'today':'2024-06-10','data':'data/bizbill2.json','status':'ADDNEW',";
    private static final String JUNE20 = "{'today':'2024-06-20','data':'data/bizbill2.json','status':'ADDNEW',";

    /** An exercised call settles its value at the market rate less its premium share; a zero rate refused. */
    @Test
    void optionExercise() {
        // plamt is settleamount less 300 at both rates: 24000 gives 23700 at 6.98, and 45000 gives
        // 44700 at 7.05.
        Runner.Run run = Play.run(JUNE10 + "'form':'tm_bizbill_exercise','newData':{'tradebill':5104,'operate':'exercise'},"
                + "'steps':[{'postback':'execexrate','value':'0'},{'postback':'execexrate','value':'7.05'}]}");
        assertTrue(has(run.section(0), "value deliverydate = 2024-06-20"));
        assertTrue(has(run.section(0), "value execexrate = 6.98"));
        assertTrue(has(run.section(0), "value settleamount = 24000.00"));
        assertTrue(has(run.section(0), "value plamt = 23700.0000000000"));
        assertTrue(has(run.section(0), "max date bizdate = 2024-06-18"));
        assertTrue(has(run.section(1), "tip: 请输入大于0的数值。"));
        assertTrue(has(run.section(1), "post back execexrate cancelled"));
        assertTrue(has(run.section(2), "value settleamount = 45000.00"));
        assertTrue(has(run.section(2), "value plamt = 44700.0000000000"));
    }

    /** An option close-out nets the settled premium against the premium's share; a negative premium refused; another P&L currency. */
    @Test
    void optionCloseOut() {
        // bizamt1 is preset in newData before the form opens.
        Runner.Run run = Play.run(JUNE10 + "'form':'tm_businessbill_p','newData':{'tradebill':5105,'operate':'flat','bizamt1':500},"
                + "'steps':[{'postback':'settleamount','value':'-5'},{'postback':'settleamount','value':'80'},{'set':'plcurrency','value':2}]}");
        // baseplamt is plamt at 6.97: -50 × 6.97 = -348.5 at opening, and once 80 is settled, 80 −
        // 50 = 30 and 30 × 6.97 = 209.1.
        assertTrue(has(run.section(0), "value plamt = -50.0000000000"));
        assertTrue(has(run.section(0), "value baseplamt = -348.500000000000"));
        assertTrue(has(run.section(1), "tip: 平仓信息中的期权费不允许小于0。"));
        assertTrue(has(run.section(2), "value plamt = 30.0000000000"));
        assertTrue(has(run.section(2), "value baseplamt = 209.100000000000"));
        // Changing the P&L currency to 2 recomputes premium_pl and plamt and sets the receive
        // currency to CNY.
        assertTrue(has(run.section(3), "value premium_pl = 697.00"));
        assertTrue(has(run.section(3), "value plamt = -268.5000000000"));
        assertTrue(has(run.section(3), "value reccurrency = bd_currency#2(CNY)"));
    }

    /** Expiry delivery of a forward at the market rate, of a swap's far leg (P&L turned round), and of a spot past its date. */
    @Test
    void expiryDelivery() {
        // At 7.22 plamt is 220 and at 7.25 it is 250, so each 0.01 of rate moves it by 10.
        Runner.Run fwd = Play.run(JUNE20 + "'form':'tm_businessbill_forex_d','newData':{'tradebill':5102,'operate':'expiredey'},"
                + "'steps':[{'set':'execexrate','value':7.25}]}");
        assertTrue(has(fwd.section(0), "value execexrate = 7.22"));
        assertTrue(has(fwd.section(0), "value plamt = 220.00"));
        assertTrue(has(fwd.section(0), "visible false: plsettledate"));
        assertTrue(has(fwd.section(1), "value plamt = 250.00"));
        // The swap's far leg, operation expiredey_f, opens at 7.20 with a negative P&L.
        Runner.Run swap = Play.run(JUNE20 + "'form':'tm_businessbill_forex_d','newData':{'tradebill':5103,'operate':'expiredey_f'}}");
        assertTrue(has(swap.section(0), "value execexrate = 7.20"));
        assertTrue(has(swap.section(0), "value plamt = -150.00"));
        // The pinned today 2024-06-20 is past this spot trade's delivery date 2024-06-07; no
        // bizdate value is logged and the P&L panel is hidden.
        Runner.Run spot = Play.run(JUNE20 + "'form':'tm_businessbill_forex_s','newData':{'tradebill':5100,'operate':'expiredey'}}");
        assertFalse(has(spot.section(0), "value bizdate ="));
        assertTrue(has(spot.section(0), "value deliverydate = 2024-06-07"));
        assertTrue(has(spot.section(0), "visible false: fp_pnl"));
    }

    /** A forward's close-out at the forward rate for its delivery date, then in the bought currency. */
    @Test
    void forexCloseOut() {
        // Close-out rate 7.02 gives plamt 20; setting plcurrency to 1 converts it and sets
        // baseexrate to 6.97.
        Runner.Run run = Play.run(JUNE10 + "'form':'tm_businessbill_forex_c','newData':{'tradebill':5101,'operate':'flat'},"
                + "'steps':[{'set':'plcurrency','value':1}]}");
        assertTrue(has(run.section(0), "value execexrate = 7.02"));
        assertTrue(has(run.section(0), "value plamt = 20.00"));
        assertTrue(has(run.section(0), "value plsettledate = 2024-06-10"));
        assertTrue(has(run.section(1), "value plamt = 2.8653295129"));
        assertTrue(has(run.section(1), "value baseexrate = 6.97"));
    }

    /** Early delivery: the spot rate and pips; typed pips move the spot rate; the market-rate method; a saved bill keeps its settle date. */
    @Test
    void earlyDelivery() {
        // A pip is 0.0001: spot 6.98 plus 200 pips is 7.00, so typing 250 pips gives 7.00 − 0.0250
        // = 6.975, and bizamt2 is 6975, 1000 times that rate.
        Runner.Run run = Play.run(JUNE10 + "'form':'tm_bizbill_bdelivery','newData':{'tradebill':5101,'operate':'bdelivery'},"
                + "'steps':[{'set':'pips','value':250},{'set':'exratecalmtd','value':'Rate'}]}");
        assertTrue(has(run.section(0), "value exratecalmtd = SrcMinusFwdPips"));
        assertTrue(has(run.section(0), "value spotrate_dey = 6.98"));
        assertTrue(has(run.section(0), "value pips = 200.00"));
        assertTrue(has(run.section(0), "caption execexrate = 即期汇率"));
        assertTrue(has(run.section(1), "value spotrate_dey = 6.9750000000"));
        assertTrue(has(run.section(1), "value bizamt2 = 6975.0000000000"));
        assertTrue(has(run.section(1), "value plamt = 5.0000000000"));
        // Under the Rate method the caption changes and the pips become 7.02 − 6.98 = 0.04, that
        // is 400.
        assertTrue(has(run.section(2), "caption execexrate = 平仓远期汇率"));
        assertTrue(has(run.section(2), "value execexrate = 7.02"));
        assertTrue(has(run.section(2), "value pips = 400.00"));
        assertTrue(has(run.section(2), "value plamt = 20.00"));
        // A saved bill reopened in EDIT status shows its own stored plsettledate.
        Runner.Run saved = Play.run("{'data':'data/bizbill2.json','form':'tm_bizbill_bdelivery','pk':5201,'status':'EDIT'}");
        assertTrue(has(saved.lines(), "plsettledate = 2024-06-12"));
    }

    /** Maturity brought forward: the adjusted date's rate gives the pips; typed pips; the forward-points method's P&L. */
    @Test
    void maturityForward() {
        // 2024-07-13 falls on a Saturday and the delivery date becomes 2024-07-15; under
        // SrcMinusSwapPips, 120 typed pips give (7.00 − 0.0120) × 1000 = 6988.
        Runner.Run run = Play.run(JUNE10 + "'form':'tm_bizbill_maudate','newData':{'tradebill':5101,'operate':'maudate'},"
                + "'steps':[{'set':'expireddate','value':'2024-07-13'},{'set':'pips','value':120},{'set':'exratecalmtd','value':'RatePlusFwdPips'}]}");
        assertTrue(has(run.section(0), "value exratecalmtd = SrcMinusSwapPips"));
        assertTrue(has(run.section(0), "caption execexrate = 参考提前汇率"));
        assertTrue(has(run.section(0), "visible false: fp_pnl"));
        assertTrue(has(run.section(1), "value deliverydate = 2024-07-15"));
        assertTrue(has(run.section(1), "value pips = 100.00"));
        assertTrue(has(run.section(2), "value bizamt2 = 6988.0000000000"));
        // The P&L panel and settle date are hidden at opening and shown once RatePlusFwdPips is
        // chosen.
        assertTrue(has(run.section(3), "visible true: fp_pnl, plsettledate"));
        assertTrue(has(run.section(3), "value pips = 300.00"));
        assertTrue(has(run.section(3), "value plamt = 20.00"));
    }

    /** Deferral: the deferred date's rate gives the pips; typed pips; the forward-points method's P&L. */
    @Test
    void deferral() {
        // Under SrcPlusSwapPips the pips are added, so 500 pips give (7.00 + 0.0500) × 1000 =
        // 7050; under RatePlusFwdPips the pips are 7.10 − 7.02 = 0.08, that is 800.
        Runner.Run run = Play.run(JUNE10 + "'form':'tm_bizbill_defer','newData':{'tradebill':5101,'operate':'defer'},"
                + "'steps':[{'set':'expireddate','value':'2024-12-31'},{'set':'pips','value':500},{'set':'exratecalmtd','value':'RatePlusFwdPips'}]}");
        assertTrue(has(run.section(0), "value exratecalmtd = SrcPlusSwapPips"));
        // The deferred date may not be set before 2024-10-01.
        assertTrue(has(run.section(0), "min date expireddate = 2024-10-01"));
        assertTrue(has(run.section(1), "value spotrate_dey = 7.10"));
        assertTrue(has(run.section(1), "value pips = 1000.00"));
        assertTrue(has(run.section(2), "value bizamt2 = 7050.0000000000"));
        assertTrue(has(run.section(3), "value execexrate = 7.02"));
        assertTrue(has(run.section(3), "value plamt = 20.00"));
        assertTrue(has(run.section(3), "value pips = 800.00"));
        assertTrue(has(run.section(3), "value plsettledate = 2024-06-10"));
    }

    /** Giving an option up loses the premium's share; a negative rate refused. */
    @Test
    void optionGiveUp() {
        // The lost premium scales with bizamt1: 1000000 gives -1000 and 300000 gives -300.
        Runner.Run run = Play.run(JUNE10 + "'form':'tm_bizbill_giveup','newData':{'tradebill':5104,'operate':'giveup','bizamt1':1000000},"
                + "'steps':[{'set':'bizamt1','value':300000},{'postback':'execexrate','value':'-1'}]}");
        assertTrue(has(run.section(0), "value execexrate = 6.98"));
        assertTrue(has(run.section(0), "value paycurrency = bd_currency#2(CNY)"));
        assertTrue(has(run.section(0), "value plamt = -1000.0000000000"));
        assertTrue(has(run.section(1), "value plamt = -300.0000000000"));
        // A negative rate is refused with the same tip as a zero one.
        assertTrue(has(run.section(2), "tip: 请输入大于0的数值。"));
        assertTrue(has(run.section(2), "post back execexrate cancelled"));
    }
}
