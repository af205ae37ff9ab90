/*
 * Edits the settlement behaviour setting, which holds three entry grids (forex, rate and
 * structured deposit) of module, operation and settlement method rows, plus a multi-select
 * organisation field. A new bill is seeded with fixed rows. During binding, selected settlement
 * cells are greyed first and then the seeded columns are locked. Row deletion is refused unless a
 * page-cache flag allows it. The organisation picker hides organisations used by other settings
 * and, when the user lacks rights on all organisations, those outside the user's permission.
 */
package kd.tmc.tm.formplugin.setting;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;
import kd.tmc.tm.common.enums.SettleSettingEnum;
import kd.tmc.tm.common.enums.SettleSettingModuleEnum;
import kd.tmc.tm.common.enums.SettleSettingOpEnum;

/**
 * 结算行为设置编辑插件
 */
public class SettlementSettingEdit extends AbstractTmcBillEdit implements BeforeF7SelectListener {

    /**
     * Page-cache key that lets one beforeDeleteRow pass; it must hold YES when the deletion starts
     * and is removed as soon as it is read.
     */
    public static final String IS_USER_DELETING_ENTRY = "is_user_deleting_entry";  // 删除分录动作标记

    /**
     * Value stored under IS_USER_DELETING_ENTRY to allow a deletion; any other value, or none,
     * cancels the deletion.
     */
    public static final String YES = "1";
    public static final String COLOR_GRAY = "#999999";

    /**
     * Hooks this plugin into the orgcol picker so that beforeF7Select can filter the organisation
     * list before it opens.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        MulBasedataEdit orgField = this.getControl("orgcol");
        orgField.addBeforeF7SelectListener(this);

    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.setCellStyle();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.setEnable();
    }

    /**
     * Adds two filters, and an organisation must pass both. Ids already used by other setting
     * bills are excluded. Then, unless the user has permission on all organisations of the
     * bankroll view for this app and entity, only permitted ids are allowed.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String property = event.getProperty().getName();
        if ("orgcol".equals(property)) {
            Set<Long> orgIdSet = this.queryExistOrgIds();
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "not in", orgIdSet));
            HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),
                    OrgViewTypeEnum.IS_BANKROLL.getViewType(), this.getView().getFormShowParameter().getAppId(),
                    this.getModel().getDataEntityType().getName(), "47156aff000000ac");
            if (!result.hasAllOrgPerm()) {
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", result.getHasPermOrgs()));
            }
        }
    }

    /**
     * 查询已存在的结算行为设置信息的结算组织
     */
    private Set<Long> queryExistOrgIds() {
        // Loads every setting bill except the one being edited, so the current bill's own
        // organisations stay selectable while those claimed by any other bill are excluded.
        DynamicObject[] existSettings = BusinessDataServiceHelper.load("tm_settlement_setting", "orgcol", new QFilter("id", "!=", getModel().getValue("id")).toArray());
        Set<Long> orgIdSet = new HashSet<>();
        for (DynamicObject bill : existSettings) {
            // Each orgcol row carries the chosen organisation under fbasedataid, and its id is
            // collected; the Set drops duplicates across bills.
            Set<Long> orgIds = bill.getDynamicObjectCollection("orgcol").stream().map(o -> o.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
            orgIdSet.addAll(orgIds);
        }
        return orgIdSet;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.initData();
    }

    /**
     * Locks the module and operation columns on every row of each grid so they keep their seeded
     * values. The forex and rate settlement method columns stay editable, while the structured
     * deposit grid also locks its settlement method.
     */
    private void setEnable() {
        // 外汇分录锁定模块和操作列
        for (int i = 0; i < this.getModel().getEntryRowCount("forexsetting"); i++) {
            this.getView().setEnable(false, i, "forex_module", "forex_op");
        }
        // 利率分录锁定模块和操作列
        for (int i = 0; i < this.getModel().getEntryRowCount("ratesetting"); i++) {
            this.getView().setEnable(false, i, "rate_module", "rate_op");
        }

        // 结构性存款分录锁定模块、操作和结算方式列
        for (int i = 0; i < this.getModel().getEntryRowCount("structsetting"); i++) {
            this.getView().setEnable(false, i, "struct_module", "struct_op", "struct_setting");
        }
    }

    /**
     * Cancels every row deletion unless the page cache holds YES under IS_USER_DELETING_ENTRY. The
     * flag is removed when used, so each allowed deletion needs it set again.
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        if (YES.equals(getView().getPageCache().get(IS_USER_DELETING_ENTRY))) {
            getView().getPageCache().remove(IS_USER_DELETING_ENTRY);
            return;
        }
        e.setCancel(true);
    }

    /**
     * Seeds five forex rows, five rate rows and two structured deposit rows, setting module,
     * operation and settlement method on each row by index. These indexes must stay in step with
     * setCellStyle, which greys cells by fixed row number.
     */
    private void initData() {
        // region 外汇
        // 期权费结算：收付款
        this.getModel().batchCreateNewEntryRow("forexsetting", 5);
        this.getModel().setValue("forex_module", SettleSettingModuleEnum.OPTIONS.getValue(), 0);
        this.getModel().setValue("forex_op", SettleSettingOpEnum.OPTION_FEE_SETTLE.getValue(), 0);
        this.getModel().setValue("forex_setting", SettleSettingEnum.REC_PAY_BILL.getValue(), 0);
        // 到期：收付款
        this.getModel().setValue("forex_module", SettleSettingModuleEnum.BIZBILL.getValue(), 1);
        this.getModel().setValue("forex_op", SettleSettingOpEnum.EXPIRE_DEY.getValue(), 1);
        this.getModel().setValue("forex_setting", SettleSettingEnum.REC_PAY_BILL.getValue(), 1);
        // 提前：收付款
        this.getModel().setValue("forex_module", SettleSettingModuleEnum.BIZBILL.getValue(), 2);
        this.getModel().setValue("forex_op", SettleSettingOpEnum.BE_DEY.getValue(), 2);
        this.getModel().setValue("forex_setting", SettleSettingEnum.REC_PAY_BILL.getValue(), 2);
        // 行权：收付款
        this.getModel().setValue("forex_module", SettleSettingModuleEnum.BIZBILL.getValue(), 3);
        this.getModel().setValue("forex_op", SettleSettingOpEnum.EXERCISE.getValue(), 3);
        this.getModel().setValue("forex_setting", SettleSettingEnum.REC_PAY_BILL.getValue(), 3);
        // 损益：收付款
        this.getModel().setValue("forex_module", SettleSettingModuleEnum.BIZBILL.getValue(), 4);
        this.getModel().setValue("forex_op", SettleSettingOpEnum.PL.getValue(), 4);
        this.getModel().setValue("forex_setting", SettleSettingEnum.REC_PAY_BILL.getValue(), 4);
        // endregion
        // region 利率
        // 货币互换买入结算：收付款
        this.getModel().batchCreateNewEntryRow("ratesetting", 5);
        this.getModel().setValue("rate_module", SettleSettingModuleEnum.SWAP_CURRENCY.getValue(), 0);
        this.getModel().setValue("rate_op", SettleSettingOpEnum.BUY_SETTLE.getValue(), 0);
        this.getModel().setValue("rate_setting", SettleSettingEnum.REC_PAY_BILL.getValue(), 0);
        // 远期利率协议单结息：收付款
        this.getModel().setValue("rate_module", SettleSettingModuleEnum.BIZBILL_FORWRATEAGREE.getValue(), 1);
        this.getModel().setValue("rate_op", SettleSettingOpEnum.INTEREST_PAY.getValue(), 1);
        this.getModel().setValue("rate_setting", SettleSettingEnum.REC_PAY_BILL.getValue(), 1);
        // 利率互换单结息：收付款
        this.getModel().setValue("rate_module", SettleSettingModuleEnum.BIZBILL_RATESWAP.getValue(), 2);
        this.getModel().setValue("rate_op", SettleSettingOpEnum.INTEREST_PAY.getValue(), 2);
        this.getModel().setValue("rate_setting", SettleSettingEnum.REC_PAY_BILL.getValue(), 2);
        // 货币互换单结息：收付款
        this.getModel().setValue("rate_module", SettleSettingModuleEnum.BIZBILL_CURRENCYSWAP.getValue(), 3);
        this.getModel().setValue("rate_op", SettleSettingOpEnum.INTEREST_PAY.getValue(), 3);
        this.getModel().setValue("rate_setting", SettleSettingEnum.REC_PAY_BILL.getValue(), 3);
        // 货币互换单本金交换：收付款
        this.getModel().setValue("rate_module", SettleSettingModuleEnum.BIZBILL_CURRENCYSWAP.getValue(), 4);
        this.getModel().setValue("rate_op", SettleSettingOpEnum.CAPITAL_PAY.getValue(), 4);
        this.getModel().setValue("rate_setting", SettleSettingEnum.REC_PAY_BILL.getValue(), 4);
        // endregion
        // region 结构性存款
        this.getModel().batchCreateNewEntryRow("structsetting", 2);
        // 结构性存款买入结算：付款
        this.getModel().setValue("struct_module", SettleSettingModuleEnum.STRUCTDEPOSIT.getValue(), 0);
        this.getModel().setValue("struct_op", SettleSettingOpEnum.BUY_SETTLE.getValue(), 0);
        this.getModel().setValue("struct_setting", SettleSettingEnum.PAY_BILL.getValue(), 0);
        // 结构性存款单收取本息：收款
        this.getModel().setValue("struct_module", SettleSettingModuleEnum.BIZBILL.getValue(), 1);
        this.getModel().setValue("struct_op", SettleSettingOpEnum.INTEREST_CAPITAL_REC.getValue(), 1);
        this.getModel().setValue("struct_setting", SettleSettingEnum.REC_BILL.getValue(), 1);
        // endregion
    }

    /**
     * Greys the settlement method on forex rows 0 and 4 (option fee and profit and loss as seeded)
     * and on rate rows 1 and 2 (forward rate agreement and interest rate swap interest). Cells are
     * chosen by index, so reordering the rows in initData would grey the wrong ones; the
     * structured deposit grid gets no styles.
     */
    private void setCellStyle() {
        // 外汇分录第1、5行的结算方式显示为灰色
        EntryGrid forexGrid = this.getView().getControl("forexsetting");
        List<CellStyle> list1 = new ArrayList<>();
        CellStyle cell1 = new CellStyle();
        cell1.setForeColor(COLOR_GRAY);
        cell1.setFieldKey("forex_setting");
        cell1.setRow(0);
        list1.add(cell1);
        CellStyle cell5 = new CellStyle();
        cell5.setForeColor(COLOR_GRAY);
        cell5.setFieldKey("forex_setting");
        cell5.setRow(4);
        list1.add(cell5);
        // Both cells for a grid are gathered into one list and applied in a single call.
        forexGrid.setCellStyle(list1);
        // 利率分录第2、3行的结算方式显示为灰色
        EntryGrid rateGrid = this.getView().getControl("ratesetting");
        List<CellStyle> list2 = new ArrayList<>();
        CellStyle cell2 = new CellStyle();
        cell2.setForeColor(COLOR_GRAY);
        cell2.setFieldKey("rate_setting");
        cell2.setRow(1);
        list2.add(cell2);
        CellStyle cell3 = new CellStyle();
        cell3.setForeColor(COLOR_GRAY);
        cell3.setFieldKey("rate_setting");
        cell3.setRow(2);
        list2.add(cell3);
        rateGrid.setCellStyle(list2);
    }

}
