package kd.tmc.tm.formplugin.cashflow;

import static kd.tmc.test.Play.has;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Runner;
import kd.tmc.test.Play;

class CashFlowTest {

    private static final String RUN = "{'today':'2024-03-01','data':'data/cashflow.json',";
    private static final String TAB = "{'tab':'tabap','key':'tabcashflow'}";

    private static Runner.Run open(String form, long pk, String steps) {
        return Play.run(RUN + "'form':'" + form + "','pk':" + pk + ",'steps':[" + steps + "]}");
    }

    /** The tab reloads saved flows (and again on refresh), builds both legs of a swap, refuses an empty forward rate; import builds. */
    @Test
    void cashFlowTab() {
        Runner.Run fra = open("tm_forwrateagree", 4001, TAB + ",{'operate':'refresh'}");
        assertTrue(has(fra.section(1), "value cfpayamount[0] = 1256.43"));
        assertTrue(has(fra.section(1), "value no[1] = 1-1"));
        assertTrue(has(fra.section(1), "value cfuserate[1] = 2.35"));
        assertTrue(has(fra.section(1), "back color cashflow #F7F7F7 [1]"));
        assertTrue(has(fra.section(2), "value cfpv[0] = 1250.14"));
        Runner.Run swap = open("tm_forex_swaps", 5001, TAB + ",{'set':'forwrate','value':0}," + TAB);
        assertTrue(has(swap.section(1), "value cfpv[0] = 999452.20"));
        assertTrue(has(swap.section(1), "value cfamount[1] = -1000000.00"));
        assertTrue(has(swap.section(1), "value cfamount_s[1] = 7150000.00"));
        assertTrue(has(swap.section(3), "tip: 生成现金流所需的字段为空：远期汇率。"));
        assertFalse(has(swap.lines(), "buycashflow[0]"));
        Runner.Run imported = Play.run(RUN + "'form':'tm_forex_swaps','import':[{'org':{'number':'ORG1'},'counterparty':{'number':'BANK1'},"
                + "'pricerule':{'number':'PR1'},'pair':'USD/CNY','tradedirect':'sell','bizdate':'2024-03-01','protecttype':{'number':'03FOREXSWAPS'},"
                + "'settledate':'2024-03-05','settledate_far':'2024-06-05','swaptype':'SpotToFwd','amount':1000,'spotrate':7.1,'forwrate':7.15}]}");
        assertTrue(has(imported.section(0), "value cfamount[0] = -1000.00"));
        assertTrue(has(imported.section(0), "value cfamount_s[1] = -7150.00"));
        assertTrue(has(imported.section(0), "saved as tm_forex_swaps#"));
    }

    /** A changed swap rebuilds both legs on submit and stores them; an empty fixed rate empties the pay leg with the tip. */
    @Test
    void submitRebuildsAndStores() {
        Runner.Run run = open("tm_rateswap", 3001, TAB + ",{'set':'amount','value':20000000},{'operate':'submit'},"
                + "{'set':'fixedrate','value':0},{'operate':'submit'}");
        assertTrue(has(run.section(3), "value recfirstfixeddate = 2024-03-04"));
        assertTrue(has(run.section(3), "operation submit {cashFlowParam={\"paycashflow\":\"\",\"reccashflow\":\"_s\"}}: success"));
        assertTrue(has(run.section(5), "tip: 生成现金流所需的字段为空：支付方固定利率。"));
        assertTrue(has(run.lines(), "(deleted)"));
        assertTrue(has(run.lines(), "{billno=2, cfamount=275260.42, cfcurrency=bd_currency#2(CNY), cfpaydate=2025-03-05, billid=3001"));
        assertTrue(has(run.lines(), "no=2-2, cfadjstartdate=2024-12-05"));
        assertFalse(has(run.lines(), "paycashflow[0]"));
    }

    /** "Reset" shows the reset columns of each leg (float ones for the float leg only) and opens or folds the parent rows. */
    @Test
    void resetSwitch() {
        Runner.Run run = open("tm_rateswap", 3001, TAB + ",{'set':'reset','value':true},{'set':'reset','value':false}");
        assertTrue(has(run.section(1), "collapse paycashflow [0, 2]"));
        assertTrue(has(run.section(2), "cfuserate, cfadjenddate, cfreferindexfreq"));
        assertTrue(has(run.section(2), "visible false: cfratefixindex, cfreferindexfreq, cfresetfreq, cfmarginamt"));
        assertTrue(has(run.section(2), "expand paycashflow [0, 2]"));
        assertTrue(has(run.section(2), "cfuserate_s, cfadjenddate_s, cfreferindexfreq_s"));
        assertTrue(has(run.section(2), "expand reccashflow [0, 3]"));
        assertTrue(has(run.section(3), "collapse reccashflow [0, 3]"));
    }

    /** A new reference date revalues a surviving swap's saved flows: present values, projected resets; a cleared date does nothing. */
    @Test
    void referDateRevalues() {
        Runner.Run run = open("tm_rateswap", 3002, "{'set':'referdate','value':'2024-07-01'},{'set':'referdate','value':null}");
        assertTrue(has(run.section(1), "rows paycashflow + 4"));
        assertTrue(has(run.lines(), "cfpv=-125562.69"));
        assertTrue(has(run.lines(), "cfpayamount_s=189185.90"));
        assertTrue(has(run.lines(), "no_s=1-2, pid=93, cfratefixdate_s=2024-12-04, cfadjenddate_s=2025-03-05, cfuserate_s=2.553962"));
        assertFalse(has(run.section(2), "rows"));
    }

    /** Calculate builds the FRA's flow and fills its forward rate and present value; with no amount nothing is filled. */
    @Test
    void calculateFillsFraRateAndPv() {
        Runner.Run run = open("tm_forwrateagree", 4002, "{'operate':'calculate'}");
        assertTrue(has(run.section(1), "value cfratefixdate[1] = 2024-05-31"));
        assertTrue(has(run.section(1), "value cfamount[0] = 98.71"));
        assertTrue(has(run.section(1), "value cfpayamount[0] = 98.14"));
        assertTrue(has(run.section(1), "value fraprice = 2.303905"));
        assertTrue(has(run.section(1), "value pv = 97.61"));
        Runner.Run none = open("tm_forwrateagree", 4002, "{'set':'amount','value':0},{'operate':'calculate'}");
        assertFalse(has(none.section(2), "fraprice"));
    }

    /** Every return zone must be complete; then the deposit's three flows are built and saved. */
    @Test
    void structuredDepositZones() {
        Runner.Run run = open("tm_structdeposit", 6001, TAB + ",{'set':'rate','value':2.0,'row':1},{'set':'bwsymbol','value':81,'row':2},"
                + TAB + ",{'operate':'save'}");
        assertTrue(has(run.section(1), "tip: 生成现金流所需的收益区间字段为空：年化收益率 ; 区间符号 。"));
        assertTrue(has(run.section(4), "value cfamount[1] = 10082.19"));
        assertTrue(has(run.section(4), "value cfuserate[2] = 2.0"));
        assertTrue(has(run.lines(), "{billno=3, cfamount=1000000.00, cfcurrency=bd_currency#2(CNY), cfpaydate=2024-09-05, billid=6001"));
    }
}
