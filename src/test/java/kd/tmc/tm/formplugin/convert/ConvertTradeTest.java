package kd.tmc.tm.formplugin.convert;

import static kd.tmc.test.Play.has;
import static kd.tmc.tm.formplugin.convert.ConvertTest.convert;
import static kd.tmc.tm.formplugin.convert.ConvertTest.hasAll;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Runner;

class ConvertTradeTest {

    /** Forward and swap far leg at expiry give the delivery bill with P&L; a spot without a delivery today, a forward without a price rule are refused. */
    @Test
    void tradeToExpiryBizBill() {
        Runner.Run fwd = convert("tm_forex_forward-tm_businessbill", "2001", "");
        hasAll(fwd.section(2), "billtype=bos_billtype#1101(expiredey)", "operate=expiredey", "bizamt1=1000", "bizamt2=7100.00",
                "paycurrency=bd_currency#2(CNY)", "reccurrency=bd_currency#1(USD)", "bizrecordid=7001", "exrate_src=7.10",
                "isplconfirm=true", "plconfirmstatus=confirmed", "plcurrency=bd_currency#2(CNY)", "execexrate=7.20", "plamt=100.00");
        assertFalse(has(fwd.section(2), "show_voucher_pl_panel"));
        Runner.Run swap = convert("tm_forex_swaps-tm_businessbill", "2003", "");
        hasAll(swap.section(2), "operate=expiredey_f", "bizrecordid=7004", "bizamt2=7150.00", "execexrate=7.18", "plamt=-30.00");
        Runner.Run spot = convert("tm_forex-tm_businessbill", "2004", "");
        assertTrue(has(spot.section(0), "failed (2024-06-28日非“SPT-1”的交割日或不在交割日区间内。)"));
        assertTrue(has(convert("tm_forex_forward-tm_businessbill", "2006", "").section(0), "failed (交易FWD-6未设置定价规则，请检查。)"));
    }

    /** Each forward row of a note gives a trade: direction by the pair, settle date or the optional delivery window; an option row its direction and call/put. */
    @Test
    void reqNoteToForward() {
        Runner.Run run = convert("tm_reqnote-tm_forex_forward", "5101", "");
        hasAll(run.section(2), "tradedirect=buy", "settledate=2024-09-30", "tradedirect=sell", "settledate_start=2024-09-02",
                "settledate_end=2024-09-30", "pricerule=md_pricerule#300(PR1)", "fxquote=USD/CNY", "source=forwardinfo");
        hasAll(convert("tm_reqnote-tm_forex_options", "5101", "").section(2), "tradedirect=sell", "tradetype=put");
    }

    /** A combined note lists its existing trades on the combined trade (a missing one is skipped), its options on the combination. */
    @Test
    void combReqNoteToCombinations() {
        Runner.Run trade = convert("tm_combreqnote-tm_combtrade", "8001", "");
        hasAll(trade.section(2), "entryentity[0] {seq=1, tradebill=9001, tradebillentity=tm_forex, tradebillno=T-1}",
                "entryentity[2] {seq=3, tradebill=9002, tradebillentity=tm_forex_swaps, tradebillno=T-2}");
        assertFalse(has(trade.section(2), "entryentity[3]"));
        Runner.Run comb = convert("tm_combreqnote-tm_optioncomb", "8002", "");
        assertTrue(has(comb.section(2), "entrys[0] {seq=1, tradeno=tm_trade#9004, tradenum=T-4}"));
    }

    /** The caller's bill type and operation go to the bill; without a bill type nothing is bound. */
    @Test
    void tradeBillWithCallersBillType() {
        Runner.Run run = convert("tm_forex_options-tm_businessbill", "2005", "'billtype':'1106','operate':'exercise'");
        hasAll(run.section(2), "billtype=bos_billtype#1106(exercise)", "operate=exercise");
        Runner.Run plain = convert("tm_forex_options-tm_businessbill", "2005", "");
        assertFalse(has(plain.section(2), "billtype=") || has(plain.section(2), "operate="));
    }
}
