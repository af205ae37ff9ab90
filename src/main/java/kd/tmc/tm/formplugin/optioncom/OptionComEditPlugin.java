/*
 * Edit-form logic for an option combination trade bill. The user picks an asset type, a trading
 * org and, for forex, a currency pair; the addtrade operation then opens a filtered list of option
 * trades, and the rows chosen there come back through closedCallBack and fill the "entrys" entry
 * with fields read from tm_forex_options. The cash flow and P&L tabs are display-only entries
 * rebuilt from the trade ids in "entrys", either when their tab is selected or after binding. Each
 * rebuild runs inside beginInit/endInit and restores the dirty flag afterwards. Hyperlinks open
 * the referenced trade or tbo_plinfo bill in view mode, and changing org or asset clears the
 * chosen trades.
 */
package kd.tmc.tm.formplugin.optioncom;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.tm.common.enums.OptionComAssetTypeEnum;
import kd.tmc.tm.common.resource.TeBizResource;
import kd.tmc.tm.formplugin.trade.AbstractTradeBillEdit;

/**
 * 期权组合交易表单插件
 */
public class OptionComEditPlugin extends AbstractTradeBillEdit implements ClickListener, TabSelectListener, HyperLinkClickListener {

    /**
     * Routes the asset and tradenum button clicks to click(), tab switches to tabSelected(), and
     * hyperlinks in the trade, floating P&L and premium allocation grids to hyperLinkClick().
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 标的物点击事件
        TextEdit edit = this.getView().getControl("asset");
        edit.addButtonClickListener(this);
        // 交易号点击事件
        TextEdit tradeNum = this.getView().getControl("tradenum");
        // click() only opens a list when the source key is "asset", so for this button it only
        // shows the tip when no asset type is chosen.
        tradeNum.addButtonClickListener(this);
        // 页签监听器
        Tab tabap = this.getView().getControl("tabap");
        tabap.addTabSelectListener(this);
        // 交易分录超链接
        EntryGrid entryGrid = this.getView().getControl("entrys");
        entryGrid.addHyperClickListener(this);
        // 浮动盈亏分录超链接
        EntryGrid floatPlEntry = this.getView().getControl("entry_floatpl");
        floatPlEntry.addHyperClickListener(this);
        // 期权费分摊分录超链接
        EntryGrid plEntry = this.getView().getControl("entry_pl");
        plEntry.addHyperClickListener(this);
    }

    /**
     * The derived tabs are filled only when shown, so their queries run on demand and always
     * reflect the current trade rows.
     */
    @Override
    public void tabSelected(TabSelectEvent e) {
        String tabKey = e.getTabKey();
        buildTab(tabKey);
    }

    /**
     * The plinfo tab holds two entries, so both are rebuilt; any other tab key, including the
     * trade tab, does nothing.
     */
    private void buildTab(String tab) {
        switch (tab) {
            case "cashflow_tab":
                buildCashFlow(); //现金流量
                break;
            case "plinfo_tab":
                buildFloatPlInfo(); //浮动盈亏
                buildPlInfo(); // 期权费分摊
                break;
            default:
                break;
        }
    }

    /**
     * Receives the dirty flag that was read before a rebuild. When it was false the flag is forced
     * back to false, so filling display-only entries does not make an unedited bill look changed.
     * When it was true nothing is done and the bill stays dirty.
     */
    private void setDataChanged(boolean value) {
        if (!value) {
            this.getModel().setDataChanged(value);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String propName = args.getProperty().getName();
        switch (propName) {
            // 资产类型变化时设置默认资产种类，组织或标的变化时清空分录
            case "assettype":
                setDefaultVariety();
                break;
            case "org":
            case "asset":
                // The listed trades were chosen by org and currency pair, so after either changes
                // they may no longer match and are all dropped.
                this.getModel().deleteEntryData("entrys");
                break;
            default:
                break;
        }
    }

    /**
     * addTrade() either cancels the operation with a tip or opens the trade selection list; the
     * result arrives later in closedCallBack().
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        if (StringUtils.equals("addtrade", formOperate.getOperateKey())) {
            addTrade(args);
        }
    }

    /**
     * Org is checked before asset, so at most one tip is shown. The list's form id is the asset
     * type value itself. Only the forex branch builds a filter; for any other asset type the
     * filter passed on stays null.
     */
    private void addTrade(BeforeDoOperationEventArgs args) {
        String assetType = (String) this.getModel().getValue("assettype");
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (EmptyUtil.isEmpty(org)) {
            args.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请先指定交易主体。","OptionComEditPlugin_6", "tmc-tm-formplugin", new Object[0]));
        } else {
            String asset = (String) this.getModel().getValue("asset");
            if (EmptyUtil.isEmpty(asset)) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请先选择标的。","OptionComEditPlugin_7", "tmc-tm-formplugin", new Object[0]));
            } else {
                // 点击新增按钮 设置交易号带出查询交易号条件:
                QFilter orgFilter = new QFilter("org.id", "=", org.getPkValue());
                // 非组合任务单 AND 提交 AND 允许构建组合
                QFilter commonFilter1 = new QFilter("composeno", "=", " ")
                        .and(new QFilter("billstatus", "=", TcBillStatusEnum.SUBMIT.getValue()))
                        .and(new QFilter("composeaudit", "=", "1")).and(orgFilter);
                // 非组合任务单 AND（审批通过 OR 存续）
                QFilter commonFilter2 = new QFilter("composeno", "=", " ")
                        .and(new QFilter("billstatus", "in", new String[]{TcBillStatusEnum.AUDIT.getValue(), TcBillStatusEnum.SURVIVAL.getValue()}))
                        .and(orgFilter);
                QFilter filter = null;
                // 如果选中的条目为外汇类型
                if (OptionComAssetTypeEnum.forex.getValue().equals(assetType)) {
                    QFilter currencyFilter = new QFilter("pair", "=", asset);
                    // With asset "USD/CNY" this selects trades of the current org with pair
                    // "USD/CNY" and either status SUBMIT with composeaudit 1, or status AUDIT or
                    // SURVIVAL.
                    filter = commonFilter1.and(currencyFilter).or(commonFilter2.and(currencyFilter));
                    // Trades whose source starts with combreqnote_ are excluded from the
                    // selectable list.
                    filter.and("source", "not like", "combreqnote_%");
                }
                // The callback id is "tradenum" plus the asset type; closedCallBack() compares
                // against the same concatenation to recognise the returned trades.
                showForm(assetType, true, filter, "tradenum" +assetType);
            }
        }
    }

    /**
     * No asset type means no list can be chosen, so a tip is shown first. For the asset button
     * with forex, the list holds only enabled currencies, and closedCallBack() expects exactly two
     * of them to be picked.
     */
    @Override
    public void click(EventObject e) {
        String assetType = (String) this.getModel().getValue("assettype");
        if (EmptyUtil.isEmpty(assetType)) {
            this.getView().showTipNotification(TeBizResource.notSelectAssetType());
            return;
        }
        // 如果选中的是标的
        if (((FieldEdit) e.getSource()).getKey().equals("asset")) {
            // 如果选中的条目为外汇类型
            if (OptionComAssetTypeEnum.forex.getValue().equals(assetType)) {
                QFilter qFilter = new QFilter("enable", "=", "1");
                showForm("bd_currency_tc", true, qFilter, "asset" +assetType);
            }
        }
    }

    /**
     * 弹出页面
     *
     */
    private void showForm(String formId, boolean isMultiSelect, QFilter filter, String backFlag) {
        // The close callback carries backFlag as its action id, which is how closedCallBack()
        // tells the asset list from the trade list. The billFormId and isOptionCombTrade custom
        // parameters are passed along to the opened list.
        ListShowParameter showParameter = ShowFormHelper.createShowListForm(formId, isMultiSelect);
        showParameter.setCloseCallBack(new CloseCallBack(this, backFlag));
        showParameter.setShowTitle(false);
        showParameter.getListFilterParameter().setFilter(filter);
        showParameter.setCustomParam("billFormId", formId);
        // 交易号 begin
        showParameter.setCustomParam("isOptionCombTrade", "true");
        String asset = (String) this.getModel().getValue("asset");
        // For the trade list, trades already in the entry are preselected, but only those that
        // still meet the combination rules. Each one is re-read rather than trusted from the row.
        if (backFlag.startsWith("tradenum")) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entrys");
            if (EmptyUtil.isNoEmpty(entryEntity)) {
                List<Object> pkIds = new ArrayList<>(entryEntity.getRowCount());
                List<String> invalidTradeNo = new ArrayList<>(entryEntity.size());
                for (DynamicObject entry : entryEntity) {
                    if (EmptyUtil.isEmpty(entry.getDynamicObject("tradeno"))) {
                        continue;
                    } else {
                        // The entity id comes from backFlag with the "tradenum" prefix and any
                        // "_l" removed, so "tradenumX_l" queries entity "X".
                        DynamicObject trade = QueryServiceHelper.queryOne(backFlag.replace("tradenum", "").replace("_l",""), "id,pair,billno,billstatus,composeaudit,composeno", new QFilter[]{new QFilter("id", "=", entry.getDynamicObject("tradeno").getPkValue())});
                        String billstatus = trade.getString("billstatus");
                        Boolean composeaudit = trade.getBoolean("composeaudit");
                        String composeno = trade.getString("composeno");
                        // Status "C" or "D" is always accepted, "B" only when composeaudit is
                        // true, and any other status is rejected.
                        boolean validStatus = "C,D".contains(billstatus) || ("B".equals(billstatus) && composeaudit);
                        // A trade also has to be outside any combination and carry the same pair
                        // as the current asset. Otherwise it is not preselected and its bill
                        // number is collected for the warning.
                        if (validStatus && EmptyUtil.isEmpty(composeno)
                                && asset.equals(trade.getString("pair"))) {
                            pkIds.add(entry.getDynamicObject("tradeno").getPkValue());
                        } else {
                            invalidTradeNo.add(trade.getString("billno"));
                        }
                    }
                }
                // The warning joins the rejected bill numbers with commas, for example "T1,T2",
                // and the list still opens without those rows.
                if (!invalidTradeNo.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("交易号：{0}已不满足构建组合的条件。","OptionComEditPlugin_8", "tmc-tm-formplugin", new Object[]{String.join(",", invalidTradeNo)}));
                }
                showParameter.setSelectedRows(pkIds.toArray());
            }
        }
        // 交易号 end
        // 标的 begin
        if (backFlag.startsWith("asset") && EmptyUtil.isNoEmpty(asset)) {
            String[] assets = asset.split("/");
            DynamicObject leftCur = BusinessDataServiceHelper.loadSingleFromCache("bd_currency", "id,number", new QFilter[]{new QFilter("number", "=", assets[0])});
            DynamicObject rightCur = BusinessDataServiceHelper.loadSingleFromCache("bd_currency", "id,number", new QFilter[]{new QFilter("number", "=", assets[1])});
            showParameter.setSelectedRows(new Object[]{leftCur.getPkValue(), rightCur.getPkValue()});
        }
        // 标的 end
        this.getView().showForm(showParameter);
    }

    /**
     * An empty return, as when the list is closed without choosing, changes nothing. A currency
     * selection sets the asset only when exactly two rows come back. A trade selection replaces
     * the entry rows.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        ListSelectedRowCollection data = (ListSelectedRowCollection) event.getReturnData();
        if (EmptyUtil.isEmpty(data)) {
            return;
        }
        // 标的 begin
        if (("asset" +OptionComAssetTypeEnum.forex.getValue()).equals(event.getActionId()) && data.size() == 2) {
            String basecurrency = data.get(0).getNumber();
            String termcurrency = data.get(1).getNumber();
            getModel().setValue("asset", basecurrency + "/" + termcurrency);
        }
        // 标的 end
        // 交易号 begin
        if (("tradenum" +OptionComAssetTypeEnum.forex.getValue()).equals(event.getActionId())) {
            callBackHandle(data, OptionComAssetTypeEnum.forex.getValue());
        }
        // 交易号 end
    }

    /**
     * A finished combination bill opens in view mode, whatever status was requested.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 如果组合交易单据的状态是已终结状态。则交易单据就是不可修改，可查看。
        String billstatus = this.getModel().getDataEntity().getString("billstatus");
        if (TcBillStatusEnum.FINISH.getValue().equals(billstatus)) {
            this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
        }
    }

    /**
     * The submit case has no break, so a successful submit clears the dirty flag and then also
     * falls into the refresh done for audit and unaudit.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        OperationResult opResult = args.getOperationResult();
        switch (opKey) {
            case "submit":
                if (opResult != null && opResult.isSuccess()) {
                    this.getModel().setDataChanged(false);
                }
            case "audit":
            case "unaudit":
                if (opResult != null && opResult.isSuccess()) {
                    this.getView().invokeOperation("refresh");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds one row map per selected trade from queryEntryData(). The first trade's exercise date
     * is the reference, and if any later trade's date differs by a nonzero number of days an error
     * is shown. The method then returns before the old rows are deleted, so the entry stays as it
     * was.
     */
    private void callBackHandle(ListSelectedRowCollection selectData, String assetType) {
        List<Map<String, Object>> rowlist = new ArrayList<>(10);
        Date firstDate = null;
        for (int i = 0; i < selectData.size(); i++) {
            Map<String, Object> map = new HashMap<>(16);
            Object tradeNo = selectData.get(i).getPrimaryKeyValue();
            map.put("tradeno", tradeNo);
            map.put("tradenum", selectData.get(i).getBillNo());
            Map<String, Object> queryEntryData = queryEntryData(tradeNo, assetType);
            map.put("protecttype", queryEntryData.get("protecttype")); //向下全额/向上全向值
            map.put("optiontype", queryEntryData.get("optiontype")); //买入/卖出看涨/卖出看跌
            map.put("premium", queryEntryData.get("premium")); //期权费数额
            map.put("strikeprice", queryEntryData.get("strikeprice"));  //执行价格
            map.put("baseamount", queryEntryData.get("baseamount"));  //外币金额    辅助币金额
            map.put("basecurrency", queryEntryData.get("basecurrency")); //外币币种 辅助汇率币种
            map.put("sellcurrency", queryEntryData.get("sellcurrency"));  //卖出货币
            map.put("buycurrency", queryEntryData.get("buycurrency"));  //买入货币
            map.put("sellamount", queryEntryData.get("sellamount"));  //卖出货币金额
            map.put("buyamount", queryEntryData.get("buyamount"));  //买入货币金额
            map.put("premiumcurrency", queryEntryData.get("premiumcurrency")); //期权费币种
            // 所选交易号对应的行权日期是否一致
            Date exedate = (Date) queryEntryData.get("exedate");
            if (EmptyUtil.isEmpty(firstDate)) {
                firstDate = exedate;
            }
            int diffDays = TcDateUtils.getDiffDays(firstDate, exedate);
            if (diffDays != 0) {
                this.getView().showErrorNotification(TeBizResource.noOptionStruct());
                return;
            }
            rowlist.add(map);
        }
        // 每次新增都将原分录的数据清除掉
        getModel().deleteEntryData("entrys");
        if (EmptyUtil.isNoEmpty(rowlist)) {
            // The rows are filled without property change events, so propertyChanged() does not
            // run for the filled fields.
            TmcViewInputHelper.batchFillWithoutPropChg(this.getModel(), this.getView(), "entrys", rowlist, false);
        }
    }

    /**
     * Only the forex type is handled; any other type gets an empty map, so callers write null into
     * every field. The names cross over: the trade's optiontype becomes protecttype and its
     * tradetype becomes optiontype. Currencies are read as ids. afterBindData() uses the same
     * mapping to refresh existing rows.
     */
    private Map<String, Object> queryEntryData(Object pkValue, String entryKey) {
        Map<String, Object> map = new HashMap<>(16);
        if (OptionComAssetTypeEnum.forex.getValue().equals(entryKey)) {
            DynamicObject forex = QueryServiceHelper.queryOne("tm_forex_options", "tradetype,optiontype,premium,exchangerate,premiumcurrency,amount,currency, buy_currency,buy_amount,sell_currency,sell_amount,adjexpiredate", new QFilter[]{new QFilter("id", "=", pkValue)});
            map.put("protecttype", forex.get("optiontype")); //向下全额/向上全向值
            map.put("optiontype", forex.get("tradetype")); //买入/卖出看涨/卖出看跌
            map.put("premium", forex.getBigDecimal("premium")); //期权费数额
            map.put("strikeprice", forex.get("exchangerate")); //执行价格
            map.put("basecurrency", forex.getLong("currency")); //外币币种
            map.put("baseamount", forex.getBigDecimal("amount")); //外币金额
            map.put("sellcurrency", forex.getLong("sell_currency")); //卖出货币
            map.put("sellamount", forex.getBigDecimal("sell_amount")); //卖出货币金额
            map.put("buycurrency", forex.getLong("buy_currency")); //买入货币
            map.put("buyamount", forex.getBigDecimal("buy_amount")); //买入货币金额
            map.put("premiumcurrency", forex.getLong("premiumcurrency")); //期权费币种
            map.put("exedate", forex.getDate("adjexpiredate")); //行权日期
        }
        return map;
    }

    /**
     * 获取分录中所有选择的交易单
     */
    private List<Long> getTradeIds() {
        DynamicObjectCollection billEntrys = this.getModel().getEntryEntity("entrys");
        return billEntrys.stream().filter(v -> (v.getDynamicObject("tradeno")) != null)
                .map(v -> v.getDynamicObject("tradeno").getLong("id"))
                .collect(Collectors.toList());
    }

    /**
     * Saves the dirty flag, clears and refills entry_floatpl inside beginInit/endInit, restores
     * the flag and redraws the grid. buildPlInfo() and buildCashFlow() follow the same order.
     */
    private void buildFloatPlInfo() {
        boolean isDataChange = this.getModel().getDataChanged();
        List<Long> tradeIds = getTradeIds();

        this.getModel().beginInit();
        // Deleting entry rows records removed items on the bill. When none were recorded before,
        // the state is reset to false, so clearing a display-only entry does not look like a user
        // deletion.
        boolean removedItemFlag = this.getModel().getDataEntity().getDataEntityState().getRemovedItems();

        this.getModel().deleteEntryData("entry_floatpl");

        if (!removedItemFlag) {
            this.getModel().getDataEntity().getDataEntityState().setRemovedItems(Boolean.FALSE);
        }
        if (!EmptyUtil.isEmpty(tradeIds)) {
            List<Map<String, Object>> floatplamtList = getFloatPlMaps(tradeIds);
            if (EmptyUtil.isNoEmpty(floatplamtList)) {
                TmcViewInputHelper.batchFillWithoutPropChg(this.getModel(), this.getView(), "entry_floatpl", floatplamtList, false);
            }
        }
        getModel().endInit();
        setDataChanged(isDataChange);
        this.getView().updateView("entry_floatpl");
    }

    /**
     * Returns one row per tbo_plinfo bill whose tradebill is in the list, taking date and amounts
     * from its maxhistoryplinfo record. When the P&L currency equals the local currency the
     * original amount is reused as the local amount: plcurrency 7 and localcurrency 7 give
     * floatpllocalamt equal to floatplamt. Otherwise the stored local amount is used.
     */
    private List<Map<String, Object>> getFloatPlMaps(List<Long> tradeIds) {
        QFilter qFilter = new QFilter("tradebill", "in", tradeIds);
        DynamicObjectCollection floatPls = (DynamicObjectCollection) QueryServiceHelper.query("tbo_plinfo", "id,billno, tradebill.number,localcurrency, plcurrency, maxhistoryplinfo.updatedate, maxhistoryplinfo.floatplamt, maxhistoryplinfo.floatpllocalamt", new QFilter[]{qFilter});
        if (floatPls == null) {
            return null;
        }
        List<Map<String, Object>> floatplamtList = new ArrayList<>(floatPls.size());

        for (int i = 0; i < floatPls.size(); i++) {
            DynamicObject floatPl = (DynamicObject) floatPls.get(i);
            Long plcurrencyId = floatPl.getLong("plcurrency");
            Object localcurrencyId = floatPl.getLong("localcurrency");
            Map<String, Object> floatPlMap = new HashMap<>(16);
            floatPlMap.put("ftradebill", floatPl.getString("tradebill.number"));
            floatPlMap.put("fplinfobillno", floatPl.getString("billno"));
            floatPlMap.put("fplinfoid", floatPl.getLong("id"));
            floatPlMap.put("fplupdatedate", floatPl.getDate("maxhistoryplinfo.updatedate"));
            floatPlMap.put("fplcurrency", plcurrencyId);
            floatPlMap.put("floatplamt", floatPl.getBigDecimal("maxhistoryplinfo.floatplamt"));
            if (plcurrencyId != null && plcurrencyId.equals(localcurrencyId)) {
                floatPlMap.put("floatpllocalamt", floatPlMap.get("floatplamt"));
            } else {
                floatPlMap.put("floatpllocalamt", floatPl.getBigDecimal("maxhistoryplinfo.floatpllocalamt"));
            }
            floatPlMap.put("flocalcur", localcurrencyId);
            floatplamtList.add(floatPlMap);
        }
        return floatplamtList;
    }

    private void buildPlInfo() {
        boolean isDataChange = this.getModel().getDataChanged();
        List<Long> tradeIds = getTradeIds();

        this.getModel().beginInit();
        boolean removedItemFlag = this.getModel().getDataEntity().getDataEntityState().getRemovedItems();

        this.getModel().deleteEntryData("entry_pl");

        if (!removedItemFlag) {
            this.getModel().getDataEntity().getDataEntityState().setRemovedItems(Boolean.FALSE);
        }
        if (!EmptyUtil.isEmpty(tradeIds)) {
            List<Map<String, Object>> plamtList = getPlMaps(tradeIds);
            if (EmptyUtil.isNoEmpty(plamtList)) {
                TmcViewInputHelper.batchFillWithoutPropChg(this.getModel(), this.getView(), "entry_pl", plamtList, false);
            }
        }
        getModel().endInit();
        setDataChanged(isDataChange);
        this.getView().updateView("entry_pl");
    }

    /**
     * Selecting fields of the plinfo entries yields one result row per entry line, and the
     * entrys.id filter keeps only bills that have lines. A plinfo bill with three entry lines
     * therefore gives three rows sharing one plinfobillno.
     */
    private List<Map<String, Object>> getPlMaps(List<Long> tradeIds) {
        QFilter qFilter = new QFilter("tradebill", "in", tradeIds);
        DynamicObjectCollection pls = (DynamicObjectCollection) QueryServiceHelper.query("tbo_plinfo", "id,billno,entrys.bizbillplcurrency, localcurrency, entrys.bizdate,entrys.settledate,entrys.biztype, entrys.plamt,entrys.pllocalamt, tradebill.number", new QFilter[]{qFilter.and(new QFilter("entrys.id", "!=", 0L))});
        if (pls == null) {
            return null;
        }
        List<Map<String, Object>> plamtList = new ArrayList<>(pls.size());
        for (DynamicObject pl : pls) {
            Long plcurrencyId = pl.getLong("entrys.bizbillplcurrency");
            Object localcurrencyId = pl.getLong("localcurrency");
            Map<String, Object> plamtEntryMap = new HashMap<>(16);
            plamtEntryMap.put("pltradebill", pl.getString("tradebill.number"));
            plamtEntryMap.put("plinfobillno", pl.getString("billno"));
            plamtEntryMap.put("plinfoid", pl.getLong("id"));
            plamtEntryMap.put("plcurrency", plcurrencyId);
            plamtEntryMap.put("biztype", pl.getString("entrys.biztype"));
            plamtEntryMap.put("opreatdate", pl.getDate("entrys.bizdate"));
            plamtEntryMap.put("settledate", pl.getDate("entrys.settledate"));
            plamtEntryMap.put("plamt", pl.getBigDecimal("entrys.plamt"));
            // This uses the same rule as the floating P&L rows: when the currencies match, plamt
            // is copied as the local amount.
            plamtEntryMap.put("pllocalamt", plcurrencyId.equals(localcurrencyId) ? pl.getBigDecimal("entrys.plamt") : pl.getBigDecimal("entrys.pllocalamt"));
            plamtEntryMap.put("pllocalcur", localcurrencyId);
            plamtList.add(plamtEntryMap);
        }
        return plamtList;
    }


    /**
     * Same save, clear, fill and restore order as buildFloatPlInfo(), here for the cashflow entry.
     */
    private void buildCashFlow() {
        boolean isDataChange = this.getModel().getDataChanged();
        List<Long> tradeIds = getTradeIds();

        this.getModel().beginInit();
        boolean removedItemFlag = this.getModel().getDataEntity().getDataEntityState().getRemovedItems();
        this.getModel().deleteEntryData("cashflow");
        if (!removedItemFlag) {
            this.getModel().getDataEntity().getDataEntityState().setRemovedItems(Boolean.FALSE);
        }
        if (!EmptyUtil.isEmpty(tradeIds)) {
            List<Map<String, Object>> rowList = getCashFlowMaps(tradeIds);
            if (EmptyUtil.isNoEmpty(rowList)) {
                TmcViewInputHelper.batchFillWithoutPropChg(this.getModel(), this.getView(), "cashflow", rowList, false);
            }
        }
        getModel().endInit();
        setDataChanged(isDataChange);
        this.getView().updateView("cashflow");
    }

    /**
     * Reads tm_cashflow rows whose billid is one of the trade ids, ordered by billnumber. The data
     * set is closed in finally, so it is released even when reading a row throws. The method
     * returns an empty list, not null, when there is nothing to show.
     */
    private List<Map<String, Object>> getCashFlowMaps(List<Long> tradeIds) {
        QFilter filter = new QFilter("billid", "in", tradeIds.toArray());
        DataSet cfDS = QueryServiceHelper.queryDataSet("comboptiontrade-case-dataset","tm_cashflow", "cftype,cfpayamount,cfcurrency,cfpaydate,cfishis,billnumber", new QFilter[]{filter}, "billnumber,billno asc");
        List<Map<String, Object>> rowList = new ArrayList<>(10);
        if (cfDS != null) {
            try {
                for (Row row : cfDS) {
                    Map<String, Object> map = new HashMap<>(16);
                    map.put("cftype", row.getString("cftype"));
                    map.put("cfpayamount", row.getBigDecimal("cfpayamount"));
                    map.put("cfcurrency", row.getLong("cfcurrency"));
                    map.put("cfpaydate", row.getDate("cfpaydate"));
                    map.put("cfbillno", row.getString("billnumber"));
                    map.put("cfishis", row.getBoolean("cfishis"));
                    rowList.add(map);
                }
            } finally {
                cfDS.close();
            }
        }
        return rowList;
    }

    /**
     * A trade link opens the trade bill in a new main tab in view mode, using the asset type with
     * "_l" removed as its form id. A row whose trade reference is empty only gets a tip.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        String fieldName = event.getFieldName();
        // 交易单分录交易号超链接
        if ("tradenum".equals(fieldName)) {
            String assettype = this.getModel().getValue("assettype").toString().replace("_l","");
            int rowIndex = event.getRowIndex();
            DynamicObject rowData = (DynamicObject) this.getModel().getEntryEntity("entrys").get(rowIndex);
            if (EmptyUtil.isEmpty(rowData.getDynamicObject("tradeno"))) {
                getView().showTipNotification(ResManager.loadKDString("数据不存在。","OptionComEditPlugin_10", "tmc-tm-formplugin", new Object[0]));
                return;
            }
            BillShowParameter param = new BillShowParameter();
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            param.setFormId(assettype);
            param.setStatus(OperationStatus.VIEW);
            param.setPkId(rowData.getDynamicObject("tradeno").getPkValue());
            this.getView().showForm(param);
        }
        // 浮动盈亏分录pl单据编号超链接； 期权费分摊分录plinfo单据编号超链接
        if ("fplinfobillno".equals(fieldName) || "plinfobillno".equals(fieldName)) {
            int rowIndex = event.getRowIndex();
            // Each grid keeps the plinfo id in its own column: fplinfobillno reads fplinfoid and
            // plinfobillno reads plinfoid, and both open tbo_plinfo.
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

    /**
     * A new bill gets its variety from whatever asset type it starts with.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setDefaultVariety();
    }

    /**
     * A copy drops the trade rows and the request number, so it is tied to neither. It re-enables
     * the controls that afterBindData() locks for bills that carry a request number.
     */
    @Override
    public void afterCopyData(EventObject e) {
        this.getModel().deleteEntryData("entrys");
        this.getModel().setValue("reqno", null);
        this.getView().setEnable(true, new String[]{"addtrade", "deleteentry", "asset"});
    }

    /**
     * Refreshes each trade row's display fields from the current trade data and flags rows whose
     * trade reference is empty. The tip differs for bills with a request number, which are to be
     * deleted and pushed again. It then locks pushed bills, builds the current tab and clears the
     * dirty flag.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObjectCollection entrys = this.getModel().getDataEntity().getDynamicObjectCollection("entrys");
        String assetType = this.getModel().getDataEntity().getString("assettype");
        String reqno = (String) this.getModel().getValue("reqno");

        if (EmptyUtil.isNoEmpty(entrys)) {
            boolean isDeleted = false;
            for (int i = 0; i < entrys.getRowCount(); i++) {
                DynamicObject tradeNo = entrys.get(i).getDynamicObject("tradeno");
                if (EmptyUtil.isEmpty(tradeNo)) {
                    isDeleted = true;
                } else {
                    Object tradeNoId = entrys.get(i).getDynamicObject("tradeno").getPkValue();
                    Map<String, Object> queryEntryData = queryEntryData(tradeNoId, assetType);
                    this.getModel().setValue("protecttype", queryEntryData.get("protecttype"), i);
                    this.getModel().setValue("optiontype", queryEntryData.get("optiontype"), i);
                    this.getModel().setValue("premium", queryEntryData.get("premium"), i);
                    this.getModel().setValue("strikeprice", queryEntryData.get("strikeprice"), i);
                    this.getModel().setValue("basecurrency", queryEntryData.get("basecurrency"), i);
                    this.getModel().setValue("baseamount", queryEntryData.get("baseamount"), i);
                    this.getModel().setValue("sellcurrency", queryEntryData.get("sellcurrency"), i);
                    this.getModel().setValue("buycurrency", queryEntryData.get("buycurrency"), i);
                    this.getModel().setValue("sellamount", queryEntryData.get("sellamount"), i);
                    this.getModel().setValue("buyamount", queryEntryData.get("buyamount"), i);
                    this.getModel().setValue("premiumcurrency", queryEntryData.get("premiumcurrency"), i);
                }
            }
            if (isDeleted) {
                if (EmptyUtil.isEmpty(reqno)) {
                    this.getView().showTipNotification(ResManager.loadKDString("组合定义中的部分交易单已经被删除，请检查组合。","OptionComEditPlugin_9", "tmc-tm-formplugin", new Object[0]));
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("部分交易单已被删除，请删除本单据后重新下推。","OptionComEditPlugin_11", "tmc-tm-formplugin", new Object[0]));
                }
            }
        }
        if (EmptyUtil.isNoEmpty(reqno)) {
            // A bill that carries a request number cannot change its trades, org or asset.
            this.getView().setEnable(false, new String[]{"addtrade", "deleteentry", "org", "asset"});
        }
        Tab tabap = this.getView().getControl("tabap");
        // This builds the current tab's entries on load, so a bill opened on a derived tab shows
        // its rows without a tab switch.
        buildTab(tabap.getCurrentTab());
        // The setValue calls above mark the model changed, so the flag is cleared so that merely
        // opening the bill does not count as an edit.
        setDataChanged(false);
    }

    /**
     * Maps the forex and rate asset types to their variety names. An empty type returns early, and
     * any other value leaves variety as it is.
     */
    private void setDefaultVariety() {
        String assettype = (String) this.getModel().getValue("assettype");
        if (EmptyUtil.isEmpty(assettype)) {
            return;
        }
        if (OptionComAssetTypeEnum.forex.getValue().equals(assettype)) {
            this.getModel().setValue("variety", OptionComAssetTypeEnum.forex.getName());
        } else if(OptionComAssetTypeEnum.rate.getValue().equals(assettype)){
            this.getModel().setValue("variety", OptionComAssetTypeEnum.rate.getName());
        }
    }
}
