// Stand-in of the host platform: the result of a conversion, as a page keeps it (JSON) in its cache.
package kd.bos.entity.botp.runtime;

public class ConvertOperationResult {

    private String sourceEntityNumber;

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public void setSourceEntityNumber(String sourceEntityNumber) {
        this.sourceEntityNumber = sourceEntityNumber;
    }
}
