/*
 * Builds and then post-filters the data for custom early-warning schemes on trade bills.
 * buildFilter reads the scheme's custom condition map and checks that the product type fits the
 * bound data source. It turns the stored common filter into QFilters and adds a product filter
 * plus a date-window or break condition chosen by "billtype". getData clears the schedule's filter
 * condition and loads rows through the base data source. For break warnings it then drops trades
 * that an audited rate-configuration business bill already points to, so the "billtype" value
 * steers both methods.
 */
package kd.tmc.tm.formplugin.warn.datasource;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.service.earlywarn.impl.DefaultEarlyWarnBillDataSource;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.tm.common.enums.BizOperateEnum;

/**
 *
 * 自定义预警 过滤条件解析类
 *
 */
public class TmCustomEarlyWarnDataSource extends DefaultEarlyWarnBillDataSource {


    /**
     * 处理交易到期预警
     * 1、根据绑定数据源过滤条件、产品类型、单据类型、预警字段、预警天数进行过滤
     * 2、根据绑定数据源和产品类型进行校验
     */
    public List<QFilter> buildFilter(String dataSource, FilterCondition filterCondition,
                                     EarlyWarnContext context) {
        Map<String, Object> customConditionMap = context.getCustomConditionDataMap();
        // warndays is an Integer and is unboxed by "warndays+1" in the bizbill and lifecycle
        // branches, so a missing value throws NullPointerException there.
        Integer warndays = (Integer)customConditionMap.get("warndays");
        String commonFilterStr = (String)customConditionMap.get("common_filter");
        //绑定数据源过滤条件
        FilterCondition commonFilter = (FilterCondition) SerializationUtils.fromJsonString(commonFilterStr, FilterCondition.class);
        //预警字段
        String fieldname = (String)customConditionMap.get("fieldname");
        //产品类型
        String producttype = (String) customConditionMap.get("producttype");
        //产品
        Long busibillproduct = (Long) customConditionMap.get("busibillproduct");
        String operate = (String) customConditionMap.get("operate");
        String billtype = (String) customConditionMap.get("billtype");
        String lifecycle = (String) customConditionMap.get("lifecycle");
        // The check runs before any filter is built, so a mismatched product type aborts with
        // KDBizException.
        checkDataSource(producttype,dataSource);
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(dataSource);
        // The JSON common filter is compiled against the data source's metadata, so its field
        // names must exist on that entity.
        FilterBuilder filterBuilder = new FilterBuilder(mainEntityType, commonFilter);
        filterBuilder.buildFilter();
        List<QFilter> commonFilters = filterBuilder.getQFilters();
        List<QFilter> filters = new ArrayList<>(commonFilters);
        QFilter protecttypeFilter = new QFilter("protecttype.id", "=", busibillproduct);
        filters.add(protecttypeFilter);
        // Truncated to midnight today, the base of both date windows below.
        Date nowDate = TcDateUtils.truncateDate(new Date());
        // A switch on a String throws NullPointerException for a null billtype, and unknown values
        // keep only the common and product filters.
        switch (billtype){
            case "bizbill":{
                //预警字段在系统当日零时至预警天数(+1)的23时59分59秒的时间段内
                Date date = TcDateUtils.addSecond(TcDateUtils.getNextDay(nowDate, warndays+1),-1);
                QFilter expireDateFilter = new QFilter(fieldname, "<", date);
                expireDateFilter.and(fieldname, ">", TcDateUtils.addSecond(nowDate,-1));
                filters.add(expireDateFilter);
                break;
            }
            case "lifecycle":{
                //生命周期日期在系统当日零时至预警天数(+1)的23时59分59秒的时间段内
                Date date = TcDateUtils.addSecond(TcDateUtils.getNextDay(nowDate, warndays+1),-1);
                // The same window is applied to the lifecycle date field named in the condition
                // map instead of the warn field.
                QFilter expireDateFilter = new QFilter(lifecycle, "<", date);
                expireDateFilter.and(lifecycle, ">", TcDateUtils.addSecond(nowDate,-1));
                filters.add(expireDateFilter);
                //只保留所选业务操作的业务信息
                QFilter operateFilter = new QFilter("operate", "=", operate);
                filters.add(operateFilter);
                break;
            }
            case "break":{
                //筛选出有打断日期的单据
                QFilter qFilter = new QFilter("firstbreakdate", "!=", null);
                filters.add(qFilter);
                break;
            }
            default:break;
        }
        return filters;
    }

    /**
     * 检验产品类型和数据源
     */
    private void checkDataSource(String productType,String dataSource) {
        // The business-bill source accepts any product type without a check.
        if (dataSource.equals("tm_businessbill")){
            return;
        }
        String dataSourceTemp = null;
        // Each supported product type maps to exactly one trade data source; any other type,
        // including an unmapped one, throws the "not supported" error.
        switch (productType){
            case "forwardinfo":dataSourceTemp = "tm_forex_forward";break;
            case "spotinfo":dataSourceTemp = "tm_forex";break;
            case "optionsinfo":dataSourceTemp = "tm_forex_options";break;
            case "swapsinfo":dataSourceTemp = "tm_forex_swaps";break;
            case "structdeposit":dataSourceTemp = "tm_structdeposit";break;
            case "rateswap":dataSourceTemp = "tm_rateswap";break;
            default:throw new KDBizException(String.format(ResManager.loadKDString("绑定数据源%s不支持自定义预警方案。",
                    "TmCustomEarlyWarnDataSource_0", "tmc-tm-formplugin", new Object[0]),productType));
        }
        // For example, product type "spotinfo" expects "tm_forex", so binding it to
        // "tm_forex_forward" raises the "choose the matching product type" error.
        if (!StringUtils.equals(dataSource,dataSourceTemp)){
            throw new KDBizException(String.format(ResManager.loadKDString("请选择与预警对象对应的产品类型。如预警对象为外汇远期，产品类型选择外汇远期。",
                    "TmCustomEarlyWarnDataSource_1", "tmc-tm-formplugin", new Object[0])));
        }
    }

    /**
     * 预警数据过滤
     * 打断预警时剔除已有已审核利率配置业务单的交易
     */
    @Override
    public DynamicObjectCollection getData(String dataSource, List<QFilter> filterList, EarlyWarnContext context) {
        // 禁止根据条件过滤数据
        context.getWarnSchedule().getWarnCondition().setFilterCondition(null);
        // The rows come from the base source, constrained by the filter list built in buildFilter.
        DynamicObjectCollection data = super.getData(dataSource, filterList, context);
        //打断预警时剔除已有已审核利率配置业务单的交易
        Map<String, Object> customConditionMap = context.getCustomConditionDataMap();
        String billtype = (String)customConditionMap.get("billtype");
        if ("break".equals(billtype) && EmptyUtil.isNoEmpty(data)){
            // Keyed by bill id, so a duplicate id keeps only the last row.
            Map<Long, DynamicObject> dataMap = new HashMap<>(data.size() * 2);
            data.forEach(obj -> {
                DynamicObject object = dataMap.put(obj.getLong("id"), obj);
            });
            // Finds audited rate-configuration business bills whose trade bill is one of the
            // loaded ids.
            QFilter qFilter = new QFilter("operate", "=", BizOperateEnum.ratecfg.getValue())
                    .and("billstatus", "=", TcBillStatusEnum.AUDIT.getValue())
                    .and("tradebill", "in", dataMap.keySet());
            DynamicObject[] bills = TmcDataServiceHelper.load("tm_businessbill", "tradebill", new QFilter[]{qFilter});
            // With no such bill, the original collection is returned unchanged.
            if (EmptyUtil.isEmpty(bills)){
                return data;
            }
            DynamicObjectCollection tarDatas = new DynamicObjectCollection();
            for (DynamicObject bill : bills) {
                // For example, loaded ids 1, 2 and 3 with a rate-config bill on trade 2 leave
                // trades 1 and 3.
                dataMap.remove(bill.getDynamicObject("tradebill").getLong("id"));
            }
            // The result follows HashMap iteration order, not the order of the loaded rows.
            tarDatas.addAll(dataMap.values());
            return tarDatas;
        }
        return data;
    }
}
