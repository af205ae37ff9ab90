/*
 * Drives the list of profit-and-loss records (tbo_plinfo). It sends each opened record to a form
 * picked by its trade type, and opens the underlying trade bill from its number link. It also
 * narrows the trade-type filter and F7 choices by the menu's productType parameter and presets the
 * organization filter. The calculate operation runs in two passes: beforeDoOperation cancels the
 * first call and asks for a date, then closedCallBack checks the date and invokes calculate again
 * with after_select_date set, so the second pass goes through. afterDoOperation reports skipped
 * bills and refreshes the list, and HistoryLinkDataProvider blanks the history link on rows whose
 * trade is finished or fully settled.
 */
package kd.tmc.tbo.formplugin.pnl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.enums.ProductTypeMenuParamEnum;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tbo.common.model.OpConfirmDialogInfo;

public class PlInfoList extends AbstractListPlugin implements BeforeFilterF7SelectListener {
    private static final Log logger = LogFactory.getLog(PlInfoList.class);
    private static final String[] PRODUCTS = {"01FOREXSPOT", "02FOREXFORWARD", "03FOREXSWAPS", "04FOREXOPTION", "01FORWRATEAGREE", "02SWAP", "01STRUCTDEPOSIT"};

    @Override
    public void registerListener(EventObject e) {
        // Registering on the filter container is what makes beforeF7Select run for F7 fields in
        // the list filter; without it the productType restriction below never applies.
        super.registerListener(e);
        FilterContainer filterContainer = this.getView().getControl("filtercontainerap");
        filterContainer.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        // A null pkId means no existing record is being opened, so the form id and caption are
        // left as the platform set them.
        Object billId = e.getParameter().getPkId();
        if (billId != null) {
            // Only tradetype is read, because the target form depends on nothing else.
            DynamicObject bill = QueryServiceHelper.queryOne("tbo_plinfo", "tradetype", new QFilter("id", "=", billId).toArray());
            String tradeType = bill.getString("tradetype");
            // Spot, forward and swaps share one form. A trade type matching none of the branches
            // keeps the default form id but still gets the caption below.
            if (ProductTypeEnum.FOREXSPOT.getId().equals(tradeType) || ProductTypeEnum.FOREXFORWARD.getId().equals(tradeType) || ProductTypeEnum.FOREXSWAPS.getId().equals(tradeType)) {
                e.getParameter().setFormId("tbo_plinfo_forexfwd_l");
            } else if (ProductTypeEnum.FOREXOPTION.getId().equals(tradeType)) {
                e.getParameter().setFormId("tbo_plinfo_forexoption_l");
            } else if (ProductTypeEnum.STRUCTDEPOSIT.getId().equals(tradeType)) {
                e.getParameter().setFormId("tbo_pl_structdeposit_l");
            } else if (ProductTypeEnum.FORWRATEAGREE.getId().equals(tradeType)) {
                e.getParameter().setFormId("tbo_plinfo_forwrateag_l");
            } else if (ProductTypeEnum.SWAP.getId().equals(tradeType)) {
                e.getParameter().setFormId("tbo_plinfo_swap_l");
            }
            e.getParameter().setCaption(ResManager.loadKDString("损益信息","PlInfoList_0", "tmc-tm-formplugin", new Object[0]));
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        // 点击交易单号链接，跳转对应交易
        if ("tradebill_number".equals(fieldName)) {
            // Cancelling stops the default link action, so only the trade bill form set up here
            // opens.
            args.setCancel(true);
            BillListHyperLinkClickEvent e = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
            ListSelectedRow currentRow = e.getCurrentRow();
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.VIEW);
            // The row holds only a reference to the trade bill; its protecttype is read next to
            // find which bill form is configured for that trade type.
            DynamicObject cur = TmcDataServiceHelper.loadSingle("tbo_plinfo", "tradebill", new QFilter("id", "=", currentRow.getPrimaryKeyValue()).toArray());
            DynamicObject tradeBill = cur.getDynamicObject("tradebill");
            showParameter.setPkId(tradeBill.getPkValue());
            //获取当前交易类型并设置成过滤条件，查询该交易类型是关联到了哪个单据上
            Long protectTypeId = tradeBill.getDynamicObject("protecttype").getLong("id");
            QFilter filter = new QFilter("tradetype.id", "=", protectTypeId);
            // Trade-set entries are read from cache and filtered by that trade type. Each entry
            // whose bill number does not end in "_l" sets the form id, so a later match overwrites
            // an earlier one, and with no match the form id stays unset.
            Map<Object, DynamicObject> setColl = TmcDataServiceHelper.loadFromCache("tbd_tradeset", filter.toArray());
            setColl.forEach((key, tradeSet) -> {
                if (EmptyUtil.isNoEmpty(tradeSet) && !(tradeSet.getDynamicObject("bill").getString("number").endsWith("_l"))) {
                    showParameter.setFormId(tradeSet.getDynamicObject("bill").getString("number"));
                }
            });
            this.getView().showForm(showParameter);
        }
    }

    //根据交易类型过滤参数，过滤不同的单据
    @Override
    public void filterContainerInit(FilterContainerInitArgs args){
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        for (FilterColumn filterColumn : commonFilterColumns) {
            if (filterColumn.getFieldName().equals("tradetype.name")) {
                //下拉只提供外汇、利率（不含利率上下限）及结构性存款的交易类型
                if(EmptyUtil.isEmpty(this.getView().getPageCache().get("inittype"))){
                    // The filter is built step by step, so it reads ((forex subtree OR (rate
                    // subtree AND not the rate-bound node)) OR structured deposit) AND isbiznode =
                    // 1; the last AND applies to every branch.
                    QFilter filter = new QFilter("longnumber", "like", "TRADE.01FOREX%");
                    filter = filter.or(new QFilter("longnumber", "like", "TRADE.03RATE%").and(new QFilter("longnumber", "!=", "TRADE.03RATE.03RATEBOUND")));
                    filter = filter.or(new QFilter("longnumber", "=", "TRADE.05STRUCT.01STRUCTDEPOSIT"));
                    filter = filter.and(new QFilter("isbiznode","=",'1'));
                    DynamicObject[] protectTypes = TmcDataServiceHelper.load("tbd_tradetype", "id,name", new QFilter[]{filter});
                    //动态设置多选下拉框
                    CommonBaseDataFilterColumn temp = (CommonBaseDataFilterColumn)filterColumn;
                    List<ComboItem> items = temp.getComboItems();
                    // Clearing the designed items first means the dropdown holds only the queried
                    // trade types, each keyed by its id as a string.
                    items.clear();
                    for (DynamicObject protectType : protectTypes) {
                        items.add(new ComboItem(new LocaleString(protectType.getString("name")), protectType.getString("id")));
                    }
                    if(this.getView().getFormShowParameter().getCustomParams().containsKey("productType")) {
                        String productType = (String) this.getView().getFormShowParameter().getCustomParams().get("productType");
                        // These are separate ifs, not else-ifs. A productType that matches none of
                        // them leaves no default. For example, RATE defaults to forward rate
                        // agreement plus swap, and FOREX to the four forex types.
                        if (ProductTypeMenuParamEnum.STRUCT.getValue().equals(productType)) {
                            temp.setDefaultValue(ProductTypeEnum.STRUCTDEPOSIT.getId());
                        } if (ProductTypeMenuParamEnum.RATE.getValue().equals(productType)) {
                            temp.setDefaultValues(Arrays.asList(new Object[]{ProductTypeEnum.FORWRATEAGREE.getId(),ProductTypeEnum.SWAP.getId()}));
                        } if (ProductTypeMenuParamEnum.FOREX.getValue().equals(productType)) {
                            temp.setDefaultValues(Arrays.asList(new Object[]{ProductTypeEnum.FOREXSPOT.getId(), ProductTypeEnum.FOREXFORWARD.getId(), ProductTypeEnum.FOREXSWAPS.getId(), ProductTypeEnum.FOREXOPTION.getId()}));
                        }
                    }
                    // Only the combo items are cached, not the default values chosen above.
                    this.getView().getPageCache().put("inittype", SerializationUtils.toJsonString(items));
                }else{
                    String inittype = this.getView().getPageCache().get("inittype");
                    // Later inits restore the items from the same JSON written on the first pass,
                    // so the dropdown content stays the same across re-inits.
                    List<ComboItem> data = SerializationUtils.fromJsonStringToList(inittype, ComboItem.class);
                    CommonBaseDataFilterColumn temp = (CommonBaseDataFilterColumn)filterColumn;
                    temp.getComboItems().clear();
                    temp.getComboItems().addAll(data);
                }
            }
            // 交易组织筛选栏默认值处理
            if (filterColumn.getFieldName().equals("org.id")) {
                // A single trade_org_id wins over trade_org_ids. The single value is wrapped in a
                // one-element array, and the list form is expected as a fastjson JSONArray.
                if (this.getView().getFormShowParameter().getCustomParams().containsKey("trade_org_id")) {
                    filterColumn.setDefaultValues(new Object[]{this.getView().getFormShowParameter().getCustomParams().get("trade_org_id")});
                }
                else if (this.getView().getFormShowParameter().getCustomParams().containsKey("trade_org_ids")) {
                    JSONArray tradeOrgIds = (JSONArray)this.getView().getFormShowParameter().getCustomParams().get("trade_org_ids");
                    filterColumn.setDefaultValues(tradeOrgIds.stream().toArray());
                }
            }
        }
    }

    // 按菜单传入的产品类型限制交易类型的F7可选范围
    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent beforeF7SelectEvent) {
        String fieldName = beforeF7SelectEvent.getFieldName();
        // The same restriction is applied whichever of the three tradetype filter fields opens the
        // F7.
        if ("tradetype.id".equals(fieldName)||"tradetype.number".equals(fieldName)||"tradetype.name".equals(fieldName)) {
            // With no productType parameter this is null, none of the checks below match, and the
            // F7 is left unrestricted.
            String productType = (String) this.getView().getFormShowParameter().getCustomParams().get("productType");
            if (ProductTypeMenuParamEnum.STRUCT.getValue().equals(productType)) {
                // Enum ids are strings, so they are parsed to Long to match the numeric id field
                // in the added filter.
                beforeF7SelectEvent.getQfilters().add(new QFilter("id", "in", Long.valueOf(ProductTypeEnum.STRUCTDEPOSIT.getId())));
            } if (ProductTypeMenuParamEnum.RATE.getValue().equals(productType)) {
                beforeF7SelectEvent.getQfilters().add(new QFilter("id","in", Arrays.asList(Long.valueOf(ProductTypeEnum.FORWRATEAGREE.getId()),Long.valueOf(ProductTypeEnum.SWAP.getId()))));
            } if (ProductTypeMenuParamEnum.FOREX.getValue().equals(productType)) {
                beforeF7SelectEvent.getQfilters().add(new QFilter("id","in", Arrays.asList(Long.valueOf(ProductTypeEnum.FOREXSPOT.getId()), Long.valueOf(ProductTypeEnum.FOREXFORWARD.getId()), Long.valueOf(ProductTypeEnum.FOREXSWAPS.getId()), Long.valueOf(ProductTypeEnum.FOREXOPTION.getId()))));
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        // 浮动损益更新时，先弹出更新日期选择并返回此日期作为参数
        if ("calculate".equals(op.getOperateKey()) && !op.getOption().containsVariable("after_select_date")) {
            args.setCancel(true);
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("tbo_select_date_dialog");
            showParameter.setCaption(ResManager.loadKDString("浮动损益更新", "PlInfoList_1", "tmc-tm-formplugin", new Object[0]));
            showParameter.setCustomParam("date_title", ResManager.loadKDString("更新日期", "PlInfoList_2", "tmc-tm-formplugin", new Object[0]));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setStatus(OperationStatus.EDIT);
            // The action id given here must match the one tested in closedCallBack, which
            // continues the operation.
            CloseCallBack closeCallBack = new CloseCallBack(this, "select_date_before_update_pl");
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Null return data means the dialog was closed without choosing a date, so calculate is
        // not run at all.
        if ("select_date_before_update_pl".equals(actionId) && closedCallBackEvent.getReturnData() != null) {
            Date date = (Date) closedCallBackEvent.getReturnData();
            //更新日期不能小于交易的交易日
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            // 获取本次选定交易的交易日最大的损益单
            DynamicObjectCollection selectPlBills = QueryServiceHelper.query("tbo_plinfo",
                // 查询字段
                "billno,tradebizdate",
                // QFilter
                new QFilter("id", "in", selectedRows.stream().map(o -> o.getPrimaryKeyValue()).collect(Collectors.toSet()))
                    .and(QFilter.isNotNull("tradebizdate")).toArray(),
                // 排序规则
                "tradebizdate desc",
                // 限制条数
                1);
            if (EmptyUtil.isNoEmpty(selectPlBills)) {
                // Only this single latest trade date is compared, since a date not earlier than it
                // is also not earlier than any other selected trade date.
                Date bizDate = selectPlBills.get(0).getDate("tradebizdate");
                logger.info("select_date_before_update_pl：交易日最大的损益单号={}，交易日={}", selectPlBills.get(0).getString("billno"), bizDate);
                // Date.compareTo includes the time of day. For example, if the latest trade date
                // is the 10th and the chosen date is the 9th, this throws and calculate is never
                // invoked.
                if (date.compareTo(bizDate) < 0) {
                    throw new KDBizException(ResManager.loadKDString("更新日期小于选定交易的交易日，请重新选择。","PlInfoList_3", "tmc-tm-formplugin", new Object[0]));
                }
            }
            // after_select_date lets the repeated calculate pass beforeDoOperation. updatedate
            // carries the chosen day as yyyy-MM-dd, so any time of day on the returned Date is
            // dropped.
            OperateOption option = OperateOption.create();
            option.setVariableValue("after_select_date", "true");
            option.setVariableValue("updatedate", DateUtils.formatString(date, "yyyy-MM-dd"));
            this.getView().invokeOperation("calculate", option);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Failed calculate runs get neither the result dialog nor the refresh.
        if ("calculate".equals(operateKey) && args.getOperationResult().isSuccess()) {
            // A non-empty message is parsed as JSON with optional already_provision_bills and
            // already_exist_bills arrays. For example,
            // {"already_provision_bills":["A"],"already_exist_bills":["B"]} gives two rows: A with
            // the provision reason, then B with the already-exists reason.
            String message = args.getOperationResult().getValidateResult().getMessage();
            if (EmptyUtil.isNoEmpty(message)) {
                // 用于表单展示不能进行本次损益计提的损益明细
                List<Map<String, String>> data = new ArrayList<>(8);
                JSONObject messageJson = JSONObject.parseObject(message);
                if (messageJson.containsKey("already_provision_bills")) {
                    List<String> billNos = (List<String>)messageJson.get("already_provision_bills");
                    String reason = ResManager.loadKDString("已操作损益计提，无法更新浮动损益。","PlInfoList_4", "tmc-tm-formplugin", new Object[0]);
                    for (String billNo : billNos) {
                        Map<String, String> rowMap = new HashMap<>(2);
                        rowMap.put("billNo", billNo);
                        rowMap.put("reason", reason);
                        data.add(rowMap);
                    }
                }
                if (messageJson.containsKey("already_exist_bills")) {
                    List<String> billNos = (List<String>)messageJson.get("already_exist_bills");
                    String reason = ResManager.loadKDString("已存在该日的浮动损益，更新跳过。","PlInfoList_5", "tmc-tm-formplugin", new Object[0]);
                    for (String billNo : billNos) {
                        Map<String, String> rowMap = new HashMap<>(2);
                        rowMap.put("billNo", billNo);
                        rowMap.put("reason", reason);
                        data.add(rowMap);
                    }
                }
                // The dialog's two column keys, billNo and reason, must match the keys put into
                // each row map above.
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("tbo_op_confirm_dialog");
                List<String[]> columns = new ArrayList<>(2);
                columns.add(new String[]{"billNo", ResManager.loadKDString("损益单号","PlInfoList_6", "tmc-tm-formplugin", new Object[0])});
                columns.add(new String[]{"reason", ResManager.loadKDString("原因","PlInfoList_7", "tmc-tm-formplugin", new Object[0])});
                OpConfirmDialogInfo dialogInfo =
                    new OpConfirmDialogInfo(ResManager.loadKDString("下列损益单已跳过处理：","PlInfoList_8", "tmc-tm-formplugin", new Object[0]), columns, data);
                // The default button list is replaced so the result dialog offers only a close
                // button.
                dialogInfo.getShowBtnList().clear();
                dialogInfo.getShowBtnList().add("btnclose");
                showParameter.setCustomParam("dialogInfo", dialogInfo);
                showParameter.setCaption(ResManager.loadKDString("处理结果","PlInfoList_9", "tmc-tm-formplugin", new Object[0]));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setStatus(OperationStatus.VIEW);
                this.getView().showForm(showParameter);
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("更新浮动损益成功！","PlInfoList_10", "tmc-tm-formplugin", new Object[0]));
            }
            // The list is refreshed in both branches so the recalculated values show.
            BillList billList = this.getControl("billlistap");
            billList.refresh();
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Swapping the provider makes every page of list data pass through HistoryLinkDataProvider
        // before display.
        args.setListDataProvider(new HistoryLinkDataProvider());
    }

    /**
     * 重写 getData 方法，如果交易已终结，则显示交易历史单据为空。
     * 如果交易是远期/掉期/期权，且剩余本金是 0 时同样不显示历史单据信息。
     */
    static class HistoryLinkDataProvider extends ListDataProvider {
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // The parent loads the requested page (start offset, limit rows); the rows are then
            // changed in place.
            DynamicObjectCollection dataList = super.getData(start, limit);
            if (dataList.isEmpty()) {
                return dataList;
            }
            for (DynamicObject data : dataList) {
                // Both rules apply only when the list actually loaded the columns involved, so
                // rows from a list without them pass through unchanged.
                if (data.containsProperty("tradebill") && data.containsProperty("maxhistoryplinfo")) {
                    String billstatus = data.getString("tradebill.billstatus");
                    // A finished trade has its link cleared and skips the remaining-amount check.
                    if (TcBillStatusEnum.FINISH.getValue().equals(billstatus)) {
                        data.set("maxhistoryplinfo", null);
                        continue;
                    }
                }
                // This rule covers forward, swaps and option, but not spot. It requires tradetype
                // to be loaded as a DynamicObject so its id can be read.
                if (data.containsProperty("bizrestamt") && data.containsProperty("maxhistoryplinfo") &&
                    data.get("tradetype") instanceof DynamicObject &&
                    (ProductTypeEnum.FOREXFORWARD.getId().equals(data.getDynamicObject("tradetype").getString("id"))
                        || ProductTypeEnum.FOREXSWAPS.getId().equals(data.getDynamicObject("tradetype").getString("id"))
                        || ProductTypeEnum.FOREXOPTION.getId().equals(data.getDynamicObject("tradetype").getString("id")))) {
                    BigDecimal bizRestAmt = data.getBigDecimal("bizrestamt");
                    // compareTo treats 0.00 and 0 as equal where equals would not. A null
                    // remaining amount leaves the link in place.
                    if (bizRestAmt != null && bizRestAmt.compareTo(BigDecimal.ZERO) == 0) {
                        data.set("maxhistoryplinfo", null);
                    }
                }
            }
            // The same collection the parent returned is handed back, now with the cleared links.
            return dataList;
        }
    }
}
