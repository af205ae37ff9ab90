package kd.tmc.tm.common.enums;

/**
 * The product entries of a combination request note (tm_combreqnote), with the fields of each entry
 * that hold the bought and sold currencies.
 */
public enum CombReqNoteEnum {
    SPOT("spotinfo", "spotcurrencytypein", "spotcurrencytypeout"),
    FORWARD("forwardinfo", "currencytypein", "currencytypeout");

    private final String entryName;
    private final String entryBuyCurrName;
    private final String entrySellCurrName;

    CombReqNoteEnum(String entryName, String entryBuyCurrName, String entrySellCurrName) {
        this.entryName = entryName;
        this.entryBuyCurrName = entryBuyCurrName;
        this.entrySellCurrName = entrySellCurrName;
    }

    public String getEntryName() {
        return entryName;
    }

    public String getEntryBuyCurrName() {
        return entryBuyCurrName;
    }

    public String getEntrySellCurrName() {
        return entrySellCurrName;
    }
}
