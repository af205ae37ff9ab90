package kd.tmc.tm.formplugin.convert;

import static kd.tmc.test.Play.has;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Runner;
import kd.tmc.test.Play;

class ConvertTest {

    /** Runs a conversion rule on source bills with option variables; sections: the conversion, data, saved. */
    static Runner.Run convert(String rule, String sources, String options) {
        return Play.run("{'today':'2024-06-28','data':'data/convert.json','convert':{'rule':'" + rule + "','source':[" + sources
                + "],'options':{" + options + "}}}");
    }

    static void hasAll(List<String> lines, String... texts) {
        for (String text : texts) {
            assertTrue(has(lines, text), text);
        }
    }

    /** A business bill paid at expiry gives a payment bill in the sell currency; only a settlement may convert. */
    @Test
    void payBill() {
        Runner.Run run = convert("tm_businessbill-cas_paybill", "1001", "'call_by_settle':'true'");
        hasAll(run.section(2), "currency=bd_currency#2(CNY)", "actpayamt=71234.57", "expectdate=2024-06-28", "settletag=NON_PL",
                "sourcetype=TM", "sourcebillid=1001", "sourcebilltype=tm_businessbill",
                "entry[0] {seq=1, contractnumber=BB-001, e_actamt=71234.57, e_payableamt=71234.57}");
        Runner.Run refused = convert("tm_businessbill-cas_paybill", "1001", "");
        assertTrue(has(refused.section(0), "failed (只能通过结算生成付款单。)"));
        assertTrue(refused.section(2).isEmpty());
    }

    /** The receipt bill takes the bought currency and amount. */
    @Test
    void recBill() {
        Runner.Run run = convert("tm_businessbill-cas_recbill", "1001", "");
        hasAll(run.section(2), "currency=bd_currency#1(USD)", "actrecamt=10000.00", "sourcebillid=1001",
                "entry[0] {seq=1, e_actamt=10000.00, e_corebillno=BB-001, e_receivableamt=10000.00}");
    }

    /** Selling the base currency makes a purchase bill at the execution rate; only a settlement may convert. */
    @Test
    void exchangeBillFromBizBill() {
        Runner.Run run = convert("tm_businessbill-cas_exchangebill", "1001", "'call_by_settle':'true'");
        hasAll(run.section(2), "biztype=exchangpayebill", "buyamount=10000.00", "sellamount=71234.57", "buyingexchangerate=7.1234",
                "sellingexchangerate=1", "quotation=0", "salequotation=0", "buyinglocalamount=71234.00",
                "sellinglocalamount=71234.57", "exchangegainorloss=0.57", "sourcebillnumber=BB-001");
        assertTrue(has(convert("tm_businessbill-cas_exchangebill", "1001", "").section(0), "failed (只能通过结算生成外汇兑换单。)"));
    }

    /** A currency swap receiving the base currency makes a purchase bill at the spot rate. */
    @Test
    void exchangeBillFromRateSwap() {
        Runner.Run run = convert("tm_rateswap-cas_exchangebill", "3001", "");
        hasAll(run.section(2), "biztype=exchangpayebill", "buyingexchangerate=7.1", "sellingexchangerate=1", "quotation=0",
                "salequotation=0", "buyinglocalamount=7100.00", "sellinglocalamount=7050.00", "exchangegainorloss=-50.00");
    }

    /** An expiry application of a cross-currency forward: rest amounts, base currency, voucher P&L; too large an amount is refused. */
    @Test
    void lifeCycleToBizBill() {
        Runner.Run run = convert("tm_lifecycle_apply-tm_businessbill", "9101", "");
        hasAll(run.section(2), "plcurrency=bd_currency#1(USD)", "restamt1=1000", "restamt2=1085.5000000000",
                "basecurrency=bd_currency#2(CNY)", "show_voucher_pl_panel=true", "buy_local_fq=EUR/CNY", "buy_local_exrate=7.80",
                "sell_local_fq=USD/CNY", "sell_local_exrate=7.18", "voucher_pl=6.1100", "plconfirmstatus=tobeconfirmed",
                "entrydetail[1] {seq=2, restamt_detail=1085.5000000000, direct_detail=sell, bizamt_detail=1085.5, currency_detail=bd_currency#1(USD)}");
        Runner.Run refused = convert("tm_lifecycle_apply-tm_businessbill", "9102", "");
        assertTrue(has(refused.section(0), "failed (该交易单对应的生命周期选择框下的未交割金额小于申请的金额，请重新选择数据。)"));
    }

    /** Delivery sets both currencies and the pay side's settlement from the configuration; a close-out without P&L sets none. */
    @Test
    void settleInfoOnBizBill() {
        Runner.Run run = convert("tm_lifecycle_apply-tm_businessbill", "9103", "");
        hasAll(run.section(2), "paycurrency=bd_currency#2(CNY)", "reccurrency=bd_currency#1(USD)", "paysettletype=bd_settlementtype#71(ST1)",
                "paybankacct=bd_accountbanks#81(BA1)", "paybank=bd_finorginfo#91(B1)");
        assertFalse(has(run.section(2), "recsettletype"));
        Runner.Run flat = convert("tm_lifecycle_apply-tm_businessbill", "9104", "");
        assertTrue(has(flat.section(2), "operate=flat"));
        assertFalse(has(flat.section(2), "paycurrency") || has(flat.section(2), "reccurrency"));
    }
}
