/*
 * Lists limit usage records. When opened with a limitbillId parameter, setFilter narrows the list
 * to that limit bill's records that have entries. The "bill" column is shown as a hyperlink, and
 * clicking it opens the source bill of the clicked entry read-only in a new tab instead of the
 * usage record. LimitAmountDataProvider fills the limit, used and remaining amounts of each page
 * row from the matching currency entry of its limit bill.
 */
package kd.tmc.tm.formplugin.reqlimit;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListColumn;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;

/**
 * @description 额度使用情况
 */
public class ReqLimitUseList extends AbstractTmcListPlugin {
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        List<IListColumn> listcontrol = args.getListColumns();
        for (int i = 0; i < listcontrol.size(); i++) {
            IListColumn listcolumn = listcontrol.get(i);
            String key = listcolumn.getListFieldKey();
            // Only the "bill" column is made clickable; billListHyperLinkClick handles clicks on
            // it.
            if ("bill".equals(key)) {
                listcolumn.setHyperlink(true);
            }
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new ReqLimitUseList.LimitAmountDataProvider());
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        if ("bill".equals(fieldName)) {
            // Cancelling the default link action stops the usage record from opening, so only the
            // source bill is shown.
            args.setCancel(true);
            Object primaryKeyValue = ((BillListHyperLinkClickEvent) args.getHyperLinkClickEvent()).getCurrentRow().getPrimaryKeyValue();
            Object entryId = ((BillListHyperLinkClickEvent) args.getHyperLinkClickEvent()).getCurrentRow().getEntryPrimaryKeyValue();
            QFilter filter = new QFilter("id", "=", primaryKeyValue);
            // The record is loaded with only the entry fields needed to reach the source bill.
            // entryId picks out the entry row that was clicked.
            DynamicObject reqlimitUse = TmcDataServiceHelper.loadSingle("tm_reqlimit_use", "id,entryentity.billtype,entryentity.billid", filter.toArray());
            if (reqlimitUse != null) {
                DynamicObjectCollection entries = reqlimitUse.getDynamicObjectCollection("entryentity");
                Optional<DynamicObject> first = entries.stream().filter(e -> e.getLong("id") == (Long) entryId).findFirst();
                if (first.isPresent()) {
                    DynamicObject dynamicObject = first.get();
                    BillShowParameter sp = new BillShowParameter();
                    String billtype = dynamicObject.getString("billtype");
                    String billid = dynamicObject.getString("billid");
                    // The stored billtype serves as both bill type id and form id, and billid is
                    // the primary key of the bill to show.
                    sp.setBillTypeId(billtype);
                    sp.setFormId(billtype);
                    sp.setPkId(billid);
                    sp.setBillStatus(BillOperationStatus.VIEW);
                    sp.setStatus(OperationStatus.VIEW);
                    sp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    this.getView().showForm(sp);
                }
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Without limitbillId the list keeps only the filters set by the base class. With it,
        // usage records whose entryentity is null are also dropped.
        if (customParams.containsKey("limitbillId")) {
            List<QFilter> qFilters = e.getQFilters();
            QFilter filter = new QFilter("limitid", "=", customParams.get("limitbillId"));
            filter.and(QFilter.isNotNull("entryentity"));
            qFilters.add(filter);
        }

    }

    /**
     * Replaces the default row source, so every list page gets amounts taken from its limit bills.
     */
    static class LimitAmountDataProvider extends ListDataProvider {
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection dataList = super.getData(start, limit);
            // An empty page returns at once, without a query for limit bills.
            if (dataList.isEmpty()) {
                return dataList;
            }
            List<Long> limitid = dataList.stream().map(e -> e.getLong("limitid")).collect(Collectors.toList());
            QFilter qFilter = new QFilter("id", "in", limitid);
            // All limit bills referenced on the page are loaded in one call rather than one per
            // row.
            DynamicObject[] limitDbs = TmcDataServiceHelper.load("tm_reqlimit", "id,entryentity.currency,entryentity.limitamt,entryentity.useamt,entryentity.remainamt", qFilter.toArray());
            // The map goes from limit bill id to currency id to entry. If two entries of one bill
            // share a currency, the later entry wins.
            Map<Long, Map<Long, DynamicObject>> result = new HashMap<>(limitDbs.length);
            for (DynamicObject limitDb : limitDbs) {
                DynamicObjectCollection entryentities = limitDb.getDynamicObjectCollection("entryentity");
                Map<Long, DynamicObject> currMap = new HashMap<>();
                for (DynamicObject entryEntity : entryentities) {
                    DynamicObject curr = entryEntity.getDynamicObject("currency");
                    Long currId = (Long) curr.getPkValue();
                    currMap.put(currId, entryEntity);
                }
                result.put(limitDb.getLong("id"), currMap);
            }
            // Each row copies three amounts from its limit bill's entry for its currency. For
            // example, a row with limitid L and currency C gets the limitamt, useamt and remainamt
            // of the entry at result[L][C].
            for (DynamicObject data : dataList) {
                Long limitId = data.getLong("limitid");
                DynamicObject curr = data.getDynamicObject("currency");
                Map<Long, DynamicObject> map = result.get(limitId);
                DynamicObject object = map.get(curr.getLong("id"));
                data.set("limitamt", object.getBigDecimal("limitamt"));
                data.set("useamt", object.getBigDecimal("useamt"));
                data.set("remainamt", object.getBigDecimal("remainamt"));
            }
            return dataList;
        }
    }
}
