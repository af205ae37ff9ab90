/*
 * Keeps a cash-flow tree grid on a trade bill form in step with the bill. It either rebuilds the
 * rows through a builder that the subclass supplies, or reloads the stored cash flows for the bill
 * id from the database. Either action can run when the cash-flow tab is selected, after a forex
 * import, on refresh, and before save, submit or tradecfg. A rebuild happens only for bills whose
 * status is neither SURVIVAL nor FINISH and that have changed business data, are copies with no
 * rows, or are drafts with no rows. Parent rows have an empty pid and detail rows are children of
 * a parent; tm_rateswap bills use a batch path, and every other bill goes row by row. After
 * writing, parents are expanded or collapsed by the reset field and detail rows are shaded, and
 * several steps save and restore the model's data-changed flag so that filling the grid does not
 * count as a user edit.
 */
package kd.tmc.tm.formplugin.cashflow;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.model.ModelAgent;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;
import kd.tmc.tm.business.service.builder.ICashFlowBuilder;
import kd.tmc.tm.common.helper.CashFlowDAOHelper;
import kd.tmc.tm.common.resource.TeBizResource;

import org.apache.commons.lang3.StringUtils;

/**
 * Registers itself as the listener of the tabap tab, so selecting the cash-flow tab can fill the
 * grid; subclasses provide the entry key, tab key, builder, required fields and an optional suffix
 * for property names.
 */
public abstract class AbstractCashFlowPlugin extends AbstractTmcBillEdit implements TabSelectListener {

    private static final Log logger = LogFactory.getLog(AbstractCashFlowPlugin.class);

    /**
     * Only the four forex product types (spot, forward, swaps, option) go straight to the
     * tab-selected logic, so an imported forex bill gets its cash flows without the tab being
     * opened. An empty protecttype or any other product leaves the grid as it is. The long id is
     * turned into a string because the enum ids are compared as strings.
     */
    public void afterImportData(ImportDataEventArgs e){
        DynamicObject protectType = (DynamicObject)getModel().getValue("protecttype");
        if(EmptyUtil.isNoEmpty(protectType)){
            String protectTypeId = String.valueOf(protectType.getLong("id"));
            if(ProductTypeEnum.FOREXSPOT.getId().equals(protectTypeId)
                ||ProductTypeEnum.FOREXFORWARD.getId().equals(protectTypeId)
                ||ProductTypeEnum.FOREXSWAPS.getId().equals(protectTypeId)
                ||ProductTypeEnum.FOREXOPTION.getId().equals(protectTypeId)
            ){
                this.tabSelected_cashFlow();
            }
        }

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // A form layout without a tabap control gets no tab listener, so tab selection never fills
        // the grid there.
        Tab tabap = this.getView().getControl("tabap");
        if (tabap != null) {
            tabap.addTabSelectListener(this);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String propName = args.getProperty().getName();
        // 若是「显示重置现金流」字段改变，则标识重置列的可见性，并区分行的展开或者收缩。
        if ("reset".equals(propName)) {
            visableResetColumns();
            visableResetData();
        }
    }

    /**
     * Reads the item properties of the entrys collection from the tm_cashflow metadata, not from
     * this form's grid. Each name gets the extension suffix, and names in getNoSelectFields, plus
     * "no" and "no_s", are dropped. With suffix "_s", the metadata property id becomes "id_s",
     * which the default exclusion list removes. What remains, plus the reference index frequency
     * column, is shown when reset is true and hidden otherwise.
     */
    protected void visableResetColumns() {
        // 按重置标识设置重置列的可见性
        EntryProp entrys = (EntryProp) EntityMetadataCache.getDataEntityType("tm_cashflow").getProperty("entrys");
        DataEntityPropertyCollection props = entrys.getDynamicCollectionItemPropertyType().getProperties();
        List<String> propList = new ArrayList<>();
        props.forEach(prop -> {
            propList.add(prop.getName()+ getExtendPropName());
        });

        List<String> visableList = new ArrayList<>();
        propList.forEach(property->{
            if(propList.contains(property) && !getNoSelectFields().contains(property) && !"no".equals(property) && !"no_s".equals(property)) {
                visableList.add(property);
            }
        });
        // 参考指数频率列也一并控制。
        visableList.add("cfreferindexfreq" + getExtendPropName());
        // The reset value is unboxed straight away, so the form must have a non-null reset field
        // when this runs.
        boolean visable = (Boolean) this.getModel().getValue("reset");
        getView().setVisible(visable, visableList.toArray(new String[visableList.size()]));
    }

    /**
     * Parent rows are those whose pid is empty. Only those rows are expanded or collapsed, and the
     * detail rows follow their parent in the tree.
     */
    protected void visableResetData(){
        List<Integer> seqList = new ArrayList<>();
        // 现金流展开
        DynamicObjectCollection colls = (DynamicObjectCollection)this.getModel().getValue( getCashFlowTable() );
        colls.forEach(cashFlow->{
            // 只收集父行序号
            if(EmptyUtil.isEmpty(cashFlow.getLong("pid"))){
                // Seq is 1-based, while expand and collapse take 0-based row indexes.
                seqList.add(cashFlow.getInt("seq") - 1);
            }
        });

        // The tree control is looked up under the same key as the entry, so the grid control and
        // the entry must share that key.
        TreeEntryGrid treeGrid = (TreeEntryGrid)getView().getControl(getCashFlowTable());
        int[] seqs = seqList.stream().mapToInt(Integer::intValue).toArray();
        boolean visable = (Boolean)this.getModel().getValue("reset");
        if(visable){
            treeGrid.expand( seqs );
        }else{
            treeGrid.collapse( seqs );
        }
    }

    /**
     * Selecting any other tab does nothing; bizCallCashFlowFresh also comes through here with a
     * made-up event.
     */
    public void tabSelected(TabSelectEvent e) {
        if (e.getTabKey().equals(this.getCashFlowTabName())) {
            this.tabSelected_cashFlow();
        }
    }

    /*
     * 获取修改的字段
     * */
    private List<String> getChangedProps() {
        // Filled from the root entity's business-changed properties (main table or second-level
        // entry), in the order the iterator gives them.
        List<String> changedProps = new ArrayList<>(10);
        Iterator<IDataEntityProperty> bizChgPropIter = this.getModel().getDataEntity()
                .getDataEntityState().getBizChangedProperties().iterator();
        while (bizChgPropIter.hasNext()) { // 仅比较业务变更属性(主表或二级单据体)
            changedProps.add(bizChgPropIter.next().getName());
        }
        return changedProps;
    }

    /*
     * 只修改重置显示控制, 不重新生成现金流
     * */
    protected boolean isOnlyResetFlagChange() {
        // True only when exactly one business property changed and that property is reset. For
        // example, {reset} gives true, {reset, another field} gives false, and no changes give
        // false. A reset toggle therefore only changes visibility and never causes a rebuild.
        return getChangedProps().size() == 1&& "reset".equals(getChangedProps().get(0));
    }

    /**
     * Decides between a rebuild and a load. A rebuild needs a status other than SURVIVAL and
     * FINISH, plus one of: business changes beyond reset, a copy in ADDNEW with no rows, or a
     * SAVE-status bill with no rows. Otherwise stored rows are loaded only when the grid is empty.
     * A subclass can turn the whole step off through isTabSelectedLoad.
     */
    private void tabSelected_cashFlow() {
        if (isTabSelectedLoad()) {
            String billstatus = this.getModel().getDataEntity().getString("billstatus");
            boolean isCopy = false;
            // 复制生成
            FormShowParameter formParam = this.getView().getFormShowParameter();
            // The count covers parent and detail rows together, so one detail row is enough to
            // make the grid count as non-empty.
            boolean isZeroCashflow = this.getModel().getEntryRowCount( getCashFlowTable() ) == 0;

            // 保存状态且现金流为0
            boolean isZeroCashflowOnDraft = TcBillStatusEnum.SAVE.getValue().equals(billstatus) && isZeroCashflow;

            // 复制新增且现金流为空
            if (formParam.getCustomParams().containsKey("iscopy") && formParam.getStatus() == OperationStatus.ADDNEW) {
                // The iscopy parameter is cast to a primitive boolean. A copy only counts while
                // the grid is still empty, so a copied bill that already has rows is not rebuilt
                // again.
                isCopy = ((boolean) formParam.getCustomParam("iscopy")) && isZeroCashflow;
            }

            boolean bizDataChanged = this.getModel().getDataChanged();
            boolean relatedBizDateChanged = bizDataChanged
                    && !isOnlyResetFlagChange();
            // 已生效、已完成的单据不重新生成现金流
            if (!TcBillStatusEnum.SURVIVAL.getValue().equals(billstatus) && !TcBillStatusEnum.FINISH.getValue().equals(billstatus) && (relatedBizDateChanged || isCopy || isZeroCashflowOnDraft)) {
                logger.info("加载现金流数据1");
                // Passing null as the operation means a missing required field always shows the
                // tip here. If building is not possible, or the subclass turns creation off, the
                // old rows are deleted so the grid shows no stale cash flows.
                if (this.isCanBuild(null) && this.isCreateCashFlow()) {
                    logger.info("加载现金流数据2");
                    this.createCashFlowData();
                }
                else {

                    this.getModel().deleteEntryData(getCashFlowTable());
                }
            } else if (EmptyUtil.isEmpty(this.getModel().getEntryEntity(this.getCashFlowTable()))) {
                logger.info("加载现金流数据");
                this.loadCashFlowData();
            }
            // Only ever clears the flag. If the user had made real changes before, the rebuild
            // cannot hide them.
            if(!bizDataChanged){
                this.getModel().setDataChanged(false);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        // The key is written in beforeDoOperation as "true" or "false", and it is only read when
        // it is present.
        if ("unAudit".equalsIgnoreCase(formOperate.getOperateKey()) && EmptyUtil.isNoEmpty(this.getView().getPageCache().get("isDataChangedBeforeUnAudit"))) {
            String isDataChangedBeforeUnAudit = this.getView().getPageCache().get("isDataChangedBeforeUnAudit");
            this.getModel().setDataChanged("true".equalsIgnoreCase(isDataChangedBeforeUnAudit));
        }
        if ((StringUtils.equals("save", formOperate.getOperateKey()) || StringUtils.equals("submit", formOperate.getOperateKey())) && args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            this.getModel().setDataChanged(false);
        }
        if (StringUtils.equals("refresh", formOperate.getOperateKey())) {
            // The tab logic may rebuild or reload rows, so the flag is cleared afterwards, leaving
            // a refreshed form with no unsaved changes.
            this.tabSelected_cashFlow();
            this.getModel().setDataChanged(false);
        }
        if (StringUtils.equals("tradecfg", formOperate.getOperateKey()) && args.getOperationResult().isSuccess()) {
            this.getView().updateView(getCashFlowTable());
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object source = args.getSource();
        AbstractOperate op = (AbstractOperate) source;
        if ("save".equalsIgnoreCase(op.getOperateKey()) || "submit".equalsIgnoreCase(op.getOperateKey())
            || "tradecfg".equalsIgnoreCase(op.getOperateKey())) {

            String billstatus = this.getModel().getDataEntity().getString("billstatus");
            boolean isCopy = false;
            boolean isZeroCashflow = this.getModel().getEntryRowCount( getCashFlowTable() ) == 0;
            // 保存状态且现金流为0
            boolean isZeroCashflowOnDraft = TcBillStatusEnum.SAVE.getValue().equals(billstatus) && isZeroCashflow;

            FormShowParameter formParam = this.getView().getFormShowParameter();
            if (formParam.getCustomParams().containsKey("iscopy") && formParam.getStatus() == OperationStatus.ADDNEW) {
                isCopy = ((boolean) formParam.getCustomParam("iscopy")) && isZeroCashflow;
            }

            boolean bizDataChanged = this.getModel().getDataChanged();
            boolean relatedBizDateChanged = bizDataChanged
                    && !isOnlyResetFlagChange();

            // 已生效、已完成的单据不重新生成现金流
            if (!TcBillStatusEnum.SURVIVAL.getValue().equals(billstatus) && !TcBillStatusEnum.FINISH.getValue().equals(billstatus) && (relatedBizDateChanged || isCopy || isZeroCashflowOnDraft)) {
                // 结构性存款的tradecfg操作不生成现金流
                if (!("tradecfg".equalsIgnoreCase(op.getOperateKey()) && "tm_structdeposit".equals(this.getModel().getDataEntityType().getName()))) {
                    logger.info("创建现金流数据");
                    if (this.isCanBuild(op) && this.isCreateCashFlow()) {
                        try {
                            // 创建现金流数据
                            createCashFlowData();
                            // 回调一些参数
                            this.callbackData(op.getOperateKey(), this.getPageCache());
                        }
                        catch (KDBizException e) {
                            // A business exception from the builder clears the counters that
                            // isCanBuild shares between plugins, so the next attempt counts from
                            // one. The exception is then rethrown, which stops the operation.
                            this.getPageCache().remove("checkedPluginCount");
                            this.getPageCache().remove("emptyColumnNames");
                            throw e;
                        }
                    }
                    else {
                        getModel().deleteEntryData( getCashFlowTable() );
                    }
                    // The cashFlowParam option holds a JSON map from each cash-flow entry key to
                    // its suffix. This plugin adds its own pair to any map already there. For
                    // example, an existing {"a":""} plus entry "b" with suffix "_s" gives
                    // {"a":"","b":"_s"}. This runs even when the rows were just deleted.
                    String cashFlowParam;
                    Map<String, String> param;
                    if (op.getOption().containsVariable("cashFlowParam")) {
                        cashFlowParam = (String) op.getOption().getVariableValue("cashFlowParam");
                        param = (Map) JSON.parseObject(cashFlowParam, Map.class);
                        param.put(this.getCashFlowTable(), this.getExtendPropName());
                    }
                    else {
                        param = new HashMap<>();
                        param.put(this.getCashFlowTable(), this.getExtendPropName());
                    }

                    op.getOption().setVariableValue("cashFlowParam", JSON.toJSONString(param));
                }
            }
        }
        super.beforeDoOperation(args);
        if ("unAudit".equalsIgnoreCase(op.getOperateKey())) {
            // Saves the flag as a string so afterDoOperation can restore it once unAudit finishes.
            this.getView().getPageCache().put("isDataChangedBeforeUnAudit", String.valueOf(this.getModel().getDataChanged()));
        }
    }

    /**
     * Empty by default. It is called only after a successful rebuild in beforeDoOperation, with
     * the operation key and the page cache.
     */
    protected void callbackData(String op, IPageCache cache) {

    }

    // ==================================根据数据库重新加载数据===============================
    protected void loadCashFlowData() {
        if (getModel().getDataEntityType().getName().equals("tm_rateswap")) {
            loadCashFlowDataBatch();
            return;
        }
        boolean isDataChange = this.getModel().getDataChanged();
        long begin =  System.currentTimeMillis();
        getModel().deleteEntryData(getCashFlowTable());
        QFilter filter = new QFilter("billid", "=", getModel().getValue("id"));
        QFilter customFilter = getFilter();
        if (customFilter != null) {
            filter = filter.and(customFilter);
        }
        DynamicObjectCollection colls = (DynamicObjectCollection) this.getModel().getValue( getCashFlowTable());
        DataEntityPropertyCollection props = colls.getDynamicObjectType().getProperties();
        List<String> propList = new ArrayList<>();
        // Excluded fields and properties that have an alias are not selected, and the suffix is
        // removed to get the stored field name. With suffix "_s", a grid property "rate_s" is
        // selected as "rate". billno is added in front because it is excluded above but is needed
        // for the no column.
        props.forEach(prop -> {
            // 排除ID/billnUMBER/entryId不选择
            if (!getNoSelectFields().contains(prop.getName())) {
                if(EmptyUtil.isEmpty(prop.getAlias())) {
                    if (prop.getName().endsWith(this.getExtendPropName())) {
                        propList.add(prop.getName().substring(0, prop.getName().length() - this.getExtendPropName().length()));
                    } else {
                        propList.add(prop.getName());
                    }
                }
            }
        });
        String selProps = "billno," + StringUtils.join(propList, ",");
        DynamicObject[] cashFlows = CashFlowDAOHelper.loadAsc(selProps, filter.toArray());
        List<Integer> seqList = new ArrayList<>(cashFlows.length);
        List<Integer> seqDetailList = new ArrayList<>();
        for (DynamicObject cashFlow : cashFlows) {
            // Each record gets a new top-level row, and its entries are inserted as children of
            // that row index.
            int index = this.getModel().createNewEntryRow(getCashFlowTable());
            List<Integer> seq = loadCashFlowPay(cashFlow, index);
            seqList.add(index);
            seqDetailList.addAll( seq );
        }
        expandAndBgColor(seqList, seqDetailList);
        // The flag is put back to its value before loading, because loaded rows are stored data
        // and not edits.
        this.getModel().setDataChanged(isDataChange);
        long end = System.currentTimeMillis();
        logger.info("加载现金流数据耗时"+(end-begin)+"毫秒");

    }

    /**
     * Copies each loaded field onto the parent row. A field whose suffixed name exists in the grid
     * is written under that name; any other field is written under its plain name. A field is
     * written only if the model has that property. The no column gets the record's billno, and
     * then the detail rows are added.
     */
    private List<Integer> loadCashFlowPay(DynamicObject cashFlow, int index) {
        List<String> extendFieldList = this.getExtendsFieldMap();
        DataEntityPropertyCollection props = cashFlow.getDynamicObjectType().getProperties();
        props.forEach(prop -> {
            String propery = prop.getName();
            if (!getNoSelectFields().contains(propery)) {

                if (propery.endsWith("_id")) {
                    // 排除关联取值时系统自动添加的带ID后缀的属性
                    return;
                }
                // With an empty suffix, every grid property is in this list, so the first branch
                // also writes plain names.
                if (extendFieldList.contains(propery)) {
                    propery = prop.getName() + getExtendPropName();
                    // 判断是否存在于动态表单数据实体属性中
                    if (this.getModel().getProperty(propery) != null) {
                        getModel().setValue(propery, cashFlow.get(prop.getName()), index);
                    }
                } else {
                    if (this.getModel().getProperty(propery) != null) {
                        getModel().setValue(propery, cashFlow.get(propery), index);
                    }
                }
            }
        });
        getModel().setValue("no" + this.getExtendPropName(), cashFlow.getString("billno"), index);
        return loadCashFlowDetail(cashFlow, index);
    }

    /**
     * Each entry of the record's entrys collection becomes a child row inserted under pindex. Its
     * fields are written under their suffixed names, skipping id and pid, because the parent link
     * comes from the insertEntryRow call. The no column takes the entry's own no, and cftype is
     * cleared on detail rows. The child indexes are returned so they can be shaded.
     */
    private List<Integer> loadCashFlowDetail( DynamicObject cashFlow, int pindex) {
        DynamicObjectCollection  entrys = cashFlow.getDynamicObjectCollection("entrys");
        List<Integer> seqs = new ArrayList<>();
        entrys.forEach(entry -> {
            int index = this.getModel().insertEntryRow(getCashFlowTable(), pindex);
            DataEntityPropertyCollection props = entry.getDataEntityType().getProperties();
            props.forEach(prop -> {
                String property = prop.getName()+this.getExtendPropName();
                if(this.getModel().getProperty(property)!=null){
                    if(!"id".equals(prop.getName()) && !"pid".equals(prop.getName())){
                        this.getModel().setValue(property, entry.get(prop), index);
                    }
                }
            });
            this.getModel().setValue("no" + this.getExtendPropName(), entry.getString("no"), index);
            this.getModel().setValue("cftype" + this.getExtendPropName(), "", index);
            seqs.add( index );
        });
        return seqs;
    }


    // ===================================重新创建现金流=====================================
    protected void createCashFlowData() {
        // The tm_rateswap form uses the batch path, which fills the rows and refreshes the view
        // itself.
        if (getModel().getDataEntityType().getName().equals("tm_rateswap")) {
            createCashFlowDataBatch();
            return;
        }
        long begin = System.currentTimeMillis();
        // Old rows are deleted before the builder runs, so the builder reads a model with no
        // cash-flow rows.
        getModel().deleteEntryData(getCashFlowTable());
        ICashFlowBuilder builder = getCashFlowBuilder();
        List<Map<String, Object>> dataMap = builder.build(this.getView(), new ModelAgent(getModel()));
        fillCashFlowData(dataMap);
        long end = System.currentTimeMillis();
        logger.info("创建现金流数据耗时："+(end-begin)+"毫秒");
    }

    /**
     * Each map is one row. A map without pid is a parent, and its id is linked to its new row
     * index. A map with pid is inserted under the row linked to that pid, so a parent must come
     * before its children in the list. For example, [{id:7},{pid:7},{pid:7}] gives parent row 0
     * with two children under it. A pid with no earlier parent gives a null lookup, which cannot
     * be unboxed to a row index and throws.
     */
    private void fillCashFlowData(List<Map<String, Object>> dataMap) {
        long begin = System.currentTimeMillis();
        boolean isChanged = this.getModel().getDataChanged();
        Map<Object, Integer> id2seqMap = new HashMap<>();
        List<Integer> seqList = new ArrayList<>();
        List<Integer> seqDetailList = new ArrayList<>();

        DynamicObjectCollection entrys = (DynamicObjectCollection)getModel().getValue( getCashFlowTable() );
        DataEntityPropertyCollection props = entrys.getDynamicObjectType().getProperties();
        dataMap.forEach(data -> {
            int index;
            if (data.containsKey("pid")) {
                index = this.getModel().insertEntryRow(getCashFlowTable(), id2seqMap.get(data.get("pid")));
            } else {
                index = this.getModel().createNewEntryRow(getCashFlowTable());
                id2seqMap.put(data.get("id"), index);
            }
            if(data.containsKey("pid")){
                seqDetailList.add( index );
            }else{
                seqList.add( index );
            }
            // Each grid property is matched to a map key by removing the suffix. Keys the builder
            // did not supply are skipped, which leaves those cells at their defaults.
            for (IDataEntityProperty prop : props) {
                String property = prop.getName();
                if(EmptyUtil.isNoEmpty(this.getExtendPropName())){
                    if (property.endsWith(getExtendPropName())) {
                        property = prop.getName().substring(0, prop.getName().length() - this.getExtendPropName().length());
                    }
                }
                // 跳过无此字段及id、pid属性
                if (!data.containsKey(property)||"id".equals(property) || "pid".equals(property)) {
                    continue;
                }
                if (data.containsKey(property)) {
                    this.getModel().setValue(prop.getName(), data.get(property), index);
                }
            }
        });
        expandAndBgColor(seqList, seqDetailList);
        // Clears the flag only if the bill was unchanged before the fill, so pre-existing edits
        // are kept.
        if(!isChanged){
            this.getModel().setDataChanged( false );
        }
        long end = System.currentTimeMillis();
        logger.info("填充现金流数据耗时"+(end-begin)+"毫秒");
    }

    /**
     * Produces the same result as createCashFlowData, but writes every row in one batch. Expansion
     * and shading are then worked out from the stored pid and seq values, and the grid view is
     * refreshed so the batch rows appear.
     */
    protected void createCashFlowDataBatch() {
        long begin = System.currentTimeMillis();
        getModel().deleteEntryData(getCashFlowTable());
        ICashFlowBuilder builder = getCashFlowBuilder();
        List<Map<String, Object>> dataMap = builder.build(this.getView(), new ModelAgent(getModel()));
        fillCashFlowDataBatch(dataMap);
        expandAndBgColor();
        this.getView().updateView(getCashFlowTable());
        long end = System.currentTimeMillis();
        logger.info("createCashFlowDataBatch "+ "创建现金流数据耗时："+(end-begin)+"毫秒");
    }

    /**
     * Loads from the database in one batch. Each new row's dirty state is cleared afterwards, so
     * stored rows are not marked as modified, and the data-changed flag is restored to its value
     * before loading.
     */
    protected void loadCashFlowDataBatch() {
        boolean isDataChange = this.getModel().getDataChanged();
        long begin =  System.currentTimeMillis();
        getModel().deleteEntryData(getCashFlowTable());
        TableValueSetter vs = buildCashFlowVSFromDb();
        // 批量写入Model
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        model.batchCreateNewEntryRow(getCashFlowTable(), vs);
        // 设置折叠和背景色
        expandAndBgColor();
        // 重置现金流对象为非脏数据。
        DynamicObjectCollection entrys = getModel().getEntryEntity(getCashFlowTable());
        entrys.forEach(e -> e.getDataEntityState().setDirty( false ));
        this.getModel().setDataChanged(isDataChange);
        this.getView().updateView(getCashFlowTable());
        long end = System.currentTimeMillis();
        logger.info("loadCashFlowDataBatch "+ "加载现金流数据耗时" + (end-begin) + "毫秒");
    }

    /**
     * Uses the grid's own property set both to choose the query fields and to lay out the batch
     * columns.
     */
    private TableValueSetter buildCashFlowVSFromDb() {
        DynamicObjectCollection colls = (DynamicObjectCollection) this.getModel().getValue( getCashFlowTable());
        DataEntityPropertyCollection cashFlowEntryProps = colls.getDynamicObjectType().getProperties();

        DynamicObject[] cashFlows = getCashFlows(cashFlowEntryProps);
        return buildCashFlow(cashFlowEntryProps, cashFlows);
    }

    /**
     * Builds one flat list of rows: each parent is followed by its detail rows, and seq runs from
     * 1 across both. A parent gets pid 0 and is a group node only if it has entries. For example,
     * parent A with two entries and parent B with none give A=1, details 2 and 3, and B=4 with
     * isGroupNode false.
     */
    protected TableValueSetter buildCashFlow(DataEntityPropertyCollection cashFlowEntryProps,DynamicObject[] cashFlows) {
        TableValueSetter vs = new TableValueSetter();
        int seqNo = 1;
        for (DynamicObject cashFlow: cashFlows) {
            DynamicObjectCollection entrys = cashFlow.getDynamicObjectCollection("entrys");
            {
                for (IDataEntityProperty prop : cashFlowEntryProps) {
                    String property = prop.getName();
                    // 排除系统自动添加的带ID后缀属性
                    if (property.endsWith("_id")) {
                        continue;
                    }
                    if (EmptyUtil.isNoEmpty(this.getExtendPropName())) {
                        if (property.endsWith(getExtendPropName())) {
                            property = prop.getName().substring(0, prop.getName().length() - this.getExtendPropName().length());
                        }
                    }
                    Object value = null;
                    if (cashFlow.getDataEntityType().getProperties().containsKey(property)) {
                        value = cashFlow.get(property);
                        // Reference fields are written as their primary key value, not as the
                        // referenced object.
                        if (value instanceof DynamicObject)
                            value = ((DynamicObject) value).getPkValue();
                    }

                    // After the suffix is removed, the no column of a parent takes the record's
                    // billno.
                    if (property.equals("no")) {
                        value = cashFlow.getString("billno");
                    }

                    if (prop.getName().equals("isGroupNode")) {
                        if (entrys.size() == 0)
                            value = false;
                        else
                            value = true;
                    }
                    if (prop.getName().equals("seq")) {
                        value = seqNo++;
                    }

                    if (prop.getName().equals("pid")) {
                        value = 0L;
                    }

                    vs.addField((prop.getName()), new Object[]{value});
                }
            }
            seqNo = buildCashFlowResetDetail(cashFlowEntryProps, vs, cashFlow, seqNo);
        }
        return vs;
    }

    /**
     * Uses the same selection rules as loadCashFlowData: excluded and aliased properties are left
     * out, the suffix is removed, and billno is added in front.
     */
    protected DynamicObject[] getCashFlows(DataEntityPropertyCollection cashFlowEntryProps) {
        QFilter filter = new QFilter("billid", "=", getModel().getValue("id"));
        QFilter customFilter = getFilter();
        if (customFilter != null) {
            filter = filter.and(customFilter);
        }
        List<String> selectPropList = new ArrayList<>();
        cashFlowEntryProps.forEach(prop -> {
            // 排除ID/billnUMBER/entryId不选择
            if (!getNoSelectFields().contains(prop.getName())) {
                if(EmptyUtil.isEmpty(prop.getAlias())) {
                    if (prop.getName().endsWith(getExtendPropName())) {
                        selectPropList.add(prop.getName().substring(0, prop.getName().length() - this.getExtendPropName().length()));
                    } else {
                        selectPropList.add(prop.getName());
                    }
                }
            }
        });
        
        String selProps = "billno," + StringUtils.join(selectPropList, ",");
        return CashFlowDAOHelper.loadAsc(selProps, filter.toArray());
    }

    /**
     * Adds one batch row per entry of the record. Each row takes pid equal to the record's id,
     * isGroupNode false, and seq continuing from startSeqno. The next free seq is returned, so the
     * following parent numbers on from there.
     */
    private int buildCashFlowResetDetail(DataEntityPropertyCollection props,TableValueSetter vs,DynamicObject cashFlow,int startSeqno) {
        Long pid = cashFlow.getLong("id");
        DynamicObjectCollection  entrys = cashFlow.getDynamicObjectCollection("entrys");
        for (DynamicObject entry: entrys) {

            for (IDataEntityProperty prop : props) {
                String property = prop.getName();
                if(property.endsWith("_id")){
                    continue;
                }
                if(EmptyUtil.isNoEmpty(this.getExtendPropName())){
                    if (property.endsWith(getExtendPropName())) {
                        property = prop.getName().substring(0, prop.getName().length() - this.getExtendPropName().length());
                    }
                }
                Object value = null;
                // 检查原始单据是否有此字段
                if(entry.getDataEntityType().getProperties().containsKey(property)){
                    value = entry.get(property);
                    if(value instanceof DynamicObject)
                        value = ((DynamicObject) value).getPkValue();
                }

                // Detail rows are always leaves, whatever value the entry holds.
                if(prop.getName().equals("isGroupNode")){
                    value = false;
                }

                if (prop.getName().equals("pid")){
                    value = pid;
                }

                if(prop.getName().equals("seq")){
                    value = startSeqno++;
                }

                vs.addField((prop.getName()), new Object[]{value});
            }
        }
        return startSeqno;
    }

    /**
     * Batch version of fillCashFlowData. Rows keep the builder's order, and seq numbers them 1, 2,
     * 3 and so on. A row is a group node only if it has no pid, is not last, and the next map has
     * a pid. For example, [P1, D, P2] gives P1 true, D false, and P2 false because it is last. pid
     * values are copied as given.
     */
    private void fillCashFlowDataBatch(List<Map<String, Object>> dataMap) {
        long begin = System.currentTimeMillis();
        boolean isChanged = this.getModel().getDataChanged();
        DynamicObjectCollection entrys = (DynamicObjectCollection)getModel().getValue( getCashFlowTable() );
        DataEntityPropertyCollection props = entrys.getDynamicObjectType().getProperties();
        TableValueSetter vs = new TableValueSetter();
        int seqno = 1;
        for (int idx = 0; idx < dataMap.size(); idx++) {
            Map<String, Object> data = dataMap.get(idx);
            for (IDataEntityProperty prop : props) {
                String property = prop.getName();
                if(property.endsWith("_id")){
                    continue;
                }
                if(EmptyUtil.isNoEmpty(this.getExtendPropName())){
                    if (property.endsWith(getExtendPropName())) {
                    property = prop.getName().substring(0, prop.getName().length() - this.getExtendPropName().length());
                    }
                }
                Object value = null;
                if(data.containsKey(property)){
                    value = data.get(property);
                    if(value instanceof DynamicObject)
                        value = ((DynamicObject) value).getPkValue();
                }
                if(prop.getName().equals("isGroupNode")){
                    // 父级判定
                    if(dataMap.get(idx).containsKey("pid")
                            || idx == dataMap.size()-1
                            || !dataMap.get(idx+1).containsKey("pid")){
                        value = false;
                    }else{
                        value = true;
                    }
                }
                if(prop.getName().equals("seq")){
                    value = seqno++;
                }
                // Every property gets a value on every row, null if it was not supplied, so all
                // batch columns stay the same length.
                vs.addField((prop.getName()), new Object[]{value});
            }
        }
        // 批量写入Model
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        model.batchCreateNewEntryRow(getCashFlowTable(), vs);
        // 设置折叠和背景色
        expandAndBgColor();
        // The flag is cleared only if the bill was unchanged before; edits made earlier stay
        // visible.
        if(!isChanged){
            this.getModel().setDataChanged( false );
        }
        long end = System.currentTimeMillis();
        logger.info("fillCashFlowDataBatch"+"填充现金流数据耗时"+(end-begin)+"毫秒");
    }

    /**
     * Recovers parent and detail rows from the stored pid and seq of each row. seq starts at 1 and
     * grid indexes start at 0, so seq 5 becomes index 4.
     */
    protected void expandAndBgColor() {
        DynamicObjectCollection colls = getModel().getEntryEntity(getCashFlowTable());
        List<Integer> seqList = new ArrayList<>(colls.size());
        List<Integer> seqDetailList = new ArrayList<>(colls.size()+1);
        colls.forEach(cashFlow->{
            // 父行与明细行分开收集
            if(EmptyUtil.isEmpty(cashFlow.getLong("pid"))){
                seqList.add(cashFlow.getInt("seq")-1);
            }else{
                seqDetailList.add(cashFlow.getInt("seq")-1);
            }
        });
        expandAndBgColor(seqList, seqDetailList);
    }

    /**
     * If the form has a reset field, parents follow it: expanded when true, collapsed when false.
     * Without that field they are always expanded. Detail rows are always shaded light grey,
     * whichever way the parents go.
     */
    private void expandAndBgColor( List<Integer> seqList, List<Integer> seqDetailList) {
        // 现金流展开
        TreeEntryGrid treeGrid = (TreeEntryGrid)getView().getControl( this.getCashFlowTable());
        int[] seqs = seqList.stream().mapToInt(Integer::intValue).toArray();
        if(EmptyUtil.isNoEmpty(getModel().getProperty("reset"))){
            boolean visable = (Boolean)this.getModel().getValue("reset");
            if(visable){
                treeGrid.expand( seqs );
            }else{
                treeGrid.collapse( seqs );
            }
        }else{
            treeGrid.expand( seqs );
        }

        seqs = seqDetailList.stream().mapToInt(Integer::intValue).toArray();

        // 明细行背景色设置。
        treeGrid.setRowBackcolor( "#F7F7F7", seqs );
    }

    /**
     * Returns the base names of the grid properties that carry the suffix. With an empty suffix
     * every name matches and is returned unchanged, so every property counts as an extension
     * field.
     */
    private List<String> getExtendsFieldMap() {
        List<String> propertys = new ArrayList<>();
        DynamicObjectCollection colls = (DynamicObjectCollection) this.getModel().getValue( getCashFlowTable());
        DataEntityPropertyCollection props = colls.getDynamicObjectType().getProperties();
        for (IDataEntityProperty prop : props) {
            String property = prop.getName();
            // 只加载属主扩展字段数据
            if(property.endsWith(getExtendPropName())){
                propertys.add(prop.getName().substring(0, prop.getName().length() - this.getExtendPropName().length()));
            }
        }
        return propertys;
    }


    // ======================抽象===================

    protected List<String> getNoSelectFields(){
        // A new list is built on each call, so a subclass can override this and add names safely.
        // The list mixes plain names with their "_s" forms.
        List<String> fields = new ArrayList<>();
        fields.add("id");
        fields.add("pid");
        fields.add("seq");
        fields.add("id_s");
        fields.add("seq_s");
        fields.add("billno");
        fields.add("entrys");
        return fields;
    }

    /**
     * Key of the cash-flow entry. It also serves as the tree control key and as the key written
     * into cashFlowParam.
     */
    protected abstract String getCashFlowTable();

    protected abstract String getCashFlowTabName();

    protected abstract ICashFlowBuilder getCashFlowBuilder();

    /**
     * The default empty suffix means every endsWith check passes and removing it changes nothing,
     * so grid names and stored names are the same.
     */
    protected String getExtendPropName() {
        return "";
    }

    /**
     * An extra condition joined with AND to the billid filter when loading stored cash flows. null
     * means no extra condition.
     */
    protected QFilter getFilter() {
        return null;
    }

    protected boolean isCreateCashFlow(){
        return true;
    }

    /**
     * Returning false makes tab selection, import and refresh skip all loading and rebuilding.
     */
    protected boolean isTabSelectedLoad(){
        return true;
    }

    /**
     * If all the props and entryprops used to build cashFlow are not empty, return true else false
     *
     * @return isCanBuild
     */
    protected boolean isCanBuild(AbstractOperate op) {
        // Checks this plugin's required fields. Several cash-flow plugins on one form share two
        // page-cache keys: each call adds one to checkedPluginCount and adds its empty fields'
        // display names to emptyColumnNames. When the count reaches the size of allCashFlowPlugin
        // (or that list is empty), the combined names are shown once and both keys are cleared.
        // For example, with two plugins the first call stores count 1, and the second call reaches
        // 2 and shows both plugins' names. An empty required list returns true straight away and
        // leaves the cache untouched.
        List<String> propToBuildCashFlow = getPropToBuildCashFlow();
        if (EmptyUtil.isEmpty(propToBuildCashFlow)){
            return true;
        }
        boolean isCanBuild = true;
        // 从缓存里面取出来为空的列名集合
        String cachedColumnNames = this.getPageCache().get("emptyColumnNames");
        LinkedHashSet<String> columnNames = EmptyUtil.isNoEmpty(cachedColumnNames) ?
                SerializationUtils.fromJsonString(cachedColumnNames, LinkedHashSet.class) :
                new LinkedHashSet<>(2);
        String prefixName = getPrefixName();
        for (String prop : propToBuildCashFlow) {
            if (EmptyUtil.isEmpty((getModel().getValue(prop)))) {
                isCanBuild = false;
                // The message uses the field's display name in the current language, with the
                // subclass prefix added when hasPrefixName says so. A LinkedHashSet keeps the
                // first-seen order and drops duplicate names.
                String propName = getModel().getProperty(prop).getDisplayName().getLocaleValue();
                if (hasPrefixName(prop)) {
                    columnNames.add(prefixName + propName);
                }else{
                    columnNames.add(propName);
                }
            }
        }

        // 该变量判断几个计算现金流的页签是否被选择完了
        int checkedPluginCount;
        String cachedCheckedPluginCount = this.getPageCache().get("checkedPluginCount");
        if(EmptyUtil.isEmpty(cachedCheckedPluginCount)){
            checkedPluginCount = 1;
        }else{
            checkedPluginCount = Integer.parseInt(cachedCheckedPluginCount) + 1;
        }

        if (EmptyUtil.isEmpty(this.allCashFlowPlugin()) || this.allCashFlowPlugin().size() == checkedPluginCount) {
            // 所有计算现金流的页签都已校验过，提示为空的字段
            if (!columnNames.isEmpty() && (op == null || !"save".equalsIgnoreCase(op.getOperateKey()))) {
                this.getView().showTipNotification(TeBizResource.propsToBuildCashflowIsNull(String.join("、", columnNames)));
            }
            // 清空缓存
            this.getPageCache().remove("checkedPluginCount");
            this.getPageCache().remove("emptyColumnNames");
        }else {
            // 更改缓存字段
            String s = SerializationUtils.toJsonString(columnNames);
            this.getPageCache().put("checkedPluginCount",String.valueOf(checkedPluginCount));
            this.getPageCache().put("emptyColumnNames",s);
        }

        return isCanBuild;
    }

    protected boolean hasPrefixName(String prop) {
        return false;
    }

    protected String getPrefixName(){
        return "";
    }

    /**
     * Lets business code force a refresh by imitating selection of the cash-flow tab, so the same
     * rebuild-or-load rules apply.
     */
    protected void bizCallCashFlowFresh(){
        TabSelectEvent evt = new TabSelectEvent(this, getCashFlowTabName());
        this.tabSelected(evt);
    }

    /**
     * Keys of every cash-flow plugin that takes part in the shared check; its size is the count at
     * which isCanBuild shows the tip.
     */
    protected abstract List<String> allCashFlowPlugin();

    /**
     * Model property names that must be non-empty before a build; an empty list means a build is
     * always allowed.
     */
    protected abstract List<String> getPropToBuildCashFlow();


}
