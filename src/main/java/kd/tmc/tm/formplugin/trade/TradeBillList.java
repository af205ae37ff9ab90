/*
 * List plugin for trade bills that replaces the choices of the protect-type name filter with a
 * chosen set of trade types. It loads them on the first filter initialization and keeps them in
 * the page cache under inittype as JSON. Later initializations rebuild the same items from that
 * cache without querying again.
 */
package kd.tmc.tm.formplugin.trade;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;

public class TradeBillList extends AbstractTmcListPlugin {


    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        for (FilterColumn filterColumn : commonFilterColumns) {
            // 交易品种控制
            if (filterColumn.getFieldName().equals("protecttype.name")) {
                if (EmptyUtil.isEmpty(getView().getPageCache().get("inittype"))) {
                    QFilter filter = new QFilter("longnumber", "like", "TRADE.01FOREX%");
                    // The filter is combined as ((forex branch) or (rate branch except
                    // rate-bound)) or structured deposit, and then everything is ANDed with
                    // isbiznode, so only business nodes are offered.
                    filter = filter.or(new QFilter("longnumber", "like", "TRADE.03RATE%").and(new QFilter("longnumber", "!=", "TRADE.03RATE.03RATEBOUND")));
                    filter = filter.or(new QFilter("longnumber", "=", "TRADE.05STRUCT.01STRUCTDEPOSIT"));
                    filter = filter.and(new QFilter("isbiznode", "=", '1'));
                    DynamicObject[] protectTypes = TmcDataServiceHelper.load("tbd_tradetype", "id,name", new QFilter[]{filter});
                    CommonBaseDataFilterColumn temp = (CommonBaseDataFilterColumn) filterColumn;
                    List<ComboItem> items = temp.getComboItems();
                    items.clear();
                    for (DynamicObject protectType : protectTypes) {
                        // Each item shows the trade type name and uses its id as the value.
                        items.add(new ComboItem(new LocaleString(protectType.getString("name")), protectType.getString("id")));
                    }
                    // Caching the serialized items means later initializations of the same page
                    // rebuild the list from the cache instead of reloading trade types.
                    getView().getPageCache().put("inittype", SerializationUtils.toJsonString(items));
                } else {
                    String inittype = getView().getPageCache().get("inittype");
                    List<ComboItem> data = SerializationUtils.fromJsonStringToList(inittype, ComboItem.class);
                    CommonBaseDataFilterColumn temp = (CommonBaseDataFilterColumn) filterColumn;
                    temp.getComboItems().clear();
                    temp.getComboItems().addAll(data);
                }
            }
        }
    }





}
