/*
 * Serves the list of combination trades: org lookups and list rows are limited to the orgs the
 * current user is authorized for under app "tm" and bill "tm_combtrade", and when a bill form
 * opens, the page-cached "mainOrgId" value is passed to it as a custom parameter.
 */
package kd.tmc.tm.formplugin.combtrade;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;

public class CombTradeList extends AbstractTmcListPlugin {



    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        if (args.getFieldName().startsWith("org.")) {
            args.addCustomParam("orgFuncId", "08");
            // restrict to authorized orgs
            orgFilter(args.getQfilters());
        }
    }

    /**
     * Adds at most one filter: an id-in filter when authorized orgs exist, or 1 != 1 when none do.
     * A null list is tolerated and left alone, unlike the setFilter path.
     */
    private void orgFilter(List<QFilter> qFilters){

        List<Long> ids = getAuthorizedOrgIds();
        // Nothing is added when there is no filter list. Otherwise, no authorized org
        // adds 1 != 1, which hides every org.
        if (EmptyUtil.isEmpty(ids) && qFilters != null) {
            qFilters.add(new QFilter("1", "!=", 1));
        }
        if (EmptyUtil.isNoEmpty(ids) && qFilters != null) {
            QFilter filter = new QFilter("id", "in", ids);
            qFilters.add(filter);
        }
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        // Only org filter columns are narrowed; other columns keep whatever the base class set.
        if (args.getFieldName().startsWith("org.")) {
            orgFilter(args.getQFilters());

        }
    }

    @Override
    public void setFilter(SetFilterEvent e){

        // List rows are restricted through the org field's referenced ids; no authorized org adds
        // 1 != 1, so the list shows no rows.
        List<Long> ids = getAuthorizedOrgIds();
        List<QFilter> qFilters = e.getQFilters();
        if (EmptyUtil.isNoEmpty(ids)) {
            qFilters.add(new QFilter("org.fbasedataid.id", "in", ids));
        } else {
            qFilters.add(new QFilter("1", "!=", 1));
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        // Forwards the page-cache entry under "mainOrgId" to the opened bill form as a custom
        // parameter of the same name.
        e.getParameter().setCustomParam("mainOrgId",this.getPageCache().get("mainOrgId"));
    }

    /**
     * Unlike the request note list, the app id here is always "tm" instead of the form's app id.
     */
    private List<Long> getAuthorizedOrgIds() {
        return TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), "tm", "tm_combtrade", "47150e89000000ac");
    }
}
