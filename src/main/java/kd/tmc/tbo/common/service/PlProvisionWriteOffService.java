/*
 * Writes one write-off status, fixed when the service is built, into every chosen bill, lists
 * every bill as a success, then saves them all in one call. The no-argument constructor writes the
 * writeoff value; the unwrite-off subclass passes unwriteoff instead.
 */
package kd.tmc.tbo.common.service;

import java.util.function.BiFunction;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.tbo.common.enums.WriteOffStatusEnum;

/**
 * The server side of the operation "writeoff" of tbo_pl_provision: the chosen provision bills are marked
 * written off in "writeoffstatus" and saved.
 */
public class PlProvisionWriteOffService implements BiFunction<DynamicObject[], OperateOption, OperationResult> {

    private final WriteOffStatusEnum status;

    public PlProvisionWriteOffService() {
        this(WriteOffStatusEnum.WRITEOFF);
    }

    /**
     * A subclass chooses the status to write here; the unwrite-off service passes UNWRITEOFF.
     */
    protected PlProvisionWriteOffService(WriteOffStatusEnum status) {
        this.status = status;
    }

    @Override
    public OperationResult apply(DynamicObject[] bills, OperateOption option) {
        OperationResult result = new OperationResult();
        for (DynamicObject bill : bills) {
            bill.set("writeoffstatus", status.getValue());
            result.getSuccessPkIds().add(bill.getPkValue());
        }
        // Saves once after the loop, so every bill is listed as a success before the save runs;
        // with no bills, the result lists none.
        SaveServiceHelper.save(bills);
        return result;
    }
}
