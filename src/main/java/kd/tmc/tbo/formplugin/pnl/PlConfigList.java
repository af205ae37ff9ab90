/*
 * Limits organisation choices on the config list to the organisations the current user has
 * permission for in this app and list entity. Both the F7 picker and the filter column apply the
 * same check.
 */
package kd.tmc.tbo.formplugin.pnl;

import kd.bos.context.RequestContext;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class PlConfigList extends AbstractListPlugin {
  @Override
  public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    super.filterContainerBeforeF7Select(args);
    // Matches any filter field whose name starts with org, not only one exact name.
    if (args.getFieldName().startsWith("org")) {
      //获取有权限的组织
      BillList billList = this.getControl("billlistap");
      HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(
              Long.valueOf(RequestContext.get().getCurrUserId()),
              getView().getFormShowParameter().getAppId(), billList.getEntityType().getName(),
              "47150e89000000ac");
      // A user with permission for all organisations gets no extra filter; otherwise the choices
      // are limited to ids in the permitted set.
      if (!result.hasAllOrgPerm()) {
        QFilter filter = new QFilter("id", "in", result.getHasPermOrgs());
        args.getQfilters().add(filter);
      }
    }
  }

  @Override
  public void filterColumnSetFilter(SetFilterEvent args) {
    super.filterColumnSetFilter(args);
    // Repeats the F7 picker's check for the filter column so that both offer the same
    // organisations.
    if (args.getFieldName().startsWith("org")) {
      //获取有权限的组织
      BillList billList = this.getControl("billlistap");
      HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(
              Long.valueOf(RequestContext.get().getCurrUserId()),
              getView().getFormShowParameter().getAppId(), billList.getEntityType().getName(),
              "47150e89000000ac");
      if (!result.hasAllOrgPerm()) {
        QFilter filter = new QFilter("id", "in", result.getHasPermOrgs());
        args.getQFilters().add(filter);
      }
    }
  }
}
