package kd.tmc.tm.business.service.cashflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * The server side of saving or submitting a trade with cash flows: when the operation carries
 * "cashFlowParam" (the cash-flow grids to keep, each with the suffix of its field names), the trade's
 * saved cash flows (tm_cashflow) are replaced by the rows of those grids. Each parent row becomes a cash
 * flow numbered by its "no", each child row an entry of its parent's cash flow.
 */
public class CashFlowSaveService implements BiFunction<DynamicObject[], OperateOption, OperationResult> {

    private static final List<String> GRID_ONLY = java.util.Arrays.asList("id", "seq", "pid", "isgroupnode");

    @Override
    public OperationResult apply(DynamicObject[] bills, OperateOption option) {
        OperationResult result = new OperationResult();
        if (!option.containsVariable("cashFlowParam")) {
            return result;
        }
        Map<String, String> grids = JSON.parseObject(option.getVariableValue("cashFlowParam"), new TypeReference<LinkedHashMap<String, String>>() {
        });
        for (DynamicObject bill : bills) {
            DynamicObject[] saved = BusinessDataServiceHelper.load("tm_cashflow", "id", new QFilter[]{new QFilter("billid", "=", bill.getPkValue())});
            if (saved.length > 0) {
                OperationResult deleted = OperationServiceHelper.executeOperate("delete", "tm_cashflow", saved, OperateOption.create());
                if (!deleted.isSuccess()) {
                    return deleted;
                }
            }
            List<DynamicObject> cashFlows = new ArrayList<>();
            for (Map.Entry<String, String> grid : grids.entrySet()) {
                String suffix = grid.getValue() == null ? "" : grid.getValue();
                Map<Object, DynamicObject> byRow = new HashMap<>();
                for (DynamicObject row : bill.getDynamicObjectCollection(grid.getKey())) {
                    if (EmptyUtil.isEmpty(row.get("pid"))) {
                        DynamicObject cashFlow = BusinessDataServiceHelper.newDynamicObject("tm_cashflow");
                        copy(row, cashFlow, suffix);
                        cashFlow.set("billid", bill.getPkValue());
                        cashFlow.set("billnumber", bill.getString("billno"));
                        cashFlow.set("billno", row.getString("no" + suffix));
                        byRow.put(row.getPkValue(), cashFlow);
                        cashFlows.add(cashFlow);
                    } else {
                        copy(row, byRow.get(row.get("pid")).getDynamicObjectCollection("entrys").addNew(), suffix);
                    }
                }
            }
            SaveServiceHelper.save(cashFlows.toArray(new DynamicObject[0]));
        }
        return result;
    }

    /** The grid row's values under the target's names (the grid's without the suffix), but the grid's own. */
    private static void copy(DynamicObject row, DynamicObject target, String suffix) {
        for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
            String name = p.getName();
            if (!suffix.isEmpty() && name.endsWith(suffix)) {
                name = name.substring(0, name.length() - suffix.length());
            }
            if (!GRID_ONLY.contains(name.toLowerCase()) && target.getDataEntityType().getProperty(name) != null) {
                target.set(name, row.get(p));
            }
        }
    }
}
