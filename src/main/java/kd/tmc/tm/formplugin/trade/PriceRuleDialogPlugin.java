/*
 * Runs a dialog in which the user picks a price rule and a reference date, then hands them back to
 * the bill that opened it. afterCreateNewData fills both fields from the opener's custom
 * parameters, and afterBindData locks the price rule field when the parent is only being viewed or
 * the passed status is a late one. While the user picks a rule, priceRuleFilter reads the parent
 * bill's entity and currencies and narrows the lookup list. Clicking the OK button checks that
 * both fields are filled and then returns the whole data entity. Opening a rule's detail from a
 * modal dialog returns a one-key map holding that rule's id instead.
 */
package kd.tmc.tm.formplugin.trade;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FieldTip;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class PriceRuleDialogPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    // 定价规则
    public static final String FPRICERULE = "pricerule";
    /**
     * Field key of the reference date. click requires it, and afterCreateNewData fills it with
     * today when the opener passes no date.
     */
    public static final String REFERDATE = "referdate";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only btnok is registered, which is why click checks no control key and treats every
        // click as confirm.
        this.addClickListeners(new String[]{"btnok"});
        BasedataEdit priceRule = (BasedataEdit)this.getView().getControl("pricerule");
        if (priceRule != null) {
            priceRule.addBeforeF7SelectListener(this);
            priceRule.addBeforeF7ViewDetailListener(this::beforeF7ViewDetail);
        }
    }

    @Override
    public void click(EventObject evt) {
        Date referDate = (Date) this.getModel().getValue(REFERDATE);
        // Collects the result of both checks so that neither check stops the other from showing
        // its tip.
        boolean error = false;
        if (EmptyUtil.isEmpty(referDate)) {
            error = true;
            FieldTip tip = new FieldTip();
            tip.setFieldKey(REFERDATE);
            tip.setLevel(FieldTip.FieldTipsLevel.Error);
            tip.setSuccess(false);
            tip.setTip(ResManager.loadKDString("参考日期不能为空", "PriceRuleDialogPlugin_0", "tmc-tm-formplugin", new Object[0]));
            this.getView().showFieldTip(tip);
        }

        DynamicObject priceRule = (DynamicObject) this.getModel().getValue("pricerule");
        if (priceRule == null) {
            error = true;
            FieldTip tip = new FieldTip();
            tip.setFieldKey(FPRICERULE);
            tip.setLevel(FieldTip.FieldTipsLevel.Error);
            tip.setSuccess(false);
            tip.setTip(ResManager.loadKDString("定价规则不能为空", "PriceRuleDialogPlugin_1", "tmc-tm-formplugin", new Object[0]));
            this.getView().showFieldTip(tip);
        }

        if (error) {
            return;
        }
        // The parent gets the full dialog entity and reads pricerule and referdate from it. The
        // dialog closes only after the data has been handed back.
        this.getView().returnDataToParent(this.getModel().getDataEntity());
        this.getView().close();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent arg) {
        // Dispatches on the property name, so only the pricerule lookup gets a filter and any
        // other F7 field opens unfiltered.
        String fieldKey = arg.getProperty().getName();
        if (StringUtils.equals(fieldKey, "pricerule")) {
            priceRuleFilter(arg);
        }
    }

    // 定价规则
    protected void priceRuleFilter(BeforeF7SelectEvent arg) {
        // The filter depends on the parent bill. Only structured deposit, forward rate agreement
        // and swap bills are filtered, and only when their billstatus is not SAVE. In every other
        // case the list is left unfiltered.
        ListShowParameter showParameter = (ListShowParameter) arg.getFormShowParameter();
        IFormView parentView = this.getView().getParentView();
        String entityId = parentView.getEntityId();
        IDataModel model = parentView.getModel();
        if (ProductTypeEnum.STRUCTDEPOSIT.getEntity().equals(entityId) || ProductTypeEnum.FORWRATEAGREE.getEntity().equals(entityId) || ProductTypeEnum.SWAP.getEntity().equals(entityId)) {
            String billstatus = (String) model.getValue("billstatus");
            if (!BillStatusEnum.SAVE.getValue().equals(billstatus)) {
                // Room for two ids: the bill currency and, for currency swaps, the receive
                // currency.
                List<Long> currencyIds = new ArrayList<>(2);
                DynamicObject currency = (DynamicObject) model.getValue("currency");
                currencyIds.add(currency.getLong("id"));
                if (ProductTypeEnum.SWAP.getEntity().equals(entityId)) {
                    String swapType = (String) model.getValue("rateswaptype");
                    // For a currency swap a rule must cover both currencies. The "in" query also
                    // returns rules that match only one currency, and the loop below drops those.
                    // Example: pay USD and receive CNY. A rule with USD and EUR markets passes the
                    // query but is dropped, while a rule with USD and CNY markets is kept.
                    if ("currency".equals(swapType)) {
                        DynamicObject reccurrency = (DynamicObject) model.getValue("reccurrency");
                        currencyIds.add(reccurrency.getLong("id"));
                        // 增加定价规则币种过滤
                        QFilter qFilter = new QFilter("markets.fbasedataid.currency.id", "in", currencyIds);
                        DynamicObject[] pricerules = TmcDataServiceHelper.load("md_pricerule", "id,markets", qFilter.toArray());
                        // When the load returns null, no list filter is set at all.
                        if (pricerules != null) {
                            List<Long> priceruleIds = new ArrayList<>();
                            for (DynamicObject pricerule : pricerules) {
                                DynamicObjectCollection markets = pricerule.getDynamicObjectCollection("markets");
                                // Gathers the currency ids across every market row of one rule, so
                                // both currencies may come from different rows.
                                Set<Long> ids = markets.stream().map(e -> e.getDynamicObject("fbasedataid").getDynamicObject("currency").getLong("id")).collect(Collectors.toSet());
                                if (ids.contains(currency.getLong("id")) && ids.contains(reccurrency.getLong("id"))) {
                                    priceruleIds.add(pricerule.getLong("id"));
                                }
                            }
                            showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", priceruleIds));
                        }
                    } else {
                        // Swap bills that are not currency swaps match rules on the single bill
                        // currency only.
                        QFilter qFilter = new QFilter("markets.fbasedataid.currency.id", "=", currency.getLong("id"));
                        showParameter.getListFilterParameter().setFilter(qFilter);
                    }
                } else {
                    // Structured deposit and forward rate agreement bills filter on their one
                    // currency.
                    QFilter qFilter = new QFilter("markets.fbasedataid.currency.id", "=", currency.getLong("id"));
                    showParameter.getListFilterParameter().setFilter(qFilter);
                }
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long pricerule = (Long) this.getView().getFormShowParameter().getCustomParam(FPRICERULE);
        String referdate = (String) this.getView().getFormShowParameter().getCustomParam(REFERDATE);
        if (EmptyUtil.isNoEmpty(pricerule)) {
            getModel().setValue(FPRICERULE, pricerule);
        }
        if (EmptyUtil.isNoEmpty(referdate)) {
            this.getModel().setValue(REFERDATE, DateUtils.stringToDate(referdate, "yyyy-MM-dd"));
        } else {
            this.getModel().setValue(REFERDATE, DateUtils.getCurrentDate());
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The status comes from this dialog's own custom parameters, not from the parent model.
        Object bizBillStatus = this.getView().getFormShowParameter().getCustomParam("billstatus");
        // A parent form opened in VIEW status makes the rule read-only here too.
        if (OperationStatus.VIEW == this.getView().getParentView().getFormShowParameter().getStatus()) {
            this.getView().setEnable(false, new String[]{"pricerule"});
        }

        // Survival, finish, submit and audit statuses also lock the price rule. The reference date
        // stays editable in every case.
        if (TcBillStatusEnum.SURVIVAL.getValue().equals(bizBillStatus) || TcBillStatusEnum.FINISH.getValue().equals(bizBillStatus) || TcBillStatusEnum.SUBMIT.getValue().equals(bizBillStatus) || TcBillStatusEnum.AUDIT.getValue().equals(bizBillStatus)) {
            this.getView().setEnable(false, new String[]{"pricerule"});
        }
    }

    private void beforeF7ViewDetail(BeforeF7ViewDetailEvent event) {
        // Only for the pricerule field and only when the dialog is shown modally: the viewed
        // rule's id is sent to the parent as a map with the key "pkId", and the dialog closes. The
        // parent therefore receives either this map or the data entity from click.
        Object pkId = event.getPkId();
        BasedataEdit source = (BasedataEdit) event.getSource();
        String key = source.getKey();
        if ("pricerule".equals(key) && ShowType.Modal.equals(this.getView().getFormShowParameter().getOpenStyle().getShowType())) {
            Map<String, Object> returnData = new HashMap<>(1);
            returnData.put("pkId", pkId);
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }
}
