/*
 * Edits a combined forex request note that keeps spot, forward, swap and option rows in separate
 * entries, under a multi-valued header "org" and a multi-valued "producttype". Choosing product
 * types adds or deletes whole entries, and setListVisible shows and enables only the chosen ones.
 * Changing org gives rows whose org is no longer selected the first header org and clears their
 * dependent fields. Row-org pickers are limited to the header orgs, and each new row takes the
 * first one. After the pushcombtradeop operation succeeds, pushCombTrade decides whether to invoke
 * the option-combination push or the general combined push.
 */
package kd.tmc.tm.formplugin.combreqnote;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.enums.CombReqNoteEnum;
import kd.tmc.tm.formplugin.requestnote.ReqNoteBaseEdit;

public class CombReqNoteEdit extends ReqNoteBaseEdit {

    /**
     * Multi-valued basedata fields store each chosen item under this key in their rows, so every
     * read of org or producttype goes through it.
     */
    public static final String FBASEDATAID = "fbasedataid";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        for (CombReqNoteEnum value : CombReqNoteEnum.values()) {
            BasedataEdit basedataEdit = this.getControl(value.getEntryOrgName());
            basedataEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit producttype = this.getControl("producttype");
        producttype.addBeforeF7SelectListener(this);
        BasedataEdit org = this.getControl("org");
        org.addBeforeF7SelectListener(this);
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String name = event.getProperty().getName();
        List<String> allEntryOrgName = CombReqNoteEnum.getAllEntryOrgName();
        // The row-org pickers of all entries share one filter built from the header orgs.
        if (allEntryOrgName.contains(name)) {
            filterEntryOrg(event);
        }
        if ("producttype".equals(name)) {
            //过滤外汇产品目录
            ListShowParameter parameter = (ListShowParameter) event.getFormShowParameter();
            // Limits the product tree to the node numbered 01FOREX and its direct children.
            QFilter qFilter = new QFilter("parent.number", "=", "01FOREX").or(new QFilter("number", "=", "01FOREX"));
            parameter.getTreeFilterParameter().getQFilters().add(qFilter);
        }
        if("org".equals(name)){
            //过滤主体
            List<Long> orgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), "tm", "tm_combreqnote", "47150e89000000ac");
            ListShowParameter listShowParameter = (ListShowParameter) event.getFormShowParameter();
            listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", orgIds));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String name = args.getProperty().getName();
        // The row comes from the first change only. For the header fields org and producttype it
        // is unused.
        int rowIndex = args.getChangeSet()[0].getRowIndex();
        // Changing a row's org clears that row's business type and in and out currencies, since
        // they depend on the org. Each product entry has its own field names for these.
        switch (name) {
            case "org":
                onchangeEntryOrg();
                break;
            case "producttype":
                onchangeProductType();
                break;
            case "spotorg":
                String[] props = {"spotbusinesstype", "spotcurrencytypein", "spotcurrencytypeout"};
                clearFields(props, rowIndex);
                break;
            case "fwdorg":
                String[] param = {"businesstype", "currencytypein", "currencytypeout"};
                clearFields(param, rowIndex);
                break;
            case "swapsorg":
                String[] swapsFields = {"bustype", "currin", "currout"};
                clearFields(swapsFields, rowIndex);
                break;
            case "optionsorg":
                String[] optionFields = {"opbustype", "opcurrin", "opcurrout"};
                clearFields(optionFields, rowIndex);
                break;
            default:
                break;
        }
    }

    private void clearFields(String[] props, int rowIndex) {
        for (String prop : props) {
            this.getModel().setValue(prop, null, rowIndex);
        }
    }


    /**
     * Makes the entries match the chosen product types: entries for unchosen products are deleted
     * outright, and each chosen product whose entry is still empty gets starting rows.
     */
    private void onchangeProductType() {
        DynamicObjectCollection productType = (DynamicObjectCollection) this.getModel().getValue("producttype");
        CombReqNoteEnum[] values = CombReqNoteEnum.values();
        Set<String> containProductType = productType.stream().map(e -> e.getDynamicObject(FBASEDATAID).getString("number")).collect(Collectors.toSet());
        // For example, if only spot and options are chosen, the forward and swaps entries lose all
        // their rows.
        Set<CombReqNoteEnum> collect = Arrays.stream(values).filter(e -> !containProductType.contains(e.getProductType())).collect(Collectors.toSet());
        for (CombReqNoteEnum combReqNote : collect) {
            this.getModel().deleteEntryData(combReqNote.getEntryName());
        }
        for (String product : containProductType) {
            CombReqNoteEnum productTypeEnum = CombReqNoteEnum.getByProductType(product);
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(productTypeEnum.getEntryName());
            if (EmptyUtil.isEmpty(entryEntity)) {
                // A swap needs a near and a far end, so two swapsinfo rows are created and the
                // "end" values nearend and farend are written; other products get a single row.
                if (productTypeEnum == CombReqNoteEnum.SWAPS) {
                    this.getModel().batchCreateNewEntryRow("swapsinfo", 2);
                    int size = EmptyUtil.isNoEmpty(entryEntity) ? entryEntity.size() : 0;
                    this.getModel().setValue("end", "nearend", size - 2);
                    this.getModel().setValue("end", "farend", size - 1);
                } else {
                    this.getModel().createNewEntryRow(productTypeEnum.getEntryName());
                }
            }

        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        DynamicObject org = TmcOrgDataHelper.checkCurrentBankOrg();
        if (org != null) {
            this.getModel().setValue("org", new Long[]{org.getLong("id")});
        }
    }


    @Override
    public void afterBindData(EventObject e) {
        // Visibility is recomputed from producttype each time data is bound, so a loaded note
        // shows only its chosen entries.
        super.afterBindData(e);
        setListVisible();
    }


    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        DynamicObjectCollection orgs = (DynamicObjectCollection) this.getModel().getValue("org");
        // Rows added while no header org is chosen keep an empty org.
        if (orgs.size() > 0) {
            String entryName = e.getEntryProp().getName();
            CombReqNoteEnum combReqNote = CombReqNoteEnum.getByEntryName(entryName);
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryName);
            DynamicObject org = (DynamicObject) orgs.get(0).get(FBASEDATAID);
            if (CombReqNoteEnum.SWAPS == combReqNote) {
                // Swap rows come in pairs, so once the entry holds at least two rows the org is
                // written to both of the last two. With rows 0 and 1 present, rows 1 and 0 get it.
                int rowCount = this.getModel().getEntryEntity(combReqNote.getEntryName()).getRowCount();
                if (rowCount > 1) {
                    this.getModel().setValue(combReqNote.getEntryOrgName(), org, entryEntity.size() - 1);
                    this.getModel().setValue(combReqNote.getEntryOrgName(), org, entryEntity.size() - 2);
                }
            } else {
                this.getModel().setValue(combReqNote.getEntryOrgName(), org, entryEntity.size() - 1);
            }

        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // The push starts only when pushcombtradeop itself succeeded; a failed operation leaves
        // the note unchanged.
        if (StringUtils.equals("pushcombtradeop", operateKey)) {
            OperationResult operationResult = args.getOperationResult();
            boolean success = operationResult.isSuccess();
            if (success) {
                pushCombTrade();
            }
        }
        // After pushtrade the form is refreshed, so the view shows data reloaded after the push.
        if (StringUtils.equals("pushtrade", operateKey)) {
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // A refresh also runs before pushtrade, so the push starts from freshly loaded data.
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (StringUtils.equals("pushtrade", operateKey)) {
            this.getView().invokeOperation("refresh");
        }

    }


    /**
     * Only when options is the only chosen product are the option trades referenced by its rows
     * loaded. If they all share one adjusted expiry date, one pair and one org, pushoptioncomb
     * runs. For example, two option trades on the same pair, date and org go to pushoptioncomb,
     * while a second expiry date sends them to pushcombtrade. Any other product mix always uses
     * pushcombtrade.
     */
    private void pushCombTrade() {
        IFormView view = this.getView();
        boolean isPushOption = false;
        DynamicObjectCollection productTypes = (DynamicObjectCollection) this.getModel().getValue("producttype");
        if (productTypes.size() == 1) {
            String number = productTypes.get(0).getDynamicObject(FBASEDATAID).getString("number");
            boolean isOnlyOption = CombReqNoteEnum.OPTIONS.getProductType().equals(number);
            if (isOnlyOption) {
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(CombReqNoteEnum.OPTIONS.getEntryName());
                Set<Object> ids = entryEntity.stream().map(e -> e.get(CombReqNoteEnum.OPTIONS.getBillIdName())).collect(Collectors.toSet());
                DynamicObject[] trades = TmcDataServiceHelper.load("tm_forex_options", "id,org,pair,adjexpiredate", new QFilter[]{new QFilter("id", "in", ids)});
                Set<Date> collect = Arrays.stream(trades).map(e -> e.getDate("adjexpiredate")).collect(Collectors.toSet());
                Set<String> pairs = Arrays.stream(trades).map(e -> e.getString("pair")).collect(Collectors.toSet());
                Set<Long> orgIds = Arrays.stream(trades).map(e -> e.getDynamicObject("org").getLong("id")).collect(Collectors.toSet());
                if (collect.size() == 1 && pairs.size() == 1 && orgIds.size() == 1) {
                    isPushOption = true;
                }
            }
        }
        if (isPushOption) {
            view.invokeOperation("pushoptioncomb");
        } else {
            view.invokeOperation("pushcombtrade");
        }
    }


    private void filterEntryOrg(BeforeF7SelectEvent event) {
        DynamicObjectCollection orgs = (DynamicObjectCollection) this.getModel().getValue("org");
        // With no header org there is nothing to filter by, so the picker is cancelled and a tip
        // asks for the trading org.
        if (orgs.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("交易主体不能为空。", "CombReqNoteEdit_0", "tmc-tm-formplugin", new Object[0]));
            event.setCancel(true);
        } else {
            List<Object> orgIds = orgs.stream().map(e -> ((DynamicObject) e.get(FBASEDATAID)).getPkValue()).collect(Collectors.toList());
            ListShowParameter parameter = (ListShowParameter) event.getFormShowParameter();
            // Allows only one selection, and replaces any existing list filters with the header
            // org ids.
            parameter.setMultiSelect(false);
            parameter.getListFilterParameter().setQFilters(Collections.singletonList(new QFilter("id", "in", orgIds)));
        }
    }


    private void onchangeEntryOrg() {
        DynamicObjectCollection orgs = (DynamicObjectCollection) this.getModel().getValue("org");
        // The first header org is the replacement for rows whose org was removed. If all header
        // orgs are cleared, the rows are left as they are.
        if (orgs.size() > 0) {
            DynamicObject org = (DynamicObject) orgs.get(0).get(FBASEDATAID);
            List<Long> orgIds = orgs.stream().map(e -> (Long) ((DynamicObject) e.get(FBASEDATAID)).getPkValue()).collect(Collectors.toList());
            changeEntry(orgIds, CombReqNoteEnum.SPOT, org);
            changeEntry(orgIds, CombReqNoteEnum.FORWARD, org);
            changeEntry(orgIds, CombReqNoteEnum.SWAPS, org);
            changeEntry(orgIds, CombReqNoteEnum.OPTIONS, org);
        }
        // 刷新各分录界面
        List<String> allEntryName = CombReqNoteEnum.getAllEntryName();
        for (String entryName : allEntryName) {
            this.getView().updateView(entryName);
        }
    }

    private void changeEntry(List<Long> orgIds, CombReqNoteEnum combReqNoteEnum, DynamicObject org) {
        String entryName = combReqNoteEnum.getEntryName();
        String orgName = combReqNoteEnum.getEntryOrgName();
        DynamicObjectCollection entry = this.getModel().getEntryEntity(entryName);
        for (DynamicObject dynamicObject : entry) {
            DynamicObject entryOrg = dynamicObject.getDynamicObject(orgName);
            // A row keeps its org and fields while that org is still among the header orgs. A row
            // with no org, or with a deselected one, gets the replacement org and has the enum's
            // dependent fields set to null.
            if (entryOrg == null || !orgIds.contains((Long) entryOrg.getPkValue())) {
                dynamicObject.set(orgName, org);
                for (String needClearFiled : combReqNoteEnum.getNeedClearFileds()) {
                    dynamicObject.set(needClearFiled, null);
                }
            }
        }
    }

    @Override
    protected void setListVisible() {
        DynamicObjectCollection productTypes = (DynamicObjectCollection) this.getModel().getValue("producttype");
        CombReqNoteEnum[] values = CombReqNoteEnum.values();
        // Everything is hidden and disabled first, then the chosen products are turned back on.
        // Removing a product therefore hides its entry, and product numbers unknown to
        // CombReqNoteEnum are skipped.
        for (CombReqNoteEnum value : values) {
            this.getView().setVisible(false, value.getEntryControlName());
            this.getView().setEnable(false, value.getEntryName());
        }
        for (DynamicObject productType : productTypes) {
            productType = (DynamicObject) productType.get(FBASEDATAID);
            String number = productType.getString("number");
            if (CombReqNoteEnum.isContainProductType(number)) {
                String entryControlName = CombReqNoteEnum.getByProductType(number).getEntryControlName();
                this.getView().setVisible(true, entryControlName);
                this.getView().setEnable(true, CombReqNoteEnum.getByProductType(number).getEntryName());
            }
        }
    }

    @Override
    protected String getcurrEntity() {
        return "tm_combreqnote";
    }

    @Override
    protected List<String> getTargetEntities() {
        // Maps each chosen product number through ProductTypeEnum to its trade entity, giving one
        // target per product in selection order.
        DynamicObjectCollection productTypes = (DynamicObjectCollection) this.getModel().getValue("producttype");
        List<String> products = new ArrayList<>(productTypes.size());
        for (DynamicObject productType : productTypes) {
            products.add(ProductTypeEnum.getEnumByValue(productType.getDynamicObject(FBASEDATAID).getString("number")).getEntity());
        }
        return products;
    }

    @Override
    protected void setExtraEntryProperty(String entry, DynamicObject bill, int rowIndex) {
        // Writes the generated bill's id into the bill-id field of the entry matching that bill
        // type, at the given row, so the row records its pushed trade.
        CombReqNoteEnum combReqNote = CombReqNoteEnum.getByBillType(entry);
        this.getModel().setValue(combReqNote.getBillIdName(), bill.getPkValue(), rowIndex);
    }

    @Override
    protected void updateQuotePR() {
        // Besides the base update, refreshes the quotation for each of the spot, forward and
        // options entries that has rows. Each entry has its own currency-in, currency-out and
        // quote field names.
        super.updateQuotePR();
        DynamicObjectCollection spotEntity = this.getModel().getEntryEntity("spotinfo");
        DynamicObjectCollection forwardEntity = this.getModel().getEntryEntity("forwardinfo");

        DynamicObjectCollection optionsEntity = this.getModel().getEntryEntity("optionsinfo");
        if(!EmptyUtil.isEmpty(forwardEntity)){
            updateExQuoteByFormId("forwardinfo", "currencytypein", "currencytypeout", "exchangequotation");
        }
        if(!EmptyUtil.isEmpty(spotEntity)){
            updateExQuoteByFormId("spotinfo", "spotcurrencytypein", "spotcurrencytypeout", "spotexchangequotation");
        }
        if(!EmptyUtil.isEmpty(optionsEntity)){
            updateExQuoteByFormId("optionsinfo",  "opcurrin", "opcurrout", "opquote");
        }
    }
}
