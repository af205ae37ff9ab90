/*
 * Draws a home-page bar chart with one bar per entry row of the tm_apphome_setting record picked
 * in queryfield. Each bar's height is the number of bills of that row's entity that match its
 * stored condition, the row's project type and the current user's org. While the chart computes
 * its values, it stores each bar's entity name and Base64-serialized filter in the page cache
 * under filterFieldValues. Clicking a bar reads them back and opens that entity's list with the
 * same filter. btn_set opens the settings list and refreshes this form when it closes; any
 * property change redraws the chart.
 */
package kd.tmc.tm.formplugin.home;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.Chart;
import kd.bos.form.chart.HistogramChart;
import kd.bos.form.chart.Position;
import kd.bos.form.chart.Series;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ChartClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.chart.AbstractLineChartEdit;

public class AppHomeHistogramChartPlugin extends AbstractLineChartEdit implements ClickListener {

	@Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both the button and the chart report clicks to this class, and click tells them apart by
        // the key of the event source.
        this.addClickListeners(new String[]{"btn_set"});
        HistogramChart histogramChart = (HistogramChart)this.getControl("histogramchartap");
        histogramChart.addClickListener(this);
    }
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		this.initQueryfieldsComboItems();
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		
		super.drawChart();// 画图
	}
	
	// 初始化查询项
     private void initQueryfieldsComboItems() {
        // All settings are loaded with no filter, ordered by projectdefault descending, so the
        // first record becomes the default query item.
        DynamicObject[] homeSetting = TmcDataServiceHelper.load("tm_apphome_setting",
				"billno,billno", 
				null, 
				"projectdefault desc");
        List<String> queryList = new ArrayList<>();
        if(EmptyUtil.isNoEmpty(homeSetting)){
        	for(int i = 0; i < homeSetting.length; i++){
        		DynamicObject row = homeSetting[i];
        		queryList.add(row.getString("billno"));
        	}
        	// This runs only when at least one setting exists; otherwise the combo gets an empty
        	// item list and queryfield stays unset.
        	this.getModel().setValue("queryfield", homeSetting[0].getString("billno"));//查询项
        }
        this.initComboItems("queryfield", queryList);
    }
    // 根据传入的标识，给combox赋值下拉项目数据
    private void initComboItems(String propertyName,List<String> itemList) {
        List<ComboItem> propertyItems = new ArrayList<>();
        // Each billno is used as the combo item's id, value and caption alike.
        itemList.forEach(item ->{
            ComboItem comboItem = new ComboItem();
            comboItem.setId(item);
            comboItem.setValue(item);
            comboItem.setCaption(new LocaleString(item));
            propertyItems.add(comboItem);
        });

        ComboEdit property = (ComboEdit)this.getControl(propertyName);
        property.setComboItems(propertyItems);
    }
    
    //事件
    public void click(EventObject e) {
        String key = ((Control)e.getSource()).getKey();
        switch(key) {
            case "btn_set":
				// 跳转配置表单
            	ListShowParameter showParameter = new ListShowParameter();
                showParameter.setBillFormId("tm_apphome_setting");//目标单据标识
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setShowTitle(false);
                // The callback action id btn_set is what closedCallBack matches to refresh the
                // form once the settings list closes.
                showParameter.setCloseCallBack(new CloseCallBack(this,"btn_set"));
                this.getView().showForm(showParameter);
                break;
            case "histogramchartap":
            	// 点击柱状图后响应事件
				String nameX = ((ChartClickEvent) e).getName();// x轴名称
				Number valueY = ((ChartClickEvent) e).getValue();// y轴值
				this.openResultList(nameX, valueY);
				break;
            default:
                break;
        }
    }
    
    //关闭事件
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if (StringUtils.equals("btn_set", actionId)) {
            this.getView().invokeOperation("refresh");
    	}
    }
    
    /**
     * 点击表格下钻
     * 
     * @param nameX x轴名称
     * @param valueY y轴值
     */
    private void openResultList(String nameX, Number valueY) {
        // Nothing opens when the bar name or value is missing, or when no cache entry was written.
        if (nameX != null && valueY != null) {
			// 缓存数据
			String json = getPageCache().get("filterFieldValues");
			if (EmptyUtil.isNoEmpty(json)) {
				Map<String, String> filterFieldValues = JSON.parseObject(json, new TypeReference<Map<String, String>>() {
				});
				// The cache maps a project type name to its entity and name + "qFilter" to the
				// serialized filter; two rows with the same project type name share keys, so the
				// later row's values win.
				String entityName = filterFieldValues.get(nameX);
				String qFilter = filterFieldValues.get(nameX+"qFilter");

				ListShowParameter showParameter = new ListShowParameter();
				// These two entities open their own form id; any other entity opens its list form,
				// e.g. entity abc opens abc_l.
				if (StringUtils.equals(entityName, "tm_optioncomb")
						|| StringUtils.equals(entityName, "tm_lowrisk")) {
					showParameter.setBillFormId(entityName);
				} else {
					showParameter.setBillFormId(entityName + "_l");
				}
				showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				showParameter.setShowTitle(false);

				QFilter filter = (QFilter) SerializationUtils.deSerializeFromBase64(qFilter);
				showParameter.setCustomParam("billFormId", entityName);
				// The cached filter holds the row's condition together with the project-type and
				// org filters used for the count.
				showParameter.getListFilterParameter().setFilter(filter);

				this.getView().showForm(showParameter);
			}
		}
    }
    
	@Override
	public void propertyChanged(PropertyChangedArgs args) {
		super.propertyChanged(args);
		// Any field change, including a new queryfield choice, recomputes and redraws the whole
		// chart.
		super.drawChart();// 画图
	}

	@Override
	protected String getXTitleName() {
		return "";
	}

	@Override
	protected String getYTitleName() {
		return "";
	}

	@Override
	protected String getChartCtlName() {
		return "histogramchartap";
	}

	/**
	 * 得到x轴值
	 * 
	 * @return
	 */
	@Override
	protected String[] getXValue() {
		// The labels follow the entry rows in the same order that getSeriesValue walks them, so
		// label i matches count i; a row without a projecttype would throw here.
		List<String> xValues = new ArrayList<String>();
		String queryField = (String) this.getModel().getValue("queryfield");//查询项
		QFilter filter = new QFilter("billno", "=", queryField);
		DynamicObject tradeInfo = TmcDataServiceHelper.loadSingle("tm_apphome_setting",
				"id,entry.projecttype",
				new QFilter[] { filter });

		if (EmptyUtil.isNotBlank(tradeInfo)) {
			DynamicObjectCollection entrys = tradeInfo.getDynamicObjectCollection("entry");
			for (DynamicObject data : entrys) {
				DynamicObject projectType = data.getDynamicObject("projecttype");
				xValues.add(projectType.getString("name"));
			}
		}
		
		return xValues.toArray(new String[xValues.size()]);
	}

	/**
	 * 得到y轴值
	 * 
	 * @return
	 */
	@Override
	protected List<Object> getSeriesValue() {
		// turnover holds a single series: one Number array with one count for each entry row.
		List<Object> turnover = new ArrayList<Object>();
		List<Number> v = new ArrayList<Number>();// 各项目的单据数量
		String queryField = (String) this.getModel().getValue("queryfield");//查询项
		QFilter filter = new QFilter("billno", "=", queryField);
		DynamicObject tradeInfo = TmcDataServiceHelper.loadSingle("tm_apphome_setting",
				"id,entry.projecttype,entry.conditionnumber,entry.entity",
				new QFilter[] { filter });

		if (EmptyUtil.isNotBlank(tradeInfo)) {
			DynamicObjectCollection entrys = tradeInfo.getDynamicObjectCollection("entry");
			Map<String, String> filterFieldValues = new HashMap<>();
			for (DynamicObject data : entrys) {
				// The cache key is cleared at every row and written only after the loop, so if a
				// row throws, the cache is left empty rather than holding values from an earlier
				// draw.
				getPageCache().put("filterFieldValues", null);// 每行重新初始化缓存

				String conditonJson = data.getString("conditionnumber");//过滤条件
				// A row with an empty condition still adds 0, so the values stay aligned with the
				// x labels.
				if (StringUtils.equals("", conditonJson)) {
					v.add(0);
					continue;
				}

				String entityName = data.getString("entity");//标识
				MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityName);

				CRFormula formulaObj = deserialize(conditonJson);
				FilterCondition filterCondition = ((CRCondition) formulaObj).getFilterCondition();// 条件

				// A condition with no filter rows also counts as 0; only rows that have filter
				// rows are queried.
				if (filterCondition != null && filterCondition.getFilterRow().size() > 0) {
					DynamicObject projectType = data.getDynamicObject("projecttype");

					FilterBuilder filterBuilder = new FilterBuilder(mainType, filterCondition);
					filterBuilder.buildFilter();
					long userOrgId = RequestContext.get().getOrgId();
					QFilter qFilter = filterBuilder.getQFilter();
					// Bills are matched on their protecttype field against the project type id;
					// for the two entities below this filter is dropped and a null takes its place
					// in the filter array.
					QFilter qFilterType = new QFilter("protecttype", "=", projectType.getLong("id"));

					if (StringUtils.equals(entityName, "tm_optioncomb")
							|| StringUtils.equals(entityName, "tm_lowrisk")) {// 这两类单据不按项目类型过滤
						qFilterType = null;
					}

					QFilter qFilterOrg = new QFilter("org.id", "=", userOrgId);
					// Each matching bill's id is loaded, and the count is the length of the
					// returned array.
					DynamicObject[] load = TmcDataServiceHelper.load(entityName, "id",
							new QFilter[] { qFilterType, qFilter, qFilterOrg });

					if (EmptyUtil.isNoEmpty(load)) {
						// Only bars with a nonzero count get cache entries, so clicking a zero bar
						// finds no entity or filter for its name.
						int count = load.length;
						String name = projectType.getString("name");

						filterFieldValues.put(name, entityName);
						QFilter listFilter = qFilter.and(qFilterOrg);
						if (qFilterType != null) {
							listFilter = listFilter.and(qFilterType);
						}
						filterFieldValues.put(name+"qFilter", SerializationUtils.serializeToBase64(listFilter));

						v.add(count);
					} else {
						v.add(0);
					}
				} else {
					v.add(0);
				}

			}
			// The map holding every row's entries is serialized to JSON once, after all rows are
			// done.
			getPageCache().put("filterFieldValues", JSON.toJSONString(filterFieldValues));
		}

		turnover.add(v.toArray(new Number[v.size()]));
		return turnover;

	}

	protected CRFormula deserialize(String json) {
        CRCondition conditionObj = null;
        // A blank condition yields an empty CRCondition with no filter rows, so the row's bar
        // value is 0.
        if(StringUtils.isBlank(json)) {
            conditionObj = new CRCondition();
        } else {
            // A non-blank string is parsed as a CRCondition; the caller casts the returned
            // CRFormula back to CRCondition.
            conditionObj = (CRCondition)SerializationUtils.fromJsonString(json, CRCondition.class);
        }
        return conditionObj;
    }
	
	@Override
	protected void initSeriesStyle(int index, Chart chart, Series series, String color) {
		super.initSeriesStyle(index, chart, series, color);
		chart.setMargin(Position.left, "10px");
		chart.setMargin(Position.right, "40px");
		chart.setMargin(Position.top, "30px");

		// The series is cast to BarSeries, so this style setup relies on the chart control
		// producing bar series.
		BarSeries barSeries = (BarSeries) series;
		barSeries.setItemColor("#45DAD1");// 柱形的颜色
		barSeries.setBarWidth("25px");// 单个柱形宽度
	}

	@Override
	protected void initXStyle(Axis axis) {
		super.initXStyle(axis);
		Map<String, Object> axisLabel = new HashMap<>();
		// The axisLabel map is handed to the axis as a raw property value, and rotate tilts the x
		// labels so that long project type names fit side by side.
		axisLabel.put("rotate", 30);// 横坐标标签旋转30度
		axis.setPropValue("axisLabel", axisLabel);
	}

}
