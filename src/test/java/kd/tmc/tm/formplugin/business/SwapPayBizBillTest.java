/*
 * Opens a new interest payment bill for rate swap 7001 and checks how each leg's next cash flow,
 * the receive rate and the settle date give the settled difference.
 */
package kd.tmc.tm.formplugin.business;

import static kd.tmc.test.Play.has;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Runner;
import kd.tmc.test.Play;

class SwapPayBizBillTest {

    /**
     * Left open after newData so each test closes it, with or without steps.
     */
    private static final String PAY = "{'today':'2024-03-25','data':'data/bizbill2.json','form':'tm_bizbill_swap_pay','status':'ADDNEW',"
            + "'newData':{'tradebill':7001,'operate':'interestpay'}";

    /** An interest payment of a rate swap takes each leg's next cash flow and settles the difference. */
    @Test
    void openInterestPay() {
        Runner.Run run = Play.run(PAY + "}");
        assertTrue(has(run.section(0), "value cashflow_pay = 8001"));
        assertTrue(has(run.section(0), "value cashflow_rec = 8002"));
        assertTrue(has(run.section(0), "value totalrate_rec = 3.0"));
        assertTrue(has(run.section(0), "value plsettledate = 2024-04-01"));
        assertTrue(has(run.section(0), "value settleamount = 1250"));
        assertTrue(has(run.section(0), "value plamt = 1250"));
        assertTrue(has(run.section(0), "enable false: totalrate_pay"));
        assertTrue(has(run.section(0), "enable false: plcurrency"));
        assertTrue(has(run.section(0), "select card entrybiz[0]"));
    }

    /** A new rate of the discounted receive leg, a later settle date, and none (no amount). */
    @Test
    void recomputeOnEdits() {
        // Rate 3.2 lifts settleamount from 1250 to 1750 with receive amount 8000, so the other leg
        // is 8000 − 1750 = 6250; with no settle date the receive amount is 0 and plamt is 0 − 6250
        // = -6250.
        Runner.Run run = Play.run(PAY + ",'steps':[{'set':'totalrate_rec','value':3.2},{'set':'plsettledate','value':'2024-05-01'},"
                + "{'set':'plsettledate','value':null}]}");
        assertTrue(has(run.section(1), "value bizamt2 = 8000.0000"));
        assertTrue(has(run.section(1), "value settleamount = 1750.0000"));
        assertTrue(has(run.section(1), "value plamt = 1750.0000"));
        assertTrue(has(run.section(2), "value bizamt2 = 8013.9554872"));
        assertTrue(has(run.section(3), "value bizamt_detail[1] = 0"));
        assertTrue(has(run.section(3), "value plamt = -6250"));
    }
}
