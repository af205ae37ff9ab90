/*
 * Customises the forex list. When opened with bos_call_source_type botp_track, it hides the tree
 * view and split panel. It narrows the main-org filter to an org cached by the parent page. Its
 * tracelife operation opens the tm_businessbill list for the selected bill, and it swaps in a data
 * provider that groups each fetched page by bill number. The "org" key read in
 * filterColumnSetFilter is the key both tracelife handlers write into their own page cache just
 * before opening a list.
 */
package kd.tmc.tm.formplugin.forex;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.container.Container;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;

/**
 * @Description 外汇单据列表插件
 */
public class ForexList extends AbstractTmcListPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Object type = this.getView().getFormShowParameter().getCustomParam("bos_call_source_type");
        if ("botp_track".equals(type)) {
            this.getView().setVisible(Boolean.FALSE, "treeview", "splitpanelap");
            // The split panel is also collapsed and marked non-collapsible; the null check covers
            // a form that has no such control.
            Container splitcontainerap = (Container) this.getControl("splitpanelap");
            if (splitcontainerap != null) {
                splitcontainerap.setCollapse(true);
                splitcontainerap.setCollapseable(false);
            }
        }
    }

    /**
     * 过滤列字段
     */
    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        String orgId = null;
        // The parent page is fetched without plugins. Only when it exists and holds a non-empty
        // "org" is the main-org filter set, and that value must be a numeric id string for
        // Long.valueOf to parse.
        if (EmptyUtil.isNoEmpty(this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId()))) {
            orgId = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId()).getPageCache().get("org");
        }
        if (EmptyUtil.isNoEmpty(orgId)) {
            args.setMainOrgQFilter(new QFilter("id", "=", Long.valueOf(orgId)));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        if ("tracelife".equals(key)) { // 下查生命周期
            Long selectedId = this.getSelectedId();
            QFilter qFilter = new QFilter("tradebill", "=", selectedId);
            // With no selected row, the method returns without any notification or query.
            if (selectedId == null) {
                return;
            }
            if (!QueryServiceHelper.exists("tm_businessbill", new QFilter[]{qFilter})) {
                this.getView().showTipNotification(ResManager.loadKDString("下查生命周期单，无数据。", "ForexList_0", "tmc-tm-formplugin"), 1500);
                return;
            }
            if (EmptyUtil.isNoEmpty(selectedId)) {
                DynamicObject forexObj = BusinessDataServiceHelper.loadSingle(selectedId, "tm_trade");
                ListShowParameter param = ShowFormHelper.createShowListForm("tm_businessbill", true, 0, false);
                ListFilterParameter filterParameter = new ListFilterParameter();
                filterParameter.setFilter(qFilter);
                param.setListFilterParameter(filterParameter);
                // Unlike the edit form, this handler loads the full tm_trade record and caches the
                // org's numeric id as a string, the form that filterColumnSetFilter parses.
                this.getView().getPageCache().put("org", String.valueOf(forexObj.getDynamicObject("org").getLong("id")));
                this.getView().showForm(param);
            }
        }
    }

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new BillNoGroupingDataProvider());
    }

    /**
     * Sorts each fetched page so rows with the same billno sit together, with groups ordered by
     * where their bill number first appears. For billnos A, B, A, C the order map is A=0, B=1,
     * C=2, and the page becomes A, A, B, C. Only the current page is regrouped, so rows of one
     * bill that fall on different pages stay apart.
     */
    static class BillNoGroupingDataProvider extends ListDataProvider {
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection data = super.getData(start, limit);
            if (EmptyUtil.isEmpty(data)) {
                return data;
            }
            // Only the first row is checked for a billno property; if it lacks one, or the page is
            // empty, the page is returned as fetched.
            if (!data.get(0).containsProperty("billno")) {
                return data;
            }
            List<String> billNos = data.stream().map(o -> o.getString("billno")).distinct().collect(Collectors.toList());
            Map<String, Integer> orderMap = new HashMap<>(8);
            int seq = 0;
            for (String billNo : billNos) {
                orderMap.put(billNo, seq++);
            }
            data.sort((o1, o2) -> {
                String billNo1 = o1.getString("billno");
                String billNo2 = o2.getString("billno");
                if (billNo1.equals(billNo2)) {
                    return 0;
                }
                return orderMap.get(billNo1).compareTo(orderMap.get(billNo2));
            });
            return data;
        }
    }
}
