/*
 * Names the start, end and term fields of each date span on a request limit, so code can find the
 * other two fields of a span from the one that changed. The caption is loaded once, when the enum
 * is first initialised.
 */
package kd.tmc.tm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * The date spans of a request limit (tm_reqlimit): the start, end and term fields that keep each
 * other in step, with the start field's caption.
 */
public enum DateTermEnum {
    TM_REQLIMIT_LIMITDATE("valistdate", "valienddate", "valiterm", ResManager.loadKDString("有效期开始日期", "DateTermEnum_0", "tmc-tm-common")),
    TM_REQLIMIT_TRADEDATE("setstdate", "setenddate", "setterm", ResManager.loadKDString("交易日期开始日期", "DateTermEnum_1", "tmc-tm-common"));

    private final String start;
    private final String end;
    private final String term;
    private final String startName;

    DateTermEnum(String start, String end, String term, String startName) {
        this.start = start;
        this.end = end;
        this.term = term;
        this.startName = startName;
    }

    public String getStart() {
        return start;
    }

    public String getEnd() {
        return end;
    }

    public String getTerm() {
        return term;
    }

    public String getStartName() {
        return startName;
    }

    /**
     * Both look-ups scan in declaration order and use the constant's field as the receiver of
     * equals, so a null or unknown name returns null; for example, "setterm" returns
     * TM_REQLIMIT_TRADEDATE.
     */
    public static DateTermEnum getByTerm(String term) {
        for (DateTermEnum value : values()) {
            if (value.term.equals(term)) {
                return value;
            }
        }
        return null;
    }

    public static DateTermEnum getByEndDate(String end) {
        for (DateTermEnum value : values()) {
            if (value.end.equals(end)) {
                return value;
            }
        }
        return null;
    }
}
