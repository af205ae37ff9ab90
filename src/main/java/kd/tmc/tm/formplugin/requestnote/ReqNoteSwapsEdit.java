/*
 * Drives the forex swap request-note edit page, where the swapsinfo entry holds rows in pairs: a
 * near-end row immediately followed by its far-end row. Toolbar items add and delete whole pairs,
 * which keeps that layout. Edits on a near-end row are mirrored into the row below it: currencies
 * and business type are reversed, amounts are crossed, and the trade date, counterparty and quote
 * are copied. Far-end rows only get settlement-date and rate-range checks. Currency pickers and
 * default currencies come from the organization's tbd_excurrency record, and quotes are looked up
 * through the header price rule.
 */
package kd.tmc.tm.formplugin.requestnote;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.helper.service.MarketDataServiceHelper;
import kd.tmc.fbp.common.model.ForexQuoteInfo;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.enums.ForexBizTypeEnum;

/**
 * desc: 掉期外汇申请单编辑页面
 */
public class ReqNoteSwapsEdit extends AbstractFormPlugin implements BeforeF7SelectListener {
    @Override
    public void registerListener(EventObject e) {
        BasedataEdit currin=this.getView().getControl("currout");
        BasedataEdit currout=this.getView().getControl("currin");
        currin.addBeforeF7SelectListener(this);
        currout.addBeforeF7SelectListener(this);
        this.addItemClickListeners("swrow");
    }
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        int focusRow = changeData.getRowIndex();
        // entryName is the extend name of the changed row's entity type; it is passed to getOrg
        // through setSwapsDeftCurrency.
        String entryName=changeData.getDataEntity().getDataEntityType().getExtendName();
        // Most cases act only on near-end rows and write to focusRow + 1, which relies on the far
        // row following directly. Returning on other rows also stops mirrored writes into a far
        // row from cascading if they raise their own change events.
        String end= (String) this.getModel().getValue("end",focusRow);
        switch (name) {
            case "currin":
                if(!"nearend".equalsIgnoreCase(end)){
                    return;
                }
                DynamicObject currin = (DynamicObject)this.getModel().getValue("currin", focusRow);
                // The far leg is reversed, so the near row's currin becomes the far row's currout
                // (the currout case mirrors the other way). The quote is then refreshed.
                this.getModel().setValue("currout",currin,focusRow+1);
                this.priceRuleNotify();
                this.updateSwapsExQuote(focusRow);
                break;
            case "currout":
                if(!"nearend".equalsIgnoreCase(end)){
                    return;
                }
                DynamicObject currout = (DynamicObject)this.getModel().getValue("currout", focusRow);
                this.getModel().setValue("currin",currout,focusRow+1);
                this.priceRuleNotify();
                this.updateSwapsExQuote(focusRow);
                break;
            case "amtin":
                if(!"nearend".equalsIgnoreCase(end)){
                    return;
                }
                BigDecimal amtin = (BigDecimal)this.getModel().getValue("amtin", focusRow);
                // A positive near amtin clears amtout on the same row and is then copied to the
                // far row's amtout; for example, amtin 100 leaves near amtout empty and sets far
                // amtout to 100.
                this.clearAmount("amtin","amtout",focusRow);
                this.getModel().setValue("amtout",amtin,focusRow+1);
                break;
            case "amtout":
                if(!"nearend".equalsIgnoreCase(end)){
                    return;
                }
                BigDecimal amtout = (BigDecimal)this.getModel().getValue("amtout", focusRow);
                this.clearAmount("amtout","amtin",focusRow);
                this.getModel().setValue("amtin",amtout,focusRow+1);
                break;
            case "swbizdate":
                if(!"nearend".equalsIgnoreCase(end)){
                    return;
                }
                Date applydate = (Date)this.getModel().getValue("swbizdate", focusRow);
                // Both legs share the trade date, and both settlement dates are cleared so they
                // have to be entered again against the new date.
                this.getModel().setValue("swbizdate",applydate,focusRow+1);
                this.getModel().setValue("swsettledate", null, focusRow);
                this.getModel().setValue("swsettledate", null, focusRow+1);
                break;
            case "bustype":
                if(!"nearend".equalsIgnoreCase(end)){
                    return;
                }
                // setSwapsBustype runs first, so the far row has its mirrored type before the near
                // row's default currencies are set.
                this.setSwapsBustype(focusRow);
                this.setSwapsDeftCurrency(focusRow, entryName);
                break;
            case "swcounterparty":
                if(!"nearend".equalsIgnoreCase(end)){
                    return;
                }
                DynamicObject counpty = (DynamicObject)this.getModel().getValue("swcounterparty", focusRow);
                this.getModel().setValue("swcounterparty",counpty,focusRow+1);
                break;
            case "swsettledate":
                // Settlement dates and rate bounds are checked on any row, near or far.
                this.checkDelDate(focusRow,"swbizdate","swsettledate");
                break;
            case "exratetop":
                this.checkRate(focusRow, "exratebottom", "exratetop", "exratetop");
                break;
            case "exratebottom":
                this.checkRate(focusRow, "exratebottom", "exratetop", "exratebottom");
                break;
            case "quote":
                if(!"nearend".equalsIgnoreCase(end)){
                    return;
                }
                String quote= (String) this.getModel().getValue("quote", focusRow);
                // The quote mode is copied to the far row, and all four rate bounds of the pair
                // are cleared.
                this.getModel().setValue("quote",quote,focusRow+1);
                this.getModel().setValue("exratebottom", null, focusRow);
                this.getModel().setValue("exratetop", null, focusRow);
                this.getModel().setValue("exratebottom", null, focusRow+1);
                this.getModel().setValue("exratetop", null, focusRow+1);
                break;
            default:
                break;
        }
    }
    //清空金额
    private void clearAmount(String changeColumn,String clearColumn,int focusRow){
        // Only a positive amount clears the other column; zero, negative or empty amounts leave it
        // unchanged.
        BigDecimal amount = (BigDecimal)this.getModel().getValue(changeColumn, focusRow);
        if(EmptyUtil.isNoEmpty(amount) && amount.compareTo(BigDecimal.ZERO)>0){
            this.getModel().setValue(clearColumn, null, focusRow);
        }
    }

    //定价规则通知
    private void priceRuleNotify(){
        // Warns only when the header pricerule is empty, because setExQuote then does nothing.
        if(EmptyUtil.isEmpty(this.getModel().getValue("pricerule"))){
            this.getView().showTipNotification(ResManager.loadKDString("请填写定价规则获取货币对的外汇报价方式。", "ReqNoteSwapsEdit_1", "tmc-tm-formplugin", new Object[0]));
        }
    }

    /**
     * Clears only the column just edited when top is below bottom, and equal bounds pass. For
     * example, bottom 7.10 with top 7.05 clears whichever of the two was entered last.
     */
    private void checkRate(int focusRow, String botName, String topName, String focusCol) {
        BigDecimal ratebottom = (BigDecimal)this.getModel().getValue(botName, focusRow);
        BigDecimal ratetop = (BigDecimal)this.getModel().getValue(topName, focusRow);
        if (!EmptyUtil.isEmpty(ratebottom) && !EmptyUtil.isEmpty(ratetop)) {
            if (ratetop.compareTo(ratebottom) < 0) {
                this.getView().showTipNotification(ResManager.loadKDString("下限必须小于上限。", "ReqNoteSwapsEdit_2", "tmc-tm-formplugin", new Object[0]));
                this.getModel().setValue(focusCol, null, focusRow);
            }

        }
    }

    /**
     * A settlement date equal to the trade date passes, while an earlier one is cleared. When a
     * near-end date is accepted, the far row's settlement date is cleared without firing a change
     * event, so it has to be entered again and is then checked against its own trade date.
     */
    private void checkDelDate(int focusRow, String foBizdate, String foDeliverydate) {
        Date fobizdate = (Date)this.getModel().getValue(foBizdate, focusRow);
        Date fodeldate = (Date)this.getModel().getValue(foDeliverydate, focusRow);
        if (!EmptyUtil.isEmpty(fobizdate) && !EmptyUtil.isEmpty(fodeldate)) {
            if (fobizdate.after(fodeldate)) {
                this.getView().showTipNotification(ResManager.loadKDString("交割日不得早于交易日。", "ReqNoteSwapsEdit_5", "tmc-tm-formplugin", new Object[0]));
                this.getModel().setValue(foDeliverydate, null, focusRow);
            }else{
                String end= (String) this.getModel().getValue("end",focusRow);
                if("nearend".equalsIgnoreCase(end)){
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(),
                            "swsettledate", null, focusRow + 1);
                }
            }
        }
    }

    /**
     * Needs the header org, whose tbd_excurrency record supplies defcurrency's id. Buy puts that
     * default in currout and clears currin, sell does the reverse, and diff clears both. With no
     * record the default is null, so both fields end up empty.
     */
    private void setSwapsDeftCurrency(int focusRow, String entryName) {
        DynamicObject org=this.getOrg(focusRow,entryName);
        if(EmptyUtil.isEmpty(org)){
            this.getView().showTipNotification(ResManager.loadKDString("请先填写交易主体。", "ReqNoteSwapsEdit_6", "tmc-tm-formplugin", new Object[0]));
            return;
        }
        QFilter filter = new QFilter("org", "=", org.getLong("id"));
        DynamicObject currencytbd = BusinessDataServiceHelper.loadSingle("tbd_excurrency", "excurrency,org,defcurrency", filter.toArray());
        Long defcurrency=null;
        if(!Objects.isNull(currencytbd)){
            DynamicObject obj=(DynamicObject) currencytbd.get("defcurrency");
            defcurrency=obj.getLong("id");
        }
        String swbustype= (String) this.getModel().getValue("bustype",focusRow);
        if(swbustype!=null) {
            switch (swbustype){
                case "buy":
                    this.getModel().setValue("currin",null,focusRow);
                    this.getModel().setValue("currout",defcurrency,focusRow);
                    break;
                case "sell":
                    this.getModel().setValue("currin",defcurrency,focusRow);
                    this.getModel().setValue("currout",null,focusRow);
                    break;
                case "diff":
                    this.getModel().setValue("currin",null,focusRow);
                    this.getModel().setValue("currout",null,focusRow);
                    break;
                default:
                    break;
            }
        }
    }

    private void updateSwapsExQuote(int focusRow) {
        // Reads the header price rule and this row's currencies; setExQuote writes the quote
        // column of this row and the next one.
        DynamicObject pricerule=(DynamicObject) this.getModel().getValue("pricerule");
        DynamicObject currtypein=(DynamicObject)this.getModel().getValue("currin", focusRow);
        DynamicObject currtypeout=(DynamicObject)this.getModel().getValue("currout", focusRow);
        this.setExQuote(pricerule, focusRow, currtypein, currtypeout, "quote");
    }

    /**
     * Gives the far row the opposite direction: buy becomes sell, sell becomes buy, and diff stays
     * diff. Any other value leaves the far row unchanged.
     */
    private void setSwapsBustype(int focusRow) {
        String end=(String) this.getModel().getValue("end",focusRow);
        if("nearend".equals(end)){
            String bustype=(String) this.getModel().getValue("bustype",focusRow);
            if("buy".equals(bustype)){
                this.getModel().setValue("bustype", "sell", focusRow+1);
            }else if("sell".equals(bustype)){
                this.getModel().setValue("bustype", "buy", focusRow+1);
            }else if("diff".equals(bustype)){
                this.getModel().setValue("bustype", "diff", focusRow+1);
            }
        }
    }

    private void setExQuote(DynamicObject pricerule, int focusRow,
                            DynamicObject currtypein, DynamicObject currtypeout, String quote) {
        if(EmptyUtil.isNoEmpty(pricerule) && EmptyUtil.isNoEmpty(currtypein) && EmptyUtil.isNoEmpty(currtypeout)){
            // Builds the pair key from currency numbers as IN/OUT, so USD and CNY give USD/CNY,
            // which is looked up with the price rule's forexquote id at the current date.
            String currInno=(String)currtypein.get("number");
            String currOutno=(String)currtypeout.get("number");
            // Identical currencies form no pair, so the row's quote is cleared.
            if(StringUtils.equals(currInno,currOutno)){
                this.getModel().setValue(quote,null,focusRow);
                return;
            }
            String currenpair=currInno+"/"+currOutno;
            long id=pricerule.getLong("forexquote.id");
            ForexQuoteInfo quoteinfo = null;
            // A failed lookup shows its message and clears only the near row's quote; the far row
            // keeps its previous value.
            try {
                quoteinfo = MarketDataServiceHelper.getForexQuoteInfo(id,currenpair,null,new Date());
            } catch(Exception e) {
                this.getView().showTipNotification(e.getMessage());
                this.getModel().setValue(quote,null,focusRow);
                return;
            }
            // Both legs receive the same quote.
            this.getModel().setValue(quote,quoteinfo.getFxquote(),focusRow);
            this.getModel().setValue(quote,quoteinfo.getFxquote(),focusRow+1);
        }
    }

    /**
     * Collects the fbasedataid primary keys of every excurrency entry in the org's tbd_excurrency
     * record. It then sets an id filter on the F7 list, using qcp ("in" or "not in") as the
     * operator. Without an org or without a record it returns before setting any filter, so this
     * method does not narrow the list.
     */
    private void getCurrType(BeforeF7SelectEvent evt,String qcp){
        IDataEntityProperty property = evt.getProperty();
        DynamicObject org=this.getOrg(evt.getRow(),property.getParent().getExtendName());
        if(EmptyUtil.isEmpty(org)){
            this.getView().showTipNotification(ResManager.loadKDString("请先填写交易主体。", "ReqNoteSwapsEdit_6", "tmc-tm-formplugin", new Object[0]));
            return;
        }
        QFilter filter = new QFilter("org", "=", org.getLong("id"));
        Set<Long> idSet = new HashSet<>();
        DynamicObject currencytbd = BusinessDataServiceHelper.loadSingle("tbd_excurrency", "excurrency,org,defcurrency", filter.toArray());
        if(Objects.isNull(currencytbd)){
            return;
        }
        DynamicObjectCollection rows = (DynamicObjectCollection)currencytbd.get("excurrency");
        Iterator rowIterator = rows.iterator();

        while(rowIterator.hasNext()) {
            DynamicObject row = (DynamicObject)rowIterator.next();
            DynamicObject basedataObj = row.getDynamicObject("fbasedataid");
            Long basedataid = (Long)basedataObj.getPkValue();
            idSet.add(basedataid);
        }
        QFilter currfilter=new QFilter("id",qcp,idSet);
        ListShowParameter showParameter=(ListShowParameter)evt.getFormShowParameter();
        showParameter.getListFilterParameter().setFilter(currfilter);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt){
        String key=((BasedataEdit)evt.getSource()).getKey();
        // Uses the same rule as the spot page: sell with currin or buy with currout keeps only the
        // org's currencies, and everything else excludes them. For example, buy with currin shows
        // only currencies outside that list.
        if("currin".equals(key) || "currout".equals(key)){
            String busType=(String) this.getModel().getValue("bustype");
            if((ForexBizTypeEnum.sell.getValue().equals(busType) && "currin".equals(key))
                    ||(ForexBizTypeEnum.buy.getValue().equals(busType) && "currout".equals(key))){
               this.getCurrType(evt,"in");
           }else{
               this.getCurrType(evt,"not in");
            }
        }
    }

    @Override
    public void itemClick(final ItemClickEvent evt) {
        // Appends a new pair to swapsinfo; with 4 rows before the click, rows 4 and 5 become
        // nearend and farend.
        if("addswrow".equalsIgnoreCase(evt.getItemKey())){
            this.getModel().batchCreateNewEntryRow("swapsinfo", 2);
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("swapsinfo");
            int size=EmptyUtil.isNoEmpty(entryEntity)?entryEntity.size():0;
            this.getModel().setValue("end", "nearend", size-2);
            this.getModel().setValue("end", "farend", size-1);
        }
        if("delswrow".equalsIgnoreCase(evt.getItemKey())){
            // Deletion works on whole pairs. More than one selected row is refused, and the
            // focused row must be a far end, which is removed together with its near end in the
            // row above.
            AbstractGrid grid=this.getView().getControl("swapsinfo");
            int focusRow=grid.getEntryState().getFocusRow();
            int[] rows= grid.getEntryState().getSelectedRows();
            if(rows.length>1){
                this.getView().showTipNotification(ResManager.loadKDString("只能选择一行。", "ReqNoteSwapsEdit_3", "tmc-tm-formplugin", new Object[0]));
                return;
            }
            String end= (String) this.getModel().getValue("end", focusRow);
            if("farend".equals(end)){
                this.getModel().deleteEntryRows("swapsinfo",new int[]{focusRow,focusRow-1});
                this.getView().updateView("swapsinfo");
            }else{
                this.getView().showTipNotification(ResManager.loadKDString("必须选择远端。", "ReqNoteSwapsEdit_4", "tmc-tm-formplugin", new Object[0]));
            }
        }
    }

    /**
     * Returns the header org value, the same for every row; the arguments do not change the result
     * here.
     */
    protected DynamicObject getOrg(int rowIndex, String entryName) {
        return (DynamicObject)this.getModel().getValue("org");
    }
}
