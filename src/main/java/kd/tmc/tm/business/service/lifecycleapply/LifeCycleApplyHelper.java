package kd.tmc.tm.business.service.lifecycleapply;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Look-ups of a life cycle application: the trade bill and its business records must still exist,
 * otherwise a KDBizException with the error code "Invalid bill" is thrown.
 */
public class LifeCycleApplyHelper {

    private static final String INVALID_BILL = "Invalid bill";

    /**
     * The first flat row of the entity that matches the filters.
     */
    public static DynamicObject queryTradeBillWithValidateIsExist(String entity, String selectFields, QFilter[] filters) {
        DynamicObject row = QueryServiceHelper.queryOne(entity, selectFields, filters);
        if (row == null) {
            throw invalidBill();
        }
        return row;
    }

    /**
     * The flat rows of the entity that match the filters; none is an error.
     */
    public static DynamicObjectCollection queryBizRecordsWithValidateIsExist(String entity, String selectFields, QFilter[] filters) {
        return queryBizRecordsWithValidateIsExist(entity, selectFields, filters, null);
    }

    /**
     * The flat rows of the entity that match the filters, in the given order; none is an error.
     */
    public static DynamicObjectCollection queryBizRecordsWithValidateIsExist(String entity, String selectFields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection rows = QueryServiceHelper.query(entity, selectFields, filters, orderBy);
        if (rows == null || rows.isEmpty()) {
            throw invalidBill();
        }
        return rows;
    }

    /**
     * The whole bill of the entity with the given pk.
     */
    public static DynamicObject loadTradeBillWithValidateIsExist(Object pk, String entity) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(pk, entity);
        if (bill == null) {
            throw invalidBill();
        }
        return bill;
    }

    private static KDBizException invalidBill() {
        return new KDBizException(new ErrorCode(INVALID_BILL, ResManager.loadKDString("交易单或其业务记录已不存在，请重新选择交易单号。", "LifeCycleApplyHelper_0", "tmc-tm-business")));
    }
}
