// Replacement of the outside shared library kd.tmc.fbp: pay frequencies, each with its term.
package kd.tmc.fbp.common.enums;

import java.util.Date;

import kd.tmc.fbp.common.util.TermUtils;

public enum PayFrequeEnum {
    D("1d"), W("1w"), M("1m"), Q("3m"), H("6m"), Y("1y");

    private final String term;

    PayFrequeEnum(String term) {
        this.term = term;
    }

    public String getTerm() {
        return term;
    }

    /** The day one period of the frequency after the date. */
    public static Date getNextDateByPayfreq(Date date, PayFrequeEnum frequency) {
        return TermUtils.getDateByTerm(frequency.term, date);
    }

    /** The frequency of the term ("3m"), or null. */
    public static PayFrequeEnum getEnumByTerm(String term) {
        for (PayFrequeEnum frequency : values()) {
            if (frequency.term.equalsIgnoreCase(term)) {
                return frequency;
            }
        }
        return null;
    }

    /** The frequency of the name, or null. */
    public static PayFrequeEnum getEnumByName(String name) {
        for (PayFrequeEnum frequency : values()) {
            if (frequency.name().equals(name)) {
                return frequency;
            }
        }
        return null;
    }
}
