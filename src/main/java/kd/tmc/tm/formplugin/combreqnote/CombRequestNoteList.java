/*
 * Serves the list of combination request notes: it screens two push operations before they run,
 * and after a successful "pushcombtradeop" it looks at the first selected note to decide which
 * follow-up operation to invoke. The same authorized-org list from getAuthorizedOrgIds narrows
 * both the org choices in the filter panel and the list rows themselves. If the user has no
 * authorized org, those filters match nothing. The org filter column's default comes from the
 * current permitted org, which is stored in the page cache so the lookup runs only on the first
 * filterContainerInit of a page.
 */
package kd.tmc.tm.formplugin.combreqnote;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;
import kd.tmc.tm.common.enums.CombReqNoteEnum;

public class CombRequestNoteList extends AbstractTmcListPlugin {
    /**
     * Page-cache key for the default org id, stored as a string; once it is set,
     * filterContainerInit reuses it instead of querying again.
     */
    private static final String FILTER_DEFAULT_ORG = "filter_defaultorg";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();

        if(StringUtils.equals("pushtrade", operateKey)){
            // A push needs a selected row, so with no selection the operation is cancelled before
            // it runs.
            Long selectedId = this.getSelectedId();
            if (selectedId == null){
                args.setCancel(true);
                return;
            }
            BillList billList = (BillList) this.getControl("billlistap");
            billList.getSelectedRows();

            // Only the first selected row's bill status is compared with AUDIT; any other status
            // shows the tip and cancels the push.
            if(!getSelectedRows().get(0).getBillStatus().equals(TcBillStatusEnum.AUDIT.getValue())){
                // only audited request notes can be pushed
                getView().showTipNotification(ResManager.loadKDString(
                        "\u53ea\u80fd\u5bf9\u5df2\u5ba1\u6838\u72b6\u6001\u7684\u4ea4\u6613\u7533\u8bf7\u5355\u8fdb\u884c\u64cd\u4f5c\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u6570\u636e\u3002",
                        "CombRequestNoteList_0", "tmc-tm-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

        }
        // This key only needs a selection here; which push really runs is decided in
        // afterDoOperation through pushCombTrade.
        if (StringUtils.equals("pushcombtradeop", operateKey)){
            Long selectedId = this.getSelectedId();
            if (selectedId == null){
                args.setCancel(true);
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if (StringUtils.equals("pushcombtradeop", operateKey)){
            OperationResult operationResult = args.getOperationResult();
            boolean success = operationResult.isSuccess();
            // The follow-up operation is invoked only when pushcombtradeop succeeded, so a failed
            // result pushes nothing further.
            if (success) {
                pushCombTrade();
            }
        }else if (StringUtils.equals("pushtrade", operateKey)){
            // After pushtrade the list is refreshed whatever the result, so the rows are reloaded
            // from storage.
            BillList billList = (BillList) this.getControl("billlistap");
            billList.refresh();

        }
    }



    /**
     * Loads the first selected note and chooses "pushoptioncomb" only when its product-type entry
     * has exactly one row, that row's number is the OPTIONS product type, and every referenced
     * option trade shares one adjusted expiry date, one pair and one org. In every other case it
     * chooses "pushcombtrade". For example, two options with the same date and pair but orgs 100
     * and 200 give an orgIds size of 2, so "pushcombtrade" is invoked.
     */
    private void pushCombTrade() {
        IFormView view = this.getView();
        boolean isPushOption = false;
        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(rows.get(0).getPrimaryKeyValue(), "tm_combreqnote");
        DynamicObjectCollection productTypes = obj.getDynamicObjectCollection("producttype");
        if(productTypes.size() == 1){
            String number = productTypes.get(0).getDynamicObject("fbasedataid").getString("number");
            boolean isOnlyOption = CombReqNoteEnum.OPTIONS.getProductType().equals(number);
            if(isOnlyOption){
                DynamicObjectCollection entryEntity = obj.getDynamicObjectCollection(CombReqNoteEnum.OPTIONS.getEntryName());
                // Bill ids taken from the option entry rows; the Set drops repeated ids before the
                // load.
                Set<Object> ids = entryEntity.stream().map(e -> e.get(CombReqNoteEnum.OPTIONS.getBillIdName())).collect(Collectors.toSet());
                // Loads only the id, org, pair and adjusted expiry date, which are all the
                // grouping check reads.
                DynamicObject[] trades = TmcDataServiceHelper.load("tm_forex_options", "id,org,pair,adjexpiredate", new QFilter[]{
                        new QFilter("id", "in", ids)});
                // If the entry is empty, no trades load, all three sets are empty, their sizes are
                // 0 rather than 1, and the note falls back to pushcombtrade.
                Set<Date> collect = Arrays.stream(trades).map(e -> e.getDate("adjexpiredate")).collect(Collectors.toSet());
                Set<String> pairs = Arrays.stream(trades).map(e -> e.getString("pair")).collect(Collectors.toSet());
                Set<Long> orgIds = Arrays.stream(trades).map(e -> e.getDynamicObject("org").getLong("id")).collect(Collectors.toSet());
                // options sharing one expiry date, pair and org are pushed as an option combination
                if(collect.size() == 1 && pairs.size() == 1 && orgIds.size() == 1){
                    isPushOption = true;
                }
                }
        }
        if(isPushOption){
            view.invokeOperation("pushoptioncomb");
        }else {
            view.invokeOperation("pushcombtrade");
        }

    }


    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        // Only filter fields whose names start with "org." get the custom parameter and the
        // authorized-org restriction; other fields pass through unchanged.
        if (args.getFieldName().startsWith("org.")) {
            args.addCustomParam("orgFuncId", "08");
            // restrict to authorized orgs
            orgFilter(args.getQfilters());
        }

    }

    /**
     * Narrows an org lookup by the org's own id. An empty authorization list adds 1 != 1, so the
     * lookup returns no orgs rather than every org.
     */
    private void orgFilter( List<QFilter> qFilters){
        List<Long> ids = getAuthorizedOrgIds();
        if (EmptyUtil.isNoEmpty(ids)) {
            QFilter filter = new QFilter("id", "in", ids);
            qFilters.add(filter);
        } else {
            qFilters.add(new QFilter("1", "!=", 1));
        }
    }

    @Override
    public void setFilter(SetFilterEvent e){
        // The list rows are filtered on the ids under the multi-valued org field. With no
        // authorized org the same 1 != 1 filter leaves the list empty.
        List<Long> ids = getAuthorizedOrgIds();
        List<QFilter> qFilters = e.getQFilters();
        if (EmptyUtil.isNoEmpty(ids)) {
            qFilters.add(new QFilter("org.fbasedataid.id", "in", ids));
        } else {
            qFilters.add(new QFilter("1", "!=", 1));
        }
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        // Filter-column choices for org fields get the same id restriction as the filter-panel
        // lookup.
        if (args.getFieldName().startsWith("org.")) {
            orgFilter(args.getQFilters());

        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        FilterContainerInitEvent event = args.getFilterContainerInitEvent();
        // default the org filter column to the current permitted org
        FilterColumn filterColumn = event.getFilterColumn("org.fbasedataid.name");
        String appid = getView().getFormShowParameter().getAppId();
        // A null or empty cached value means this page has not resolved its default yet, so it is
        // queried once and then cached.
        String defOrgId = this.getPageCache().get(FILTER_DEFAULT_ORG);
        if (EmptyUtil.isEmpty(defOrgId)) {
            DynamicObject defOrg = TmcOrgDataHelper.getCurrentPermOrg(appid, "tm_combreqnote", "47150e89000000ac");
            defOrgId = defOrg.getString("id");
            this.getPageCache().put(FILTER_DEFAULT_ORG, defOrgId);
        }
        filterColumn.setDefaultValue(defOrgId);
    }

    private List<Long> getAuthorizedOrgIds() {
        String appid = getView().getFormShowParameter().getAppId();
        // An empty app id falls back to "tm" before the authorized orgs are looked up.
        appid = EmptyUtil.isEmpty(appid) ? "tm" : appid;
        return TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appid, "tm_combreqnote", "47150e89000000ac");

    }

}
