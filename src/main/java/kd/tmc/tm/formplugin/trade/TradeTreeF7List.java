/*
 * Serves as the F7 picker on the left-tree trade list. It narrows rows by custom params from the
 * caller and limits the tree to enabled nodes. On OK it returns to the parent a map from each
 * selected id to the entity name of its row. Ids are resolved against tm_trade through the
 * tbd_tradeset mapping of protecttype to bill form, then against mrm_rateopen and mrm_exrateopen,
 * where a later query overwrites an earlier value for the same id. Searching switches the bill
 * list to the tm_trade_f7 form before the parent handles the search.
 */
package kd.tmc.tm.formplugin.trade;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 交易单F7列表界面插件（左树单据列表）
 */
public class TradeTreeF7List extends TradeTreeList {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok");
    }

    /**
     * noFilterIds excludes those ids, isUnique set to true keeps only rows with portfolio 0, and
     * isCombTrade set to true limits protecttype to the filterBillType list. The combination
     * filter goes into getQFilters while the others are added as custom filters. super.setFilter
     * is not called.
     */
    public void setFilter(SetFilterEvent e) {
        FormShowParameter param = getView().getFormShowParameter();
        if (param.getCustomParams().containsKey("noFilterIds")) {
            List ids = (List) param.getCustomParam("noFilterIds");
            if ((EmptyUtil.isNoEmpty(ids)) && (ids.size() > 0)) {
                QFilter filter = new QFilter("id", "not in", ids);
                e.addCustomQFilter(filter);
            }
        }
        if (param.getCustomParams().containsKey("isUnique")) {
            // isUnique must hold a Boolean. A null value throws NullPointerException when unboxed.
            boolean isUnique = ((Boolean) param.getCustomParam("isUnique"))
                    .booleanValue();
            if (isUnique) {
                QFilter filter = new QFilter("portfolio", "=",
                        Integer.valueOf(0));
                e.addCustomQFilter(filter);
            }
        }
        if (param.getCustomParams().containsKey("isLowRisk")) {
            BillList billList = (BillList) getControl("billlistap");
            billList.getEntryEntity();
        }
        if (param.getCustomParams().containsKey("isCombTrade")) {
            boolean isCombTrade = ((Boolean) param
                    .getCustomParam("isCombTrade")).booleanValue();
            if (isCombTrade) {
                List filterBillType = (List) param
                        .getCustomParam("filterBillType");
                QFilter filter = new QFilter("protecttype.id", "in",
                        filterBillType);
                e.getQFilters().add(filter);
            }
        }
    }

    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("btnok".equals(key)) {
            okData();
        }
    }

    private void okData() {
        // The 1 = 1 filter loads every tbd_tradeset row, so each protecttype id can be mapped to
        // an entity name.
        QFilter filter = new QFilter("1", "=", Integer.valueOf(1));
        Map<Object, DynamicObject> setColl = TmcDataServiceHelper
                .loadFromCache("tbd_tradeset", filter.toArray());
        Map<Long, String> protecttype_entity = new HashMap<>(16);
        for (DynamicObject object : setColl.values()) {
            String entity = object.getDynamicObject("bill").get("number")
                    .toString();
            // Bill numbers ending in _l are list forms. Dropping the last two characters gives the
            // entity, e.g. abc_l becomes abc.
            if (entity.endsWith("_l")) {
                entity = entity.substring(0, entity.length() - 2);
            }
            protecttype_entity.put(object.getDynamicObject("tradetype")
                    .getLong("id"), entity);
        }

        BillList billList = (BillList) getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Object[] idList = new Object[selectedRows.size()];
        for (int i = 0; i < selectedRows.size(); i++) {
            idList[i] = selectedRows.get(i)
                    .getPrimaryKeyValue();
        }
        QFilter idQF = new QFilter("id", "in", idList);
        Map<String, String> selectedMap = new HashMap<>(16);
        DynamicObjectCollection bills = QueryServiceHelper.query("tm_trade", "id,protecttype",
                new QFilter[]{idQF});
        for (DynamicObject bill : bills) {
            // A trade whose protecttype has no tradeset entry is mapped to null.
            selectedMap.put(bill.getString("id"), (String) protecttype_entity.get(
                    bill.getLong("protecttype")));
        }
        // The same ids are also looked up in mrm_rateopen and mrm_exrateopen. A match there
        // replaces any earlier value for that id.
        bills = QueryServiceHelper.query("mrm_rateopen", "id", new QFilter[]{idQF});
        for (DynamicObject bill : bills) {
            selectedMap.put(bill.getString("id"), "mrm_rateopen");
        }
        bills = QueryServiceHelper.query("mrm_exrateopen", "id",
                new QFilter[]{idQF});
        for (DynamicObject bill : bills) {
            selectedMap.put(bill.getString("id"), "mrm_exrateopen");
        }
        // The model's changed flag is cleared after the map is handed to the parent.
        getView().returnDataToParent(selectedMap);
        getModel().setDataChanged(false);
    }

    /**
     * Tree nodes are restricted to enabled ones, excluding BONDISSUE and TRADE. NeedBillType is a
     * comma-separated list. Each item becomes an ends-with match on longnumber, and the matches
     * are ORed: "A,B" gives like %A or like %B.
     */
    protected QFilter getFilter() {
        QFilter filter = new QFilter("enable", "=", Boolean.valueOf(true));
        filter.and(new QFilter("longnumber", "!=", "BONDISSUE"))
                .and(new QFilter("longnumber", "!=", "TRADE"));
        FormShowParameter param = getView().getFormShowParameter();
        if (param.getCustomParams().containsKey("NeedBillType")) {
            String needBillType = (String) param.getCustomParams().get(
                    "NeedBillType");
            String[] needList = needBillType.split(",");
            QFilter filter_need = new QFilter("longnumber", "like", "%"
                    + needList[0]);
            for (int i = 1; i < needList.length; i++) {
                filter_need.or(new QFilter("longnumber", "like", "%"
                        + needList[i]));
            }
            filter.and(filter_need);
        }
        return filter;
    }

    /**
     * The bill form is switched to tm_trade_f7 and the list control refreshed before the parent
     * runs the search, so the search applies to that form.
     */
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        BillList billList = (BillList) getControl("billlistap");
        billList.changeBillFormId("tm_trade_f7");
        getView().updateView("billlistap");
        super.filterContainerSearchClick(args);
    }
}
