/*
 * Drives the edit form of a life cycle apply bill for forex spot, forward, swap and option trades.
 * Choosing a product type limits the trade bill picker and the operation list. Choosing a trade
 * bill loads it, copies its contract data, and turns its open tm_bizrecord rows into cards; unless
 * a card is asked for, the card with the earliest date is selected. Choosing an operation shows
 * the matching apply fields, derives the op and delivery dates with their bounds, and fills buy
 * and sell amounts from the card's open amount and rate, while propertyChanged sends later date
 * and amount edits to a handler per product. Most internal writes use
 * TmcViewInputHelper.setValWithoutPropChgEvt so they do not re-enter propertyChanged, whereas
 * plain setValue calls do, and date bounds are kept in the page cache so a field whose range is
 * empty can be disabled.
 */
package kd.tmc.tm.formplugin.lifecycle;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.enums.TradeDirectionEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.helper.WorkCalendarHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.tm.business.service.lifecycleapply.LifeCycleApplyHelper;
import kd.tmc.tm.common.enums.DeliveryWayEnum;
import kd.tmc.tm.common.enums.ForexBizTypeEnum;
import kd.tmc.tm.common.enums.ForexSwapsTypeEnum;
import kd.tmc.tm.common.enums.OptionTypeEnum;

/**
 * Implements both listener interfaces so that the one plugin instance both filters the pickers and
 * handles card clicks, as wired up in registerListener.
 */
public class LifeCycleApplyEdit extends AbstractBillPlugIn implements BeforeF7SelectListener, RowClickEventListener {

    /**
     * Product numbers offered by the tradetype picker. beforeF7Select replaces that picker's
     * filter with an "in" test on these, and getTradeBillEntityName, the operation lists and the
     * product switch in propertyChanged only handle these four products.
     */
    private static final String[] filterTradeTypeNumbers = {ProductTypeEnum.FOREXSPOT.getValue(),
            ProductTypeEnum.FOREXFORWARD.getValue(), ProductTypeEnum.FOREXSWAPS.getValue(), ProductTypeEnum.FOREXOPTION.getValue()};
    /**
     * Operation keys stored in lifecycleoperation. They are the values of the combo items built by
     * the *OperationItems methods and also the case labels that route the date, amount and deal
     * pane logic, so a value changed here must be changed in all of those places together.
     */
    private static final String OP_TYPE_EXPIREDEY = "expiredey";
    private static final String OP_TYPE_FLAT = "flat";
    private static final String OP_TYPE_DEFER = "defer";
    private static final String OP_TYPE_MAUDATE = "maudate";
    private static final String OP_TYPE_BDELIVERY = "bdelivery";
    private static final String OP_TYPE_EXERCISE = "exercise";
    private static final String OP_TYPE_GIVEUP = "giveup";

    /**
     * A null operation is mapped to this value before each switch, because switching on a null
     * String throws NullPointerException. initApplyInfoControl also uses it as the case that hides
     * the apply pane.
     */
    private static final String EMPTY_STR = "";

    /**
     * Hooks this plugin into the tradeno and tradetype pickers (beforeF7Select), row clicks on the
     * card entry (entryRowClick) and the detail view of tradeno (beforeF7ViewDetail). The second
     * lookup of tradeno is wrapped in Optional, so the detail listener is skipped when the control
     * is absent; the first three calls need their controls to exist.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        final BasedataEdit tradeno = this.getView().getControl("tradeno");
        tradeno.addBeforeF7SelectListener(this);
        final BasedataEdit tradetype = this.getView().getControl("tradetype");
        tradetype.addBeforeF7SelectListener(this);
        final CardEntry entryEntity = this.getView().getControl("entryentity");
        entryEntity.addRowClickListener(this);
        final BasedataEdit tradebill = this.getView().getControl("tradeno");
        Optional.ofNullable(tradebill).ifPresent(c->c.addBeforeF7ViewDetailListener(this::beforeF7ViewDetail));
    }

    /**
     * Switches the apply bill to another card. A click on the card that is already current returns
     * at once, so entered data survives a repeated click. Otherwise the new card's id and index
     * are stored without change events, the operation and apply data are cleared, and the apply
     * pane stays hidden until an operation is picked again. The remaining amount restarts from
     * unexpireamount, and the apply date and its lower bound are recomputed from the trade bill.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        if (evt.getRow() == (Integer) this.getModel().getValue("currentselectedcardindex")) {
            return;
        }
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "currentselectedcardid", this.getModel().getValue("lifecyclecardid", evt.getRow()));
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "currentselectedcardindex", String.valueOf(evt.getRow()));
        this.clearLifeCycleOperation();
        this.clearApplyInfo();
        this.getView().setVisible(false, "applypane");
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "remainingunexpireamount", this.getModel().getValue("unexpireamount"));
        final Object tradeId = ((DynamicObject) this.getModel().getValue("tradeno")).getPkValue();
        final String tradeTypeNumber = ((DynamicObject) this.getModel().getValue("tradetype")).getString("number");
        final String tradeBillEntityName = this.getTradeBillEntityName(tradeTypeNumber);
        // Only bizdate is read from the trade bill. setApplyDate uses it as the lower bound for
        // the apply date when the card's business record has no source business bill with a date.
        DynamicObject originalTradeBill = LifeCycleApplyHelper.queryTradeBillWithValidateIsExist(tradeBillEntityName, "bizdate", new QFilter("id", "=", tradeId).toArray());
        this.setApplyDate(originalTradeBill, false);
    }

    /**
     * Rebuilds the view state on each bind. Contract fields and operation items come first,
     * because the card and apply setup below read the product type and the operation list. When
     * opdate is empty, the apply panel is hidden and no cards are loaded. A new bill clears the
     * operation data and rebuilds every card. An existing bill keeps its cards (trimmed to the
     * chosen card when it is submitted or audited) and shows the apply pane.
     */
    @Override
    public void afterBindData(final EventObject e) {
        // Swap-only fields start hidden; updateLifeTypeItemsByTradeType shows them again for
        // swaps.
        this.getView().setVisible(false, "swaptype", "farornear");
        try {
            this.updateContractByTradeType();
            this.updateLifeTypeItemsByTradeType();
            this.updateLifeTypeItemsByFarOrNear();
            if (this.getModel().getValue("opdate") == null) {
                this.getView().setVisible(false, "lifecycleapplypanel");
            } else {
                if (OperationStatus.ADDNEW == this.getView().getFormShowParameter().getStatus()) {
                    this.clearLifeCycleOperation();
                    this.clearApplyInfo();
                    // With isShowApplyPane false, tradeNoSelectedEvent rejects a finished trade
                    // bill and keeps the apply pane hidden. With isInitForm true, it leaves
                    // farornear, ischoosedate and the apply date as they were bound.
                    this.tradeNoSelectedEvent((Long) this.getModel().getValue("currentselectedcardid"), true, false);
                } else {
                    this.tradeNoSelectedEvent((Long) this.getModel().getValue("currentselectedcardid"), true, true);
                    // Re-fires the change events of the three dates in this order, so the product
                    // handlers rebuild the op date and delivery date bounds for the saved
                    // operation; reset then puts each saved value back.
                    reset("applydate", "opdate", "applydeliverydate");
                }
                // Shows and enables the apply fields for the saved operation without recomputing
                // any value, unlike the initApplyInfoFor* paths that run when the operation
                // changes.
                this.initApplyInfoControl((String) this.getModel().getValue("lifecycleoperation"));
            }
            this.setLabelText_forexSpot();
            this.initDealInfoPane();
        } catch (KDBizException exception) {
            // Only errors with code "Invalid bill" are handled here; every other business error
            // still reaches the caller. For that code the trade bill is cleared with change
            // events, which runs the tradeno branch of propertyChanged. The swap and currency
            // fields are cleared silently, the cards are dropped, the panels are hidden, and the
            // message is shown as an error notification instead of failing the form.
            if (!"Invalid bill".equals(exception.getErrorCode().getCode())) {
                throw exception;
            }
            this.getModel().setValue("tradeno", null);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "swaptype", null);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "farornear", null);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "buycurrency", null);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "sellcurrency", null);
            this.getModel().deleteEntryData("entryentity");
            this.getView().setVisible(false, "lifecycleapplypanel", "dealinfopane");

            this.getModel().setDataChanged(false);
            this.getView().showErrorNotification(exception.getErrorCode().getMessage());
        }
        // Runs on both paths, so neither a normal bind nor recovery from an invalid bill leaves
        // the bill marked as changed.
        this.getModel().setDataChanged(false);
    }

    /**
     * Clears and re-sets the given fields so that their change events fire again.
     */
    private void reset(final String... keys) {
        // Every value is captured before any field is touched, because re-setting applydate fires
        // handlers that can clear or overwrite opdate and applydeliverydate, and restoring the
        // captured values afterwards undoes that. Keys are processed in argument order, so
        // applydate must come first. Empty values are skipped: a blank field stays blank and fires
        // nothing. Example: apply date day 1, op date day 5; the applydate events may move opdate
        // to day 1, and the opdate step then sets it back to day 5.
        final Map<String, Object> originalValMap = new HashMap<>(8);
        for (String key : keys) {
            originalValMap.put(key, this.getModel().getValue(key));
        }
        for (String key : keys) {
            final Object originalVal = originalValMap.get(key);
            if (EmptyUtil.isNoEmpty(originalVal)) {
                this.getModel().setValue(key, null);
                this.getModel().setValue(key, originalVal);
            }
        }
    }

    /**
     * Narrows two pickers. For tradeno, the list shows only surviving trade bills whose
     * protecttype is the chosen product type, limited to the orgs the user may access; opening it
     * before a product type is chosen is cancelled with a tip. For tradetype, the list filter is
     * replaced rather than added to, so only the four forex product numbers can be picked.
     */
    @Override
    public void beforeF7Select(final BeforeF7SelectEvent arg) {
        String fieldKey = arg.getProperty().getName();
        if ("tradeno".equals(fieldKey)) {
            final DynamicObject tradeType = (DynamicObject) this.getModel().getValue("tradetype");
            if (tradeType == null) {
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u4ea7\u54c1\u7c7b\u578b\u3002", "LifeCycleApplyEdit_0", "tmc-tm-formplugin"));
                arg.setCancel(true);
                return;
            }

            final Object tradeTypeId = tradeType.getPkValue();
            QFilter filter = new QFilter("protecttype", "=", tradeTypeId).and(new QFilter("billstatus", "=", TcBillStatusEnum.SURVIVAL.getValue()));
            // Org permission lookup for the current user, this app and this entity. A result with
            // permission on all orgs adds no org condition, and a partial result limits org to the
            // listed orgs.
            final HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "08", this.getView().getFormShowParameter().getAppId(), this.getModel().getDataEntityType().getName(), "47156aff000000ac");
            // Without a permission result only the current org is allowed
            if (result == null) {
                filter.and(new QFilter("org", "=", RequestContext.get().getOrgId()));
            } else if (!result.hasAllOrgPerm()) {
                filter.and(new QFilter("org", "in", result.getHasPermOrgs()));
            }

            ListShowParameter showParameter = (ListShowParameter) arg.getFormShowParameter();
            showParameter.getListFilterParameter().getQFilters().add(filter);
        } else if ("tradetype".equals(fieldKey)) {
            final QFilter filter = new QFilter("number", "in", filterTradeTypeNumbers);
            ListShowParameter showParameter = (ListShowParameter) arg.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(filter);
        }
    }

    /**
     * Routes field changes. tradeno and tradetype are handled first and return. Every other field
     * is ignored until both are set, so the casts below always see objects. lifeCycleOperation is
     * read after the change has been applied, so when lifecycleoperation itself changed it already
     * holds the new value; null becomes EMPTY_STR so the product handlers can switch on it.
     */
    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        final String propertyName = e.getProperty().getName();
        // A new trade bill wipes the operation and apply data, then reloads the contract data and
        // cards with no preset card. Outside form binding this also lets farornear be detected
        // again and applydate move to today.
        if ("tradeno".equals(propertyName)) {
            this.clearLifeCycleOperation();
            this.clearApplyInfo();

            this.tradeNoSelectedEvent(null, false, false);
            this.setLabelText_forexSpot();
            return;
        } else if ("tradetype".equals(propertyName)) {
            this.getModel().deleteEntryData("entryentity");
            this.clearLifeCycleApplyInfo();
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "tradeno", null);
            this.updateContractByTradeType();
            this.updateLifeTypeItemsByTradeType();
            return;
        } else if (EmptyUtil.isAnyoneEmpty(this.getModel().getValue("tradetype"), this.getModel().getValue("tradeno"))) {
            return;
        }
        // Only the first entry of the change set is read, so newValue is the value of the first
        // changed row.
        final Object newValue = e.getChangeSet()[0].getNewValue();
        final String tradeTypeNumber = ((DynamicObject) this.getModel().getValue("tradetype")).getString("number");
        final String lifeCycleOperation = this.getModel().getValue("lifecycleoperation") == null ? EMPTY_STR : (String) this.getModel().getValue("lifecycleoperation");
        final ProductTypeEnum tradeType = ProductTypeEnum.getEnumByValue(tradeTypeNumber);

        // applydate is checked here for every product, clearing op and delivery dates that now lie
        // before it; the product handler below may then fill the op date again.
        if ("applydate".equals(propertyName)) {
            this.applyDateChanged();
        }

        // ischoosedate switches between a single new delivery date and a delivery range. Turning
        // it on clears applydeliverydate; turning it off clears both range ends and redraws the
        // range control. These writes use setValue, so each fires its own change event.
        if ("ischoosedate".equals(propertyName)) {
            if ((Boolean) this.getModel().getValue("ischoosedate")) {
                this.getModel().setValue("applydeliverydate", null);
            } else {
                this.getModel().setValue("expiredateend", null);
                this.getModel().setValue("expiredatestart", null);
                this.getView().updateView("expiredatesection");
            }
        }
        // The product number picks the handler; any other number does nothing.
        switch (tradeType) {
            case FOREXFORWARD:
                this.propertyChangedForForward(propertyName, newValue, lifeCycleOperation);
                break;
            case FOREXSPOT:
                this.propertyChangedForSpot(propertyName, newValue, lifeCycleOperation);
                break;
            case FOREXSWAPS:
                this.propertyChangedForSwaps(propertyName, newValue, lifeCycleOperation);
                break;
            case FOREXOPTION:
                this.propertyChangedForOptions(propertyName, newValue, lifeCycleOperation);
                break;
            default:
                break;
        }
    }

    /**
     * After a successful submit, unsubmit or unaudit, the form may be refreshed, depending on the
     * two existence checks below. A failed operation, or any other operation key, leaves the view
     * as it is.
     */
    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        switch (afterDoOperationEventArgs.getOperateKey()) {
            case "submit":
            case "unsubmit":
            case "unaudit":
                if (!afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                    break;
                }

                final DynamicObject tradeBill = (DynamicObject) this.getModel().getValue("tradeno");
                final Object currentSelectedCardId = this.getModel().getValue("currentselectedcardid");

                // After success, a refresh happens unless the trade bill is set but no longer
                // exists as a surviving bill of its product, or the selected card id is set but
                // its tm_bizrecord no longer exists.
                if (!(EmptyUtil.isNoEmpty(tradeBill) && !QueryServiceHelper.exists(this.getTradeBillEntityName(((DynamicObject) this.getModel().getValue("tradetype")).getString("number")), (new QFilter("id", "=", tradeBill.getPkValue())).and("billstatus", "=", TcBillStatusEnum.SURVIVAL.getValue()).toArray()))
                        && !(EmptyUtil.isNoEmpty(currentSelectedCardId) && !QueryServiceHelper.exists("tm_bizrecord", new QFilter("id", "=", currentSelectedCardId).toArray()))) {

                    this.getView().invokeOperation("refresh");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Guards the bar_push toolbar item. Four checks run in order, and the first that fails shows a
     * tip and cancels the click. This apply bill must be audited. Its stored isgenaratealready
     * flag, loaded from tm_lifecycle_apply rather than read from the form, must be false. No
     * tm_businessbill for the same trade bill may be in save or submit status. The billstatus of
     * the object held in tradeno must be the surviving status.
     */
    public void beforeItemClick(final BeforeItemClickEvent evt) {
        switch (evt.getItemKey()) {
            case "bar_push":
                if (!TcBillStatusEnum.AUDIT.getValue().equals(this.getModel().getValue("billstatus"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u53ea\u80fd\u5bf9\u5df2\u5ba1\u6838\u72b6\u6001\u7684\u751f\u547d\u5468\u671f\u7533\u8bf7\u5355\u8fdb\u884c\u64cd\u4f5c\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u6570\u636e\u3002", "LifeCycleApplyEdit_19", "tmc-tm-formplugin"), 2000);
                    evt.setCancel(true);
                    break;
                }
                final DynamicObject bizInfoObj = BusinessDataServiceHelper.loadSingle(this.getModel().getValue("id"), "tm_lifecycle_apply", "isgenaratealready");
                if (bizInfoObj.getBoolean("isgenaratealready")) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u4e0b\u6e38\u5df2\u751f\u6210\u751f\u547d\u5468\u671f\u5355\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u6570\u636e\u3002", "LifeCycleApplyEdit_20", "tmc-tm-formplugin"), 2000);
                    evt.setCancel(true);
                    break;
                }
                final QFilter filter = new QFilter("tradebill", "=", ((DynamicObject) this.getModel().getValue("tradeno")).getPkValue()).and(new QFilter("billstatus", "in", new String[]{TcBillStatusEnum.SAVE.getValue(), TcBillStatusEnum.SUBMIT.getValue()}));
                if (QueryServiceHelper.exists("tm_businessbill", new QFilter[]{filter})) {
                    this.getView().showTipNotification(ResManager.loadResFormat("{0}\u8be5\u4ea4\u6613\u5355\u5b58\u5728\u672a\u5ba1\u6279\u7684\u751f\u547d\u5468\u671f\u5355\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u6570\u636e\u3002", "LifeCycleApplyEdit_18", "tmc-tm-formplugin", ((DynamicObject) this.getModel().getValue("tradeno")).getString("number")), 3000);
                    evt.setCancel(true);
                    break;
                }
                final String billStatus = ((DynamicObject) this.getModel().getValue("tradeno")).getString("billstatus");
                if (!TcBillStatusEnum.SURVIVAL.getValue().equals(billStatus)) {
                    this.getView().showTipNotification(ResManager.loadResFormat("{0}\u8be5\u4ea4\u6613\u5355\u4e0d\u662f\u5b58\u7eed\u72b6\u6001\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u6570\u636e\u3002", "LifeCycleApplyEdit_21", "tmc-tm-formplugin", ((DynamicObject) this.getModel().getValue("tradeno")).getString("number")), 3000);
                    evt.setCancel(true);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Hands the posted value of five fields to verifyInput, which can cancel the post-back; all
     * other fields pass through unchecked.
     */
    @Override
    public void beforeFieldPostBack(final BeforeFieldPostBackEvent e) {
        final Control source = (Control) e.getSource();
        final String key = source.getKey();

        if ("opdate".equals(key) || "buyamount".equals(key) || "sellamount".equals(key) || "lifecycleoperation".equals(key) || "applydate".equals(key)) {
            final Object value = e.getValue();
            this.verifyInput(key, value, e);
        }
    }

    /**
     * Opens the selected trade bill in its own form instead of the default detail view.
     *
     * @param event the view-detail event
     */
    private void beforeF7ViewDetail(BeforeF7ViewDetailEvent event) {
        final Object pkId = event.getPkId();
        final BasedataEdit source = (BasedataEdit) event.getSource();
        String key = source.getKey();
        if ("tradeno".equals(key)) {
            event.setCancel(true);
            final BillShowParameter billShowParameter = new BillShowParameter();
            final DynamicObject tradeType = (DynamicObject) this.getModel().getValue("tradetype");
            final String number = tradeType.getString("number");
            // tm_trade is used when the product number matches none of the branches below. The
            // branches also cover the structured deposit, rate swap and forward rate agreement
            // products, although the tradetype picker only offers the four forex products.
            String formid = "tm_trade";
            if (ProductTypeEnum.FOREXSPOT.getValue().equals(number)) {
                formid = "tm_forex_l";
            } else if (ProductTypeEnum.FOREXFORWARD.getValue().equals(number)) {
                formid = "tm_forex_forward_l";
            } else if (ProductTypeEnum.FOREXSWAPS.getValue().equals(number)) {
                formid = "tm_forex_swaps_l";
            } else if (ProductTypeEnum.FOREXOPTION.getValue().equals(number)) {
                formid = "tm_forex_options_l";
            } else if (ProductTypeEnum.STRUCTDEPOSIT.getValue().equals(number)) {
                formid = "tm_structdeposit_l";
            } else if (ProductTypeEnum.SWAP.getValue().equals(number)) {
                formid = "tm_rateswap_l";
            } else if (ProductTypeEnum.FORWRATEAGREE.getValue().equals(number)) {
                formid = "tm_forwrateagree_l";
            }
            billShowParameter.setFormId(formid);
            billShowParameter.setPkId(pkId);
            // The trade bill opens in a new main tab in view status.
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            billShowParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(billShowParameter);
        }
    }

    /**
     * Clears the operation date and delivery date when they lie before the apply date.
     */
    private void applyDateChanged() {
        final Date applyDate = (Date) this.getModel().getValue("applydate");
        final Date opDate = (Date) this.getModel().getValue("opdate");
        final Date deliveryDate = (Date) this.getModel().getValue("applydeliverydate");

        // Reads as: both dates are present and the apply date is strictly after the op date. A
        // date on the same day is kept; for example, apply date day 5 with op date day 5 keeps
        // opdate, while apply date day 6 clears it. The clears bypass change events, so no product
        // handler runs for them.
        if (!(EmptyUtil.isAnyoneEmpty(applyDate, opDate) || !applyDate.after(opDate))) {
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "opdate", null);
        }
        if (!(EmptyUtil.isAnyoneEmpty(applyDate, deliveryDate) || !applyDate.after(deliveryDate))) {
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "applydeliverydate", null);
        }
    }

    /**
     * Keeps only the currently selected card.
     */
    private void removeNonSelectedCards() {
        // Indexes are collected first and deleted in one call, since deleting inside the loop
        // would shift later rows and skip some. currentselectedcardid and every row's
        // lifecyclecardid must be set, because both are unboxed to long. Afterwards the single
        // remaining card is row 0, which is stored as the current index and selected.
        final List<Integer> removeIndexList = new ArrayList<>();
        for (int i = 0; i < this.getModel().getEntryRowCount("entryentity"); i++) {
            final long currentSelectedCardId = (Long) this.getModel().getValue("currentselectedcardid");
            final long lifeCycleCardId = (Long) this.getModel().getValue("lifecyclecardid", i);
            if (currentSelectedCardId != lifeCycleCardId) {
                removeIndexList.add(i);
            }
        }
        this.getModel().deleteEntryRows("entryentity", removeIndexList.stream().mapToInt(Integer::valueOf).toArray());
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "currentselectedcardindex", 0);
        ((CardEntry) this.getView().getControl("entryentity")).selectCard(0);
    }

    /**
     * Option handler. A new operation clears the apply data and then runs the field setup and
     * defaults for it. A new op date matters only for exercise, where the delivery date follows
     * from it. A new apply date recomputes the op date, and for exercise the delivery date too;
     * close out and give up share one op date rule.
     */
    private void propertyChangedForOptions(final String propertyName, final Object newValue, final String lifeCycleOperation) {
        switch (propertyName) {
            case "lifecycleoperation":
                this.clearApplyInfo();
                this.initApplyInfoForOptions((String) newValue);
                break;
            case "opdate":
                if (OP_TYPE_EXERCISE.equals(lifeCycleOperation)) {
                    this.setDeliveryDate();
                }
                break;
            case "buyamount":
                this.buyAmountChanged();
                break;
            case "sellamount":
                this.sellAmountChanged();
                break;
            case "applydate":
                switch (lifeCycleOperation == null ? EMPTY_STR : lifeCycleOperation) {
                    case OP_TYPE_EXERCISE:
                        this.setDate_options_exercise();
                        return;
                    case OP_TYPE_FLAT:
                    case OP_TYPE_GIVEUP:
                        this.setOptionOpDate();
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Swap handler. A change of applydate first recomputes the op date for the current operation
     * and then falls through into the opdate case, so both paths end by fitting applydeliverydate
     * to the op date. The inner switches need lifeCycleOperation to be non-null; propertyChanged
     * passes EMPTY_STR for a missing operation, which matches no case.
     */
    private void propertyChangedForSwaps(final String propertyName, final Object newValue, final String lifeCycleOperation) {
        switch (propertyName) {
            case "applydate":
                switch (lifeCycleOperation == null ? EMPTY_STR : lifeCycleOperation) {
                    case OP_TYPE_EXPIREDEY:
                        this.setDate_swaps_expireDey();
                        break;
                    case OP_TYPE_DEFER:
                        this.setDate_swaps_defer();
                        break;
                    case OP_TYPE_FLAT:
                        this.setDate_swaps_flat();
                        break;
                    case OP_TYPE_MAUDATE:
                        this.setDate_swaps_mauDate();
                        break;
                    case OP_TYPE_BDELIVERY:
                        this.setDate_swaps_bDelivery();
                        break;
                }
                // no break: the operation-date rules below apply as well
            case "opdate":
                // Close out has no case here; its delivery date field is hidden by the field
                // setup, so a new op date needs no follow-up.
                switch (lifeCycleOperation) {
                    case OP_TYPE_EXPIREDEY:
                        // For delivery at maturity, the new delivery date equals the op date.
                        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "applydeliverydate", this.getModel().getValue("opdate"));
                        break;
                    case OP_TYPE_DEFER:
                        // For extension, the new delivery date must start after both the op date
                        // and the card's current delivery date.
                        this.setExpireDateByOpDate();
                        break;
                    case OP_TYPE_MAUDATE:
                        this.setMinDate("applydeliverydate", (Date) this.getModel().getValue("opdate"));
                        break;
                    case OP_TYPE_BDELIVERY:
                        // Early delivery copies the op date into the delivery date and then bounds
                        // the delivery date from below by the op date, so the copied value meets
                        // the new minimum.
                        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "applydeliverydate", this.getModel().getValue("opdate"));
                        this.setMinDate("applydeliverydate", (Date) this.getModel().getValue("opdate"));
                        break;
                }
                break;
            // Choosing an operation clears old values and sets up fields and defaults for the new
            // one. For early delivery, applydeliverydate is then made mandatory, after
            // initApplyInfoControl has removed that flag.
            case "lifecycleoperation":
                this.clearApplyInfo();
                this.initApplyInfoForSwaps((String) newValue);
                if (OP_TYPE_BDELIVERY.equals(lifeCycleOperation)) {
                    TmcViewInputHelper.registerMustInput(this.getView(), true, "applydeliverydate");
                }
                break;
            case "buyamount":
                this.buyAmountChanged();
                break;
            case "sellamount":
                this.sellAmountChanged();
                break;
            // Switching the leg reloads the swap bill to derive biz type and currencies for that
            // leg. It clears the operation with change events, so the lifecycleoperation case
            // above resets the apply data. It then rebuilds the cards from the chosen leg's
            // records only and refreshes the operation list. This query passes no sort argument,
            // and no card id is given, so the card with the earliest date is selected.
            case "farornear":
                final DynamicObject originalRow = BusinessDataServiceHelper.loadSingle(
                        ((DynamicObject) this.getModel().getValue("tradeno")).getPkValue(),
                        "tm_forex_swaps"
                );

                this.setBizTypeAndCurrencyForForexSwaps(originalRow);

                // rebuild the cards for the chosen leg
                this.getModel().setValue("lifecycleoperation", null);
                final Object tradeId = ((DynamicObject) this.getModel().getValue("tradeno")).getPkValue();
                final QFilter filter = new QFilter("tradebillid", "=", tradeId);
                final DynamicObjectCollection bizRecordCol = LifeCycleApplyHelper.queryBizRecordsWithValidateIsExist("tm_bizrecord", "id,bizdate,enddate,exrate,restamt,swapdir,desc", new QFilter[]{filter});
                DynamicObject[] bizrecords = bizRecordCol.stream().toArray(DynamicObject[]::new);

                // When newValue holds a leg, dealWithFarOrNear skips its own leg detection and
                // only filters.
                bizrecords = this.dealWithFarOrNear(bizrecords, (String) newValue, true);
                this.initLifeCycleCards(bizrecords, null);
                this.updateLifeTypeItemsByFarOrNear();

                // If an operation is still set at this point, its setup is run again against the
                // new leg's card.
                String op = this.getString("lifecycleoperation");
                if (EmptyUtil.isNoEmpty(op)) {
                    this.propertyChangedForSwaps("lifecycleoperation", op, op);
                }
                break;
            // A new swap type changes which operations are allowed. The operation is therefore
            // cleared without change events before the list is rebuilt, and the apply fields keep
            // their values.
            case "swaptype":
                this.setNull("lifecycleoperation");
                this.updateLifeTypeItemsByFarOrNear();
                break;
        }


    }

    /**
     * Spot handler; spot has only delivery at maturity and close out. For delivery at maturity,
     * the op date becomes the card's delivery date and the new delivery date copies it. For close
     * out, the op date becomes the apply date, bounded by the apply date and the delivery date.
     */
    private void propertyChangedForSpot(final String propertyName, final Object newValue, final String lifeCycleOperation) {
        switch (propertyName) {
            case "applydate":
                switch (lifeCycleOperation == null ? EMPTY_STR : lifeCycleOperation) {
                    case OP_TYPE_EXPIREDEY:
                        this.setDate_spot_expireDey();
                        break;
                    case OP_TYPE_FLAT:
                        this.setOpDate(true);
                        break;
                }
                break;
            case "opdate":
                switch (lifeCycleOperation) {
                    case OP_TYPE_EXPIREDEY:
                        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "applydeliverydate", this.getModel().getValue("opdate"));
                        break;
                }
                break;
            case "lifecycleoperation":
                this.clearApplyInfo();
                this.initApplyInfoForSpot((String) newValue);
                break;
            case "buyamount":
                this.buyAmountChanged();
                break;
            case "sellamount":
                this.sellAmountChanged();
                break;
        }
    }

    /**
     * Forward handler. Unlike the swap handler, applydate does not fall through to the opdate
     * case, because each operation's date setup already fits the delivery date. Forward cards can
     * carry a single delivery date or a delivery range, so the helpers used here fall back to the
     * range dates when deliverydate is empty.
     */
    private void propertyChangedForForward(final String propertyName, final Object newValue, final String lifeCycleOperation) {
        switch (propertyName) {
            case "applydate":
                switch (lifeCycleOperation == null ? EMPTY_STR : lifeCycleOperation) {
                    case OP_TYPE_EXPIREDEY:
                        this.setDate_forward_expireDey();
                        break;
                    case OP_TYPE_BDELIVERY:
                        this.setDate_forward_bDelivery();
                        break;
                    case OP_TYPE_FLAT:
                        this.setOpDate(true);
                        break;
                    case OP_TYPE_DEFER:
                        this.setDate_forward_defer();
                        break;
                    case OP_TYPE_MAUDATE:
                        this.setDate_forward_mauDate();
                        break;
                }
                break;
            case "opdate":
                switch (lifeCycleOperation) {
                    case OP_TYPE_EXPIREDEY:
                        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "applydeliverydate", this.getModel().getValue("opdate"));
                        break;
                    // Early delivery: the new delivery date may not be before the op date. The
                    // upper bound set by setDate_forward_bDelivery stays in place.
                    case OP_TYPE_BDELIVERY:
                        this.setMinDate("applydeliverydate", (Date) this.getModel().getValue("opdate"));
                        break;
                    // Extension: the bounds for both the single new delivery date and the date
                    // range are derived from the op date.
                    case OP_TYPE_DEFER:
                        this.setExpireDateAndSectionByOpDate();
                        break;
                    case OP_TYPE_MAUDATE:
                        // the new delivery date must lie between the operation date and the day before the original delivery date
                        final Date dOpDate = (Date) this.getModel().getValue("opdate");
                        final Date exDateRangeEndDate = (Date) this.getModel().getValue("exdaterange_enddate");
                        Date deliveryDate = (Date) this.getModel().getValue("deliverydate");
                        // A range card has no deliverydate, so its range end is used instead.
                        // Example: range end day 20 and op date day 5 give bounds from day 5 to
                        // day 19, for both the date and the range.
                        deliveryDate = deliveryDate == null ? (exDateRangeEndDate == null ? null : exDateRangeEndDate) : deliveryDate;
                        Date previousDeliveryDay = null;
                        if (deliveryDate != null) {
                            previousDeliveryDay = TcDateUtils.getNextDay(deliveryDate, -1);
                        }

                        this.setMinDate("applydeliverydate", dOpDate);
                        this.setMaxDate("applydeliverydate", previousDeliveryDay);
                        ((DateRangeEdit) this.getView().getControl("expiredatesection")).setMinDate(dOpDate);
                        ((DateRangeEdit) this.getView().getControl("expiredatesection")).setMaxDate(previousDeliveryDay);
                        break;
                }
                break;
            case "lifecycleoperation":
                this.clearApplyInfo();
                this.initApplyInfoForForward((String) newValue);
                if (OP_TYPE_BDELIVERY.equals(lifeCycleOperation)) {
                    TmcViewInputHelper.registerMustInput(this.getView(), true, "applydeliverydate");
                }
                break;
            case "buyamount":
                this.buyAmountChanged();
                break;
            case "sellamount":
                this.sellAmountChanged();
                break;
        }
    }

    /**
     * Loads the selected trade bill and builds the life cycle cards for it.
     */
    private void tradeNoSelectedEvent(final Long selectedRowId, final boolean isInitForm, final boolean isShowApplyPane) {
        // selectedRowId names the card to select, or is null to select the one with the earliest
        // date. isInitForm is true only when called from afterBindData. isShowApplyPane is true
        // only on the existing-bill path there, where it also shows the apply pane. Without a
        // trade bill nothing happens.
        if (this.getModel().getValue("tradeno") == null) {
            return;
        }
        final Object tradeId = ((DynamicObject) this.getModel().getValue("tradeno")).getPkValue();
        final String tradeTypeNumber = ((DynamicObject) this.getModel().getValue("tradetype")).getString("number");
        final String tradeBillEntityName = this.getTradeBillEntityName(tradeTypeNumber);
        final DynamicObject originalTradeBill = BusinessDataServiceHelper.loadSingle(tradeId, tradeBillEntityName);
        // A finished trade bill is refused unless isShowApplyPane is set, and the reference is
        // cleared silently, so no further handler runs.
        if (!isShowApplyPane && TcBillStatusEnum.FINISH.getValue().equals(originalTradeBill.getString("billstatus"))) {
            this.getView().showTipNotification(ResManager.loadResFormat("{0}\u4ea4\u6613\u5355\u5df2\u7ed3\u675f\uff0c\u8bf7\u9009\u62e9\u5176\u4ed6\u4ea4\u6613\u5355\u53f7\u3002", "LifeCycleApplyEdit_17", "tmc-tm-formplugin", originalTradeBill.get("billno")), 3000);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "tradeno", null);
            return;
        }
        // org is copied with setValue and so fires its change event; a trade bill without org
        // clears it.
        this.setValueWhenValueNotNull("org", originalTradeBill, "org");

        // submitted or audited bills only show the card that was applied for
        if (isInitForm && isShowApplyPane && (TcBillStatusEnum.SUBMIT.getValue().equals(this.getModel().getValue("billstatus")) || TcBillStatusEnum.AUDIT.getValue().equals(this.getModel().getValue("billstatus")))) {

            this.removeNonSelectedCards();
            final CardEntry cardEntry = this.getView().getControl("entryentity");
            // The single remaining card shows the delivery date panel only when it has a delivery
            // date, and the range panel only when it has a range start. This matches how
            // initLifeCycleCards set up the card.
            cardEntry.setChildVisible(this.getModel().getValue("deliverydate", 0) != null, 0, new String[]{"deliverydatepanelap"});
            cardEntry.setChildVisible(this.getModel().getValue("exdaterange_startdate", 0) != null, 0, new String[]{"exdaterangepanelap"});
            this.setCardLabel();
            this.selectCard(selectedRowId);
        } else {
            final QFilter filter = new QFilter("tradebillid", "=", tradeId);
            // Records come sorted by lv and then by seqno, ascending. For swaps, the stored swap
            // type is copied and the records are cut down to one leg before the cards are built.
            final DynamicObjectCollection bizRecordCol = LifeCycleApplyHelper.queryBizRecordsWithValidateIsExist("tm_bizrecord", "id,bizdate,enddate,exrate,restamt,swapdir,desc", new QFilter[]{filter}, "lv,seqno asc");

            DynamicObject[] bizRecords = bizRecordCol.stream().toArray(DynamicObject[]::new);
            if (ProductTypeEnum.FOREXSWAPS.getValue().equals(tradeTypeNumber)) {
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "swaptype", originalTradeBill.get("swaptype"));
                bizRecords = this.dealWithFarOrNear(bizRecords, null, isInitForm);
            }
            this.initLifeCycleCards(bizRecords, selectedRowId);
        }

        this.setValForContract(isInitForm, tradeTypeNumber, originalTradeBill);

        if (ProductTypeEnum.FOREXSWAPS.getValue().equals(tradeTypeNumber)) {
            this.updateLifeTypeItemsByFarOrNear();
        }

        // The panels are shown only when at least one card was built; with no open records they
        // keep their earlier visibility.
        if (this.getModel().getEntryEntity("entryentity").size() > 0) {
            this.getView().setVisible(true, new String[]{"lifecycleapplypanel"});
            this.getView().setVisible(isShowApplyPane, new String[]{"applypane"});
        }
        // Except on the existing-bill path of afterBindData, the remaining amount restarts from
        // unexpireamount, since the entered amounts have just been cleared.
        if (!(isInitForm && isShowApplyPane)) {
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "remainingunexpireamount", this.getModel().getValue("unexpireamount"));
        }
        this.setApplyDate(originalTradeBill, isInitForm);


    }

    private void setLabelText_forexSpot() {
        if (EmptyUtil.isEmpty(this.getModel().getValue("tradetype"))) {
            return;
        }
        final String tradeTypeNumber = ((DynamicObject) this.getModel().getValue("tradetype")).getString("number");
        if (ProductTypeEnum.FOREXSPOT.getValue().equals(tradeTypeNumber)) {
            ((Label) this.getView().getControl("deliverydatelab")).setText(ResManager.loadKDString("\u4ea4\u5272\u65e5\uff1a", "LifeCycleApplyEdit_6", "tmc-tm-formplugin"));
        } else {
            ((Label) this.getView().getControl("deliverydatelab")).setText(ResManager.loadKDString("\u8c03\u6574\u4ea4\u5272\u65e5\uff1a", "LifeCycleApplyEdit_7", "tmc-tm-formplugin"));
        }
    }

    /**
     * Sets the apply date to today and limits it to no earlier than the business date of the
     * selected card's business bill, or of the trade bill when there is none.
     */
    private void setApplyDate(final DynamicObject originalTradeBill, final boolean isInitForm) {
        Date bizDate = null;
        final Object selectedCardId = this.getModel().getValue("currentselectedcardid");
        if (EmptyUtil.isNoEmpty(selectedCardId)) {
            final DynamicObject bizRecord = LifeCycleApplyHelper.queryTradeBillWithValidateIsExist("tm_bizrecord", "srcbizbill", new QFilter("id", "=", selectedCardId).toArray());
            final DynamicObject businessBill = QueryServiceHelper.queryOne("tm_businessbill", "bizdate", new QFilter("id", "=", bizRecord.get("srcbizbill")).toArray());
            if (EmptyUtil.isNoEmpty(businessBill)) {
                bizDate = businessBill.getDate("bizdate");
            }
        }
        if (bizDate == null) {
            bizDate = originalTradeBill.getDate("bizdate");
        }
        final Date currentDate = TcDateUtils.getCurrentDate();
        // The apply date is set to today only outside form binding, and only when the business
        // date is present and not after today, so today never falls below the minimum. Example:
        // business date day 3, today day 10 gives apply date day 10 with minimum day 3. Business
        // date day 12 leaves applydate alone, and setMinDate clears it if it is earlier than day
        // 12. A missing business date leaves applydate disabled by setMinDate.
        if (!(isInitForm || bizDate == null || bizDate.after(currentDate))) {
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "applydate", currentDate);
        }
        this.setMinDate("applydate", bizDate);
    }

    /**
     * Maps a product number to the entity of its trade bill. Every number other than forward, spot
     * and swap, including null, gives the option entity, so a new product needs its own branch
     * here.
     */
    private String getTradeBillEntityName(String tradeTypeNumber) {
        if (ProductTypeEnum.FOREXFORWARD.getValue().equals(tradeTypeNumber)) {
            return "tm_forex_forward";
        } else if (ProductTypeEnum.FOREXSPOT.getValue().equals(tradeTypeNumber)) {
            return "tm_forex";
        } else if (ProductTypeEnum.FOREXSWAPS.getValue().equals(tradeTypeNumber)) {
            return "tm_forex_swaps";
        } else {
            return "tm_forex_options";
        }
    }

    /**
     * Copies contract data from the trade bill. Options also bring the adjusted expiry, the call
     * or put value, the trade direction, the delivery way and the option type; forwards bring the
     * delivery way. Biz type and currencies follow from the trade direction, or for swaps from the
     * chosen leg. Then quote, pair, the currency of the open amount and direction are set.
     * direction is buy when the pair begins with the buy currency's number, so buycurrency must be
     * set by that point.
     */
    private void setValForContract(boolean isInitForm, String tradeTypeNumber, DynamicObject originalTradeBill) {
        if (ProductTypeEnum.FOREXOPTION.getValue().equals(tradeTypeNumber)) {
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "adjexpiredate", originalTradeBill.get("adjexpiredate"));
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "optionsdirect", originalTradeBill.get("tradetype"));
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "tradedirect", originalTradeBill.get("tradedirect"));
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "deliveryway", originalTradeBill.get("deliveryway"));
            this.getModel().setValue("optiontype", originalTradeBill.get("optiontype"));
        } else if (ProductTypeEnum.FOREXFORWARD.getValue().equals(tradeTypeNumber)) {
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "deliveryway", originalTradeBill.get("deliveryway"));
        }

        if (ProductTypeEnum.FOREXSWAPS.getValue().equals(tradeTypeNumber)) {
            this.setBizTypeAndCurrencyForForexSwaps(originalTradeBill);
        } else {
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "biztype", originalTradeBill.get("biztype"));
            // The currencies keep the trade bill's orientation (currency as buy, sellcurrency as
            // sell) when a non-option trade buys, or when an option is a bought call or a sold
            // put; in every other case they are swapped. For options, the direction values are
            // read back from the model, where they were written silently just above.
            if ((!ProductTypeEnum.FOREXOPTION.getValue().equals(tradeTypeNumber)) && TradeDirectionEnum.buy.getValue().equals(originalTradeBill.get("tradedirect")) || (ProductTypeEnum.FOREXOPTION.getValue().equals(tradeTypeNumber)) && ("call".equals(this.getString("optionsdirect")) && TradeDirectionEnum.buy.getValue().equals(this.getString("tradedirect")) || "put".equals(this.getString("optionsdirect")) && TradeDirectionEnum.sell.getValue().equals(this.getString("tradedirect")))) {
                this.setValueWhenValueNotNull("buycurrency", originalTradeBill, "currency");
                this.setValueWhenValueNotNull("sellcurrency", originalTradeBill, "sellcurrency");
            } else {
                this.setValueWhenValueNotNull("buycurrency", originalTradeBill, "sellcurrency");
                this.setValueWhenValueNotNull("sellcurrency", originalTradeBill, "currency");
            }
        }

        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "fxquote", originalTradeBill.get("fxquote"));
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "pair", originalTradeBill.get("pair"));
        this.setUnExpireCurrency();
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "direction", originalTradeBill.getString("pair").startsWith(((DynamicObject) this.getModel().getValue("buycurrency")).getString("number")) ? TradeDirectionEnum.buy.getValue() : TradeDirectionEnum.sell.getValue());
        // Only when a forward is picked outside form binding does ischoosedate take the trade
        // bill's isdaterange flag. setValue fires the change that clears the delivery fields of
        // the other mode.
        if (!(isInitForm || !ProductTypeEnum.FOREXFORWARD.getValue().equals(tradeTypeNumber))) {
            this.getModel().setValue("ischoosedate", originalTradeBill.getBoolean("isdaterange"));
        }
    }

    /**
     * Sets currency to whichever of buy and sell currency leads the pair. This matches
     * initBuyAmountAndSellAmount, which takes the open amount as an amount in the pair's leading
     * currency. Example: pair "AB" with buy currency A gives A, and with buy currency B gives the
     * sell currency. A missing pair or buy currency leaves currency unchanged.
     */
    private void setUnExpireCurrency() {
        final Object pair = this.getModel().getValue("pair");
        final Object buyCurrency = this.getModel().getValue("buycurrency");
        if (EmptyUtil.isAnyoneEmpty(pair, buyCurrency)) {
            return;
        }
        Object currency = ((String) pair).startsWith(((DynamicObject) buyCurrency).getString("number")) ? buyCurrency : this.getModel().getValue("sellcurrency");
        this.getModel().setValue("currency", currency);
    }

    /**
     * Derives biz type and currencies for the current swap leg. The near leg ("spot") keeps the
     * bill's biz type; any other leg value turns buy into sell and sell into buy, and any other
     * biz type becomes "diff". Currencies keep the bill's orientation for a buy on the near leg or
     * a sell on the far leg ("fwd"), and are swapped otherwise. An empty leg therefore swaps the
     * currencies in both trade directions.
     */
    private void setBizTypeAndCurrencyForForexSwaps(DynamicObject originalRow) {
        if ("spot".equals(this.getModel().getValue("farornear"))) {
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "biztype", originalRow.get("biztype"));
        } else if (ForexBizTypeEnum.buy.getValue().equals(originalRow.get("biztype"))) {
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "biztype", ForexBizTypeEnum.sell.getValue());
        } else if (ForexBizTypeEnum.sell.getValue().equals(originalRow.get("biztype"))) {
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "biztype", ForexBizTypeEnum.buy.getValue());
        } else {
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "biztype", "diff");
        }

        if (TradeDirectionEnum.buy.getValue().equals(originalRow.get("tradedirect")) && "spot".equals(this.getModel().getValue("farornear")) || (TradeDirectionEnum.sell.getValue().equals(originalRow.get("tradedirect")) && "fwd".equals(this.getModel().getValue("farornear")))) {
            this.setValueWhenValueNotNull("buycurrency", originalRow, "currency");
            this.setValueWhenValueNotNull("sellcurrency", originalRow, "sellcurrency");
        } else {
            this.setValueWhenValueNotNull("buycurrency", originalRow, "sellcurrency");
            this.setValueWhenValueNotNull("sellcurrency", originalRow, "currency");
        }
    }

    /**
     * Determines the swap leg when none is given (near leg if it still has an open amount)
     * and returns the records of the current leg.
     */
    private DynamicObject[] dealWithFarOrNear(final DynamicObject[] bizrecords, String farOrNear, final boolean isInitForm) {
        // Detection starts from the far leg and switches to the near leg as soon as one near
        // record still has a positive rest amount; a null or zero amount does not count. Outside
        // form binding, the result is written with setValue, firing the farornear change. During
        // binding nothing is written, so the filter below uses the leg already stored on the bill
        // rather than the detected one.
        if (farOrNear == null) {
            farOrNear = "fwd";
            for (final DynamicObject bizrecord : bizrecords) {
                final BigDecimal restAmt = (BigDecimal) bizrecord.get("restamt");
                if ("isnear".equals(bizrecord.get("swapdir")) && restAmt != null && restAmt.compareTo(BigDecimal.ZERO) > 0) {
                    farOrNear = "spot";
                    break;
                }
            }
            if (!isInitForm) {
                this.getModel().setValue("farornear", farOrNear);
            }
        }

        return this.filterCardsByFarOrNear(bizrecords);
    }

    /**
     * "spot" keeps the isnear records; any other value, including an empty or null leg, keeps the
     * isfar records.
     */
    private DynamicObject[] filterCardsByFarOrNear(DynamicObject[] bizrecords) {
        final String farOrNear = (String) this.getModel().getValue("farornear");
        List<DynamicObject> list;
        if ("spot".equals(farOrNear)) {
            list = Arrays.stream(bizrecords).filter(row -> "isnear".equals(row.get("swapdir"))).collect(Collectors.toList());
        } else {
            list = Arrays.stream(bizrecords).filter(row -> "isfar".equals(row.get("swapdir"))).collect(Collectors.toList());
        }

        return list.toArray(new DynamicObject[0]);
    }

    /**
     * Replaces all cards with one card per record that still has something open. A rest amount of
     * exactly zero is skipped, while a null amount still makes a card. A record with both business
     * and end date shows a delivery range, one with only a business date shows a single delivery
     * date, and one without business date shows neither panel. Each card also gets its title,
     * record id, rate and open amount, and a card is selected at the end.
     */
    private void initLifeCycleCards(final DynamicObject[] bizrecords, final Long selectedRowId) {
        this.getModel().deleteEntryData("entryentity");
        final CardEntry cardEntry = this.getView().getControl("entryentity");
        for (final DynamicObject bizrecord : bizrecords) {
            final BigDecimal restAmt = bizrecord.getBigDecimal("restamt");
            if (!(restAmt != null && restAmt.compareTo(BigDecimal.ZERO) == 0)) {
                final int index = this.getModel().createNewEntryRow("entryentity");
                this.getModel().setValue("cardtitle", bizrecord.getString("desc"), index);
                this.getModel().setValue("lifecyclecardid", bizrecord.get("id"), index);

                final Date bizDate = (Date) bizrecord.get("bizdate");
                final Date endDate = (Date) bizrecord.get("enddate");
                if (!EmptyUtil.isAnyoneEmpty(bizDate, endDate)) {
                    this.getModel().setValue("exdaterange_startdate", bizDate, index);
                    this.getModel().setValue("exdaterange_enddate", endDate, index);
                    cardEntry.setChildVisible(false, index, "deliverydatepanelap");
                } else {
                    cardEntry.setChildVisible(false, index, "exdaterangepanelap");
                    if (bizDate == null) {
                        cardEntry.setChildVisible(false, index, "deliverydatepanelap");
                    } else {
                        this.getModel().setValue("deliverydate", bizDate, index);
                    }
                }
                // setCardLabel sets one label shared by all cards, chosen by product, so each call
                // writes the same text.
                this.setCardLabel();
                this.getModel().setValue("rate", bizrecord.get("exrate"), index);
                this.getModel().setValue("unexpireamount", restAmt, index);
            }
        }
        this.selectCard(selectedRowId);
    }

    private void setCardLabel() {
        final String tradeTypeNumber = ((DynamicObject) this.getModel().getValue("tradetype")).getString("number");

        final Label rateLabel = (Label) this.getView().getControl("ratelab");
        if (ProductTypeEnum.FOREXFORWARD.getValue().equals(tradeTypeNumber) || ProductTypeEnum.FOREXSWAPS.getValue().equals(tradeTypeNumber)) {
            rateLabel.setText(ResManager.loadKDString("\u8fdc\u671f\u6c47\u7387\uff1a", "LifeCycleApplyEdit_1", "tmc-tm-formplugin"));
        } else if (ProductTypeEnum.FOREXSPOT.getValue().equals(tradeTypeNumber)) {
            rateLabel.setText(ResManager.loadKDString("\u5373\u671f\u6c47\u7387\uff1a", "LifeCycleApplyEdit_2", "tmc-tm-formplugin"));
        } else if (ProductTypeEnum.FOREXOPTION.getValue().equals(tradeTypeNumber)) {
            rateLabel.setText(ResManager.loadKDString("\u6267\u884c\u6c47\u7387\uff1a", "LifeCycleApplyEdit_3", "tmc-tm-formplugin"));
        }
    }

    /**
     * Selects the card with the given id, or otherwise the card with the earliest date.
     */
    private void selectCard(Long selectedRowId) {
        // With an id, the card whose lifecyclecardid matches is selected and its index stored. If
        // no card matches, the selection and the stored index stay as they were. The row id is
        // unboxed for the comparison.
        if (selectedRowId != null) {
            for (int i = 0; i < this.getModel().getEntryRowCount("entryentity"); i++) {
                if (selectedRowId == (long) this.getModel().getValue("lifecyclecardid", i)) {
                    ((CardEntry) this.getView().getControl("entryentity")).selectCard(i);
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "currentselectedcardindex", i);
                    return;
                }
            }
            return;
        }

        if (this.getModel().getEntryRowCount("entryentity") == 0) {
            return;
        }
        // Without an id, each card is dated by its delivery date, or else by its range end, and
        // the earliest wins; on a tie the lower index stays. Example: dates day 10, day 5, day 5
        // select row 1. The chosen card's id and index are then stored silently.
        int selectedIndex = 0;
        Date date = this.getModel().getValue("deliverydate", 0) == null ? (Date) this.getModel().getValue("exdaterange_enddate", 0) : (Date) this.getModel().getValue("deliverydate", 0);
        for (int i = 1; i < this.getModel().getEntryRowCount("entryentity"); i++) {
            final Date rowDate = this.getModel().getValue("deliverydate", i) == null ? (Date) this.getModel().getValue("exdaterange_enddate", i) : (Date) this.getModel().getValue("deliverydate", i);
            if (rowDate.compareTo(date) < 0) {
                selectedIndex = i;
                date = rowDate;
            }
        }
        ((CardEntry) this.getView().getControl("entryentity")).selectCard(selectedIndex);
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "currentselectedcardid", this.getModel().getValue("lifecyclecardid", selectedIndex));
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "currentselectedcardindex", selectedIndex);
    }

    /**
     * Shows the business bill generated from an audited apply bill.
     */
    private void initDealInfoPane() {
        final DynamicObject tradeType = (DynamicObject) this.getModel().getValue("tradetype");
        if (tradeType == null) {
            getView().setVisible(false, "dealinfopane");
            return;
        }
        final String tradeTypeNumber = tradeType.getString("number");
        // The pane is shown only for audited bills or when isUnitTest is true. When no target bill
        // exists, that test case continues with a new, empty tm_businessbill instead of hiding the
        // pane and returning.
        if (!(TcBillStatusEnum.AUDIT.getValue().equals(this.getModel().getValue("billstatus")) || this.isUnitTest())) {
            this.getView().setVisible(false, "dealinfopane");
            return;
        }
        DynamicObject[] targetBill = TmcBotpHelper.getTargetBills("tm_lifecycle_apply", this.getModel().getValue("id"), "tm_businessbill", null);
        if (targetBill == null) {
            this.getView().setVisible(false, "dealinfopane");
            if (!this.isUnitTest()) {
                return;
            }
            targetBill = new DynamicObject[]{BusinessDataServiceHelper.newDynamicObject("tm_businessbill")};
        }
        // Only the first target bill is displayed.
        final DynamicObject dynamicObject = targetBill[0];
        final String ope = (String) this.getModel().getValue("lifecycleoperation");
        this.getView().setVisible(true, "dealinfopane");

        // Each operation hides the rate and date fields that do not apply to it. The branch order
        // matters, because close out is split by product: the non-option test comes before early
        // delivery, and the option test after delivery at maturity. For options, close out keeps
        // settledate and premium_src visible. An operation outside these branches hides nothing
        // here.
        if (OP_TYPE_DEFER.equals(ope)) {
            this.getView().setVisible(false, "beforerate", "closerate", "bdeliveryrate", "settledate", "premium_src");
        } else if (OP_TYPE_MAUDATE.equals(ope)) {
            this.getView().setVisible(false, "deferrate", "closerate", "bdeliveryrate", "settledate", "premium_src");
        } else if (!ProductTypeEnum.FOREXOPTION.getValue().equals(tradeTypeNumber) && OP_TYPE_FLAT.equals(ope)) {
            this.getView().setVisible(false, "tradedeliverydaysection", "tradedeliverydate", "deferrate", "beforerate", "bdeliveryrate", "settledate", "premium_src");
        } else if (OP_TYPE_BDELIVERY.equals(ope)) {
            this.getView().setVisible(false, "tradedeliverydaysection", "deferrate", "beforerate", "closerate", "settledate", "premium_src");
        } else if (OP_TYPE_EXPIREDEY.equals(ope)) {
            this.getView().setVisible(false, "tradedeliverydaysection", "deferrate", "beforerate", "closerate", "bdeliveryrate", "settledate", "premium_src");
        } else if (ProductTypeEnum.FOREXOPTION.getValue().equals(tradeTypeNumber) && OP_TYPE_FLAT.equals(ope)) {
            this.getView().setVisible(false, "tradedeliverydaysection", "tradedeliverydate", "deferrate", "beforerate", "bdeliveryrate", "closerate");
        } else if (OP_TYPE_EXERCISE.equals(ope)) {
            this.getView().setVisible(false, "tradedeliverydaysection", "deferrate", "beforerate", "closerate", "bdeliveryrate", "settledate", "premium_src");
        } else if (OP_TYPE_GIVEUP.equals(ope)) {
            this.getView().setVisible(false, "tradedeliverydate", "tradedeliverydaysection", "deferrate", "beforerate", "closerate", "bdeliveryrate", "settledate", "premium_src");
        }

        if (OP_TYPE_DEFER.equals(ope) || OP_TYPE_MAUDATE.equals(ope)) {
            ((DateEdit) this.getView().getControl("tradedeliverydate")).setCaption(new LocaleString(ResManager.loadKDString("\u8c03\u6574\u4ea4\u5272\u65e5", "LifeCycleApplyEdit_25", "tmc-tm-formplugin")));
            ((DateRangeEdit) this.getView().getControl("tradedeliverydaysection")).setCaption(new LocaleString(ResManager.loadKDString("\u8c03\u6574\u4ea4\u5272\u65e5\u533a\u95f4", "LifeCycleApplyEdit_26", "tmc-tm-formplugin")));
        }

        // Of the two delivery fields, only the one matching the business bill's isdaterange flag
        // stays visible.
        if (!dynamicObject.getBoolean("isdaterange")) {
            this.getView().setVisible(false, "tradedeliverydaysection");
        } else {
            this.getView().setVisible(false, "tradedeliverydate");
        }
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "tradebillstatus", dynamicObject.get("billstatus"));
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "tradenumber", dynamicObject.get("billno"));
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "tradeopdate", dynamicObject.get("bizdate"));
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "tradedeliverydate", dynamicObject.get("deliverydate"));
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "deferrate", dynamicObject.get("spotrate_dey"));
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "beforerate", dynamicObject.get("spotrate_dey"));
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "closerate", dynamicObject.get("execexrate"));
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "bdeliveryrate", dynamicObject.get("spotrate_dey"));
        // For a buy direction, bizamt1 goes to tradebuyamount and bizamt2 to tradesellamount; for
        // a sell direction the two are swapped.
        if (TradeDirectionEnum.buy.getValue().equals(this.getModel().getValue("direction"))) {
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "tradebuyamount", dynamicObject.get("bizamt1"));
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "tradesellamount", dynamicObject.get("bizamt2"));
        } else {
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "tradebuyamount", dynamicObject.get("bizamt2"));
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "tradesellamount", dynamicObject.get("bizamt1"));
        }


        // The range ends and the premium currency use setValue and so fire change events; the
        // other copied values are set silently.
        this.getModel().setValue("tradedeliverydaysection_startdate", dynamicObject.get("deydate_start"));
        this.getModel().setValue("tradedeliverydaysection_enddate", dynamicObject.get("deydate_end"));
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "settledate", dynamicObject.get("plsettledate"));
        this.getModel().setValue("premcurrency_src", dynamicObject.get("settlecurrency"));
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "premium_src", dynamicObject.get("settleamount"));

    }

    /**
     * Updates the life cycle operation items of a forex swap by swap type and leg.
     */
    private void updateLifeTypeItemsByFarOrNear() {
        if (EmptyUtil.isEmpty(this.getModel().getValue("tradetype"))) {
            return;
        }
        final String tradeTypeNumber = ((DynamicObject) this.getModel().getValue("tradetype")).getString("number");
        if (!ProductTypeEnum.FOREXSWAPS.getValue().equals(tradeTypeNumber)) {
            return;
        }
        final ComboEdit lifeCycleOperation = (ComboEdit) this.getControl("lifecycleoperation");
        List<ComboItem> data = new ArrayList<>();
        // Without cards nothing can be applied for, so the operation list is emptied.
        if (this.getModel().getEntryRowCount("entryentity") == 0) {
            lifeCycleOperation.setComboItems(data);
            return;
        }

        // An empty-string leg or swap type leaves the current items unchanged. A null value does
        // not match here and goes on to the checks below.
        if ("".equals(this.getModel().getValue("farornear")) || "".equals(this.getModel().getValue("swaptype"))) {
            return;
        }

        // Spot-to-spot uses the spot operations on both legs and forward-to-forward uses the
        // forward operations. Spot-to-forward uses the spot operations on the near leg and the
        // forward operations on the far leg. An unknown swap type sets an empty list.
        if (ForexSwapsTypeEnum.SPOTTOSPOT.getValue().equals(this.getModel().getValue("swaptype"))) {
            data = this.spotOperationItems();
        } else if (ForexSwapsTypeEnum.SPOTTOFWD.getValue().equals(this.getModel().getValue("swaptype"))) {
            if ("spot".equals(this.getModel().getValue("farornear"))) {
                data = this.spotOperationItems();
            } else {
                data = this.forwardOperationItems();
            }
        } else if (ForexSwapsTypeEnum.FWDTOFWD.getValue().equals(this.getModel().getValue("swaptype"))) {
            data = this.forwardOperationItems();
        }

        lifeCycleOperation.setComboItems(data);

    }

    /**
     * Shows the contract fields that belong to the selected product type.
     */
    private void updateContractByTradeType() {
        // Without a product type only the swap fields are hidden; the option and forward contract
        // fields keep their current visibility.
        if (this.getModel().getValue("tradetype") == null) {
            this.getView().setVisible(false, "swaptype", "farornear");
            return;
        }
        final String tradeTypeNumber = ((DynamicObject) this.getModel().getValue("tradetype")).getString("number");
        if (ProductTypeEnum.FOREXOPTION.getValue().equals(tradeTypeNumber)) {
            this.getView().setVisible(true, "adjexpiredate", "optionsdirect", "tradedirect", "deliveryway");
        } else if (ProductTypeEnum.FOREXFORWARD.getValue().equals(tradeTypeNumber)) {
            this.getView().setVisible(true, "deliveryway");
            this.getView().setVisible(false, "adjexpiredate", "optionsdirect", "tradedirect");
        } else {
            this.getView().setVisible(false, "adjexpiredate", "optionsdirect", "tradedirect", "deliveryway");
        }
    }

    /**
     * Sets the life cycle operation items that belong to the selected product type.
     */
    private void updateLifeTypeItemsByTradeType() {
        if (this.getModel().getValue("tradetype") == null) {
            this.getView().setVisible(false, "swaptype", "farornear");
            return;
        }
        final String tradeTypeNumber = ((DynamicObject) this.getModel().getValue("tradetype")).getString("number");
        final ComboEdit lifeCycleOperation = (ComboEdit) this.getControl("lifecycleoperation");

        if (ProductTypeEnum.FOREXFORWARD.getValue().equals(tradeTypeNumber)) {
            this.getView().setVisible(false, "swaptype", "farornear");
            lifeCycleOperation.setComboItems(this.forwardOperationItems());
        } else if (ProductTypeEnum.FOREXSPOT.getValue().equals(tradeTypeNumber)) {
            this.getView().setVisible(false, "swaptype", "farornear");
            lifeCycleOperation.setComboItems(this.spotOperationItems());
        } else if (ProductTypeEnum.FOREXSWAPS.getValue().equals(tradeTypeNumber)) {
            this.getView().setVisible(true, "swaptype", "farornear");
        } else if (ProductTypeEnum.FOREXOPTION.getValue().equals(tradeTypeNumber)) {
            this.getView().setVisible(false, "swaptype", "farornear");
            lifeCycleOperation.setComboItems(this.optionOperationItems());
        }
    }

    /**
     * Option operations: exercise, give up, close out.
     */
    private List<ComboItem> optionOperationItems() {
        // Items are shown in this order, and each value is one of the OP_TYPE constants that the
        // handlers switch on.
        final List<ComboItem> data = new ArrayList<>();
        data.add(new ComboItem(new LocaleString(ResManager.loadKDString("\u884c\u6743", "LifeCycleApplyEdit_4", "tmc-tm-formplugin")), OP_TYPE_EXERCISE));
        data.add(new ComboItem(new LocaleString(ResManager.loadKDString("\u653e\u5f03\u884c\u6743", "LifeCycleApplyEdit_5", "tmc-tm-formplugin")), OP_TYPE_GIVEUP));
        data.add(new ComboItem(new LocaleString(ResManager.loadKDString("\u5e73\u4ed3", "LifeCycleApplyEdit_14", "tmc-tm-formplugin")), OP_TYPE_FLAT));
        return data;
    }

    /**
     * Spot operations: delivery at maturity, close out.
     */
    private List<ComboItem> spotOperationItems() {
        // Used for spot trades and for the near leg of swaps; the spot and swap handlers both have
        // a date rule for each of these two values.
        List<ComboItem> data = new ArrayList<>();
        data.add(new ComboItem(new LocaleString(ResManager.loadKDString("\u5230\u671f\u4ea4\u5272", "LifeCycleApplyEdit_12", "tmc-tm-formplugin")), OP_TYPE_EXPIREDEY));
        data.add(new ComboItem(new LocaleString(ResManager.loadKDString("\u5e73\u4ed3", "LifeCycleApplyEdit_14", "tmc-tm-formplugin")), OP_TYPE_FLAT));
        return data;
    }

    /**
     * Forward operations: delivery at maturity, early delivery, close out, extension, early maturity.
     */
    private List<ComboItem> forwardOperationItems() {
        // Used for forwards and for forward legs of swaps. propertyChangedForForward and
        // propertyChangedForSwaps each have an applydate rule for every value in this list.
        List<ComboItem> data = new ArrayList<>();
        data.add(new ComboItem(new LocaleString(ResManager.loadKDString("\u5230\u671f\u4ea4\u5272", "LifeCycleApplyEdit_12", "tmc-tm-formplugin")), OP_TYPE_EXPIREDEY));
        data.add(new ComboItem(new LocaleString(ResManager.loadKDString("\u63d0\u524d\u4ea4\u5272", "LifeCycleApplyEdit_13", "tmc-tm-formplugin")), OP_TYPE_BDELIVERY));
        data.add(new ComboItem(new LocaleString(ResManager.loadKDString("\u5e73\u4ed3", "LifeCycleApplyEdit_14", "tmc-tm-formplugin")), OP_TYPE_FLAT));
        data.add(new ComboItem(new LocaleString(ResManager.loadKDString("\u5c55\u671f", "LifeCycleApplyEdit_15", "tmc-tm-formplugin")), OP_TYPE_DEFER));
        data.add(new ComboItem(new LocaleString(ResManager.loadKDString("\u63d0\u524d", "LifeCycleApplyEdit_16", "tmc-tm-formplugin")), OP_TYPE_MAUDATE));
        return data;
    }

    /**
     * Recalculates the sell amount and the remaining amount after the buy amount changed.
     */
    private void buyAmountChanged() {
        final DynamicObject buycurrency = (DynamicObject) this.getModel().getValue("buycurrency");
        final String pair = (String) this.getModel().getValue("pair");
        if (buycurrency == null || StringUtils.isBlank(pair)) {
            return;
        }
        final String fxQuote = (String) this.getModel().getValue("fxquote");
        final DynamicObject sellcurrency = (DynamicObject) this.getModel().getValue("sellcurrency");
        if (sellcurrency != null) {
            // The sell amount is the buy amount divided by the rate when the sell currency leads a
            // pair equal to the quote, or ends a pair different from the quote; the result is
            // rounded half up to the sell currency's amtprecision. Otherwise it is buy amount
            // times rate, left unrounded. Example: pair and quote "AB", rate 7, buy B, sell A; a
            // buy amount of 700 gives 700 / 7 = 100 of A. Without a sell currency the sell amount
            // is not recalculated.
            if ((pair.startsWith(sellcurrency.getString("number")) && pair.equals(fxQuote)) || (pair.endsWith(sellcurrency.getString("number")) && !pair.equals(fxQuote))) {
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "sellamount", ((BigDecimal) this.getModel().getValue("buyamount")).divide((BigDecimal) this.getModel().getValue("rate"), ((DynamicObject) this.getModel().getValue("sellcurrency")).getInt("amtprecision"), RoundingMode.HALF_UP));
            } else {
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "sellamount", ((BigDecimal) this.getModel().getValue("buyamount")).multiply((BigDecimal) this.getModel().getValue("rate")));
            }
        }

        // The open amount is held in the pair's leading currency, so the amount of that side is
        // subtracted. Continuing the example, B ends the pair, so with an open amount of 500 the
        // remainder is 500 - 100 = 400. If the buy currency neither starts nor ends the pair, the
        // remaining amount is left untouched.
        if (pair.startsWith(buycurrency.getString("number"))) {
            BigDecimal remainingunexpireamount = (BigDecimal) this.getModel().getValue("unexpireamount");
            remainingunexpireamount = remainingunexpireamount.subtract((BigDecimal) this.getModel().getValue("buyamount"));
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "remainingunexpireamount", remainingunexpireamount);
        } else if (pair.endsWith(buycurrency.getString("number"))) {
            BigDecimal remainingunexpireamount = (BigDecimal) this.getModel().getValue("unexpireamount");
            remainingunexpireamount = remainingunexpireamount.subtract((BigDecimal) this.getModel().getValue("sellamount"));
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "remainingunexpireamount", remainingunexpireamount);
        }
    }

    /**
     * Recalculates the buy amount and the remaining amount after the sell amount changed.
     */
    private void sellAmountChanged() {
        final DynamicObject buycurrency = (DynamicObject) this.getModel().getValue("buycurrency");
        final String pair = (String) this.getModel().getValue("pair");
        final String fxQuote = (String) this.getModel().getValue("fxquote");

        if (buycurrency == null || StringUtils.isBlank(pair)) {
            return;
        }
        // Mirror of buyAmountChanged. The buy amount is the sell amount divided by the rate,
        // rounded to the buy currency's precision, when the buy currency leads a pair equal to the
        // quote or ends a different one; otherwise it is multiplied and left unrounded. Example:
        // pair and quote "AB", rate 7, buy B, sell A; a sell amount of 100 gives 100 × 7 = 700 of
        // B.
        if ((pair.startsWith(buycurrency.getString("number")) && pair.equals(fxQuote)) || (pair.endsWith(buycurrency.getString("number")) && !pair.equals(fxQuote))) {
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "buyamount", ((BigDecimal) this.getModel().getValue("sellamount")).divide((BigDecimal) this.getModel().getValue("rate"), ((DynamicObject) this.getModel().getValue("buycurrency")).getInt("amtprecision"), RoundingMode.HALF_UP));
        } else {
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "buyamount", ((BigDecimal) this.getModel().getValue("sellamount")).multiply((BigDecimal) this.getModel().getValue("rate")));
        }
        // Again the amount in the pair's leading currency is subtracted. In the example B ends the
        // pair, so the sell amount of 100 is taken off, and an open amount of 500 leaves 400.
        if (pair.endsWith(buycurrency.getString("number"))) {
            BigDecimal remainingunexpireamount = (BigDecimal) this.getModel().getValue("unexpireamount");
            remainingunexpireamount = remainingunexpireamount.subtract((BigDecimal) this.getModel().getValue("sellamount"));
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "remainingunexpireamount", remainingunexpireamount);
        } else if (pair.startsWith(buycurrency.getString("number"))) {
            BigDecimal remainingunexpireamount = (BigDecimal) this.getModel().getValue("unexpireamount");
            remainingunexpireamount = remainingunexpireamount.subtract((BigDecimal) this.getModel().getValue("buyamount"));
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "remainingunexpireamount", remainingunexpireamount);
        }
    }

    /**
     * Clears what was copied from the trade bill (org, biz type, currencies, quote, option type),
     * then the operation and the apply data. Used when the product type changes; every clear in
     * this method is silent.
     */
    private void clearLifeCycleApplyInfo() {
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "org", null);
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "biztype", null);
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "buycurrency", null);
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "sellcurrency", null);
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "fxquote", null);
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "optiontype", null);

        this.clearLifeCycleOperation();
        this.clearApplyInfo();
    }

    /**
     * Clears the operation and the remaining amount silently, so no handler sets up the apply
     * fields again. Every caller shown follows it with clearApplyInfo.
     */
    private void clearLifeCycleOperation() {
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "lifecycleoperation", null);
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "remainingunexpireamount", null);
    }

    /**
     * Resets the entered apply data. ischoosedate goes through setValue, which can run the
     * ischoosedate branch of propertyChanged and clear the range ends. The other fields, including
     * the amount maxima that verifyInput checks against, are cleared silently.
     */
    private void clearApplyInfo() {
        this.getModel().setValue("ischoosedate", false);
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "opdate", null);
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "applydeliverydate", null);
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "expiredatestart", null);
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "expiredateend", null);
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "buyamountmax", null);
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "buyamount", null);
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "sellamountmax", null);
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "sellamount", null);
    }

    /**
     * Each initApplyInfoFor* method first shows and enables the fields for the operation and only
     * then fills dates and amounts. The order matters: the value setup may disable a field whose
     * allowed range turns out empty, and initApplyInfoControl would otherwise enable it again.
     */
    private void initApplyInfoForOptions(String opName) {
        this.initApplyInfoControl(opName);
        this.initValueForOptions(opName);
    }

    private void initApplyInfoForSpot(String opName) {
        this.initApplyInfoControl(opName);
        this.initValueForSpot(opName);
    }

    private void initApplyInfoForSwaps(String opName) {
        this.initApplyInfoControl(opName);
        this.initValueForSwaps(opName);
    }

    private void initApplyInfoForForward(String opName) {
        this.initApplyInfoControl(opName);
        this.initValueForForward(opName);
    }

    /**
     * Exercise sets the op date and then the delivery date, while close out and give up only set
     * the op date; all three show both amounts in full. A missing or unknown operation only
     * redraws the pane.
     */
    private void initValueForOptions(String opName) {
        opName = opName == null ? EMPTY_STR : opName;
        switch (opName) {
            case OP_TYPE_EXERCISE:
                this.setDate_options_exercise();
                this.initBuyAmountAndSellAmount();
                break;
            case OP_TYPE_FLAT:
            case OP_TYPE_GIVEUP:
                this.setOptionOpDate();
                this.initBuyAmountAndSellAmount();
                break;
        }
        this.getView().updateView("applypane");
    }

    private void setDate_options_exercise() {
        // The op date is set first because setDeliveryDate derives the delivery date of an
        // American option from it.
        this.setOptionOpDate();
        this.setDeliveryDate();
    }

    /**
     * Spot setup: delivery at maturity takes the card's delivery date, and close out takes the
     * apply date; both show the full buy and sell amounts.
     */
    private void initValueForSpot(String opName) {
        opName = opName == null ? EMPTY_STR : opName;
        switch (opName) {
            case OP_TYPE_EXPIREDEY:
                this.setDate_spot_expireDey();
                this.initBuyAmountAndSellAmount();
                break;
            case OP_TYPE_FLAT:
                this.setOpDate(true);
                this.initBuyAmountAndSellAmount();
                break;
        }
        this.getView().updateView("applypane");
    }

    private void setDate_spot_expireDey() {
        // The op date becomes the card's delivery date when the apply date is on or before it, and
        // is cleared when the apply date has passed; the new delivery date then copies the op
        // date.
        this.setOpDateToDeliveryDate();
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "applydeliverydate", this.getModel().getValue("opdate"));
    }

    /**
     * Swap operations. Delivery at maturity and close out show both amounts. Extension, early
     * maturity and early delivery call initBuyAmountAndSellAmount(true), which shows only the
     * amount in the pair's leading currency. For close out and early delivery, enableControls runs
     * after the date setup and so re-enables fields that setMinDate or setMaxDate may have
     * disabled; for extension and early maturity it runs first, and the date setup decides.
     */
    private void initValueForSwaps(String opName) {
        opName = opName == null ? EMPTY_STR : opName;
        switch (opName) {
            case OP_TYPE_EXPIREDEY:
                this.getView().setVisible(false, "ischoosedate");
                this.getView().setVisible(true, "applydeliverydate", "buyamount", "sellamount");
                this.setDate_swaps_expireDey();
                this.initBuyAmountAndSellAmount();
                break;
            case OP_TYPE_DEFER:
                this.enableControls("opdate", "applydeliverydate");
                this.setDate_swaps_defer();
                this.initBuyAmountAndSellAmount(true);
                break;
            case OP_TYPE_FLAT:
                this.getView().setVisible(false, "ischoosedate", "applydeliverydate");
                this.getView().setVisible(true, "buyamount", "sellamount");
                this.setDate_swaps_flat();
                this.initBuyAmountAndSellAmount();
                this.enableControls("opdate");
                break;
            case OP_TYPE_MAUDATE:
                this.enableControls("opdate", "applydeliverydate");
                this.setDate_swaps_mauDate();
                this.initBuyAmountAndSellAmount(true);
                break;
            case OP_TYPE_BDELIVERY:
                this.setDate_swaps_bDelivery();
                this.initBuyAmountAndSellAmount(true);
                this.enableControls("opdate", "applydeliverydate");
                break;
        }
        this.getView().updateView("applypane");
    }

    /**
     * Early delivery on a swap: the op date is the apply date when that is strictly before the
     * card's delivery date, and is cleared otherwise. It may range from the apply date to the day
     * before delivery, and the new delivery date starts at the op date within the same upper
     * bound. Example: apply date day 1, delivery day 10 give op date day 1 and delivery date day
     * 1, each allowed from day 1 to day 9.
     */
    private void setDate_swaps_bDelivery() {
        this.setOpDateToApplyDateBeforeDelivery();
        this.setMinDate("opdate", (Date) this.getModel().getValue("applydate"));
        this.setMaxDate("opdate", TcDateUtils.getNextDay((Date) this.getModel().getValue("deliverydate"), -1));

        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "applydeliverydate", this.getModel().getValue("opdate"));
        this.setMinDate("applydeliverydate", (Date) this.getModel().getValue("opdate"));
        this.setMaxDate("applydeliverydate", TcDateUtils.getNextDay((Date) this.getModel().getValue("deliverydate"), -1));
    }

    /**
     * Early maturity on a swap uses the same op date rule and bounds as early delivery. The new
     * delivery date is only bounded, not filled, so the user picks it between the op date and the
     * day before the current delivery date.
     */
    private void setDate_swaps_mauDate() {
        this.setOpDateToApplyDateBeforeDelivery();
        final Date endDate = TcDateUtils.getNextDay((Date) this.getModel().getValue("deliverydate"), -1);
        this.setMinDate("opdate", (Date) this.getModel().getValue("applydate"));
        this.setMaxDate("opdate", endDate);
        this.setMinDate("applydeliverydate", (Date) this.getModel().getValue("opdate"));
        this.setMaxDate("applydeliverydate", endDate);
    }

    /**
     * Close out may happen on the delivery day itself, so the apply date is kept when it is on or
     * before delivery, and the op date may go up to the delivery date.
     */
    private void setDate_swaps_flat() {
        this.setOpDateToApplyDateOnOrBeforeDelivery();
        this.setMinDate("opdate", (Date) this.getModel().getValue("applydate"));
        this.setMaxDate("opdate", (Date) this.getModel().getValue("deliverydate"));
    }

    /**
     * Extension on a swap takes its op date as close out does; the new delivery date is then
     * bounded to start after both the op date and the current delivery date.
     */
    private void setDate_swaps_defer() {
        this.setOpDateToApplyDateOnOrBeforeDelivery();
        this.setMinDate("opdate", (Date) this.getModel().getValue("applydate"));
        this.setMaxDate("opdate", (Date) this.getModel().getValue("deliverydate"));

        this.setExpireDateByOpDate();
    }

    private void setDate_swaps_expireDey() {
        // Same steps as setDate_spot_expireDey.
        this.setOpDateToDeliveryDate();
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "applydeliverydate", this.getModel().getValue("opdate"));
    }

    /**
     * Forward operations. Early delivery, extension and early maturity show a single amount;
     * delivery at maturity and close out show both.
     */
    private void initValueForForward(String opName) {
        opName = opName == null ? EMPTY_STR : opName;
        switch (opName) {
            case OP_TYPE_EXPIREDEY:
                this.setDate_forward_expireDey();
                this.initBuyAmountAndSellAmount();
                break;
            case OP_TYPE_BDELIVERY:
                this.setDate_forward_bDelivery();
                this.initBuyAmountAndSellAmount(true);
                break;
            case OP_TYPE_FLAT:
                this.setOpDate(true);
                this.initBuyAmountAndSellAmount();
                break;
            case OP_TYPE_DEFER:
                this.setDate_forward_defer();
                this.initBuyAmountAndSellAmount(true);
                break;
            case OP_TYPE_MAUDATE:
                this.setDate_forward_mauDate();
                this.initBuyAmountAndSellAmount(true);
                break;
        }
        this.getView().updateView("applypane");
    }

    /**
     * Early maturity on a forward: the op date is the apply date when that is strictly before the
     * card's delivery date or range end, and may go up to the day before it. The new delivery date
     * and range must then lie between the op date and that day. Example: range end day 20, apply
     * date day 5 give op date day 5 within days 5 to 19, and delivery bounds of days 5 to 19.
     */
    private void setDate_forward_mauDate() {
        this.setOpDateBeforeDeliveryEnd();
        final Date dOpDate = (Date) this.getModel().getValue("opdate");
        final Date exDateRangeEndDate = (Date) this.getModel().getValue("exdaterange_enddate");
        Date deliveryDate = (Date) this.getModel().getValue("deliverydate");
        deliveryDate = deliveryDate == null ? (exDateRangeEndDate == null ? null : exDateRangeEndDate) : deliveryDate;
        Date previousDeliveryDay = null;
        if (deliveryDate != null) {
            previousDeliveryDay = TcDateUtils.getNextDay(deliveryDate, -1);
        }

        this.setMinDate("applydeliverydate", dOpDate);
        this.setMaxDate("applydeliverydate", previousDeliveryDay);
        ((DateRangeEdit) this.getView().getControl("expiredatesection")).setMinDate(dOpDate);
        ((DateRangeEdit) this.getView().getControl("expiredatesection")).setMaxDate(previousDeliveryDay);
    }

    /**
     * Extension on a forward: the op date lies between the apply date and the current delivery
     * date (the range end for range cards); then the bounds for the new date and range follow from
     * it.
     */
    private void setDate_forward_defer() {
        this.setOpDate(true);
        this.setExpireDateAndSectionByOpDate();
    }

    /**
     * Early delivery on a forward works from the single delivery date or, on range cards, the
     * range start. The op date becomes the apply date when that is strictly earlier, and both the
     * op date and the new delivery date must end the day before. Example: range start day 15,
     * apply date day 10 give op date day 10 within days 10 to 14. A card with neither date gets
     * null maxima, which disable opdate and applydeliverydate.
     */
    private void setDate_forward_bDelivery() {
        final Date applyDate = (Date) this.getModel().getValue("applydate");
        final Date exDateRangeStartDate = (Date) this.getModel().getValue("exdaterange_startdate");
        final Date deliveryDate = (Date) this.getModel().getValue("deliverydate");
        final Date date = deliveryDate == null ? (exDateRangeStartDate == null ? null : exDateRangeStartDate) : deliveryDate;
        if (date != null) {
            final int diffDays = this.getDiffDays(applyDate, date);
            if (diffDays > 0) {
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "opdate", applyDate);
            }
        }

        final Date maxDate = date == null ? null : TcDateUtils.getNextDay(date, -1);
        this.setMinDate("opdate", applyDate);
        this.setMaxDate("opdate", maxDate);
        this.setMinDate("applydeliverydate", (Date) this.getModel().getValue("opdate"));
        this.setMaxDate("applydeliverydate", maxDate);
    }

    /**
     * setOpDateInDeliveryRange is called with false, so the op date is always recomputed for
     * delivery at maturity.
     */
    private void setDate_forward_expireDey() {
        this.setOpDateInDeliveryRange(false);
        // The new delivery date copies whatever op date results, including an unchanged or empty
        // one.
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "applydeliverydate", this.getModel().getValue("opdate"));
    }

    /**
     * setOpDateInDeliveryRange(boolean) handles two kinds of card. For a card with a delivery
     * range, the op date becomes the apply date when that date lies inside the range, or the range
     * start when the apply date is earlier. When the apply date is after the range end, the op
     * date is left as it is. With applyDateChanged true, an op date that is already filled is
     * kept. The only caller shown passes false.
     */
    private void setOpDateInDeliveryRange(final boolean applyDateChanged) {
        final Date applyDate = (Date) this.getModel().getValue("applydate");
        final Date exDateRangeStartDate = (Date) this.getModel().getValue("exdaterange_startdate");
        final Date exDateRangeEndDate = (Date) this.getModel().getValue("exdaterange_enddate");
        final Date deliveryDate = (Date) this.getModel().getValue("deliverydate");
        if (!EmptyUtil.isAnyoneEmpty(exDateRangeStartDate, exDateRangeEndDate)) {
            // delivery within a date range: the operation date lies inside the range
            if (this.getDiffDays(applyDate, exDateRangeStartDate) <= 0 && this.getDiffDays(applyDate, exDateRangeEndDate) >= 0) {
                if (!applyDateChanged || EmptyUtil.isEmpty(this.getModel().getValue("opdate"))) {
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "opdate", applyDate);
                }
            } else if (this.getDiffDays(applyDate, exDateRangeStartDate) > 0) {
                if (!applyDateChanged || EmptyUtil.isEmpty(this.getModel().getValue("opdate"))) {
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "opdate", exDateRangeStartDate);
                }
            }
            // For range cards opdate is enabled and bounded from the later of apply date and range
            // start up to the range end. Example: range from day 10 to day 20 with apply date day
            // 12 gives op date day 12 within days 12 to 20; apply date day 5 gives day 10 within
            // days 10 to 20.
            this.getView().setEnable(true, "opdate");
            this.setMinDate("opdate", this.getDiffDays(applyDate, exDateRangeStartDate) <= 0 ? applyDate : exDateRangeStartDate);
            this.setMaxDate("opdate", exDateRangeEndDate);
        } else if (deliveryDate != null) {
            if (this.getDiffDays(applyDate, deliveryDate) >= 0) {
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "opdate", deliveryDate);
            }
        }
    }


    /**
     * Day difference from d1 to d2, positive when d2 is later, as every caller here reads it; both
     * dates first go through TcDateUtils.getDataFormat. A missing date gives 0, which counts as
     * the same day: a missing apply date passes every "on or before" test (>= 0) but fails every
     * "strictly before" test (> 0).
     */
    private int getDiffDays(final Date d1, final Date d2) {
        if (EmptyUtil.isAnyoneEmpty(d1, d2)) {
            return 0;
        }
        return TcDateUtils.getDiffDays(TcDateUtils.getDataFormat(d1, true), TcDateUtils.getDataFormat(d2, true));
    }

    /**
     * Returns the later of two dates, or the one that is not null; when both fall on the same day,
     * d1 is returned. Example: day 3 and day 8 give day 8.
     */
    private Date getMaxDate(final Date d1, final Date d2) {
        if (d1 == null) {
            return d2;
        }
        if (d2 == null) {
            return d1;
        }

        final int diffDays = TcDateUtils.getDiffDays(TcDateUtils.getDataFormat(d1, true), TcDateUtils.getDataFormat(d2, true));
        return diffDays > 0 ? d2 : d1;
    }

    /**
     * Limits the new delivery date to start after both the operation date and the original delivery date.
     */
    private void setExpireDateByOpDate() {
        final Date dOpDate = (Date) this.getModel().getValue("opdate");
        Date nextDeliveryDate = null;
        final Date deliveryDate = (Date) this.getModel().getValue("deliverydate");
        // The earliest new delivery date is the later of the op date and the day after the current
        // delivery date, and the latest is ten years after that. Example: delivery day 10, op date
        // day 5 give a minimum of day 11; op date day 20 gives a minimum of day 20. With either
        // date missing, setMinDate(null) disables the field and leaves any earlier maximum in
        // place.
        if (deliveryDate != null) {
            nextDeliveryDate = TcDateUtils.getNextDay(deliveryDate, 1);
        }
        if (EmptyUtil.isAnyoneEmpty(nextDeliveryDate, dOpDate)) {
            this.setMinDate("applydeliverydate", null);
        } else {
            if (this.getDiffDays(nextDeliveryDate, dOpDate) > 0) {
                this.setMinDate("applydeliverydate", dOpDate);
                this.setMaxDate("applydeliverydate", TcDateUtils.getNextYear(dOpDate, 10));
            } else {
                this.setMinDate("applydeliverydate", nextDeliveryDate);
                this.setMaxDate("applydeliverydate", TcDateUtils.getNextYear(nextDeliveryDate, 10));
            }
        }
    }

    /**
     * Forward variant of setExpireDateByOpDate that also bounds expiredatesection. A range card
     * without delivery date uses the day after its range start. The section's minimum matches the
     * date field's, but its maximum is always 100 years after the op date. Missing dates disable
     * both the date field (through setMinDate) and the section.
     */
    private void setExpireDateAndSectionByOpDate() {
        final Date dOpDate = (Date) this.getModel().getValue("opdate");
        final Date exDateRangeStartDate = (Date) this.getModel().getValue("exdaterange_startdate");
        Date nextDeliveryDate = null;
        final Date deliveryDate = (Date) this.getModel().getValue("deliverydate");
        if (deliveryDate != null) {
            nextDeliveryDate = TcDateUtils.getNextDay(deliveryDate, 1);
        } else if (exDateRangeStartDate != null) {
            nextDeliveryDate = TcDateUtils.getNextDay(exDateRangeStartDate, 1);
        }

        if (EmptyUtil.isAnyoneEmpty(dOpDate, nextDeliveryDate)) {
            this.setMinDate("applydeliverydate", null);
            this.getView().setEnable(false, "expiredatesection");
        } else {
            if (this.getDiffDays(nextDeliveryDate, dOpDate) > 0) {
                this.setMinDate("applydeliverydate", dOpDate);
                this.setMaxDate("applydeliverydate", TcDateUtils.getNextYear(dOpDate, 10));
                ((DateRangeEdit) this.getView().getControl("expiredatesection")).setMinDate(dOpDate);
            } else {
                this.setMinDate("applydeliverydate", nextDeliveryDate);
                this.setMaxDate("applydeliverydate", TcDateUtils.getNextYear(nextDeliveryDate, 10));
                ((DateRangeEdit) this.getView().getControl("expiredatesection")).setMinDate(nextDeliveryDate);
            }
            ((DateRangeEdit) this.getView().getControl("expiredatesection")).setMaxDate(TcDateUtils.getNextYear(dOpDate, 100));
            this.getView().setEnable(true, "expiredatesection");
        }
    }

    private void enableControls(final String... keys) {
        getView().setEnable(true, keys);
    }

    /**
     * Shows, hides and enables the apply fields for the selected operation.
     */
    private void initApplyInfoControl(String opName) {
        opName = opName == null ? EMPTY_STR : opName;
        boolean isShowApplyPane = true;
        String opTypeLabelText = null;

        // The mandatory mark on applydeliverydate is removed for every operation; the
        // lifecycleoperation handlers put it back for early delivery after this runs.
        TmcViewInputHelper.registerMustInput(this.getView(), false, "applydeliverydate");
        final String tradeTypeNumber = ((DynamicObject) this.getModel().getValue("tradetype")).getString("number");
        switch (opName) {
            // No operation: the apply pane is hidden and the operation label is cleared.
            case EMPTY_STR:
                isShowApplyPane = false;
                break;
            case OP_TYPE_EXPIREDEY:
                opTypeLabelText = ResManager.loadKDString("\u5230\u671f\u4ea4\u5272", "LifeCycleApplyEdit_12", "tmc-tm-formplugin");
                this.getView().setVisible(false, "ischoosedate", "expiredatesection");
                this.getView().setVisible(true, "applydeliverydate", "buyamount", "sellamount");
                this.getView().setEnable(false, "applydeliverydate");
                // Delivery at maturity lets the user move the op date only on range cards; on
                // single-date cards the delivery date is fixed.
                final Date exDateRangeStartDate = (Date) this.getModel().getValue("exdaterange_startdate");
                final Date exDateRangeEndDate = (Date) this.getModel().getValue("exdaterange_enddate");
                if (!EmptyUtil.isAnyoneEmpty(exDateRangeStartDate, exDateRangeEndDate)) {
                    this.getView().setEnable(true, "opdate");
                } else {
                    this.getView().setEnable(false, "opdate");
                }
                break;
            case OP_TYPE_FLAT:
                opTypeLabelText = ResManager.loadKDString("\u5e73\u4ed3", "LifeCycleApplyEdit_14", "tmc-tm-formplugin");
                this.getView().setVisible(false, "ischoosedate", "expiredatesection", "applydeliverydate");
                this.getView().setVisible(true, "buyamount", "sellamount");
                this.getView().setEnable(true, "opdate");
                break;
            // For exercise, this method leaves the enabled state of opdate and applydeliverydate
            // to setOptionOpDate and setDeliveryDate.
            case OP_TYPE_EXERCISE:
                opTypeLabelText = ResManager.loadKDString("\u884c\u6743", "LifeCycleApplyEdit_4", "tmc-tm-formplugin");
                this.getView().setVisible(false, "ischoosedate", "expiredatesection");
                this.getView().setVisible(true, "applydeliverydate", "buyamount", "sellamount");
                break;
            case OP_TYPE_GIVEUP:
                opTypeLabelText = ResManager.loadKDString("\u653e\u5f03\u884c\u6743", "LifeCycleApplyEdit_5", "tmc-tm-formplugin");
                this.getView().setVisible(false, "ischoosedate", "expiredatesection", "applydeliverydate");
                this.getView().setVisible(true, "buyamount", "sellamount");
                this.getView().setEnable(true, "opdate");
                break;
            case OP_TYPE_BDELIVERY:
                opTypeLabelText = ResManager.loadKDString("\u63d0\u524d\u4ea4\u5272", "LifeCycleApplyEdit_13", "tmc-tm-formplugin");
                this.getView().setVisible(false, "ischoosedate", "expiredatesection");
                this.getView().setVisible(true, "applydeliverydate", "buyamount", "sellamount");
                this.getView().setEnable(true, "opdate", "applydeliverydate");
                break;
            case OP_TYPE_DEFER:
                opTypeLabelText = ResManager.loadKDString("\u5c55\u671f", "LifeCycleApplyEdit_15", "tmc-tm-formplugin");
                // Extension and early maturity show the ischoosedate switch except for swaps,
                // which always take a single new delivery date.
                if (ProductTypeEnum.FOREXSWAPS.getValue().equals(tradeTypeNumber)) {
                    this.getView().setVisible(false, "ischoosedate");
                } else {
                    this.getView().setVisible(true, "ischoosedate");
                }
                this.getView().setVisible(true, "applydeliverydate", "expiredatesection", "buyamount", "sellamount");
                this.getView().setEnable(true, "opdate");
                break;
            case OP_TYPE_MAUDATE:
                opTypeLabelText = ResManager.loadKDString("\u63d0\u524d", "LifeCycleApplyEdit_16", "tmc-tm-formplugin");
                if (ProductTypeEnum.FOREXSWAPS.getValue().equals(tradeTypeNumber)) {
                    this.getView().setVisible(false, "ischoosedate");
                } else {
                    this.getView().setVisible(true, "ischoosedate");
                }
                this.getView().setVisible(true, "applydeliverydate", "expiredatesection", "buyamount", "sellamount");
                this.getView().setEnable(true, "opdate");
                break;
        }
        ((Label) this.getView().getControl("optypelabel")).setText(opTypeLabelText);
        // The pane is hidden only when no operation is set; any other value, including one with no
        // case here, shows it.
        this.getView().setVisible(isShowApplyPane, "applypane");
        this.getView().updateView("applypane");
    }

    /**
     * Moves from curDate one step at a time with TcDateUtils.getLastDay(curDate, -1), counting
     * each work day it leaves. It stops at the first work day reached once offset work days have
     * been counted. Example with offset 2 and every date a work day: D0 counts 1, D1 counts 2, and
     * D2 is returned. With offset 0, a work day returns curDate itself, and a non-work day moves
     * on to the first work day.
     */
    private Date getOffsetWorkDate(final DynamicObjectCollection workCalendars, Date curDate, final int offset) {
        int count = 0;
        while (count < offset || !WorkCalendarHelper.isWorkDay(workCalendars, curDate)) {
            if (WorkCalendarHelper.isWorkDay(workCalendars, curDate)) {
                count++;
            }
            curDate = TcDateUtils.getLastDay(curDate, -1);
        }
        return curDate;
    }

    /**
     * Sets the delivery date of an option exercise: the original delivery date for European options,
     * the operation date shifted by the settlement delay in work days for American options.
     */
    private void setDeliveryDate() {
        final Object tradeId = ((DynamicObject) this.getModel().getValue("tradeno")).getPkValue();
        final String tradeTypeNumber = ((DynamicObject) this.getModel().getValue("tradetype")).getString("number");
        final String tradeBillEntityName = this.getTradeBillEntityName(tradeTypeNumber);
        final DynamicObject originalTradeBill = LifeCycleApplyHelper.loadTradeBillWithValidateIsExist(tradeId, tradeBillEntityName);
        final String optionType = originalTradeBill.getString("optiontype");

        // The European date is locked, while the American one stays editable. Without an op date
        // nothing changes, and an option type other than these two leaves the field as it is.
        if (OptionTypeEnum.european.getValue().equals(optionType)) {
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "applydeliverydate", this.getModel().getValue("deliverydate"));
            this.getView().setEnable(false, "applydeliverydate");
        } else if (OptionTypeEnum.american.getValue().equals(optionType)) {
            final DynamicObjectCollection workcalendar = originalTradeBill.getDynamicObjectCollection("workcalendar");
            final Date opDate = (Date) this.getModel().getValue("opdate");
            if (opDate == null) {
                return;
            }
            this.getView().setEnable(true, "applydeliverydate");
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "applydeliverydate", this.getOffsetWorkDate(workcalendar, opDate, originalTradeBill.getInt("settledelay")));
        }
    }

    /**
     * Sets the operation date of an option between the trade date and the adjusted expiry date.
     */
    private DynamicObject setOptionOpDate() {
        final Object tradeId = ((DynamicObject) this.getModel().getValue("tradeno")).getPkValue();
        final String tradeTypeNumber = ((DynamicObject) this.getModel().getValue("tradetype")).getString("number");
        final String tradeBillEntityName = this.getTradeBillEntityName(tradeTypeNumber);
        final DynamicObject originalTradeBill = LifeCycleApplyHelper.loadTradeBillWithValidateIsExist(tradeId, tradeBillEntityName);
        final Date bizDate = originalTradeBill.getDate("bizdate");
        final Date adjExpireDate = originalTradeBill.getDate("adjexpiredate");
        final Date applyDate = (Date) this.getModel().getValue("applydate");
        // When the trade bill lacks either date, or the apply date is after the adjusted expiry,
        // opdate is cleared and its minimum and maximum are both set to ten years after the apply
        // date. Otherwise the op date starts at the apply date, with the later of apply and trade
        // date as minimum. Example: trade date day 1, expiry day 30, apply date day 10 give op
        // date day 10 within days 10 to 30.
        if (EmptyUtil.isAnyoneEmpty(bizDate, adjExpireDate) || this.getDiffDays(applyDate, adjExpireDate) < 0) {
            this.setNull("opdate");
            this.setMinDate("opdate", TcDateUtils.getNextYear(applyDate, 10));
            this.setMaxDate("opdate", TcDateUtils.getNextYear(applyDate, 10));
        } else {
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "opdate", applyDate);
            this.setMinDate("opdate", this.getMaxDate(applyDate, bizDate));
            this.setMaxDate("opdate", adjExpireDate);
        }
        return originalTradeBill;
    }

    /**
     * The apply date becomes the op date only when it is strictly before the card's delivery date;
     * otherwise opdate is cleared. A card without delivery date leaves opdate untouched. Example:
     * delivery day 10 with apply date day 10 clears it.
     */
    private void setOpDateToApplyDateBeforeDelivery() {
        final Date applyDate = (Date) this.getModel().getValue("applydate");
        final Date deliveryDate = (Date) this.getModel().getValue("deliverydate");
        if (deliveryDate != null) {
            if (this.getDiffDays(applyDate, deliveryDate) > 0) {
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "opdate", applyDate);
            } else {
                this.setNull("opdate");
            }
        }
    }

    /**
     * Like setOpDateToApplyDateBeforeDelivery, but an apply date on the delivery day is kept:
     * apply date day 10 with delivery day 10 gives op date day 10.
     */
    private void setOpDateToApplyDateOnOrBeforeDelivery() {
        final Date applyDate = (Date) this.getModel().getValue("applydate");
        final Date deliveryDate = (Date) this.getModel().getValue("deliverydate");
        if (deliveryDate != null) {
            if (this.getDiffDays(applyDate, deliveryDate) >= 0) {
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "opdate", applyDate);
            } else {
                this.setNull("opdate");
            }
        }
    }

    /**
     * The op date becomes the delivery date itself when the apply date is on or before it, and is
     * cleared once the apply date has passed it.
     */
    private void setOpDateToDeliveryDate() {
        final Date applyDate = (Date) this.getModel().getValue("applydate");
        final Date deliveryDate = (Date) this.getModel().getValue("deliverydate");
        if (deliveryDate != null) {
            if (this.getDiffDays(applyDate, deliveryDate) >= 0) {
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "opdate", deliveryDate);
            } else {
                this.setNull("opdate");
            }
        }
    }

    /**
     * Sets the operation date to the apply date and limits it to the delivery date
     * (or the day before it when includeEndDate is false).
     */
    private void setOpDate(final boolean includeEndDate) {
        final Date applyDate = (Date) this.getModel().getValue("applydate");
        final Date exDateRangeEndDate = (Date) this.getModel().getValue("exdaterange_enddate");
        final Date deliveryDate = (Date) this.getModel().getValue("deliverydate");
        // Range cards use their range end. The op date is written only when the apply date is on
        // or before that date; otherwise the earlier op date stays, and the bound checks below
        // clear it if it lies outside. Every caller shown passes true.
        final Date date = deliveryDate == null ? (exDateRangeEndDate == null ? null : exDateRangeEndDate) : deliveryDate;

        if (date != null) {
            final int diffDays = this.getDiffDays(applyDate, date);
            if (diffDays >= 0) {
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "opdate", applyDate);
            }
        }
        this.setMinDate("opdate", applyDate);
        if (includeEndDate) {
            this.setMaxDate("opdate", date);
        } else {
            this.setMaxDate("opdate", TcDateUtils.getNextDay(date, -1));
        }
    }

    /**
     * Like setOpDate, but the apply date is written only when strictly before the delivery date or
     * range end, and the op date may go only up to the day before it. Example: apply date day 9,
     * delivery day 10 give op date day 9, limited to day 9 alone.
     */
    private void setOpDateBeforeDeliveryEnd() {
        final Date applyDate = (Date) this.getModel().getValue("applydate");
        final Date exDateRangeEndDate = (Date) this.getModel().getValue("exdaterange_enddate");
        final Date deliveryDate = (Date) this.getModel().getValue("deliverydate");
        final Date date = deliveryDate == null ? (exDateRangeEndDate == null ? null : exDateRangeEndDate) : deliveryDate;
        if (date != null) {
            final int diffDays = this.getDiffDays(applyDate, date);
            if (diffDays > 0) {
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "opdate", applyDate);
            }
        }
        this.setMinDate("opdate", applyDate);
        this.setMaxDate("opdate", TcDateUtils.getNextDay(date, -1));
    }

    /**
     * Both amounts are shown.
     */
    private void initBuyAmountAndSellAmount() {
        this.initBuyAmountAndSellAmount(false);
    }

    /**
     * Fills buy and sell amounts (and their maxima) from the unexpired amount and the rate.
     */
    private void initBuyAmountAndSellAmount(final boolean showSingleAmt) {
        final DynamicObject buycurrency = (DynamicObject) this.getModel().getValue("buycurrency");
        final DynamicObject sellcurrency = (DynamicObject) this.getModel().getValue("sellcurrency");
        final String pair = (String) this.getModel().getValue("pair");
        final String fxQuote = (String) this.getModel().getValue("fxquote");
        // Needs both currencies and a pair; otherwise every amount stays as it is. The open amount
        // is taken as the amount in the pair's leading currency.
        if (sellcurrency == null || buycurrency == null || StringUtils.isBlank(pair)) {
            return;
        }
        BigDecimal buyAmount;
        boolean showBuyAmount;
        boolean showSellAmount;
        // pair starts with buycurrency
        if (pair.startsWith(buycurrency.getString("number"))) {
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "buyamount", this.getModel().getValue("unexpireamount"));
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "buyamountmax", this.getModel().getValue("unexpireamount"));
            showBuyAmount = true;
            showSellAmount = false;
        } else {
            // When the buy currency does not lead the pair, the buy amount is converted from the
            // open amount. It is multiplied by the rate when the quote equals the pair, and
            // divided, rounded half up to the buy currency's precision, when it does not. Example:
            // pair and quote "AB", rate 7, buy B, open amount 100 give a buy amount of 700.
            showBuyAmount = false;
            showSellAmount = true;
            if (pair.equals(fxQuote)) {
                buyAmount = ((BigDecimal) this.getModel().getValue("unexpireamount")).multiply((BigDecimal) this.getModel().getValue("rate"));
            } else {
                buyAmount = ((BigDecimal) this.getModel().getValue("unexpireamount")).divide((BigDecimal) this.getModel().getValue("rate"), ((DynamicObject) this.getModel().getValue("buycurrency")).getInt("amtprecision"), RoundingMode.HALF_UP);
            }
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "buyamount", buyAmount);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "buyamountmax", buyAmount);
        }
        // The whole open amount is taken, so nothing remains.
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "remainingunexpireamount", BigDecimal.ZERO);
        // pair starts with sellcurrency
        if (pair.startsWith(sellcurrency.getString("number"))) {
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "sellamount", this.getModel().getValue("unexpireamount"));
        } else if ((pair.startsWith(sellcurrency.getString("number")) && pair.equals(fxQuote)) || (pair.endsWith(sellcurrency.getString("number")) && !pair.equals(fxQuote))) {
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "sellamount", ((BigDecimal) this.getModel().getValue("buyamount")).divide((BigDecimal) this.getModel().getValue("rate"), ((DynamicObject) this.getModel().getValue("sellcurrency")).getInt("amtprecision"), RoundingMode.HALF_UP));
        } else {
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "sellamount", ((BigDecimal) this.getModel().getValue("buyamount")).multiply((BigDecimal) this.getModel().getValue("rate")));
        }
        // The maxima equal the initial amounts, so verifyInput later refuses anything above them;
        // in the example, 700 to buy and 100 to sell.
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "sellamountmax", this.getModel().getValue("sellamount"));

        // In single-amount mode only the field of the pair's leading currency is flagged to show;
        // otherwise both are. The flags use setValue and so fire change events.
        if (!showSingleAmt) {
            showBuyAmount = true;
            showSellAmount = true;
        }
        this.getModel().setValue("showbuyamount", showBuyAmount);
        this.getModel().setValue("showsellamount", showSellAmount);
    }

    /**
     * Sets the key to the primary key of the referenced object, or to null when there is none.
     */
    private void setValueWhenValueNotNull(final String key, final DynamicObject dynamicObject, final String columnName) {
        // Writes through setValue, so key's change event fires, for buycurrency for example. The
        // column must hold a referenced object, whose primary key is stored.
        if (dynamicObject == null || dynamicObject.get(columnName) == null) {
            this.getModel().setValue(key, null);
        } else {
            this.getModel().setValue(key, ((DynamicObject) dynamicObject.get(columnName)).getPkValue());
        }
    }

    /**
     * Silent clear, used where clearing a value must not run its handler.
     */
    private void setNull(final String key) {
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), key, null);
    }

    /**
     * Validates posted-back values and cancels the post-back when they are not allowed.
     */
    private void verifyInput(final String key, Object value, final BeforeFieldPostBackEvent e) {
        // An empty posted string is read as "0" for fields other than the dates. Clearing a buy or
        // sell amount therefore fails the "greater than zero" rule instead of being accepted.
        value = "".equals(value) && !"applydate".equals(key) && !"opdate".equals(key) ? "0" : value;
        switch (key) {
            case "buyamount":
                // Buy and sell amounts must be greater than zero and no more than the maximum set
                // by initBuyAmountAndSellAmount. For example, with a maximum of 700, entering 700
                // passes while 0 or 800 is refused. A refused value is cancelled, and updateView
                // redraws the field from the model.
                final BigDecimal aBuyAmount = new BigDecimal((String) value);
                final BigDecimal aBuyAmountMax = (BigDecimal) this.getModel().getValue("buyamountmax");
                if (!(aBuyAmount.compareTo(aBuyAmountMax) <= 0 && aBuyAmount.compareTo(BigDecimal.ZERO) > 0)) {
                    e.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadResFormat("\u8bf7\u8f93\u5165\u5927\u4e8e\u96f6\u4e14\u5c0f\u4e8e\u7b49\u4e8e\u672a\u4ea4\u5272\u91d1\u989d\u7684\u6570\u503c\u3002", "LifeCycleApplyEdit_11", "tmc-tm-formplugin"));
                    this.getView().updateView("buyamount");
                }

                break;
            case "sellamount":
                final BigDecimal aSellAmount = new BigDecimal((String) value);
                final BigDecimal aSellAmountMax = (BigDecimal) this.getModel().getValue("sellamountmax");
                if (!(aSellAmount.compareTo(aSellAmountMax) <= 0 && aSellAmount.compareTo(BigDecimal.ZERO) > 0)) {
                    e.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadResFormat("\u8bf7\u8f93\u5165\u5927\u4e8e\u96f6\u4e14\u5c0f\u4e8e\u7b49\u4e8e\u672a\u4ea4\u5272\u91d1\u989d\u7684\u6570\u503c\u3002", "LifeCycleApplyEdit_11", "tmc-tm-formplugin"));
                    this.getView().updateView("sellamount");
                }

                break;
            case "lifecycleoperation":
                // Early delivery is refused for non-deliverable forwards, and no operation may be
                // picked before an apply date exists. Both refusals break out before the shared
                // empty-value check below.
                if (ProductTypeEnum.FOREXFORWARD.getValue().equals(((DynamicObject) this.getModel().getValue("tradetype")).getString("number")) && DeliveryWayEnum.non_deliverable.getValue().equals(this.getModel().getValue("deliveryway")) && OP_TYPE_BDELIVERY.equals(value)) {
                    e.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("\u4ea4\u5272\u65b9\u5f0f\u4e3a\u65e0\u672c\u91d1\u4ea4\u5272\u65f6\u4e0d\u80fd\u63d0\u524d\u4ea4\u5272\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u3002", "LifeCycleApplyEdit_27", "tmc-tm-formplugin"), 2000);
                    this.getView().updateView("lifecycleoperation");
                    break;
                }
                if (EmptyUtil.isEmpty(this.getModel().getValue("applydate"))) {
                    e.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u7533\u8bf7\u65e5\u3002", "LifeCycleApplyEdit_22", "tmc-tm-formplugin"), 2000);
                    this.getView().updateView("lifecycleoperation");
                    break;
                }
                // no break: the posted value is also checked for emptiness
            case "applydate":
                if (EmptyUtil.isEmpty(value)) {
                    e.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("\u7533\u8bf7\u65e5\u4e0d\u80fd\u4e3a\u7a7a\u3002", "LifeCycleApplyEdit_23", "tmc-tm-formplugin"), 2000);
                    this.getView().updateView("applydate");
                }
                break;
            // An empty op date is refused, so the user can change the field but not clear it; the
            // code still clears it silently through setNull and the date bounds.
            case "opdate":
                if (EmptyUtil.isEmpty(value)) {
                    e.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("\u64cd\u4f5c\u65e5\u4e0d\u80fd\u4e3a\u7a7a\u3002", "LifeCycleApplyEdit_24", "tmc-tm-formplugin"), 2000);
                    this.getView().updateView("opdate");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Casts directly, so the field must hold a String or null.
     */
    private String getString(String key) {
        return (String) this.getModel().getValue(key);
    }

    /**
     * Sets the lower bound of a date field; a null bound or an empty range disables the field.
     */
    private void setMinDate(final String key, final Date minDate) {
        // A null bound only disables the field. The cached bound and the control's bound from an
        // earlier call stay, so a later setMaxDate still compares against them.
        if (minDate == null) {
            this.getView().setEnable(false, key);
            return;
        }
        ((DateEdit) this.getView().getControl(key)).setMinDate(minDate);
        // A value earlier than the new minimum is cleared silently. The minimum is then cached as
        // yyyy-MM-dd under key + "_minDate" and compared with the cached maximum. Example: with
        // day 9 cached as maximum, a minimum of day 10 disables the field, and a minimum of day 9
        // enables it again.
        final Date date = (Date) this.getModel().getValue(key);
        if (date != null && date.before(minDate)) {
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), key, null);
        }
        final IPageCache pageCache = this.getView().getPageCache();
        pageCache.put(key + "_minDate", TcDateUtils.formatString(minDate, "yyyy-MM-dd"));

        final String maxDateStr = pageCache.get(key + "_maxDate");
        if (EmptyUtil.isNoEmpty(maxDateStr)) {
            final Date maxDate = TcDateUtils.stringToDate(maxDateStr, "yyyy-MM-dd");
            if (minDate.after(maxDate)) {
                this.getView().setEnable(false, key);
            } else {
                this.getView().setEnable(true, key);
            }
        }

    }

    /**
     * Sets the upper bound of a date field; a null bound or an empty range disables the field.
     */
    private void setMaxDate(final String key, final Date maxDate) {
        if (maxDate == null) {
            this.getView().setEnable(false, key);
            return;
        }
        ((DateEdit) this.getView().getControl(key)).setMaxDate(maxDate);
        final Date date = (Date) this.getModel().getValue(key);
        if (date != null && date.after(maxDate)) {
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), key, null);
        }

        // Mirror of setMinDate: the maximum is cached under key + "_maxDate", and the field is
        // enabled only when the cached minimum is not after it. Either method can enable a field,
        // so a bound set later can undo a disable from an earlier call for the same key.
        final IPageCache pageCache = this.getView().getPageCache();
        pageCache.put(key + "_maxDate", TcDateUtils.formatString(maxDate, "yyyy-MM-dd"));

        final String minDateStr = pageCache.get(key + "_minDate");
        if (EmptyUtil.isNoEmpty(minDateStr)) {
            final Date minDate = TcDateUtils.stringToDate(minDateStr, "yyyy-MM-dd");
            if (minDate.after(maxDate)) {
                this.getView().setEnable(false, key);
            } else {
                this.getView().setEnable(true, key);
            }
        }
    }

    /**
     * True when the description field holds this exact text; initDealInfoPane then shows the deal
     * pane for bills that are not audited or that have no target bill.
     */
    private boolean isUnitTest() {
        return "LifeCycleApplyEditUnitTest".equals(this.getModel().getValue("description"));
    }
}
