/*
 * Keeps each row of the options entry consistent as its fields change. propertyChanged takes the
 * row from the first change record and reacts per field. Currency and amount changes set
 * opcurrency, and amount and direction changes pair the option direction (call or put) with the
 * trade direction (buy or sell). Quote, date and opcurrency changes clear or check dependent
 * fields. beforeF7Select filters the currency lookups on opcurrin and opcurrout by opbustype.
 */
package kd.tmc.tm.formplugin.requestnote;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.enums.ForexBizTypeEnum;

/**
 * 申请书编辑格式插件-期权
 */
public class ReqNoteOptionsEdit extends RequestNoteEdit implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit opcurrin = this.getView().getControl("opcurrin");
        opcurrin.addBeforeF7SelectListener(this);
        BasedataEdit opcurrout = this.getView().getControl("opcurrout");
        opcurrout.addBeforeF7SelectListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first change record is read, so its row index drives every read and write
        // below.
        ChangeData changeData = e.getChangeSet()[0];
        int focusRow = changeData.getRowIndex();

        switch (name) {
            case "opbustype":
                setDeftCurrency("optionsinfo", changeData);
                break;
            case "opcurrin":
                // After a currency change, opcurrency follows the filled amount: opamtin set gives
                // opcurrout, and opamtout set gives opcurrin; when both are set, the second check
                // wins and opcurrin is used.
                doAfterCurrChange(focusRow, "opamtin", "opcurrin", "opcurrout", "opquote");
                if (EmptyUtil.isNoEmpty(this.getModel().getValue("opamtin", focusRow))) {
                    this.getModel().setValue("opcurrency", this.getModel().getValue("opcurrout", focusRow), focusRow);
                }
                if (EmptyUtil.isNoEmpty(this.getModel().getValue("opamtout", focusRow))) {
                    this.getModel().setValue("opcurrency", this.getModel().getValue("opcurrin", focusRow), focusRow);
                }
                break;
            case "opcurrout":
                doAfterCurrChange(focusRow, "opamtout", "opcurrin", "opcurrout", "opquote");
                if (EmptyUtil.isNoEmpty(this.getModel().getValue("opamtin", focusRow))) {
                    this.getModel().setValue("opcurrency", this.getModel().getValue("opcurrout", focusRow), focusRow);
                }
                if (EmptyUtil.isNoEmpty(this.getModel().getValue("opamtout", focusRow))) {
                    this.getModel().setValue("opcurrency", this.getModel().getValue("opcurrin", focusRow), focusRow);
                }
                break;
            case "opamtin":
                clearAmount(focusRow, "opamtin", "opamtout");
                if(EmptyUtil.isNoEmpty(this.getModel().getValue("opamtin", focusRow))){
                    // With opamtin filled, a buy trade gives call and a sell trade gives put,
                    // because setOpDirAmt writes its second argument on buy and its third on sell.
                    setOpDirAmt(focusRow, "call", "put");
                    this.getModel().setValue("opcurrency", this.getModel().getValue("opcurrout", focusRow), focusRow);
                }
                break;
            case "opamtout":
                clearAmount(focusRow, "opamtout", "opamtin");
                if(EmptyUtil.isNoEmpty(this.getModel().getValue("opamtout", focusRow))){
                    // With opamtout filled, the mapping flips: buy gives put and sell gives call.
                    setOpDirAmt(focusRow, "put", "call");
                    this.getModel().setValue("opcurrency", this.getModel().getValue("opcurrin", focusRow), focusRow);
                }
                break;
            case "opdirect":
                if (EmptyUtil.isNoEmpty(this.getModel().getValue("opamtin", focusRow))) {
                    // This maps option direction back to trade direction: on the opamtin side call
                    // gives buy and put gives sell; on the opamtout side call gives sell and put
                    // gives buy.
                    setTradeDir(focusRow, "opamtin", "buy", "sell");
                }
                if (EmptyUtil.isNoEmpty(this.getModel().getValue("opamtout", focusRow))) {
                    setTradeDir(focusRow, "opamtout", "sell", "buy");
                }
                break;
            case "opquote":
                setExeRateEnable(focusRow, "opquote", "exerate");
                // exerate is cleared after its enable state is set, so a changed quote never keeps
                // the old rate.
                this.getModel().setValue("exerate", null, focusRow);
                break;
            case "opbizdate":
                // A changed opbizdate empties opdeliverydate on the same row.
                this.getModel().setValue("opdeliverydate", null, focusRow);
                break;
            case "opdeliverydate":
                checkDelDate(focusRow, "opbizdate", "opdeliverydate");
                break;
            case "opcurrency":
                // A changed opcurrency empties both opfeebottom and opfeetop, so old values are
                // not carried into the new currency.
                this.getModel().setValue("opfeebottom", null, focusRow);
                this.getModel().setValue("opfeetop", null, focusRow);
                break;
            case "opfeebottom":
                // Both bounds are passed, with the changed one last, so checkRate knows which of
                // the two was edited.
                checkRate(focusRow, "opfeebottom", "opfeetop", "opfeebottom");
                break;
            case "opfeetop":
                checkRate(focusRow, "opfeebottom", "opfeetop", "opfeetop");
                break;
        }
    }

    private void setExeRateEnable(int focusRow,String quotName, String rate){
        // 行报价为空时禁用行执行汇率，否则启用
        if (EmptyUtil.isEmpty(this.getModel().getValue(quotName, focusRow))) {
            this.getView().setEnable(false,focusRow,rate);
        } else {
            this.getView().setEnable(true,focusRow,rate);
        }
    }

    private void setOpDirAmt(int focusRow, String put, String call) {
        String tradedir = (String )this.getModel().getValue("tradedirect", focusRow);
        if(EmptyUtil.isNoEmpty(tradedir)) {
            if("buy".equals(tradedir)) {
                this.getModel().setValue("opdirect", put, focusRow);
            } else if("sell".equals(tradedir)) {
                this.getModel().setValue("opdirect", call, focusRow);
            }
        } else {
            // With no trade direction yet, an existing option direction is used the other way to
            // fill it in, trying opamtin before opamtout; with neither direction set, nothing
            // changes.
            String opdir = (String)this.getModel().getValue("opdirect", focusRow);
            if (EmptyUtil.isNoEmpty(opdir)) {
                if(EmptyUtil.isNoEmpty(this.getModel().getValue("opamtin", focusRow))){
                    setTradeDir(focusRow, "opamtin", "buy", "sell");
                    return;
                }

                if(EmptyUtil.isNoEmpty(this.getModel().getValue("opamtout", focusRow))){
                    setTradeDir(focusRow, "opamtout", "sell", "buy");
                }
            }
        }
    }

    /**
     * A call option writes the third argument and a put the fourth; nothing is written unless both
     * the given amount and the option direction are set.
     */
    private void setTradeDir(int focusRow, String opAmt, String sell, String buy) {
        String opdir = (String)this.getModel().getValue("opdirect", focusRow);
        if (EmptyUtil.isNoEmpty(this.getModel().getValue(opAmt, focusRow)) && EmptyUtil.isNoEmpty(opdir)) {
            if ("call".equals(opdir)) {
                this.getModel().setValue("tradedirect", sell, focusRow);
            } else if ("put".equals(opdir)) {
                this.getModel().setValue("tradedirect", buy, focusRow);
            }
        }
    }


    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = ((BasedataEdit) evt.getSource()).getKey();
        if("opcurrin".equals(key) || "opcurrout".equals(key)) {
            String busType = (String) this.getModel().getValue("opbustype");
            // A sell type with opcurrin, or a buy type with opcurrout, filters currencies with
            // getCurrType(evt, "in"); every other pairing uses "not in", for example a sell type
            // while choosing opcurrout.
            if((ForexBizTypeEnum.sell.getValue().equals(busType) && "opcurrin".equals(key)) ||
                    (ForexBizTypeEnum.buy.getValue().equals(busType) && "opcurrout".equals(key))) {
                getCurrType(evt, "in");
            }else {
                getCurrType(evt, "not in");
            }
        }
    }


}
