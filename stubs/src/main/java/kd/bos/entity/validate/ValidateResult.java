// Stand-in of the host platform: the validation part of an operation's result.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResult implements java.io.Serializable {

    private String message = "";
    private final List<OperateErrorInfo> errors = new ArrayList<>();

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return errors;
    }

    /** The results that hold errors: this one when it has any. */
    public List<ValidateResult> getValidateErrors() {
        List<ValidateResult> results = new ArrayList<>();
        if (!errors.isEmpty()) {
            results.add(this);
        }
        return results;
    }
}
