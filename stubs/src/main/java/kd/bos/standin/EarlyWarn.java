// Stand-in of the host platform: an early-warning run of a scheme, as the scenario's "earlywarn" block
// gives it (dataSource, plugin, condition, custom). The data source builds its filters, then yields the
// rows to warn of; both are recorded.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.entity.earlywarn.WarnSchedule;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.service.earlywarn.impl.DefaultEarlyWarnBillDataSource;

public final class EarlyWarn {

    private EarlyWarn() {
    }

    public static void run(JSONObject block) {
        String dataSource = block.getString("dataSource");
        String plugin = block.containsKey("plugin") ? block.getString("plugin") : DefaultEarlyWarnBillDataSource.class.getName();
        DefaultEarlyWarnBillDataSource source;
        try {
            source = (DefaultEarlyWarnBillDataSource) Class.forName(plugin).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create data source " + plugin, e);
        }
        FilterCondition condition = block.containsKey("condition") ? block.getJSONObject("condition").toJavaObject(FilterCondition.class) : null;
        WarnSchedule schedule = new WarnSchedule();
        schedule.getWarnCondition().setFilterCondition(condition);
        // the scheme keeps its custom condition as JSON: numbers come back as Integer, or Long when large
        JSONObject custom = block.containsKey("custom") ? block.getJSONObject("custom") : new JSONObject();
        EarlyWarnContext context = new EarlyWarnContext(schedule, custom);
        List<QFilter> filters = source.buildFilter(dataSource, condition, context);
        Journal.log("earlywarn", "filters of " + dataSource + ": " + Values.format(filters));
        List<Object> rows = new ArrayList<>();
        for (DynamicObject row : source.getData(dataSource, filters, context)) {
            rows.add(row.getPkValue() + (row.getString("billno") == null ? "" : " " + row.getString("billno")));
        }
        Journal.log("earlywarn", "rows: " + Values.format(rows));
    }
}
