/*
 * Manages the credit-limit field "credituse" on forex trade bills. When the user opens its F7
 * lookup, the code checks the required fields and builds a CreditLimitUseBean from the bill's org,
 * counterparty, buy currency, credit category and amount. It then opens the selection list
 * non-modally with a close callback keyed "creditlimit". The chosen limit comes back as JSON in
 * closedCallBack and is written into "credituse". Property-change, copy and bind events enable,
 * clear and show the credit fields according to the counterparty type and the iscredituse flag, or
 * the nearend/farend flags for swaps.
 */
package kd.tmc.tm.formplugin.forexward;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.CreditLimitF7ResBean;
import kd.tmc.fbp.common.model.CreditLimitUseBean;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.formplugin.trade.AbstractTradeBillEdit;

/**
 * @描述: 外汇交易单据单据授信使用通用表单插件
 */
public class ForexCreditUsePlugin extends AbstractTradeBillEdit implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        // Registers this plugin so beforeF7Select runs before the credit-limit lookup opens.
        BasedataEdit credituse = this.getView().getControl("credituse");
        credituse.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if (StringUtils.equals(key, "credituse")) {
            //通过查找列表触发时，提示打开列表选择并取消
            if("getLookUpList".equals(e.getSourceMethod())){
                getView().showTipNotification(ResManager.loadKDString("请打开列表选择。", "ForexCreditUsePlugin_4", "tmc-tm-formplugin", new Object[0]));
                e.setCancel(true);
                return;
            }
            Long id = (Long) getModel().getValue("id");
            // A bill that has not been saved has no id (null or 0). One is generated and stored on
            // the model so the use bean can refer to the bill by pkId before save. This happens
            // before validation, so a cancelled lookup can still leave the generated id on the
            // bill.
            if (id == null || id.equals(0L)) {
                id = DB.genLongId(getModel().getDataEntityType().getName());
                getModel().setValue("id", id);
            }
            if (!checkCreditlimitParams()) {
                e.setCancel(true);
                return;
            }
            CreditLimitUseBean useBean = getUseBean(id);
            // A null bean means the counterparty is not a financial institution; getUseBean has
            // already shown its own tip.
            if (useBean == null) {
                e.setCancel(true);
                return;
            }
            FormShowParameter showParameter = e.getFormShowParameter();
            // The bean reaches the opened form as custom parameter KEY_F7PARAM. The callback
            // action id "creditlimit" must match the check in closedCallBack, or the selection is
            // never written back.
            showParameter.setCustomParam("KEY_F7PARAM", useBean);
            showParameter.getOpenStyle().setShowType(ShowType.NonModal);
            showParameter.setCloseCallBack(new CloseCallBack(this, "creditlimit"));
        }
    }

    /**
     * Builds the credit-use request from the current bill. It casts and dereferences org,
     * counterparty, currency and creditvariety directly, so it relies on checkCreditlimitParams
     * having found all four filled.
     */
    private CreditLimitUseBean getUseBean(Long id){
        CreditLimitUseBean useBean = new CreditLimitUseBean();
        useBean.setPkId(id);
        String entityName = getModel().getDataEntityType().getName();
        useBean.setEntityName(entityName);

        //组织
        useBean.setOrgId(((DynamicObject)getModel().getValue("org")).getLong("id"));
        //交易对手对应的金融机构
        DynamicObject counterparty = (DynamicObject)getModel().getValue("counterparty");
        String partytype = counterparty.getString("partytype");
        // Only counterparties whose partytype is bd_finorginfo can consume credit; any other type
        // shows a tip and yields null.
        if(!"bd_finorginfo".equals(partytype)){
        	getView().showTipNotification(ResManager.loadKDString("请选择类型为合作金融机构的交易对手。","ForexCreditUsePlugin_5", "tmc-tm-formplugin", new Object[0]));
        	return null;
        }
        // The financial institution is found in bd_finorginfo by matching the counterparty's
        // number, and its id becomes FinOrgId.
        QFilter qFilter = new QFilter("number","=",counterparty.getString("number"));
        DynamicObject object = TmcDataServiceHelper.loadSingle("bd_finorginfo","id",new QFilter[]{qFilter});
        useBean.setFinOrgId(object.getLong("id"));
        //买入币种
        DynamicObject currency = (DynamicObject)getModel().getValue("currency");
        useBean.setCurrencyId((Long) currency.getPkValue());
        //授信分类
        DynamicObject creditvariety = (DynamicObject)getModel().getValue("creditvariety");
        useBean.setCreditTypeId(creditvariety.getLong("id"));
        useBean.setCreditVariety(null);

        useBean.setPreOccupy(false);
        useBean.setSourceBillId(null);
        useBean.setSourceType(null);
        useBean.setStartDate(null);
        useBean.setEndDate(null);
        //交易金额，掉期近端远端同时占用时加倍
        BigDecimal amount = (BigDecimal)getModel().getValue("amount");
        // A swap that takes credit on both legs requests twice the amount. For example, amount
        // 1,000,000 with nearend and farend both true gives 2,000,000; with one leg flagged it
        // stays 1,000,000.
        if("tm_forex_swaps".equals(entityName)){
            boolean near = (boolean) this.getModel().getValue("nearend");
            boolean far = (boolean) this.getModel().getValue("farend");
            if(near && far){
                amount = amount.add(amount);
            }
        }
        // MaxAmt and BizAmt both get the possibly doubled amount and the credit ratio is 100, so
        // the full trade amount is requested.
        useBean.setMaxAmt(amount);
        //授信比例
        useBean.setCreditRatio(Constants.ONE_HUNDRED);
        //交易金额
        useBean.setBizAmt(amount);
        //折算比例
        useBean.setRealScale(null);
        useBean.setCreditLimitId(null);
        //已选授信额度
        DynamicObject creditLimit = (DynamicObject)getModel().getValue("credituse");
        // Carries the id of the limit already chosen on the bill, or null when none is chosen.
        if(creditLimit!=null){
            useBean.setCreditLimitId((Long)creditLimit.getPkValue());
        }else{
            useBean.setCreditLimitId((Long) null);
        }
        return useBean;
    }

    /**
     * Checks creditvariety, counterparty, org and currency in that order. It stops at the first
     * empty one and shows a single tip, so the user learns of one missing field at a time.
     */
    private boolean checkCreditlimitParams() {
        if (EmptyUtil.isEmpty(getModel().getValue("creditvariety"))) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择授信类别。", "ForexCreditUsePlugin_0", "tmc-tm-formplugin", new Object[0]));
            return false;
        } else if (EmptyUtil.isEmpty(getModel().getValue("counterparty"))) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择交易对手。", "ForexCreditUsePlugin_1", "tmc-tm-formplugin", new Object[0]));
            return false;
        } else if (EmptyUtil.isEmpty(getModel().getValue("org"))) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写交易信息基本信息组织。", "ForexCreditUsePlugin_2", "tmc-tm-formplugin", new Object[0]));
            return false;
        } else if (EmptyUtil.isEmpty(getModel().getValue("currency"))) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写买入币种。", "ForexCreditUsePlugin_3", "tmc-tm-formplugin", new Object[0]));
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        // Only String return data from the "creditlimit" callback is handled. Null or any other
        // type fails the instanceof test and leaves credituse unchanged.
        if ("creditlimit".equals(event.getActionId()) && returnData instanceof String) {
            CreditLimitF7ResBean res = (CreditLimitF7ResBean)SerializationUtils.fromJsonString((String)returnData, CreditLimitF7ResBean.class);
            getModel().setValue("credituse", res.getCreditLimitId());
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String p = args.getProperty().getName();
        switch(p) {
            case "iscredituse":
                // Switching credit use off clears the category and the chosen limit before
                // visibility is refreshed.
                if(!(boolean)getModel().getValue("iscredituse")){
                    getModel().setValue("creditvariety",null);
                    getModel().setValue("credituse",null);
                }
                setCMVisible();
                break;
            // A new counterparty always clears the chosen limit and re-decides whether credit
            // switches are enabled.
            case "counterparty":
                setEnableIsCredit();
                break;
            // Leg flags change both field visibility and the swap amount doubling, so a previously
            // chosen limit no longer matches and is cleared.
            case "nearend":
            case "farend":
                setCMVisible();
                getModel().setValue("credituse",null);
                break;
            case "pair":
            // A new pair or amount changes the request, so the chosen limit is cleared.
            case "amount":
            	getModel().setValue("credituse",null);
            	break;
            case "creditvariety":
                // Only emptying the category clears the limit; switching to another category keeps
                // it.
                if(EmptyUtil.isEmpty(getModel().getValue("creditvariety"))){
                    getModel().setValue("credituse",null);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Always clears credituse. If the counterparty is missing (partytype "") or is not
     * bd_finorginfo, the credit switches are reset and locked; otherwise credituse and the
     * switches are enabled.
     */
    private void setEnableIsCredit() {
        DynamicObject counterparty = (DynamicObject) this.getModel().getValue("counterparty");
        String partytype = EmptyUtil.isNoEmpty(counterparty) ? counterparty.getString("partytype") : "";
        String entityName = getModel().getDataEntityType().getName();
        if(!("bd_finorginfo".equals(partytype))){
            this.getModel().setValue("credituse",null);
            closeCredit(entityName);
            return;
        } else {
            this.getModel().setValue("credituse",null);
            this.getView().setEnable(true, "credituse");
            openCredit(entityName);
            return;
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        // Re-applying the counterparty rules on a copy also clears the limit carried over from the
        // source bill.
        setEnableIsCredit();
    }

    private void openCredit(String entityName){
        // Forward, spot and option bills use the single iscredituse switch; swaps have a switch
        // per leg (nearend, farend). Other entity types are left untouched.
        if (ProductTypeEnum.FOREXFORWARD.getEntity().equals(entityName) || ProductTypeEnum.FOREXSPOT
                .getEntity().equals(entityName) || ProductTypeEnum.FOREXOPTION.getEntity().equals(entityName)) {
            this.getView().setEnable(true, "iscredituse");
        } else if (ProductTypeEnum.FOREXSWAPS.getEntity().equals(entityName)) {
            this.getView().setEnable(true, "nearend");
            this.getView().setEnable(true, "farend");
        }
    }

    private void closeCredit(String entityName){
        if (ProductTypeEnum.FOREXFORWARD.getEntity().equals(entityName) || ProductTypeEnum.FOREXSPOT
                .getEntity().equals(entityName) || ProductTypeEnum.FOREXOPTION.getEntity().equals(entityName)) {
            // Closing credit sets the switches to false as well as disabling them, so no credit
            // use stays flagged on a locked bill.
            this.getModel().setValue("iscredituse",false);
            this.getView().setEnable(false, "iscredituse");
        } else if (ProductTypeEnum.FOREXSWAPS.getEntity().equals(entityName)) {
            this.getModel().setValue("nearend",false);
            this.getModel().setValue("farend",false);
            this.getView().setEnable(false, "farend");
            this.getView().setEnable(false, "nearend");
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Visibility is set before binding so the credit fields open in the right state.
        setCMVisible();
    }

    private void setCMVisible(){
    	String entityName = getModel().getDataEntityType().getName();
    	// For tm_forex_forward, tm_forex and tm_forex_options, the four credit fields follow
    	// iscredituse. For tm_forex_swaps they show when either leg is flagged. Any other entity
    	// name leaves visibility as it is.
    	if(StringUtils.equals("tm_forex_forward", entityName)
    			|| StringUtils.equals("tm_forex", entityName)
    			|| StringUtils.equals("tm_forex_options", entityName)){
    		boolean iscredituse = (boolean) getModel().getValue("iscredituse");
            if(iscredituse){
            	getView().setVisible(true, "credituse");
                getView().setVisible(true, "cm_org");
                getView().setVisible(true, "cmcounterparty");
                getView().setVisible(true, "creditvariety");
            }else{
            	getView().setVisible(false, "credituse");
                getView().setVisible(false, "cm_org");
                getView().setVisible(false, "cmcounterparty");
                getView().setVisible(false, "creditvariety");
            }
    	}else if(StringUtils.equals("tm_forex_swaps", entityName)){
    		boolean far = (boolean) getModel().getValue("farend");
            boolean near = (boolean) getModel().getValue("nearend");
            if(far || near){
            	getView().setVisible(true, "credituse");
                getView().setVisible(true, "cm_org");
                getView().setVisible(true, "cmcounterparty");
                getView().setVisible(true, "creditvariety");
            }else{
            	getView().setVisible(false, "credituse");
                getView().setVisible(false, "cm_org");
                getView().setVisible(false, "cmcounterparty");
                getView().setVisible(false, "creditvariety");
            }
    	}
    }
}
