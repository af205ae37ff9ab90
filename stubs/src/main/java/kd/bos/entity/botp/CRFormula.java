// Stand-in of the host platform: a formula of a conversion rule or scheme, with its readable text.
package kd.bos.entity.botp;

public class CRFormula {

    private String exprDesc;

    public String getExprDesc() {
        return exprDesc;
    }

    public void setExprDesc(String exprDesc) {
        this.exprDesc = exprDesc;
    }
}
