// Replacement of the outside shared library kd.tmc.fbp: the terms of rate indexes ("ON", "1W", "3M", ...),
// each naming the pay frequency of the same length.
package kd.tmc.fbp.common.enums;

public enum RateTermEnum {
    ON("ON", "D"), W1("1W", "W"), M1("1M", "M"), M3("3M", "Q"), M6("6M", "H"), Y1("1Y", "Y");

    private final String term;
    private final String payFrequency;

    RateTermEnum(String term, String payFrequency) {
        this.term = term;
        this.payFrequency = payFrequency;
    }

    /** The name of the pay frequency (PayFrequeEnum) of a rate-index term, or null. */
    public static String getName(String term) {
        for (RateTermEnum rateTerm : values()) {
            if (rateTerm.term.equalsIgnoreCase(term)) {
                return rateTerm.payFrequency;
            }
        }
        return null;
    }
}
