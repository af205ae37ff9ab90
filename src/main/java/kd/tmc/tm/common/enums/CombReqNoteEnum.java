/*
 * Maps each product entry of the note to the field names that the entry uses, so one constant
 * gives a product's whole set of names. The static look-ups find a constant by entry name, product
 * type number or trade bill. Each one scans the constants in declaration order and returns the
 * first match, or null when none matches. The list builders collect one field from every constant
 * in that same order.
 */
package kd.tmc.tm.common.enums;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.tmc.fbp.common.enums.ProductTypeEnum;

/**
 * The product entries of a combination request note (tm_combreqnote): each entry's org, currencies,
 * grid, the field that holds the trade pushed from a row, the product and the trade bill.
 */
public enum CombReqNoteEnum {
    /**
     * The product bound here supplies both the type number and the trade bill entity that
     * getByProductType and getByBillType compare against.
     */
    SPOT("spotinfo", "spotorg", "spotbusinesstype", "spotcurrencytypein", "spotcurrencytypeout", "spotinfolist", "spotbill", ProductTypeEnum.FOREXSPOT),
    FORWARD("forwardinfo", "fwdorg", "businesstype", "currencytypein", "currencytypeout", "forwardinfolist", "fwdbill", ProductTypeEnum.FOREXFORWARD),
    SWAPS("swapsinfo", "swapsorg", "bustype", "currin", "currout", "swapsinfolist", "swapsbill", ProductTypeEnum.FOREXSWAPS),
    OPTIONS("optionsinfo", "optionsorg", "opbustype", "opcurrin", "opcurrout", "optionsinfolist", "optionsbill", ProductTypeEnum.FOREXOPTION);

    private final String entryName;
    private final String entryOrgName;
    private final String bizTypeName;
    private final String entryBuyCurrName;
    private final String entrySellCurrName;
    private final String entryControlName;
    private final String billIdName;
    private final ProductTypeEnum product;

    CombReqNoteEnum(String entryName, String entryOrgName, String bizTypeName, String entryBuyCurrName, String entrySellCurrName,
                    String entryControlName, String billIdName, ProductTypeEnum product) {
        this.entryName = entryName;
        this.entryOrgName = entryOrgName;
        this.bizTypeName = bizTypeName;
        this.entryBuyCurrName = entryBuyCurrName;
        this.entrySellCurrName = entrySellCurrName;
        this.entryControlName = entryControlName;
        this.billIdName = billIdName;
        this.product = product;
    }

    public String getEntryName() {
        return entryName;
    }

    public String getEntryOrgName() {
        return entryOrgName;
    }

    public String getEntryBuyCurrName() {
        return entryBuyCurrName;
    }

    public String getEntrySellCurrName() {
        return entrySellCurrName;
    }

    /** The row fields that a new row org empties: the business type and both currencies. */
    public List<String> getNeedClearFileds() {
        // Arrays.asList gives a fixed-size list, so a caller that adds to or removes from it gets
        // an UnsupportedOperationException.
        return Arrays.asList(bizTypeName, entryBuyCurrName, entrySellCurrName);
    }

    public String getEntryControlName() {
        return entryControlName;
    }

    /** The row field that holds the id of the trade pushed from the row. */
    public String getBillIdName() {
        return billIdName;
    }

    /** The number of the product type. */
    public String getProductType() {
        return product.getValue();
    }

    /** The trade bill (entity and form) of the product. */
    public String getBillType() {
        return product.getEntity();
    }

    /**
     * Builds a new list on each call, one org field per constant, so callers may change it freely;
     * with the four constants it starts with spotorg and ends with optionsorg.
     */
    public static List<String> getAllEntryOrgName() {
        List<String> names = new ArrayList<>();
        for (CombReqNoteEnum value : values()) {
            names.add(value.entryOrgName);
        }
        return names;
    }

    public static List<String> getAllEntryName() {
        List<String> names = new ArrayList<>();
        for (CombReqNoteEnum value : values()) {
            names.add(value.entryName);
        }
        return names;
    }

    /**
     * Compares the product's type number rather than the enum's name, so FOREXFORWARD's number
     * finds FORWARD; the isContainProductType check below depends on the null that is returned
     * here.
     */
    public static CombReqNoteEnum getByProductType(String productType) {
        for (CombReqNoteEnum value : values()) {
            if (value.getProductType().equals(productType)) {
                return value;
            }
        }
        return null;
    }

    /**
     * The constant's own entry name is the receiver of equals, so a null or unknown argument
     * returns null rather than failing; for example, "swapsinfo" returns SWAPS.
     */
    public static CombReqNoteEnum getByEntryName(String entryName) {
        for (CombReqNoteEnum value : values()) {
            if (value.entryName.equals(entryName)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Matches the product's entity, which is the same form that trades pushed from the entry are
     * created on.
     */
    public static CombReqNoteEnum getByBillType(String billType) {
        for (CombReqNoteEnum value : values()) {
            if (value.getBillType().equals(billType)) {
                return value;
            }
        }
        return null;
    }

    public static boolean isContainProductType(String productType) {
        return getByProductType(productType) != null;
    }
}
