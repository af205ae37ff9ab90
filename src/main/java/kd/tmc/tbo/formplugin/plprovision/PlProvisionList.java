/*
 * Customises the provision bill list's filters, operations and links. On filter initialisation it
 * loads the trade-type combo items from tbd_tradetype once per page and caches them as JSON in the
 * page cache, so later initialisations rebuild the items from the cache without querying. It also
 * applies default trade types and organisations from the custom parameters the list was opened
 * with. setFilter turns the virtual tradetypefilter condition into a condition on the entry rows'
 * tradetype. Every bill form the list opens carries the CLOSE_VIEW callback, so closing it
 * triggers closedCallBack and a list refresh.
 */
package kd.tmc.tbo.formplugin.plprovision;

import com.alibaba.fastjson.JSONArray;

import java.util.Arrays;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.enums.ProductTypeMenuParamEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class PlProvisionList extends AbstractListPlugin {
	/**
	 * Action id shared by beforeShowBill and billListHyperLinkClick when opening forms, and
	 * matched in closedCallBack to refresh the list.
	 */
	private static final String CLOSE_VIEW = "close_view";

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
		for (FilterColumn filterColumn : commonFilterColumns) {
			// 过滤不需要展示的交易类型，包括：外汇即期、利率界限
			if (filterColumn.getFieldName().equals("tradetypefilter.name")) {
				// 交易类型下拉项使用页面缓存
				if (EmptyUtil.isEmpty(this.getView().getPageCache().get("inittype"))) {
					// Forex trade types other than spot, or rate trade types other than the
					// rate-bound node, limited to rows whose isbiznode is the char '1'.
					QFilter filter = new QFilter("longnumber", "like", "TRADE.01FOREX%")
							.and(new QFilter("number", "!=", ProductTypeEnum.FOREXSPOT.getValue()));
					filter = filter.or(
							new QFilter("longnumber", "like", "TRADE.03RATE%").and(new QFilter("longnumber", "!=", "TRADE.03RATE.03RATEBOUND")));
					filter = filter.and(new QFilter("isbiznode", "=","1".charAt(0)));
					DynamicObject[] protectTypes = TmcDataServiceHelper.load("tbd_tradetype", "id,name", new QFilter[] { filter });
					CommonBaseDataFilterColumn temp = (CommonBaseDataFilterColumn) filterColumn;
					List<ComboItem> items = temp.getComboItems();
					// The column's own items are discarded so that only the loaded trade types are
					// offered, each with its id as value and name as text.
					items.clear();
					for (DynamicObject protectType : protectTypes) {
						items.add(new ComboItem(new LocaleString(protectType.getString("name")), protectType.getString("id")));
					}
					// 按产品类型设置默认值
					if (getView().getFormShowParameter().getCustomParams().containsKey("productType")) {
						String productType = (String) getView().getFormShowParameter().getCustomParams().get("productType");
						// 利率默认掉期和远期利率
						if (ProductTypeMenuParamEnum.RATE.getValue().equals(productType)) {
							// The RATE and FOREX checks are independent; any other productType
							// leaves the column with no default.
							temp.setDefaultValues(Arrays.asList(new Object[] { ProductTypeEnum.FORWRATEAGREE.getId(),ProductTypeEnum.SWAP.getId() }));
						}
						if (ProductTypeMenuParamEnum.FOREX.getValue().equals(productType)) {
							temp.setDefaultValues(
									Arrays.asList(new Object[] { ProductTypeEnum.FOREXFORWARD.getId(), ProductTypeEnum.FOREXSWAPS.getId(), ProductTypeEnum.FOREXOPTION.getId() }));
						}
					}
					// The serialized items mark the page as initialised; the else branch below
					// restores them by deserializing this same JSON.
					getView().getPageCache().put("inittype", SerializationUtils.toJsonString(items));
				} else {
					String inittype = getView().getPageCache().get("inittype");
					List<ComboItem> data = SerializationUtils.fromJsonStringToList(inittype, ComboItem.class);
					CommonBaseDataFilterColumn temp = (CommonBaseDataFilterColumn) filterColumn;
					temp.getComboItems().clear();
					temp.getComboItems().addAll(data);
				}
			}
			if (filterColumn.getFieldName().equals("org.id")) {
				// A single trade_org_id wins over trade_org_ids; trade_org_ids must be a
				// JSONArray, whose elements become the default values.
				if (getView().getFormShowParameter().getCustomParams().containsKey("trade_org_id")) {
					filterColumn.setDefaultValues(new Object[] { getView().getFormShowParameter().getCustomParams().get("trade_org_id") });
				} else if (getView().getFormShowParameter().getCustomParams().containsKey("trade_org_ids")) {
					JSONArray tradeOrgIds = (JSONArray) getView().getFormShowParameter().getCustomParams().get("trade_org_ids");
					filterColumn.setDefaultValues(tradeOrgIds.stream().toArray());
				}
			}
		}
	}

	@Override
	public void filterColumnSetFilter(SetFilterEvent args) {
		// The main-org filter is narrowed only when orgId is present; it must be a numeric string,
		// as Long.valueOf throws otherwise.
		if (EmptyUtil.isNoEmpty(getView().getFormShowParameter().getCustomParams().get("orgId"))) {
			args.setMainOrgQFilter(new QFilter("id", "=", Long.valueOf((String) getView().getFormShowParameter().getCustomParams().get("orgId"))));
		}
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);

		Object tradeTypeFilter = null;
		String tradeTypeFilterProp = null;
		// Only the first filter whose property mentions tradetypefilter supplies the value; any
		// later ones are dropped below without being rewritten.
		for (QFilter qFilter : e.getQFilters()) {
			if (qFilter.getProperty().contains("tradetypefilter")) {
				tradeTypeFilter = qFilter.getValue();
				tradeTypeFilterProp = qFilter.getProperty();
				break;
			}
		}

		if (tradeTypeFilter != null && tradeTypeFilterProp != null) {
			// For example, property tradetypefilter.id becomes entryentity.tradetype.id, matched
			// with "in" against the selected trade-type ids.
			String prop = "entryentity." + tradeTypeFilterProp.replaceAll("tradetypefilter", "tradetype");
			e.getQFilters().add(new QFilter(prop, "in", tradeTypeFilter));
		}
		// The rewritten filter is added before this removal; its property contains tradetype but
		// not tradetypefilter, so it survives.
		e.getQFilters().removeIf(o -> o.getProperty().contains("tradetypefilter"));
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate op = (AbstractOperate) args.getSource();
		// Only submit gets the option variable do_submit_by_list_view set to yes, so submits
		// started from this list can be told apart from others.
		if (op.getOperateKey().equals("submit")) {
			op.getOption().setVariableValue("do_submit_by_list_view", "yes");
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		OperationResult opResult = afterDoOperationEventArgs.getOperationResult();
		//勾对成功后刷新列表
		if(opResult != null && opResult.isSuccess() && "writeoff".equals(operateKey)){
			BillList listCur = this.getControl("billlistap");
			listCur.refresh();
		}
		//取消勾对成功后刷新列表
		if(opResult != null && opResult.isSuccess() && "unwriteoff".equals(operateKey)){
			this.getView().invokeOperation("refresh");
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		String actionId = closedCallBackEvent.getActionId();
		// Other action ids are ignored, so only forms opened by this plugin trigger the refresh.
		if (CLOSE_VIEW.equals(actionId)) {
			this.getView().invokeOperation("refresh");
		}
	}

	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		super.beforeShowBill(e);
		e.getParameter().setCloseCallBack(new CloseCallBack(this,CLOSE_VIEW));
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		super.billListHyperLinkClick(args);
		if ("writeoffbill_billno".equals(args.getFieldName())) {
			// 对超链接进行自定义处理
			args.setCancel(true);
			BillShowParameter showParameter = new BillShowParameter();
			//打开关联的核销单
			showParameter.setFormId("tbo_pl_provision");
			// 设置页面打开规则
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			ListSelectedRow currentRow =((BillListHyperLinkClickEvent) args.getHyperLinkClickEvent())
					.getCurrentRow();
			// Reads the writeoffbill field of the clicked provision record by its primary key and
			// opens that bill in the same tbo_pl_provision form.
			DynamicObject row = QueryServiceHelper.queryOne("tbo_pl_provision", "writeoffbill", new QFilter("id", "=", currentRow.getPrimaryKeyValue()).toArray());
			showParameter.setPkId(row.get("writeoffbill"));
			CloseCallBack closeCallBack = new CloseCallBack(this, CLOSE_VIEW);
			showParameter.setCloseCallBack(closeCallBack);
			this.getView().showForm(showParameter);
		}
	}
}
