// Replacement of the outside shared library kd.tmc.fbp: what the credit-limit picker returns (as JSON).
package kd.tmc.fbp.common.model;

public class CreditLimitF7ResBean implements java.io.Serializable {

    private Long creditLimitId;

    public Long getCreditLimitId() {
        return creditLimitId;
    }

    public void setCreditLimitId(Long creditLimitId) {
        this.creditLimitId = creditLimitId;
    }
}
