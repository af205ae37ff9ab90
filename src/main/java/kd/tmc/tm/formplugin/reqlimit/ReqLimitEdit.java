/*
 * Keeps the two date groups on the limit maintenance edit page consistent, filters its two F7
 * pickers and opens the limit usage list. Each group has a start date, an end date and a term.
 * afterBindData and propertyChanged set picker minimum dates from the apply date and each start
 * date. beforeFieldPostBack rejects a term or end date entered before its start date, or a term in
 * a bad format. propertyChanged then routes edits to changeDateOrTerm, which derives the end date
 * from start plus term, or the term from start and end. It writes through helpers that raise no
 * property-change events, so its own writes never re-enter propertyChanged.
 */
package kd.tmc.tm.formplugin.reqlimit;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.fbp.common.util.TermUtils;
import kd.tmc.tm.common.enums.DateTermEnum;

/**
* @description 额度维护编辑界面
*/
public class ReqLimitEdit extends AbstractFormPlugin implements BeforeF7SelectListener {
    @Override
    public void registerListener(EventObject e) {
        // Registering this plugin on both producttype and currency is what makes beforeF7Select
        // run for those two fields.
        super.registerListener(e);
        this.addItemClickListeners("tbmain");
        BasedataEdit productType =  this.getView().getControl("producttype");
        productType.addBeforeF7SelectListener(this);
        BasedataEdit currency =  this.getView().getControl("currency");
        currency.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        // Running after data binding lets the minimum dates reflect values loaded with an existing
        // bill, not only values the user edits later.
        this.initDateRange();
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        Control source = (Control) e.getSource();
        String key = source.getKey();
        Object value = e.getValue();
        // Only the term and end-date fields of the two groups are checked here; every other field
        // posts back unchanged.
        switch (key) {
            case "valiterm":
            case "setterm":
                // An empty term skips both the format check and the start-date check, so a term
                // can always be cleared.
                if (EmptyUtil.isEmpty(value)) {
                    break;
                }
                boolean format = TermUtils.isRightFormat(getModel(), getView(), (String) value);
                // Cancelling the post back leaves the model untouched, and updateView restores the
                // field on screen to the model's value.
                if (!format) {
                    e.setCancel(true);
                    this.getView().updateView(key);
                    break;
                }
                // 校验开始日期
                DateTermEnum dateTermEnum = DateTermEnum.getByTerm(key);
                // getByTerm can return null for a key with no mapping, and the start-date check is
                // then skipped.
                if (dateTermEnum != null) {
                    Date date = (Date) this.getModel().getValue(dateTermEnum.getStart());
                    if (EmptyUtil.isEmpty(date)) {
                        this.getView().showTipNotification(ResManager.loadKDString("先填写%s。", "ReqNoteLimitEdit_0", "tmc-tm-formplugin", dateTermEnum.getStartName()));
                        e.setCancel(true);
                        this.getView().updateView(key);
                    }
                }
                break;
            case "valienddate":
            case "setenddate":
                // Each end-date key maps to the same group as its term, so the start date of that
                // group must be filled first.
                dateTermEnum = DateTermEnum.getByEndDate(key);
                Date date = (Date) this.getModel().getValue(dateTermEnum.getStart());
                if (EmptyUtil.isEmpty(date)) {
                    this.getView().showTipNotification(ResManager.loadKDString("先填写%s。", "ReqNoteLimitEdit_0", "tmc-tm-formplugin", dateTermEnum.getStartName()));
                    e.setCancel(true);
                    this.getView().updateView(key);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        Date date;
        switch (key) {
            case "applydate":
                // The six dependent fields are cleared without property-change events, so clearing
                // them does not run the valistdate or setstdate cases below.
                TmcViewInputHelper.clearValWithoutPropChgEvt(this.getView(), this.getModel(),
                        "valistdate", "valienddate", "valiterm", "setstdate", "setenddate", "setterm");
                Date appdate = (Date) this.getModel().getValue("applydate");
                // A changed apply date becomes the earliest selectable start date in both groups.
                this.setDateMinValue(appdate, "valistdate", "setstdate");
                break;
            case "valistdate":
                date = (Date) this.getModel().getValue("valistdate");
                // Once a start date is set, the end date cannot be picked before it.
                // changeDateOrTerm then recalculates the end date from the term.
                this.setDateMinValue(date, "valienddate");
                this.changeDateOrTerm(DateTermEnum.TM_REQLIMIT_LIMITDATE, key);
                break;
            case "valienddate":
            case "valiterm":
                this.changeDateOrTerm(DateTermEnum.TM_REQLIMIT_LIMITDATE, key);
                break;
            case "setstdate":
                date = (Date) this.getModel().getValue("setstdate");
                // Same sequence as the valistdate case, applied to the second date group.
                this.setDateMinValue(date, "setenddate");
                this.changeDateOrTerm(DateTermEnum.TM_REQLIMIT_TRADEDATE, key);
                break;
            case "setenddate":
            case "setterm":
                this.changeDateOrTerm(DateTermEnum.TM_REQLIMIT_TRADEDATE, key);
                break;
            default:
                break;
        }
    }

    /**
     * 日期选择范围
     */
    private void initDateRange() {
        Date appdate = (Date) this.getModel().getValue("applydate");
        this.setDateMinValue(appdate, "valistdate", "setstdate");
        Date date = (Date) this.getModel().getValue("valistdate");
        this.setDateMinValue(date, "valienddate");
        date = (Date) this.getModel().getValue("setstdate");
        this.setDateMinValue(date, "setenddate");
    }

    /**
     * 设置日期字段的最小日期
     */
    private void setDateMinValue(Date date, String... fields) {
        // An empty date changes nothing: a minimum set earlier on these controls stays in place.
        if (EmptyUtil.isNoEmpty(date)) {
            for (String field : fields) {
                DateEdit dateEdit = this.getView().getControl(field);
                dateEdit.setMinDate(date);
            }
        }
    }


    /**
     * 计算起始日、期间、结束日对应关系
     */
    private void changeDateOrTerm(DateTermEnum dateTermEnum, String field) {
        String termField = dateTermEnum.getTerm();
        String startField = dateTermEnum.getStart();
        String endField = dateTermEnum.getEnd();
        String term = (String) this.getModel().getValue(termField);
        Date startDate = (Date) this.getModel().getValue(startField);
        Date endDate = (Date) this.getModel().getValue(endField);
        // Without a start date nothing can be derived. If the start date itself was cleared, the
        // term and end date are cleared with it. Otherwise the user is asked to fill the start
        // date and the values are left as they are.
        if (EmptyUtil.isEmpty(startDate)) {
            if (!StringUtils.equals(field, startField)) {
                this.getView().showTipNotification(ResManager.loadKDString("先填写%s。", "ReqNoteLimitEdit_0", "tmc-tm-formplugin", dateTermEnum.getStartName()));
                return;
            }
            TmcViewInputHelper.clearValWithoutPropChgEvt(this.getView(), this.getModel(), termField, endField);
            return;
        }
        // 填写开始日期
        if (StringUtils.equals(field, startField)) {
            // A new start date invalidates the old end date: it is recomputed from the term, or
            // cleared when there is no term.
            if (EmptyUtil.isNotEmpty(term)) {
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), endField, TermUtils.getDateByBaseDate4ymd(term, startDate));
            } else {
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), endField, null);
            }
        }
        // 填写期间
        if (StringUtils.equals(field, termField) && EmptyUtil.isNotEmpty(term)) {
            // An emptied term leaves the end date as it was.
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), endField, TermUtils.getDateByBaseDate4ymd(term, startDate));
        }
        // 填写结束日期
        if (StringUtils.equals(field, endField) && !EmptyUtil.isEmpty(endDate)) {
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), termField, TcDateUtils.getDiffYMD(startDate, endDate));
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        if (StringUtils.equals(fieldKey, "producttype")) {
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            // The product type tree only offers nodes whose longnumber starts with the fixed
            // prefix.
            showParameter.getTreeFilterParameter().getQFilters().add(new QFilter("longnumber","like","TRADE.01FOREX%"));
        }
        if (StringUtils.equals(fieldKey, "currency")) {
            //过滤币种
            int index = evt.getRow();
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
            DynamicObject curr = (DynamicObject) this.getModel().getValue("currency", index);
            // The picker hides currencies already used in other rows. The current row's own
            // currency is removed from the list, so it stays selectable. For example, with rows
            // holding A and B and the current row holding B, only A is excluded.
            List<Long> ids = entryentity.stream().filter(e -> e.getDynamicObject("currency") != null)
                    .map(e -> e.getDynamicObject("currency").getLong("id")).collect(Collectors.toList());
            if (curr != null) {
                ids.remove(Long.valueOf(curr.getLong("id")));
            }
            // When no other row has a currency, no "not in" filter is added.
            if (!ids.isEmpty()) {
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "not in", ids));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Opens the tm_reqlimit_use list in a new main tab and passes this bill's id as
        // limitbillId, which ReqLimitUseList.setFilter uses to show only this limit's usage.
        if ("lookupuse".equals(operateKey)) {
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setFormId("bos_list");
            showParameter.setBillFormId("tm_reqlimit_use");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCustomParam("limitbillId", getModel().getValue("id"));
            getView().showForm(showParameter);
        }
    }
}
