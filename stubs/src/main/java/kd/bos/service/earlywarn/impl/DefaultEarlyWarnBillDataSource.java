// Stand-in of the host platform: the bill data source of early warnings. It builds the filters of the
// scheme's condition, then queries the bound entity with them (and with the scheme's own condition, when
// it is still set) for the fields the warning shows.
package kd.bos.service.earlywarn.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DefaultEarlyWarnBillDataSource {

    /** The fields a warning row carries. */
    public static final String FIELDS = "id,billno";

    public List<QFilter> buildFilter(String dataSource, FilterCondition filterCondition, EarlyWarnContext context) {
        FilterBuilder builder = new FilterBuilder(EntityMetadataCache.getDataEntityType(dataSource), filterCondition);
        builder.buildFilter();
        return builder.getQFilters();
    }

    public DynamicObjectCollection getData(String dataSource, List<QFilter> filterList, EarlyWarnContext context) {
        List<QFilter> filters = new ArrayList<>(filterList);
        FilterCondition own = context.getWarnSchedule().getWarnCondition().getFilterCondition();
        if (own != null) {
            filters.addAll(buildFilter(dataSource, own, context));
        }
        return QueryServiceHelper.query(dataSource, FIELDS, filters.toArray(new QFilter[0]), "id");
    }
}
