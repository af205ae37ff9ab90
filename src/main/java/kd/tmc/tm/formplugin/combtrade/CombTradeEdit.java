/*
 * Edit-form logic for a combination bill that groups trade bills from one or more selected
 * organizations. The addtrade operation opens a trade list filtered to eligible trades, and the
 * close callback rebuilds the "entryentity" rows through fillEntry. fillEntry also runs in
 * afterBindData, which refreshes each row from its stored trade bill and warns when a trade no
 * longer exists. The cash-flow and P&L tabs are rebuilt from queries keyed by the rows' trade ids
 * each time they are shown. These rebuilds run between beginInit and endInit, and the data-changed
 * flag is restored afterwards, so switching tabs does not mark the bill as modified. Changing the
 * org field drops trade rows whose org is no longer selected.
 */
package kd.tmc.tm.formplugin.combtrade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

/**
 * @description 组合定义
 */
public class CombTradeEdit extends AbstractTmcBillEdit implements BeforeF7SelectListener, HyperLinkClickListener, TabSelectListener {

    /**
     * Field name used when looking up a currency by its code in setCurrency.
     */
    private static final String NUMBER = "number";
    /**
     * Callback id set by addTrade on the trade list form and matched again in closedCallBack; both
     * sides must use the same value for the selection to come back.
     */
    private static final String CALLBACK_ACTION_ADDTRADE = "addtrade";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.addHyperClickListener(this);

        Tab tabap = this.getView().getControl("tabap");
        if (tabap != null) {
            tabap.addTabSelectListener(this);
        }

        BasedataEdit org = this.getControl("org");
        org.addBeforeF7SelectListener(this);

        EntryGrid floatPLEntry = this.getView().getControl("floatplamtentity");
        floatPLEntry.addHyperClickListener(this);
        EntryGrid plEntry = this.getView().getControl("plamtentity");
        plEntry.addHyperClickListener(this);
    }

    @Override
    public void tabSelected(TabSelectEvent e) {
        // The tab is rebuilt on every selection, so its content follows the current trade rows
        // rather than what was loaded at bind time.
        buildTab(e.getTabKey());
    }

    private void buildTab(String tab){

        // Only the cash-flow and P&L tabs have content built here; any other tab key does nothing.
        switch (tab){
            case "cashflow_tab":
                buildCashFlow();
                break;
            case "plinfo_tab":
                buildPlInfo();
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String propName = args.getProperty().getName();
        // Only an org change has follow-up work; other properties are handled by the superclass
        // alone.
        switch (propName){
            case "org":
                changeEntry();
                break;
        }
    }

    /**
     * 客户修改信息主体后，交易明细随之改变
     */
    private void changeEntry(){
        // A row is kept when its tradeorg is still among the selected orgs or when it has no
        // tradeorg. Example: selected orgs {A, B} and rows with tradeorg A, C and null give
        // deleteIndexs [1], so only the C row is removed.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObjectCollection trades = this.getModel().getEntryEntity("entryentity");
        DynamicObjectCollection currOrgs = dataEntity.getDynamicObjectCollection("org");
        List<Long> orgIds = new ArrayList<>(currOrgs.size());
        if(currOrgs.size() > 0){
            for (DynamicObject currOrg : currOrgs) {
                // Each element of the multi-select org collection holds the organization object in
                // its second property; its primary key is what gets compared with each row's
                // tradeorg.
                orgIds.add((Long) currOrg.getDynamicObject(1).getPkValue());
            }
        }
        // Indexes are collected first and deleted in one call, so removing one row cannot shift
        // the indexes of the rows still to be checked.
        List<Integer> deleteIndexs = new ArrayList<>(10);
        for(int i = 0; i < trades.size(); i++){
            DynamicObject entryentity = trades.get(i);
            DynamicObject tradeOrg = entryentity.getDynamicObject("tradeorg");
            if(tradeOrg != null && !orgIds.contains((Long) tradeOrg.getPkValue())){
                deleteIndexs.add(i);
            }
        }
        if(!deleteIndexs.isEmpty()){
            int[] deleteIndexArrs = new int[deleteIndexs.size()];
            for (int i = 0; i < deleteIndexs.size(); i++) {
                deleteIndexArrs[i] = deleteIndexs.get(i);
            }
            this.getModel().deleteEntryRows("entryentity", deleteIndexArrs);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // A finished bill is switched to view status before binding, so the form binds as
        // read-only.
        String billstatus = this.getModel().getDataEntity().getString("billstatus");
        if (TcBillStatusEnum.FINISH.getValue().equals(billstatus)) {
            this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);


        // 获取组合之后，需要关重新下推的情况，比方说数据被删除了
        DynamicObjectCollection entryentities = this.getModel().getEntryEntity("entryentity");
        // reqnoteno tells whether the bill came from a trade request note; it picks which warning
        // to show and whether org stays editable.
        String reqnoteno = (String) this.getModel().getValue("reqnoteno");
        if (entryentities.size() > 0) {
            boolean tradeNotExists = false;
            for (int i = 0; i < entryentities.size(); i++) {
                DynamicObject entryentity = entryentities.get(i);
                // Rows with a zero trade id are skipped. Rows whose trade still exists are
                // refilled from the current trade bill. Rows whose trade is gone only set the
                // flag, so one tip is shown however many trades are missing.
                long id = entryentity.getLong("tradebill");
                String tradeBillEntity = entryentity.getString("tradebillentity");
                if (id != 0) {
                    if (TmcDataServiceHelper.exists(id, tradeBillEntity)) {
                        DynamicObject bill = TmcDataServiceHelper.loadSingle(id, tradeBillEntity);
                        fillEntry(bill, i);

                        continue;
                    }
                    tradeNotExists = true;
                }
            }
            if (tradeNotExists) {
                // Without a request note the user is asked to check the combination; with one, the
                // tip tells them to delete this bill and push it down again.
                if (EmptyUtil.isEmpty(reqnoteno)) {
                    this.getView().showTipNotification(ResManager.loadKDString("组合定义中部分交易单已经被删除，请检查组合。",
                            "CombTradeEdit_4", "tmc-tm-formplugin", new Object[0]));
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("部分交易单已被删除，请删除本单据后重新下推。",
                            "CombTradeEdit_6", "tmc-tm-formplugin", new Object[0]));
                }
            }
        }
        // 如果是交易申请单进行的组合，不允许修改组合的信息主体
        if (EmptyUtil.isNoEmpty(reqnoteno)) {
            this.getView().setEnable(false, "org");
        } else if (this.getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW) {
            this.getView().setEnable(true, "org");
        }

        Tab tabap = this.getView().getControl("tabap");
        if (tabap != null) {
            // Builds the tab that is already open, because tabSelected fires only when the user
            // switches tabs.
            buildTab(tabap.getCurrentTab());
        }
        // The setValue calls in fillEntry and in the tab rebuilds mark the model as changed;
        // clearing the flag here stops a freshly opened bill from prompting to save.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void afterCopyData(EventObject e) {
        // A copy starts with no trade rows and no request-note link, and org is enabled, because
        // copied trades would belong to the source combination.
        this.getModel().deleteEntryData("entryentity");
        this.getModel().setValue("reqnoteno", null);
        this.getView().setEnable(true, "org");
    }

    /**
     * Called with the flag read before a tab rebuild. When that value was false, the changes made
     * by the rebuild are undone; when it was true, the flag is left as it is.
     */
    private void setDataChanged(boolean value){
        if(!value){
            // 仅在原值为false时还原数据变更标记
            this.getModel().setDataChanged(value);
        }
    }

    private void buildPlInfo(){
        // The dirty flag and the removed-items state are read before the grids are cleared,
        // because clearing entries changes both.
        boolean isDataChange = this.getModel().getDataChanged();
        this.getModel().beginInit();
        boolean removedItemFlag = this.getModel().getDataEntity().getDataEntityState().getRemovedItems();
        // Both P&L grids are display-only and are fully replaced on each build.
        this.getModel().deleteEntryData("floatplamtentity");
        this.getModel().deleteEntryData("plamtentity");
        // Clearing entries sets the removed-items state; resetting it when it was false keeps the
        // refill from looking like the user deleted rows.
        if(!removedItemFlag){
            this.getModel().getDataEntity().getDataEntityState().setRemovedItems(Boolean.FALSE);
        }
        List<Long> tradeIds = getTradeIds();
        if(!EmptyUtil.isEmpty(tradeIds)){
            // One filter on the trade ids feeds both P&L queries.
            QFilter qFilter = new QFilter("tradebill", "in", tradeIds);
            List<Map<String, Object>> floatplamtList = getFloatPlMaps(qFilter);
            List<Map<String, Object>> plamtList = getPLMaps(qFilter);
            // batchFillWithoutPropChg is called only for non-empty lists; an empty result just
            // leaves the grid cleared.
            if(EmptyUtil.isNoEmpty(floatplamtList))
                TmcViewInputHelper.batchFillWithoutPropChg(this.getModel(), this.getView(), "floatplamtentity", floatplamtList, false);
            if(EmptyUtil.isNoEmpty(plamtList))
                TmcViewInputHelper.batchFillWithoutPropChg(this.getModel(), this.getView(), "plamtentity", plamtList, false);
        }
        // endInit closes the beginInit block so that updateView can push the refilled grids to the
        // client.
        this.getModel().endInit();
        setDataChanged(isDataChange);
        this.getView().updateView("floatplamtentity");
        this.getView().updateView("plamtentity");
    }

    private List<Map<String, Object>> getPLMaps(QFilter qFilter){
        // The query flattens each P&L bill into one row per entry. The added entrys.id condition
        // keeps only rows that carry an actual entry.
        DynamicObjectCollection pls = QueryServiceHelper.query("tbo_plinfo",
                "id,billno,tradetype,entrys.bizbillplcurrency, localcurrency, entrys.bizdate,entrys.settledate," +
                        "entrys.biztype, entrys.plamt,entrys.pllocalamt, tradebill.number",
                new QFilter[]{qFilter.and(new QFilter("entrys.id", "!=", 0L))});

        List<Map<String, Object>> plamtList = new ArrayList<>(pls.size());
        Long plcurrencyId, localcurrencyId;
        int plamtIndex = 0;
        for (DynamicObject pl : pls){
            plcurrencyId = pl.getLong("entrys.bizbillplcurrency");
            localcurrencyId = pl.getLong("localcurrency");
            Map<String, Object> plamtEntryMap = new HashMap<>(16);
            plamtEntryMap.put("pltradebill", pl.getString("tradebill.number"));
            plamtEntryMap.put("plinfobillno", pl.getString("billno"));
            plamtEntryMap.put("plinfoid", pl.getLong("id"));
            plamtEntryMap.put("plprotecttype", pl.getLong("tradetype"));
            plamtEntryMap.put("plcurrency", plcurrencyId);
            plamtEntryMap.put("biztype", pl.getString("entrys.biztype"));
            plamtEntryMap.put("opreatdate", pl.getDate("entrys.bizdate"));
            plamtEntryMap.put("settledate", pl.getDate("entrys.settledate"));
            plamtEntryMap.put("plamt", pl.getBigDecimal("entrys.plamt"));
            plamtEntryMap.put("plocalcurrency", localcurrencyId);
            // When the P&L currency equals the local currency, the local amount is taken from the
            // entry amount. Example: both currency ids are 7 and plamt is 100, so pllocalamt is
            // 100 whatever entrys.pllocalamt holds.
            plamtEntryMap.put("pllocalamt", plcurrencyId.equals(localcurrencyId) ? pl.getBigDecimal("entrys.plamt"): pl.getBigDecimal("entrys.pllocalamt"));
            plamtList.add(plamtEntryMap);

            // plorder is a 1-based sequence in query order. It is written after the map is added,
            // which still reaches the list because the same map object is stored.
            plamtIndex = plamtIndex + 1;
            plamtEntryMap.put("plorder", plamtIndex);
        }
        return plamtList;
    }

    private List<Map<String, Object>> getFloatPlMaps(QFilter qFilter){

        // Forex spot P&L records are excluded, so spot trades never show a floating P&L row.
        DynamicObjectCollection floatPls = QueryServiceHelper.query("tbo_plinfo",
                "id,billno,bizop, tradetype,tradebill.number," +
                        "localcurrency, plcurrency,floatplamt,floatpllocalamt, maxhistoryplinfo.updatedate, " +
                        "maxhistoryplinfo.floatplamt, maxhistoryplinfo.floatpllocalamt",
                new QFilter[]{qFilter, new QFilter("tradetype.id", "!=", Long.parseLong(ProductTypeEnum.FOREXSPOT.getId()))});

        List<Map<String, Object>> floatplamtList = new ArrayList<>(floatPls.size());
        Long plcurrencyId, localcurrencyId, tradetype;
        DynamicObject floatPl;
        for (int i = 0; i < floatPls.size(); i++){
            floatPl = floatPls.get(i);
            plcurrencyId = floatPl.getLong("plcurrency");
            localcurrencyId = floatPl.getLong("localcurrency");
            tradetype = floatPl.getLong("tradetype");
            Map<String, Object> floatPlMap = new HashMap<>(16);
            floatPlMap.put("ftradebill", floatPl.getString("tradebill.number"));
            floatPlMap.put("fplinfobillno", floatPl.getString("billno"));
            floatPlMap.put("fplinfoid", floatPl.getLong("id"));
            floatPlMap.put("fplprotecttype", tradetype);
            // Structured deposits take the floating amounts from the P&L bill itself. Every other
            // type takes them, with the update date, from the record referenced by
            // maxhistoryplinfo.
            if(Long.parseLong(ProductTypeEnum.STRUCTDEPOSIT.getId()) == tradetype){
                floatPlMap.put("floatplamt", floatPl.getBigDecimal("floatplamt"));
                floatPlMap.put("floatpllocalamt", floatPl.getBigDecimal("floatpllocalamt"));

            } else {
                floatPlMap.put("fplupdatedate", floatPl.getDate("maxhistoryplinfo.updatedate"));
                floatPlMap.put("floatplamt", floatPl.getBigDecimal("maxhistoryplinfo.floatplamt"));
                floatPlMap.put("floatpllocalamt", floatPl.getBigDecimal("maxhistoryplinfo.floatpllocalamt"));
            }

            // When both currencies match, the local floating amount is replaced by the floating
            // amount picked above.
            if(plcurrencyId != null && plcurrencyId.equals(localcurrencyId))
                floatPlMap.put("floatpllocalamt", floatPlMap.get("floatplamt"));
            floatPlMap.put("fplcurrency", plcurrencyId);
            floatPlMap.put("flocalcurrency", localcurrencyId);
            String bizop = floatPl.getString("bizop");
            // Business operations map to a contract type: any defer variant gives "defer", any
            // maudate variant gives "early", and anything else, including null, stays "original".
            List<String> ctypeDefer = Arrays.asList("defer", "defer_f", "defer_n");
            List<String> ctypeMaudate = Arrays.asList("maudate", "maudate_n", "maudate_f");
            String ctype = "original";
            if(ctypeDefer.contains(bizop))
                ctype = "defer";
            else if(ctypeMaudate.contains(bizop))
                ctype = "early";
            floatPlMap.put("fplcontracttype", ctype);
            // forder is the 1-based position in the query result.
            floatPlMap.put("forder", i+1);
            floatplamtList.add(floatPlMap);
        }
        return floatplamtList;
    }

    private List<Long> getTradeIds(){
        DynamicObjectCollection billEntrys = this.getModel().getEntryEntity("entryentity");
        // Rows with a zero trade id are left out; duplicate ids are not removed.
        return billEntrys.stream().filter(v -> v.getLong("tradebill") != 0)
                .map(v -> v.getLong("tradebill"))
                .collect(Collectors.toList());
    }

    private void buildCashFlow(){
        // Same pattern as buildPlInfo, for the single cash-flow grid: the flags are saved, the
        // grid is cleared and refilled during init, and the dirty flag is restored.
        boolean isDataChange = this.getModel().getDataChanged();
        boolean removedItemFlag = this.getModel().getDataEntity().getDataEntityState().getRemovedItems();
        this.getModel().beginInit();

        this.getModel().deleteEntryData("cashflow");
        if(!removedItemFlag){
            this.getModel().getDataEntity().getDataEntityState().setRemovedItems(Boolean.FALSE);
        }
        List<Long> tradeIds = getTradeIds();
        if(!EmptyUtil.isEmpty(tradeIds)){
            List<Map<String, Object>> rowlist = getCashFlowMaps(tradeIds);
            if(EmptyUtil.isNoEmpty(rowlist)){
                TmcViewInputHelper.batchFillWithoutPropChg(this.getModel(), this.getView(),"cashflow",rowlist, false);
            }
        }
        this.getModel().endInit();
        setDataChanged(isDataChange);
        this.getView().updateView("cashflow");
    }

    /**
     * 查询交易单的现金流及其产品类型
     * @param tradeIds 交易单id列表
     * @return 行列表，每行是一个Map
     */
    private List<Map<String, Object>> getCashFlowMaps(List<Long> tradeIds){
        // Cash flows are matched to their trade through billid, and the trades are queried
        // separately to get each trade's product type.
        QFilter cfQF = new QFilter("billid", "in", tradeIds.toArray());
        String cfSelectFields = "cftype,cfpayamount,cfcurrency,cfpaydate,billid,billnumber,billno,cfishis";
        DataSet cfDS = QueryServiceHelper.queryDataSet("combtrade-case-dataset", "tm_cashflow",cfSelectFields, new QFilter[]{cfQF}, "billnumber,billno asc");
        QFilter tradeQF = new QFilter("id", "in", tradeIds.toArray());
        DataSet tradeDS = QueryServiceHelper.queryDataSet("combtrade-dataset", "tm_trade","id,protecttype", tradeQF.toArray(),null);
        // Keeps the original cash-flow dataset so it can still be closed after cfDS is reassigned
        // to the joined result.
        DataSet sourceCfDS = cfDS;
        // The join adds protecttype to each cash-flow row; the joined rows are ordered by
        // billnumber and then billno.
        cfDS = cfDS.join(tradeDS).on("billid", "id")
                .select(cfSelectFields.split(","), new String[]{"protecttype"})
                .finish()
                .orderBy(new String[]{"billnumber","billno"});
        List<Map<String , Object>> rowlist = new ArrayList<>(16);

        int i = 0;
        try {
            for (Row row : cfDS) {
                Map<String, Object> map = new HashMap<>(10);
                map.put("cftype", row.getString("cftype"));
                map.put("cfpayamount", row.getBigDecimal("cfpayamount"));
                map.put("cfcurrency", row.getLong("cfcurrency"));
                map.put("cfpaydate", row.getDate("cfpaydate"));
                map.put("cfbillno", row.getString("billnumber"));
                map.put("cfishis", row.getBoolean("cfishis"));
                map.put("cfprotecttype", row.getLong("protecttype"));
                i++;
                // "no" is a 1-based row number counted over the joined rows.
                map.put("no", i);
                rowlist.add(map);
            }
        } finally {
            // Closing in finally releases the datasets even when reading a row throws.
            cfDS.close();
            tradeDS.close();
            sourceCfDS.close();
        }

        return rowlist;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        // Only the addtrade operation is intercepted; every other operation goes through the
        // superclass alone.
        if (StringUtils.equals("addtrade", formOperate.getOperateKey())) {
            addTrade(args);
        }
    }

    /**
     * 新增交易单分录
     */
    private void addTrade(BeforeDoOperationEventArgs args) {
        DynamicObjectCollection orgs = (DynamicObjectCollection) getModel().getValue("org");
        // Without an org the operation is cancelled, because the trade list is filtered by the
        // selected orgs.
        if (orgs.size() == 0) {
            args.setCancel(true);
            this.getView().showErrorNotification(ResManager.loadKDString("请先指定交易主体。", "CombTradeEdit_2", "tmc-tm-formplugin", new Object[0]));
            return;
        }

        // Opens the trade F7 list with multi-select enabled.
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("tm_trade_f7", true, 0, true);
        showParameter.setCustomParam("ismergerows", Boolean.FALSE);
        showParameter.setCustomParam("isF7", Boolean.TRUE);
        showParameter.setShowTitle(false);
        //单据类型
        String[] productTypes = {"01FOREX", ProductTypeEnum.FOREXSPOT.getValue(), ProductTypeEnum.FOREXFORWARD.getValue(), ProductTypeEnum.FOREXSWAPS.getValue(), ProductTypeEnum.FOREXOPTION.getValue(), "03RATE", ProductTypeEnum.SWAP.getValue(), "05STRUCT", ProductTypeEnum.STRUCTDEPOSIT.getValue()};
        String productTypesStr = StringUtils.join(productTypes, ",");
        showParameter.setCustomParam("NeedBillType", productTypesStr);
        showParameter.setCustomParam("isCombTrade", true);
        showParameter.setCustomParam("filterBillType", Arrays.asList(Long.valueOf(ProductTypeEnum.FOREXSPOT.getId()), Long.valueOf(ProductTypeEnum.FOREXFORWARD.getId()),
                Long.valueOf(ProductTypeEnum.FOREXSWAPS.getId()), Long.valueOf(ProductTypeEnum.FOREXOPTION.getId()), Long.valueOf(ProductTypeEnum.SWAP.getId()), Long.valueOf(ProductTypeEnum.STRUCTDEPOSIT.getId())));
        // The selection returns through closedCallBack under the addtrade action id.
        showParameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_ACTION_ADDTRADE));
        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
        List<Long> orgIds = new ArrayList<>(orgs.size());
        for (DynamicObject org : orgs) {
            Long id = (Long) org.getDynamicObject(1).get("id");
            orgIds.add(id);
        }

        // 只列出所选主体下可组合且尚未组合的交易单
        QFilter qFilter = new QFilter("org.id", "in", orgIds);
        // A trade qualifies when its status is audit or survival, or when it is submitted with
        // composeaudit set.
        String[] billStatus = {TcBillStatusEnum.AUDIT.getValue(), TcBillStatusEnum.SURVIVAL.getValue()};
        QFilter qQFilter = new QFilter("composeaudit", "=", Boolean.TRUE).and(new QFilter("billstatus", "=", TcBillStatusEnum.SUBMIT.getValue()));
        qFilter.and(new QFilter("billstatus", "in", billStatus).or(qQFilter));
        DynamicObjectCollection oldEntrys = this.getModel().getEntryEntity("entryentity");
        // Trades already in a combination are excluded: composeno must be null, empty or a single
        // space. Trades whose source starts with combreqnote_ are excluded as well.
        qFilter.and(QFilter.isNull("composeno").or(new QFilter("composeno", "=", "").or(new QFilter("composeno", "=", " "))));
        qFilter.and("source", "not like", "combreqnote_%");

        if(EmptyUtil.isNoEmpty(oldEntrys)){
            List<Long> tradeList = oldEntrys.stream().map(s-> s.getLong("tradebill")).collect(Collectors.toList());
            //在已有的分录基础上反选一下交易数据，已组合的交易就不再选中
            List<Long> tradeIds = new ArrayList<>(10);
            // Rows already on the bill are checked again against the current state of their
            // trades.
            DynamicObjectCollection trades = QueryServiceHelper.query("tm_trade", String.join(",", "billno", "id", "billstatus", "composeno", "composeaudit"), new QFilter[]{new QFilter("id", "in", tradeList)});
            for (DynamicObject trade : trades) {
                String billstatus = trade.getString("billstatus");
                String composeno = trade.getString("composeno");
                boolean composeaudit = trade.getBoolean("composeaudit");

                // Uses the same eligibility rule as the list filter. Each trade that no longer
                // meets it, or has since been given a combination number, shows its own tip with
                // its bill number.
                boolean validStatus = TcBillStatusEnum.AUDIT.getValue().equals(billstatus)
                        || TcBillStatusEnum.SURVIVAL.getValue().equals(billstatus)
                        || (TcBillStatusEnum.SUBMIT.getValue().equals(billstatus) && Boolean.TRUE.equals(composeaudit));
                if(validStatus && EmptyUtil.isEmpty(composeno)){
                    tradeIds.add(trade.getLong("id"));
                } else {
                    String msg = ResManager.loadKDString("交易号：{0}已不满足构建组合的条件。","CombTradeEdit_3", "tmc-tm-formplugin", new Object[]{trade.getString("billno")});
                    this.getView().showTipNotification(msg);
                }
            }
            if(tradeIds.size() > 0){
                //此时是修改状态，需要把原有的组合交易选中
                qFilter.or(new QFilter("id", "in", tradeIds));
                showParameter.setSelectedRows(tradeIds.toArray());
            }
        }

        // The filter is added to the list's filter parameters before the form is shown.
        qFilters.add(qFilter);
        this.getView().showForm(showParameter);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        String fieldName = event.getFieldName();
        if ("tradebillno".equals(fieldName)) {
            int rowIndex = event.getRowIndex();
            // The trade's entity name stored in the row picks which bill form opens; the row's
            // tradebill id is the primary key.
            String billentity = (String) this.getModel().getValue("tradebillentity", rowIndex);

            BillShowParameter param = new BillShowParameter();
            param.setFormId(billentity);
            param.setPkId(this.getModel().getValue("tradebill", rowIndex));
            param.setStatus(OperationStatus.VIEW);
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(param);
        }
        // 打开损益单 tbo_plinfo
        if("fplinfobillno".equals(fieldName) || "plinfobillno".equals(fieldName)){
            int rowIndex = event.getRowIndex();
            // The grid the link belongs to decides which id field is read, fplinfoid for the
            // floating grid and plinfoid for the other.
            String prop = "fplinfobillno".equals(fieldName) ? "fplinfoid" : "plinfoid";
            Long plId = (Long) this.getModel().getValue(prop, rowIndex);
            BillShowParameter param = new BillShowParameter();
            param.setFormId("tbo_plinfo");
            param.setPkId(plId);
            param.setStatus(OperationStatus.VIEW);
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(param);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String action = event.getActionId();
        if (StringUtils.equals(action, CALLBACK_ACTION_ADDTRADE)) {
            // Anything other than a non-empty map, for example a closed list with no selection,
            // leaves the existing rows untouched.
            Object returnValue = event.getReturnData();
            if (returnValue instanceof Map) {
                Map<String, String> returnData = (Map<String, String>) event.getReturnData();
                if(EmptyUtil.isNoEmpty(returnData)){
                    if(returnData.size() > 0){

                        // 返回的是全量交易明细，先清空再重建分录
                        this.getModel().deleteEntryData("entryentity");
                        // Each key is a trade id and each value is that trade's entity name. One
                        // row is created per entry, and its index is passed to fillEntry.
                        for (Map.Entry<String, String> entry : returnData.entrySet()) {
                            String id = entry.getKey();
                            String tradeBillEntity = entry.getValue();
                            int rowIndex = this.getModel().createNewEntryRow("entryentity");
                            DynamicObject bill = TmcDataServiceHelper.loadSingle(id, tradeBillEntity);
                            fillEntry(bill, rowIndex);
                        }
                        // The view is refreshed once after all rows are rebuilt rather than once
                        // per row.
                        this.getView().updateView("entryentity");
                    }
                }
            }
        }
    }

    private void fillEntry(DynamicObject bill, int rowIndex) {
        // Copies the fields common to every product type. tradeorg is the value changeEntry later
        // checks against the selected orgs.
        DynamicObject productType = bill.getDynamicObject("protecttype");
        this.getModel().setValue("tradebill", bill.getPkValue(), rowIndex);
        this.getModel().setValue("billorg", bill.getDynamicObject("org").getPkValue(), rowIndex);
        this.getModel().setValue("tradebillentity", bill.getDataEntityType().getName(), rowIndex);
        this.getModel().setValue("tradebillno", bill.get("billno"), rowIndex);
        this.getModel().setValue("protecttype", productType, rowIndex);
        this.getModel().setValue("tradedate", bill.get("bizdate"), rowIndex);
        this.getModel().setValue("counterparty", bill.get("counterparty"), rowIndex);
        this.getModel().setValue("tradestatus", bill.get("billstatus"), rowIndex);
        this.getModel().setValue("adjustsettledate", bill.get("adjustsettledate"), rowIndex);
        this.getModel().setValue("tradeorg", bill.get("org"), rowIndex);

        //除了以上公共字段，还需要其他字段
        setCurrency(productType, bill, rowIndex);
        setTradeDirect(productType, bill, rowIndex);
        setAmout(productType, bill, rowIndex);
    }

    private void setAmout(DynamicObject protectType, DynamicObject bill, int rowIndex){
        // The four forex types use amount and sellamount, swaps use amount and recamount, and
        // structured deposits use amount only. Any other type leaves both amount columns unset.
        String protectTypeNumber = protectType.getString("number");
        List<String> protectTypeNumbers = Arrays.asList(ProductTypeEnum.FOREXSPOT.getValue(), ProductTypeEnum.FOREXFORWARD.getValue(), ProductTypeEnum.FOREXOPTION.getValue(), ProductTypeEnum.FOREXSWAPS.getValue());
        if(protectTypeNumbers.contains(protectTypeNumber)){
            this.getModel().setValue("amount1", bill.get("amount"), rowIndex);
            this.getModel().setValue("amount2", bill.get("sellamount"), rowIndex);
        } else if (ProductTypeEnum.SWAP.getValue().equals(protectTypeNumber)) {
            this.getModel().setValue("amount1", bill.get("amount"), rowIndex);
            this.getModel().setValue("amount2", bill.get("recamount"), rowIndex);
        }  else if (ProductTypeEnum.STRUCTDEPOSIT.getValue().equals(protectTypeNumber)) {
            this.getModel().setValue("amount1", bill.get("amount"), rowIndex);
        }
    }

    private void setTradeDirect(DynamicObject protectType, DynamicObject bill, int rowIndex){
        // Trade direction is copied for the forex types and structured deposits; swaps and other
        // types leave it unset.
        String protectTypeNumber = protectType.getString("number");
        List<String> protectTypeNumbers = Arrays.asList(ProductTypeEnum.FOREXSPOT.getValue(), ProductTypeEnum.FOREXFORWARD.getValue(), ProductTypeEnum.FOREXSWAPS.getValue(), ProductTypeEnum.FOREXOPTION.getValue(),  ProductTypeEnum.STRUCTDEPOSIT.getValue());
        if(protectTypeNumbers.contains(protectTypeNumber)){
            this.getModel().setValue("tradedirect", bill.get("tradedirect"), rowIndex);
        }
    }

    private void setCurrency(DynamicObject protectType, DynamicObject bill, int rowIndex){
        String protectTypeNumber = protectType.getString("number");
        List<String> protectTypeNumbers = Arrays.asList(ProductTypeEnum.FOREXSPOT.getValue(), ProductTypeEnum.FOREXFORWARD.getValue(), ProductTypeEnum.FOREXSWAPS.getValue(), ProductTypeEnum.FOREXOPTION.getValue());
        // 外汇
        if(protectTypeNumbers.contains(protectTypeNumber)){
            // For forex the currencies come from the pair string split on "/". For example,
            // "USD/CNY" looks up currency1 by number USD and currency2 by number CNY. An empty
            // pair leaves both unset, and a pair with one part sets currency1 only.
            String pair = bill.getString("pair");
            if(EmptyUtil.isEmpty(pair)){
                return;
            }
            String[] pairs = pair.split("/");
            String leftCurrency = pairs[0];
            DynamicObject currency1 = BusinessDataServiceHelper.loadSingleFromCache("bd_currency",
                    new QFilter[]{new QFilter(NUMBER, "=", leftCurrency)});
            this.getModel().setValue("currency1", currency1, rowIndex);
            if(pairs.length >= 2){
                String rightCurrency = pairs[1];
                DynamicObject currency2 = BusinessDataServiceHelper.loadSingleFromCache("bd_currency",
                        new QFilter[]{new QFilter(NUMBER, "=", rightCurrency)});
                this.getModel().setValue("currency2", currency2, rowIndex);
            }
        } else if (ProductTypeEnum.SWAP.getValue().equals(protectTypeNumber)) {
                // Swaps use the pay currency and the receive currency of the bill directly.
                this.getModel().setValue("currency1", bill.get("currency"), rowIndex);
                this.getModel().setValue("currency2", bill.get("reccurrency"), rowIndex);
        }  else if (ProductTypeEnum.STRUCTDEPOSIT.getValue().equals(protectTypeNumber)) {
            this.getModel().setValue("currency1", bill.get("currency"), rowIndex);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        if("org".equals(name)){
            // The org list is limited to orgs the current user is authorized for in this app and
            // form, under the given permission item.
            String appid = this.getView().getFormShowParameter().getAppId();
            List<Long> orgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(),
                    appid , "tm_combtrade", "47150e89000000ac");
            ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            if (!EmptyUtil.isEmpty(orgIds)) {
                listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id","in",orgIds));
            } else{
                // When the user has no authorized org, a condition that never holds is added, so
                // the list shows nothing instead of every org.
                listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("1","!=", 1));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        OperationResult opResult = args.getOperationResult();
        // After a successful save, submit, unaudit or audit, the refresh operation is invoked, so
        // the bind events run again: a finished bill switches to view, and the trade rows and the
        // open tab are rebuilt.
        if (opResult != null && opResult.isSuccess()) {
            switch (opKey){
                case "save":
                case "submit":
                case "unaudit":
                case "audit":
                    this.getView().invokeOperation("refresh");
                    break;
            }
        }
    }
}
