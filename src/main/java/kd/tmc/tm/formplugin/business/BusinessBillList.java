/*
 * List plugin for business bills that narrows, sorts and labels the list and decides how each bill
 * opens. Filter setup takes the organization from the parent page's cache and sorts rows by
 * business date, newest first. It limits trade-type choices to business-node types and a fixed set
 * of product numbers, building the trade-type combo once per page and caching it. Opening a bill
 * reads its status, operation and source-bill type to choose a read-only mode, a caption and a
 * form id. A toolbar item opens the trade bill behind the selected row, and successful settlement
 * or confirmation operations refresh the grid.
 */
package kd.tmc.tm.formplugin.business;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.enums.ProductTypeMenuParamEnum;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;
import kd.tmc.tm.common.enums.BizOperateEnum;

/**
 * 业务单管理列表插件
 * 
 */
public class BusinessBillList extends AbstractTmcListPlugin implements BeforeFilterF7SelectListener{
	
    /**
     * Product numbers allowed in the filter container's trade-type picker; beforeF7Select passes
     * them as an "in" condition on number.
     */
    private static final String[] PRODUCTS = {"01FOREXSPOT", "02FOREXFORWARD", "03FOREXSWAPS", "04FOREXOPTION", "01FORWRATEAGREE", "02SWAP", "01STRUCTDEPOSIT"};
	/**
	 * Item key of the toolbar button that opens the upstream trade bill.
	 */
	private static final String TBL_UP_TRACE = "tbluptrace";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin as the filter container's before-F7 listener, so beforeF7Select
        // receives picks on its trade-type fields.
        FilterContainer filterContainer = this.getView().getControl("filtercontainerap");
        filterContainer.addBeforeF7SelectListener(this);
    }
	
	@Override
	public void filterColumnSetFilter(SetFilterEvent args){
		// 如果业务菜单绑定组织主体，业务列表根据组织主体过滤
        String orgId = null;
        // If no parent view is found, orgId stays null and the default main-org filter is kept.
        if (EmptyUtil.isNoEmpty(this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId()))) {
            orgId = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId()).getPageCache().get("org");
        }
        // Only a non-empty "org" entry in the parent page cache replaces the main-org filter;
        // Long.valueOf throws if that entry is not numeric.
        if (EmptyUtil.isNoEmpty(orgId)) {
            args.setMainOrgQFilter(new QFilter("id", "=", Long.valueOf(orgId)));
        }
	}
	
	
	/**
	 * 点击事件
	 * 
	 * @param evt
	 */
	public void itemClick(final ItemClickEvent evt){
		// Only the trace item is handled, and nothing happens when no row is selected.
		if ( StringUtils.equals(TBL_UP_TRACE, evt.getItemKey()))  {
			final Long selectedId = getSelectedId();
			if(selectedId == null){
				return;
			}
			// 根据选中业务单的id加载实体 
			final DynamicObject selectObj = BusinessDataServiceHelper.loadSingle(selectedId, "tm_businessbill");
			// 交易通知单id
			Object tradeId = selectObj.getDynamicObject("tradebill").getPkValue();
			// 业务单上的交易品种
			Long protectTypeId =  (Long)selectObj.getDynamicObject("protecttype").getPkValue();

			// The trade type's id maps to a product enum whose entity is the trade bill's form, so
			// the linked trade bill opens read-only in a new main tab.
			ProductTypeEnum productType = ProductTypeEnum.getEnumById(protectTypeId.toString());
			// 根据交易品种取得交易单实体
			String tradeEntity = productType.getEntity();
			final BillShowParameter showParameter = new BillShowParameter();
			showParameter.setFormId(tradeEntity);
			// 设置打开的单据主键
			showParameter.setPkId(tradeId);
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			showParameter.setStatus(OperationStatus.VIEW);
			getView().showForm(showParameter);
		} 

	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// Puts the operation key into the operation option as variable "operate", so it travels
		// with the operation.
		AbstractOperate op = (AbstractOperate) args.getSource();
		String operate = op.getOperateKey();
		op.getOption().setVariableValue("operate", operate);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		// Only a successful settle, unsettle, plconfirm or unplconfirm reloads the grid to show
		// changed statuses; failures and other operations leave it unchanged.
		if(StringUtils.equals("settle", args.getOperateKey())||StringUtils.equals("unsettle", args.getOperateKey())||StringUtils.equals("plconfirm", args.getOperateKey())||StringUtils.equals("unplconfirm", args.getOperateKey())) {
			OperationResult opResult = args.getOperationResult();
			if (opResult != null && opResult.isSuccess()) {
				((BillList)getControl("billlistap")).refreshData();
			}
		}
		
	}

	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		// 业务状态为结算中、已结算时不可修改单据，此处设置为查看
		Object billId = e.getParameter().getPkId();
		// Only an existing bill with a primary key is inspected; otherwise control goes straight
		// to the base handler.
		if (billId != null) {
			BillList billList = this.getControl("billlistap");
			String entity = billList.getEntityId();
			// Loads just the fields needed here: status, operation and the trade bill's trade
			// type.
			DynamicObject info = BusinessDataServiceHelper.loadSingle(billId, entity, "id, billstatus, operate, tradebill.protecttype");
			String billStaus = info.getString("billstatus");
			// Bills that are settling or settled open in audit status, so their fields cannot be
			// edited.
			if (TcBillStatusEnum.SETTLE_ING.getValue().equals(billStaus) || TcBillStatusEnum.SETTLE_DONE.getValue().equals(billStaus)) {
				e.getParameter().setBillStatus(BillOperationStatus.AUDIT);
			}
			// 查询业务单据来源，打开业务标签对应的页面修改
			BizOperateEnum operate = EmptyUtil.isNoEmpty(info.getString("operate")) ? BizOperateEnum.valueOf(info.getString("operate")) : null;
			String srcEntityType = TmcBotpHelper.getSourceBillEntityType(entity, info.getLong("id"));
			// 覆盖标题
			e.getParameter().setCaption(info.getDynamicObject("tradebill.protecttype").getString("name") + (operate == null ? "" : operate.getName()));
			// A pay bill whose source is a structured deposit gets a localized interest/principal
			// receipt caption with the trade-type name inserted instead.
			if (BizOperateEnum.pay == operate && "tm_structdeposit".equals(srcEntityType)) {
				e.getParameter().setCaption(ResManager.loadKDString("%s利息/本金收取", "BusinessBillList_0", "tmc-tm-formplugin", new Object[] {info.getDynamicObject("tradebill.protecttype").getString("name")}));
			}
			// 设置页面显示
			if (EmptyUtil.isNoEmpty(info.getString("operate"))) {
				// An operation with its own form uses that form, except that forward rate
				// agreements always open tm_bizbill_forw_pay.
				if (EmptyUtil.isNoEmpty(operate.getForm())) {
					if (ProductTypeEnum.FORWRATEAGREE.getId().equals(info.getDynamicObject("tradebill.protecttype") .getString("id"))) {
						e.getParameter().setFormId("tm_bizbill_forw_pay");
					} else {
						e.getParameter().setFormId(operate.getForm());
					}
					// 已经设置简洁模板，则不需要再判断单据来源			
				} else {
					// 普通模板对多种来源单据根据单据来源打开不同的页面
					if (BizOperateEnum.expiredey == operate) {
						// Expiry bills from a forex spot source open the _s form, and those from
						// any other source open the _d form.
						if ("tm_forex".equals(srcEntityType)) {
							e.getParameter().setFormId("tm_businessbill_forex_s");
						} else {
							e.getParameter().setFormId("tm_businessbill_forex_d");
						}
					} else if (BizOperateEnum.flat == operate) {
						// Flat bills from an options source open tm_businessbill_p; others open
						// the forex _c form.
						if ("tm_forex_options".equals(srcEntityType)) {
							e.getParameter().setFormId("tm_businessbill_p");
						} else {
							e.getParameter().setFormId("tm_businessbill_forex_c");
						}
					} else if (BizOperateEnum.pay == operate) {
						// Operations outside these four branches keep whatever form id the
						// parameter already carries.
						if ("tm_rateswap".equals(srcEntityType)) {
							e.getParameter().setFormId("tm_bizbill_swap_pay");
						} else {
							e.getParameter().setFormId("tm_businessbill_pay");
						}
					} else if (BizOperateEnum.ratecfg == operate) {
						if ("tm_rateswap".equals(srcEntityType)) {
							e.getParameter().setFormId("tm_bizbill_swap_ratecfg");
						} else {
							e.getParameter().setFormId("tm_businessbill_rate");
						}
					}
				}
			}
		}
		// The base handler runs last, so it sees the adjusted status, caption and form id.
		super.beforeShowBill(e);
	}
	
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
		for(FilterColumn filterColumn:commonFilterColumns) {
			if (filterColumn.getFieldName().equals("protecttype.name")) {
				// The first initialization queries trade types and caches the combo items as JSON
				// under "inittype"; later initializations on the same page rebuild the combo from
				// that cache without querying.
				if(EmptyUtil.isEmpty(this.getView().getPageCache().get("inittype"))) {
					// Matches longnumbers starting with TRADE.01FOREX, or starting with
					// TRADE.03RATE but not TRADE.03RATE.03RATEBOUND, or equal to the
					// structured-deposit node, and then keeps only business nodes.
					QFilter filter = new QFilter("longnumber","like","TRADE.01FOREX"+"%");
					filter = filter.or(new QFilter("longnumber","like","TRADE.03RATE"+"%")
							.and(new QFilter("longnumber","!=","TRADE.03RATE.03RATEBOUND")));
					filter = filter.or(new QFilter("longnumber","=","TRADE.05STRUCT.01STRUCTDEPOSIT"));
					filter = filter.and(new QFilter("isbiznode", "=", Character.valueOf('1')));
					DynamicObject[] protectTypes = TmcDataServiceHelper.load("tbd_tradetype","id,name", 
							new QFilter[] { filter });
					CommonBaseDataFilterColumn temp = (CommonBaseDataFilterColumn) filterColumn;
					List<ComboItem> items = temp.getComboItems();
					items.clear();
					for(DynamicObject protectType:protectTypes) {
						items.add(new ComboItem(new LocaleString(protectType.getString("name")),protectType.getString("id")));
					}
					
					// The menu's productType parameter preselects one structured-deposit type, two
					// rate types, or four forex types.
					if (this.getView().getFormShowParameter().getCustomParams().containsKey("productType")) {
						String productType = (String) this.getView().getFormShowParameter().getCustomParams().get("productType");
						if (ProductTypeMenuParamEnum.STRUCT.getValue().equals(productType)) {
							temp.setDefaultValue(ProductTypeEnum.STRUCTDEPOSIT.getId());
						}
						if (ProductTypeMenuParamEnum.RATE.getValue().equals(productType)) {
							temp.setDefaultValues(Arrays.asList(new Object[] {ProductTypeEnum.FORWRATEAGREE.getId(), ProductTypeEnum.SWAP.getId()}));
						}
						if (ProductTypeMenuParamEnum.FOREX.getValue().equals(productType)) {
							temp.setDefaultValues(Arrays.asList(new Object[] {ProductTypeEnum.FOREXSPOT.getId(), ProductTypeEnum.FOREXFORWARD.getId(), ProductTypeEnum.FOREXSWAPS.getId(), ProductTypeEnum.FOREXOPTION.getId()}));
						}
					}
					// Only the item list is cached, so later initializations restore the choices
					// without the menu defaults.
					this.getView().getPageCache().put("inittype",SerializationUtils.toJsonString(items));
				}else {
					String inittype = this.getView().getPageCache().get("inittype");
					List<ComboItem> data= SerializationUtils.fromJsonStringToList(inittype, ComboItem.class);
					CommonBaseDataFilterColumn temp = (CommonBaseDataFilterColumn) filterColumn;
					temp.getComboItems().clear();
					temp.getComboItems().addAll(data);
				}
			}
		}
	}

	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);
		String fieldName = args.getFieldName();
		// The trade-type id picker also gets the business-node filter.
		if(fieldName.equals("protecttype.id")) {
			args.getQfilters().add(bizNodeTradeTypeFilter());
		}
	}
	
	@Override
    public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		// Lists the newest business dates first.
		e.setOrderBy("bizdate desc");
	}

	/**
	 * Adds the business-node filter for the trade-type name column; other fields get an empty
	 * list.
	 */
	protected List<QFilter> addCustomFilterForFilterCol(String fieldName) {
        List<QFilter> list = new ArrayList<>();
        if ("protecttype.name".equals(fieldName)) {
            list.add(bizNodeTradeTypeFilter());
        }
        return list;
	}
	
	/**
	 * Business nodes only, leaving out the 01RATEOPEN and 02EXRATEOPEN numbers.
	 */
	protected QFilter bizNodeTradeTypeFilter() {
        QFilter filter = new QFilter("isbiznode", "=","1");
        filter = filter.and(new QFilter("number", "!=","01RATEOPEN"));
        filter = filter.and(new QFilter("number", "!=","02EXRATEOPEN"));
        return filter;
	}
	
    public void beforeF7Select(BeforeFilterF7SelectEvent event) {
        String fieldName = event.getFieldName();
        // The trade-type id, number and name pickers are all restricted to the PRODUCTS numbers.
        if ("protecttype.id".equals(fieldName) || "protecttype.number".equals(fieldName) || "protecttype.name".equals(fieldName)) {
            event.getQfilters().add(new QFilter("number", "in", PRODUCTS));

        }
    }
}
