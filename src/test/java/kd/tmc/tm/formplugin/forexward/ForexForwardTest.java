/*
 * Scripts the tm_forex_forward edit form step by step through Play.run, opened with protecttype
 * 1002 from data/forex.json, and asserts on the text each step leaves. Here the section read after
 * a step is numbered one past that step's position in the steps list, so section 6 holds what the
 * sixth step, closing selectPair, produced. The tests cover the quote and delivery controls, the
 * date and term arithmetic over a calendar, and the credit-limit picker.
 */
package kd.tmc.tm.formplugin.forexward;

import static kd.tmc.test.Play.has;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Runner;
import kd.tmc.test.Play;

class ForexForwardTest {

    /**
     * Left open inside the steps array, so each test appends its step objects and closes with ]}.
     * Today is fixed at 2024-03-01 so the asserted dates stay stable.
     */
    private static final String FWD = "{'today':'2024-03-01','data':'data/forex.json','form':'tm_forex_forward','params':{'protecttype':'1002'},'steps':[";

    /** The spot rate from the rule's quote by direction, the delivery-way controls, the term caption and the price-rule dialog. */
    @Test
    void quoteDeliveryWayAndPriceRule() {
        // Steps in order: org, buy, forward adjustment, price rule 300, open and close the pair
        // picker on USD/CNY, non-deliverable, the settle-currency F7, switch to sell, date range
        // on, the price-rule dialog, then rule 301.
        Runner.Run run = Play.run(FWD + "{'set':'org','value':100},{'set':'tradedirect','value':'buy'},{'set':'dateadjustmethod','value':'forward'},"
                + "{'set':'pricerule','value':300},{'clickControl':'pair'},{'closed':'selectPair','rows':[1,2]},"
                + "{'set':'deliveryway','value':'non_deliverable'},{'f7':'settlecurrency'},{'set':'tradedirect','value':'sell'},"
                + "{'set':'isdaterange','value':true},{'click':'bar_pricerule'},{'set':'pricerule','value':301}]}");
        assertTrue(has(run.section(6), "value fxquote = USD/CNY"));
        // Buying quotes 7.12 from rule 300; after the switch to sell, the same pair quotes 7.08.
        assertTrue(has(run.section(6), "value spotrate = 7.12"));
        // Choosing non-deliverable makes the settle currency required, fills it with CNY from the
        // pair and shows the cash-flow principal and fixing-date fields.
        assertTrue(has(run.section(7), "value settlecurrency = bd_currency#2(CNY)"));
        assertTrue(has(run.section(7), "must input settlecurrency = true"));
        assertTrue(has(run.section(7), "visible true: cfprincipal, cfprincipal_s, cfratefixdate, cfratefixdate_s"));
        // The F7 is limited to the pair's two currency ids, 1 and 2.
        assertTrue(has(run.section(8), "f7 settlecurrency: list bd_currency (MainNewTabPage) filters [id in [1, 2]]"));
        assertTrue(has(run.section(9), "value spotrate = 7.08"));
        assertTrue(has(run.section(10), "caption term = 短期限(ymd)"));
        // The dialog receives rule 300, reference date 2024-03-01 and bill status A, and reports
        // back through the pricerule callback on ForexForwardEdit.
        assertTrue(has(run.section(11), "show form tm_priceruledialog (Modal, ADDNEW) params {referdate=2024-03-01, pricerule=300, billstatus=A} callback ForexForwardEdit:pricerule"));
        // The message says rule 301 has no FX quote configured.
        assertTrue(has(run.section(12), "error: 该定价规则没有设置外汇报价。"));
    }

    /** Settle dates from the terms over the calendar and back, the range mode, and the term checks. */
    @Test
    void settleDatesAndTerms() {
        // Steps: calendar 41, forward adjustment, term 3m, settle date 2024-09-06, a posted-back
        // term of 0d, date range on, term_end 3m, then term 1m.
        Runner.Run run = Play.run(FWD + "{'set':'workcalendar','value':[41]},{'set':'dateadjustmethod','value':'forward'},{'set':'term','value':'3m'},"
                + "{'set':'settledate','value':'2024-09-06'},{'postback':'term','value':'0d'},{'set':'isdaterange','value':true},"
                + "{'set':'term_end','value':'3m'},{'set':'term','value':'1m'}]}");
        // Choosing the calendar sets the earliest settle date to 2024-03-07.
        assertTrue(has(run.section(1), "min date settledate = 2024-03-07"));
        // Term 3m lands on 2024-06-06, a working day, so the adjusted date equals it. Going the
        // other way, typing 2024-09-06 yields 6m from the same start, 2024-03-06.
        assertTrue(has(run.section(3), "value settledate = 2024-06-06"));
        assertTrue(has(run.section(3), "value adjustsettledate = 2024-06-06"));
        assertTrue(has(run.section(4), "value term = 6m"));
        assertTrue(has(run.section(4), "value adjustsettledate = 2024-09-06"));
        // A 0d term is refused with a tip that the term must be at least 1d, and the postback is
        // cancelled.
        assertTrue(has(run.section(5), "tip: 期限需大于等于1d。"));
        assertTrue(has(run.section(5), "post back term cancelled"));
        // Range mode clears the single adjusted settle date, moves the minimum to settledaterange
        // and makes term_end required.
        assertTrue(has(run.section(6), "value adjustsettledate = null"));
        assertTrue(has(run.section(6), "min date settledaterange = 2024-03-07"));
        assertTrue(has(run.section(6), "must input term_end = true"));
        assertTrue(has(run.section(7), "value adjsettledate_end = 2024-06-06"));
        // Term 1m gives 2024-04-06, a Saturday, adjusted forward to Monday 2024-04-08.
        assertTrue(has(run.section(8), "value settledate_start = 2024-04-06"));
        assertTrue(has(run.section(8), "value adjsettledate_start = 2024-04-08"));
    }

    /** The credit-limit picker gets the use bean, the chosen limit comes back; a customer counterparty stops the picker. */
    @Test
    void creditLimitUse() {
        // Steps: org 100, counterparty 52, currency 1, amount 1000000, credit F7, variety 56,
        // credit F7 again, counterparty 51, credit use on, credit F7, close the picker with limit
        // 57, then amount 2000000.
        Runner.Run run = Play.run(FWD + "{'set':'org','value':100},{'set':'counterparty','value':52},{'set':'currency','value':1},"
                + "{'set':'amount','value':1000000},{'f7':'credituse'},{'set':'creditvariety','value':56},{'f7':'credituse'},"
                + "{'set':'counterparty','value':51},{'set':'iscredituse','value':true},{'f7':'credituse'},"
                + "{'closed':'creditlimit','data':'{\"creditLimitId\":57}'},{'set':'amount','value':2000000}]}");
        // Counterparty 52 disables credit use.
        assertTrue(has(run.section(2), "enable false: iscredituse"));
        // The first F7 without a credit variety stops with a tip to choose the credit category
        // first.
        assertTrue(has(run.section(5), "tip: 请先选择授信类别。"));
        // With variety 56 set, the F7 still stops because counterparty 52 is not a cooperating
        // financial institution.
        assertTrue(has(run.section(7), "tip: 请选择类型为合作金融机构的交易对手。"));
        assertTrue(has(run.section(7), "f7 credituse cancelled"));
        assertTrue(has(run.section(8), "enable true: iscredituse"));
        assertTrue(has(run.section(9), "visible true: credituse"));
        String f7 = "f7 credituse: list cfm_creditlimit (NonModal) params {KEY_F7PARAM=";
        // The picker opens non-modal on cfm_creditlimit with a parameter bean carrying financial
        // org id 55 and business amount 1000000, and answers through ForexCreditUsePlugin.
        assertTrue(has(run.section(10), f7));
        assertTrue(has(run.section(10), "finOrgId=55"));
        assertTrue(has(run.section(10), "bizAmt=1000000"));
        assertTrue(has(run.section(10), "callback ForexCreditUsePlugin:creditlimit"));
        assertTrue(has(run.section(11), "value credituse = cfm_creditlimit#57(CL1)"));
        // Changing the amount to 2000000 clears the chosen limit.
        assertTrue(has(run.section(12), "value credituse = null"));
    }
}
