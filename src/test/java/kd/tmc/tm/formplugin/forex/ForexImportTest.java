/*
 * Drives the trade import of the four FX product forms through Play.run and checks the text each
 * imported row leaves behind. Each test builds row objects from the shared ROW prefix and closes
 * them with product-specific fields. Per-row results are read from sections in row order, and side
 * records such as the occupied credit limit are read from the whole output.
 */
package kd.tmc.tm.formplugin.forex;

import static kd.tmc.test.Play.has;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Runner;
import kd.tmc.test.Play;

class ForexImportTest {

    /**
     * Left open after bizdate so each row appends its own fields and the closing brace; replace()
     * returns a changed copy, so a swapped pair or date affects one row only.
     */
    private static final String ROW = "{'org':{'number':'ORG1'},'counterparty':{'number':'BANK1'},'pricerule':{'number':'PR1'},"
            + "'pair':'USD/CNY','tradedirect':'buy','bizdate':'2024-03-01',";

    /**
     * The script fixes today to the rows' bizdate and loads data/forex.json, so ORG1, BANK1, PR1
     * and the calendars resolve against that file; rows is a comma-joined list placed inside the
     * import array.
     */
    private static Runner.Run run(String form, String rows) {
        return Play.run("{'today':'2024-03-01','data':'data/forex.json','form':'" + form + "','import':[" + rows + "]}");
    }

    /** Spot rows are checked and filled and saved; credit use occupies the limit; a bad pair refuses the row. */
    @Test
    void importsSpotTrades() {
        // Three rows: a full spot trade, the same trade with pair currency XXX, and a spot trade
        // using limit CL1 under credit variety CV1.
        Runner.Run run = run("tm_forex", ROW + "'protecttype':{'number':'01FOREXSPOT'},'settledelay':2,'workcalendar':['WC1'],'amount':1000,'spotrate':7.1},"
                + ROW.replace("USD/CNY", "USD/XXX") + "'amount':1000,'spotrate':7.1},"
                + ROW + "'protecttype':{'number':'01FOREXSPOT'},'settledelay':2,'amount':1000,'spotrate':7.1,'iscredituse':true,"
                + "'creditvariety':{'number':'CV1'},'credituse':{'number':'CL1'}}");
        // The settle date comes from bizdate 2024-03-01 plus settledelay 2 over calendar WC1,
        // giving 2024-03-06.
        assertTrue(has(run.section(0), "value settledate = 2024-03-06"));
        assertTrue(has(run.section(0), "value biztype = buy"));
        // sellamount 7100.0 is amount 1000 times spotrate 7.1.
        assertTrue(has(run.section(0), "value sellamount = 7100.0"));
        assertTrue(has(run.section(0), "saved as tm_forex#"));
        // The message says currency XXX of the pair does not exist.
        assertTrue(has(run.section(1), "refused: KDBizException: 不存在货币对的币种XXX。"));
        // Read from all output rather than one section: after the third row is imported, limit
        // record 57 shows an available amount of 4000.
        assertTrue(has(run.lines(), "cfm_creditlimit#57 {number=CL1, avaramt=4000"));
    }

    /** Forwards get their delay, term and adjusted settle date; a settle currency outside the pair refuses the row. */
    @Test
    void importsForwardTrades() {
        // A forward dated 2024-03-01 and settling 2024-06-02 over WC1. The first row adds
        // non-deliverable settlement in EUR, which is not part of USD/CNY.
        String forward = ROW + "'protecttype':{'number':'02FOREXFORWARD'},'settledate':'2024-06-02','workcalendar':['WC1'],'amount':1000,'spotrate':7.05";
        Runner.Run run = run("tm_forex_forward", forward + ",'deliveryway':'non_deliverable','settlecurrency':{'number':'EUR'}}," + forward + "}");
        // The message says settle currency EUR is not a currency of the pair and asks for a
        // corrected upload.
        assertTrue(has(run.section(0), "refused: KDBizException: 结算币EUR不是货币对中的币种，请修改后重新上传。"));
        // 2m27d matches counting from 2024-03-06: two months reach 2024-05-06 and 27 more days
        // reach 2024-06-02.
        assertTrue(has(run.section(1), "value term = 2m27d"));
        // 2024-06-02 is a Sunday, so the adjusted date moves to Monday 2024-06-03.
        assertTrue(has(run.section(1), "value adjustsettledate = 2024-06-03"));
        assertTrue(has(run.section(1), "saved as tm_forex_forward#"));
    }

    /** Swaps get pips, both legs' dates and terms and the four-row entry; bad leg dates refuse the row. */
    @Test
    void importsSwaps() {
        // The near leg settles 2024-03-05 at spot 7.1 and the far leg uses forwrate 7.15. The
        // first row's far date is three months later; the second row's far date equals the near
        // date.
        String swap = ROW + "'protecttype':{'number':'03FOREXSWAPS'},'settledate':'2024-03-05','amount':1000,'spotrate':7.1,'forwrate':7.15,";
        Runner.Run run = run("tm_forex_swaps", swap + "'settledate_far':'2024-06-05','swaptype':'SpotToFwd'},"
                + swap + "'settledate_far':'2024-03-05','swaptype':'SpotToSpot'}");
        // pips 500.00 is (7.15 - 7.1) times 10000.
        assertTrue(has(run.section(0), "value pips = 500.00"));
        assertTrue(has(run.section(0), "value term_far = 3m"));
        // The fourth entry row holds the far leg's converted amount: 1000 times 7.15 = 7150.00.
        assertTrue(has(run.section(0), "value amount_bs[3] = 7150.00"));
        // With tradedirect buy, the far leg's sell currency is USD.
        assertTrue(has(run.section(0), "value sellcurrency_far = bd_currency#1(USD)"));
        // Both messages concern the second row. The far settle date must be after the near one,
        // and with overnight lending set to no the swap type cannot be spot-to-spot.
        assertTrue(has(run.section(1), "远端交割日必须大于近端交割日，请修改后重新上传。"));
        assertTrue(has(run.section(1), "隔夜拆借=否，掉期类型不能是“即期-即期”。"));
    }

    /** Options get expiry, option type, premium currency and date, and the entry; a settle date before the trade refuses it. */
    @Test
    void importsOptions() {
        // Both rows are calls for amount 100 at exchangerate 7.1. The first row's bizdate becomes
        // 2024-07-08 through replace. The second row keeps 2024-03-01 but settles 2024-02-03,
        // before its trade date.
        String option = ROW + "'protecttype':{'number':'04FOREXOPTION'},'tradetype':'call','amount':100,'exchangerate':7.1,";
        Runner.Run run = run("tm_forex_options", option.replace("2024-03-01", "2024-07-08") + "'settledate':'2024-10-05'}," + option + "'settledate':'2024-02-03'}");
        // Settle date 2024-10-05 is a Saturday and the adjusted expiry 2024-10-03 falls two days
        // earlier. The premium date 2024-07-10 is two days after trade date 2024-07-08, and
        // sellamount 710.0 is 100 times 7.1.
        assertTrue(has(run.section(0), "value adjexpiredate = 2024-10-03"));
        assertTrue(has(run.section(0), "value optiontype = european"));
        assertTrue(has(run.section(0), "value premiumdate = 2024-07-10"));
        assertTrue(has(run.section(0), "value sellamount = 710.0"));
        // The message says the delivery date must be on or after the trade date.
        assertTrue(has(run.section(1), "refused: KDBizException: 交割日必须大于等于交易日，请修改后重新上传。"));
    }
}
