/*
 * Restricts and shapes a list of request notes. Pushes run only when exactly one row is selected,
 * and the list is filtered to the product type that matches the bound bill form. An opened bill
 * uses that same form under one shared caption. Each fetched page is regrouped so that rows
 * sharing a bill number sit together. The framework calls these handlers, and they share only the
 * list control billlistap.
 */
package kd.tmc.tm.formplugin.requestnote;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;

/**
 * 申请单列表插件
 */
public class RequestNoteList extends AbstractTmcListPlugin {

    /**
     * Acts only on push and pushandsave. An empty selection cancels without a message, and
     * anything other than exactly one selected primary key shows a tip and cancels, so a push
     * always starts from a single bill.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate formOperate = (FormOperate) args.getSource();
        String type = formOperate.getType();
        if (StringUtils.equals("pushandsave", type) || StringUtils.equals("push", type)) {
            BillList billList = (BillList) this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            if (selectedRows.isEmpty()) {
                args.setCancel(true);
            } else {
                Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
                if (primaryKeyValues.length != 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("不支持批量操作，请重新选择数据。", "RequestNoteList_1", "tmc-tm-formplugin", new Object[0]));
                    args.setCancel(true);
                }
            }
        }
    }

    /**
     * Derives the product type from the form id bound to the list and adds an equality filter on
     * producttype; for example, tm_reqnote_forward maps to the FOREXFORWARD id. Any other form id
     * leaves the type empty, so no filter is added.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> filters = e.getQFilters();
        BillList billList = (BillList) this.getView().getControl("billlistap");
        String entityName = billList.getBillFormId();
        String producttype = "";
        switch (entityName) {
            case "tm_reqnote_spot":
                producttype = ProductTypeEnum.FOREXSPOT.getId();
                break;
            case "tm_reqnote_forward":
                producttype = ProductTypeEnum.FOREXFORWARD.getId();
                break;
            case "tm_reqnote_swaps":
                producttype = ProductTypeEnum.FOREXSWAPS.getId();
                break;
            case "tm_reqnote_options":
                producttype = ProductTypeEnum.FOREXOPTION.getId();
                break;
            default:
                break;
        }
        if (EmptyUtil.isNoEmpty(producttype)) {
            // The enum id is held as a string and is parsed to a long for the filter value.
            filters.add(new QFilter("producttype", "=", Long.parseLong(producttype)));
        }
    }

    /**
     * Opens the bill with the same form id the list is bound to, while the caption always comes
     * from the tm_reqnote entity's display name, so every variant shows one title.
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        BillList billList = (BillList) this.getView().getControl("billlistap");
        String entityName = billList.getBillFormId();
        e.getParameter().setFormId(entityName);
        e.getParameter().setCaption(MetadataServiceHelper.getDataEntityType("tm_reqnote").getDisplayName().getLocaleValue());
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new BillNoGroupingDataProvider());
    }

    /**
     * Reorders each fetched page so rows with the same billno are adjacent, keeping bills in the
     * order they first appear. For example, billnos B, A, B, C give indexes B=0, A=1, C=2, and the
     * page becomes B, B, A, C. Only rows within one start/limit page are regrouped.
     */
    static class BillNoGroupingDataProvider extends ListDataProvider {
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection data = super.getData(start, limit);
            // 按首次出现的顺序获取不重复的 billno 集合
            List<String> billNos = data.stream().map(o1 -> o1.getString("billno")).distinct().collect(Collectors.toList());
            Map<String, Integer> orderMap = new HashMap<>(8);
            int seq = 0;
            for (String billNo : billNos) {
                orderMap.put(billNo, seq++);
            }
            // 排序，利用 billNo 的顺序索引进行比较
            data.sort((o1, o2) -> {
                String billNo1 = o1.getString("billno");
                String billNo2 = o2.getString("billno");
                // Equal bill numbers compare as 0; different ones compare by first-appearance
                // index, which every billno on the page has.
                if (billNo1.equals(billNo2)) {
                    return 0;
                }
                return orderMap.get(billNo1).compareTo(orderMap.get(billNo2));
            });
            return data;
        }

    }

}
