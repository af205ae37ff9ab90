/*
 * Scripts tm_lifecycle_apply through Play.run on 2024-04-10 with data/lifecycle.json. Choosing a
 * product type and a trade builds the cards, and selecting a card sets the direction, remaining
 * amount and date bounds. The operation and amount postbacks derive sell amounts from the card's
 * rate. Saved applications are reopened by pk, some linked to business bills, to check the
 * displayed deal, refresh and push.
 */
package kd.tmc.tm.formplugin.lifecycle;

import static kd.tmc.test.Play.has;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Runner;
import kd.tmc.test.Play;

class LifeCycleApplyTest {

    /**
     * Left open so tests add steps or a pk; today, 2024-04-10, becomes the default apply date.
     */
    private static final String FORM = "{'today':'2024-04-10','data':'data/lifecycle.json','form':'tm_lifecycle_apply',";
    /**
     * Three steps: product type 1002, trade 1001, then a click on card row 0.
     */
    private static final String TRADE = "{'set':'tradetype','value':1002},{'set':'tradeno','value':1001},{'rowClick':'entryentity','row':0}";

    /** Product and trade build the cards, the earliest card is selected; a click on another card moves the selection; the trade opens read-only. */
    @Test
    void tradeBuildsCards() {
        // Steps: trade F7 before any type, the three TRADE steps, then the trade detail link.
        Runner.Run run = Play.run(FORM + "'steps':[{'f7':'tradeno'}," + TRADE + ",{'f7detail':'tradeno'}]}");
        // Asking for a trade before the product type is refused with a tip to choose the type
        // first.
        assertTrue(has(run.section(1), "tip: 请先选择产品类型。"));
        assertTrue(has(run.section(1), "f7 tradeno cancelled"));
        assertTrue(has(run.section(2), "visible true: deliveryway"));
        // Type 1002 shows the delivery-way field.
        assertTrue(has(run.section(2), "maudate \"提前\"]"));
        // Trade 1001 yields two cards, 5001 at index 0 and 5002 at index 1. The card at index 1 is
        // selected, with 500 remaining and earliest apply date 2024-04-01.
        assertTrue(has(run.section(3), "value lifecyclecardid[1] = 5002"));
        assertFalse(has(run.section(3), "lifecyclecardid[2]"));
        assertTrue(has(run.section(3), "select card entryentity[1]"));
        assertTrue(has(run.section(3), "value currentselectedcardindex = 1"));
        assertTrue(has(run.section(3), "value direction = buy"));
        assertTrue(has(run.section(3), "value remainingunexpireamount = 500"));
        assertTrue(has(run.section(3), "value applydate = 2024-04-10"));
        assertTrue(has(run.section(3), "min date applydate = 2024-04-01"));
        // the earliest card sits at index 1, so a click on card 0 is heard
        assertTrue(has(run.section(4), "value currentselectedcardid = 5001"));
        // Card 5001 has 1000 remaining and an earliest apply date of 2024-03-01.
        assertTrue(has(run.section(4), "value remainingunexpireamount = 1000"));
        assertTrue(has(run.section(4), "min date applydate = 2024-03-01"));
        // The trade detail opens tm_forex_forward_l read-only for pk 1001.
        assertTrue(has(run.section(5), "show form tm_forex_forward_l (MainNewTabPage, VIEW, pk 1001)"));
        assertTrue(has(run.section(5), "[tm_forex_forward_l] value billno_v = FF-1"));
    }

    /** Early delivery sets the date bounds and the amounts; an amount over the card's or a cleared apply date is refused. */
    @Test
    void operationDatesAndAmounts() {
        // After card 5001 is selected: early delivery, buy amount 2000, buy amount 400, then a
        // cleared apply date.
        Runner.Run run = Play.run(FORM + "'steps':[" + TRADE + ",{'postback':'lifecycleoperation','value':'bdelivery'},"
                + "{'postback':'buyamount','value':'2000'},{'postback':'buyamount','value':'400'},{'postback':'applydate','value':''}]}");
        assertTrue(has(run.section(4), "text optypelabel = 提前交割"));
        assertTrue(has(run.section(4), "value opdate = 2024-04-10"));
        // Early delivery is bounded by 2024-06-02 and the delivery date becomes required;
        // sellamount 7150.00 is the card's 1000 times 7.15.
        assertTrue(has(run.section(4), "max date applydeliverydate = 2024-06-02"));
        assertTrue(has(run.section(4), "value sellamount = 7150.00"));
        assertTrue(has(run.section(4), "must input applydeliverydate = true"));
        // 2000 exceeds the 1000 left on card 5001, so the postback is refused with a tip asking
        // for a value above zero and not above the undelivered amount.
        assertTrue(has(run.section(5), "tip: 请输入大于零且小于等于未交割金额的数值。"));
        assertTrue(has(run.section(5), "post back buyamount cancelled"));
        // 400 gives 400 times 7.15 = 2860.00 and leaves 1000 - 400 = 600.
        assertTrue(has(run.section(6), "value sellamount = 2860.00"));
        assertTrue(has(run.section(6), "value remainingunexpireamount = 600"));
        assertTrue(has(run.section(7), "tip: 申请日不能为空。"));
        assertTrue(has(run.section(7), "post back applydate cancelled"));
    }

    /** An audited application keeps its card and shows its business bill, refreshes after submit; a lost record empties it. */
    @Test
    void reopenShowsDeal() {
        // Application 9001 is linked to business bill 7101, whose number BB-7101 is shown; submit
        // then refreshes the form.
        Runner.Run run = Play.run(FORM + "'pk':9001,'links':[['tm_lifecycle_apply',9001,'tm_businessbill',7101]],'steps':[{'operate':'submit'}]}");
        // The saved operation is a close-out dated 2024-04-12 at rate 7.10, and the fields for
        // other operations are hidden.
        assertTrue(has(run.section(0), "text optypelabel = 平仓"));
        assertTrue(has(run.section(0), "value opdate = 2024-04-12"));
        assertTrue(has(run.section(0), "value tradenumber = BB-7101"));
        assertTrue(has(run.section(0), "value closerate = 7.10"));
        assertTrue(has(run.section(0), "visible false: tradedeliverydaysection, tradedeliverydate, deferrate, beforerate, bdeliveryrate, settledate, premium_src"));
        assertTrue(has(run.section(1), "operation refresh: success"));
        // Read from all output: the card row keeps card 5001 at rate 7.15 with amount 1000, and
        // the remaining amount is 600.
        assertTrue(has(run.lines(), "entryentity[0] {seq=1, rate=7.15, lifecyclecardid=5001, unexpireamount=1000, deliverydate=2024-06-03}"));
        assertTrue(has(run.lines(), "remainingunexpireamount = 600"));
        // Application 9002 has no deal to show, so both panels are hidden and an error asks for
        // the trade number to be chosen again.
        Runner.Run lost = Play.run(FORM + "'pk':9002}");
        assertTrue(has(lost.section(0), "visible false: lifecycleapplypanel, dealinfopane"));
        assertTrue(has(lost.section(0), "error: 交易单或其业务记录已不存在，请重新选择交易单号。"));
    }

    /** An audited application pushes its business bill with the applied delivery date; an unaudited one is refused. */
    @Test
    void pushChecks() {
        // Push on audited application 9003 succeeds; after unaudit, the same push is refused and
        // cancelled.
        Runner.Run run = Play.run(FORM + "'pk':9003,'steps':[{'click':'bar_push'},{'operate':'unaudit'},{'click':'bar_push'}]}");
        assertTrue(has(run.section(1), "operation push: success"));
        assertTrue(has(run.section(3), "tip: 只能对已审核状态的生命周期申请单进行操作，请重新选择数据。"));
        assertTrue(has(run.section(3), "click bar_push cancelled"));
        // The pushed business bill appears in a later section, pointing at trade 1001 with the
        // applied delivery date 2024-04-16.
        assertTrue(has(run.section(5), "tm_businessbill#"));
        assertTrue(has(run.section(5), "tradebill=tm_trade#1001, deliverydate=2024-04-16"));
    }
}
