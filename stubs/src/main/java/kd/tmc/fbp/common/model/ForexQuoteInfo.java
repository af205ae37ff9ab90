// Replacement of the outside shared library kd.tmc.fbp: a forex quote found for a pair: the pair as
// quoted (it may be the reverse of the one asked for), its prices and when it was issued.
package kd.tmc.fbp.common.model;

import java.math.BigDecimal;
import java.util.Date;

public class ForexQuoteInfo {

    private final String fxquote;
    private final BigDecimal buyPrice;
    private final BigDecimal sellPrice;
    private final BigDecimal middleprice;
    private final Date issuetime;

    public ForexQuoteInfo(String fxquote, BigDecimal buyPrice, BigDecimal sellPrice, BigDecimal middleprice, Date issuetime) {
        this.fxquote = fxquote;
        this.buyPrice = buyPrice;
        this.sellPrice = sellPrice;
        this.middleprice = middleprice;
        this.issuetime = issuetime;
    }

    public String getFxquote() {
        return fxquote;
    }

    public BigDecimal getBuyPrice() {
        return buyPrice;
    }

    public BigDecimal getSellPrice() {
        return sellPrice;
    }

    public BigDecimal getMiddleprice() {
        return middleprice;
    }

    public Date getIssuetime() {
        return issuetime;
    }
}
