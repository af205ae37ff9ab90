// Stand-in of the host platform: the result of an operation.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidateResult;

public class OperationResult implements java.io.Serializable {

    private boolean success = true;
    private String message = "";
    private final List<Object> successPkIds = new ArrayList<>();
    private final ValidateResult validateResult = new ValidateResult();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return validateResult.getAllErrorInfo();
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder(success ? "success" : "failed");
        if (message != null && !message.isEmpty()) {
            b.append(" (").append(message).append(')');
        }
        if (validateResult.getMessage() != null && !validateResult.getMessage().isEmpty()) {
            b.append(" validate: ").append(validateResult.getMessage());
        }
        for (OperateErrorInfo error : getAllErrorInfo()) {
            b.append(" error: ").append(error.getMessage());
        }
        return b.toString();
    }
}
