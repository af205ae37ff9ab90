/*
 * Draws a bar chart of trade amounts per currency over a date range chosen on the form, and shows
 * the number of trades in the "total" label. getAmountAndCount queries forex trades, forward-rate
 * and structured-deposit trades, and rate swaps. Each query is filtered by product type, creation
 * time and the orgs the user is authorized for. recordMap sums the amounts per currency id, then
 * sortMapValue keeps the five largest in descending order, folds the rest into an "other" entry
 * and appends the trade count. getXValue and getSeriesValue each rebuild that list and walk it
 * backward so that labels and values pair up, and the chart is redrawn after data binding and
 * after every field change.
 */
package kd.tmc.tm.formplugin.home;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.Chart;
import kd.bos.form.chart.Label;
import kd.bos.form.chart.Position;
import kd.bos.form.chart.Series;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.fbp.common.util.TermUtils;
import kd.tmc.fbp.formplugin.chart.AbstractLineChartEdit;
import kd.tmc.tm.common.enums.SwapTypeEnum;

/**
 * @Description 交易量
 */
public class AppHomeIncreasedPlugin extends AbstractLineChartEdit {

    /**
     * Draws once the data is bound, so the chart reflects the field values the form opened with.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        super.drawChart();
    }

    protected String getXTitleName() {
        return "";
    }

    protected String getYTitleName() {
        return "";
    }

    protected String getChartCtlName() {
        return "barchartap";
    }

    protected boolean isSwitchXY() {
        return true;
    }

    /**
     * Keeps the base styling, then shows each bar's value to the right of the bar, gives every bar
     * the same colour and fixes the bar width.
     */
    @Override
    protected void initSeriesStyle(int index, Chart chart, Series series, String color) {
        super.initSeriesStyle(index, chart, series, color);  // 柱形
        BarSeries barSeries = (BarSeries) series;
        Label label = barSeries.getLabel();
        label.setShow(Boolean.TRUE); // 显示label
        label.setPosition(Position.right); // 显示位置
        barSeries.setLabel(label);

        // 柱形颜色、每个柱形的宽度
        barSeries.setItemColor("#40A9FF"); // 蓝色
        barSeries.setBarWidth("15px");
    }

    /**
     * Reads the same list that getSeriesValue reads and walks it in the same backward order. The
     * localized "other" key becomes its own label, and the "total" and "0" keys are skipped. Every
     * other key is parsed as a bd_currency id and replaced by the cached currency name, so a key
     * that is not numeric would make Long.valueOf throw.
     */
    protected String[] getXValue() {
        List<String> xValues = new ArrayList<>();
        List<Map<String, BigDecimal>> amountAndCount = getAmountAndCount();

        //新建的柱形图显示顺序不是正序，是从大金额到小金额柱型排个，需要将集合反向遍历
        for (int i = amountAndCount.size() - 1; i >= 0; i--) {
            Map<String, BigDecimal> map = amountAndCount.get(i);
            Set<String> keySet = map.keySet();
            for (String key : keySet) {
                if (StringUtils.equals(ResManager.loadKDString("其他", "AppHomeIncreasedPlugin_0", "tmc-tm-formplugin", new Object[0]), key)) {
                    xValues.add(ResManager.loadKDString("其他", "AppHomeIncreasedPlugin_0", "tmc-tm-formplugin", new Object[0]));
                } else if (!StringUtils.equals("total", key) && !StringUtils.equals("0", key)) {
                    QFilter[] filter = {new QFilter("id", "=", Long.valueOf(key))};
                    DynamicObject currency = TmcDataServiceHelper.loadSingleFromCache("bd_currency", "id,name", filter);
                    if (currency != null) {
                        xValues.add(currency.getString("name"));
                    }
                }
            }
        }
        return xValues.toArray(new String[xValues.size()]);
    }

    /**
     * Returns one series, a single Number[] of per-currency sums in the order getXValue produces.
     * The "total" map is appended last, so backward iteration meets it first and writes its count
     * to the "total" label rather than adding it to the series.
     */
    protected List<Object> getSeriesValue() {
        List<Object> turnover = new ArrayList<>();
        List<Number> v = new ArrayList<>();

        List<Map<String, BigDecimal>> amountAndCount = getAmountAndCount();
        //新建的柱形图显示顺序不是正序，是从大金额到小金额柱型排个，需要将集合反向遍历
        for (int i = amountAndCount.size() - 1; i >= 0; i--) {
            Map<String, BigDecimal> map = amountAndCount.get(i);
            for (Entry<String, BigDecimal> entry : map.entrySet()) {
                String mapKey = entry.getKey();
                BigDecimal mapValue = entry.getValue();

                if (StringUtils.equals("total", mapKey) || StringUtils.equals("0", mapKey)) {
                    if (StringUtils.equals("total", mapKey)) {
                        kd.bos.form.control.Label labelName = getView().getControl("total");
                        labelName.setText(mapValue.toString());
                    }
                } else {
                    v.add(mapValue);
                }
            }
        }
        turnover.add(v.toArray(new Number[v.size()]));
        return turnover;
    }

    /**
     * Any field change, such as the date type or date range, triggers a full redraw, which reruns
     * all three queries.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        super.drawChart();
    }

    /**
     * Returns up to six single-entry maps (five currencies plus "other") followed by one map keyed
     * "total" that holds the number of trades found. The amounts are already divided by
     * Constants.TEN_THOUSAND.
     */
    private List<Map<String, BigDecimal>> getAmountAndCount() {
        Date now = TcDateUtils.getDataFormat(new Date(), true);

        Date startDate;
        Date endDate;
        String datetype = (String) getModel().getValue("datetype");
        // "define" means the user entered the range directly; the end date is normalized through
        // the same date helper used for now.
        if (StringUtils.equals("define", datetype)) {
            startDate = (Date) getModel().getValue("daterange_startdate");// 开始时间
            endDate = (Date) getModel().getValue("daterange_enddate");// 结束时间

            // With either bound missing, the list comes back empty, so getSeriesValue finds no
            // "total" entry and the "0" written here stays on the label.
            if (startDate == null || endDate == null) {
                kd.bos.form.control.Label labelName = getView().getControl("total");
                labelName.setText("0");
                return new ArrayList<>();
            }
            endDate = TcDateUtils.getDataFormat(endDate, false);
        } else {
            // Any other date type derives the start from today through TermUtils, and the range
            // ends at the current moment.
            startDate = TermUtils.getLastDateByBaseDate4ymd(datetype, now);
            endDate = new Date();
        }

        // Only trades of orgs the current user is authorized for in this app are counted; dateQF
        // and orgQF are shared by all three queries.
        List<Object> authOrgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(),
                this.getView().getFormShowParameter().getAppId(), "tm_trade", "47150e89000000ac");

        // 外汇交易 记录数量、成交金额
        Long[] fxIds = {Long.parseLong(ProductTypeEnum.FOREXSPOT.getId()), Long.parseLong(ProductTypeEnum.FOREXFORWARD.getId()),
                Long.parseLong(ProductTypeEnum.FOREXOPTION.getId()), Long.parseLong(ProductTypeEnum.FOREXSWAPS.getId())};
        QFilter pQF = new QFilter("protecttype", "in", fxIds);
        QFilter dateQF = new QFilter("createtime", ">=", startDate);
        dateQF.and(new QFilter("createtime", "<=", endDate));
        QFilter orgQF = new QFilter("org", "in", authOrgIds);
        DataSet fxDS = QueryServiceHelper.queryDataSet("home-inc-trade-fx", "tm_forex", String.join(",", "amount",
                "currency", "sellcurrency", "sellamount"), new QFilter[]{pQF, dateQF, orgQF}, null);
        int total = 0;
        Map<String, BigDecimal> map = new HashMap<>(15);
        // Each forex row credits both its buy leg and its sell leg but adds one to total, so total
        // counts trades, not legs. For example, buying 100 USD for 700 CNY gives USD +100, CNY
        // +700 and total +1.
        if (!fxDS.isEmpty()) {
            Iterator<Row> it = fxDS.iterator();
            while (it.hasNext()) {
                Row row = it.next();

                String currencyId = row.getString("currency");
                BigDecimal amount = row.getBigDecimal("amount");
                recordMap(map, currencyId, amount);

                String sellcurrencyId = row.getString("sellcurrency");
                BigDecimal sellamount = row.getBigDecimal("sellamount");
                recordMap(map, sellcurrencyId, sellamount);

                total++;
            }
        }

        fxDS.close();
        // 远期利率、结构性存款
        Long[] ratePIds = {Long.parseLong(ProductTypeEnum.FORWRATEAGREE.getId()), Long.parseLong(ProductTypeEnum.STRUCTDEPOSIT.getId())};
        QFilter ratePQF = new QFilter("protecttype", "in", ratePIds);
        DataSet rateDS = QueryServiceHelper.queryDataSet("home-inc-trade-rate", "tm_trade", String.join(",",
                "currency", "amount"), new QFilter[]{ratePQF, dateQF, orgQF}, null);
        // Forward-rate and structured-deposit trades carry one currency each, so each row credits
        // a single amount.
        if (!rateDS.isEmpty()) {
            Iterator<Row> it = rateDS.iterator();
            while (it.hasNext()) {
                Row row = it.next();

                String currencyId = row.getString("currency");
                BigDecimal amount = row.getBigDecimal("amount");
                recordMap(map, currencyId, amount);

                total++;
            }
        }

        rateDS.close();
        // 利率互换
        QFilter swQF = new QFilter("protecttype", "=", Long.parseLong(ProductTypeEnum.SWAP.getId()));
        DataSet swDS = QueryServiceHelper.queryDataSet("home-inc-trade-rateswp", "tm_rateswap", String.join(",",
                "currency", "amount", "rateswaptype", "recamount", "reccurrency"), new QFilter[]{swQF, dateQF, orgQF}, null);
        // The pay leg is always credited; the receive leg is added only when rateswaptype marks a
        // currency swap, so a plain rate swap counts its currency once.
        if (!swDS.isEmpty()) {
            Iterator<Row> it = swDS.iterator();
            while (it.hasNext()) {
                Row row = it.next();

                String currencyId = row.getString("currency");
                BigDecimal amount = row.getBigDecimal("amount");
                recordMap(map, currencyId, amount);

                String swapType = row.getString("rateswaptype");
                if (SwapTypeEnum.currency.getValue().equals(swapType)) {
                    String reccurrency = row.getString("reccurrency");
                    BigDecimal recamount = row.getBigDecimal("recamount");
                    recordMap(map, reccurrency, recamount);
                }
                total++;
            }
        }
        swDS.close();
        List<Map<String, BigDecimal>> returnList = this.sortMapValue(map);
        Map<String, BigDecimal> totalMap = new HashMap<>();
        totalMap.put("total", new BigDecimal(total));
        returnList.add(totalMap);
        return returnList;
    }

    /**
     * Sorts the currencies by summed amount in descending order and keeps the first five as
     * separate maps. Entries from index 5 onward are summed and emitted once, as the last map
     * under the localized "other" key. Each value is divided by Constants.TEN_THOUSAND to two
     * decimals with rounding mode 4 (half-up). For example, seven currencies holding 70000 down to
     * 10000 give five maps of 7.00 to 3.00 and then other = (20000+10000)/TEN_THOUSAND. With five
     * currencies or fewer, there is no "other" map.
     */
    private List<Map<String, BigDecimal>> sortMapValue(Map<String, BigDecimal> map) {
        List<Entry<String, BigDecimal>> list = new ArrayList<>(map.entrySet());
        Collections.sort(list, new Comparator<Entry<String, BigDecimal>>() {
            @Override
            public int compare(Entry<String, BigDecimal> o1, Entry<String, BigDecimal> o2) {
                // 降序排列数字
                return o2.getValue().compareTo(o1.getValue());
            }
        });
        BigDecimal other = BigDecimal.ZERO;
        List<Map<String, BigDecimal>> returnList = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            Entry<String, BigDecimal> e = list.get(i);
            Map<String, BigDecimal> newMap = new HashMap<>();
            if (i > 4) { // 只展示前五条记录
                other = other.add(e.getValue());
                // The "other" map is emitted only at the last index, so it is added once and only
                // after every remaining amount has been summed.
                if (i == list.size() - 1) {
                    newMap.put(ResManager.loadKDString("其他", "AppHomeIncreasedPlugin_0", "tmc-tm-formplugin", new Object[0]),
                            other.divide(Constants.TEN_THOUSAND, 2, 4));
                    returnList.add(newMap);
                }
            } else {
                newMap.put(e.getKey(), e.getValue().divide(Constants.TEN_THOUSAND, 2, 4));
                returnList.add(newMap);
            }
        }
        return returnList;
    }

    /**
     * Adds amount to the running sum for currency. A null currency, a null amount or any zero
     * amount (compareTo also treats 0.00 as zero) is ignored, so no currency appears with a zero
     * total.
     */
    private void recordMap(Map<String, BigDecimal> map, String currency, BigDecimal amount) {
        if (currency == null) {
            return;
        }
        if (amount == null || BigDecimal.ZERO.compareTo(amount) == 0) {
            return;
        }
        if (map.isEmpty()) {
            map.put(currency, amount);
        } else {
            BigDecimal totalAmt = map.get(currency);
            if (totalAmt != null) {
                map.put(currency, totalAmt.add(amount));
            }else{
                map.put(currency, amount);
            }
        }
    }

}
