package kd.tmc.tm.common.enums;

import kd.tmc.fbp.common.enums.ProductTypeEnum;

/**
 * The variants of a request note: the product, the note's entry of that product, the variant form and
 * the trade bill pushed from the note.
 */
public enum ReqNoteEnum {
    FOREXSPOT(ProductTypeEnum.FOREXSPOT, "spotinfo", "tm_reqnote_spot"),
    FOREXFORWARD(ProductTypeEnum.FOREXFORWARD, "forwardinfo", "tm_reqnote_forward"),
    FOREXSWAPS(ProductTypeEnum.FOREXSWAPS, "swapsinfo", "tm_reqnote_swaps"),
    FOREXOPTION(ProductTypeEnum.FOREXOPTION, "optionsinfo", "tm_reqnote_options");

    private final ProductTypeEnum product;
    private final String entry;
    private final String entity;

    ReqNoteEnum(ProductTypeEnum product, String entry, String entity) {
        this.product = product;
        this.entry = entry;
        this.entity = entity;
    }

    /** The number of the product type. */
    public String getNumber() {
        return product.getValue();
    }

    public String getEntry() {
        return entry;
    }

    /** The entry of the note that a trade bill (entity) was pushed from. */
    public static String getEntryByBizBill(String bizBill) {
        ReqNoteEnum value = getByBizBill(bizBill);
        return value == null ? null : value.entry;
    }

    /** The variant form of the note that pushes a trade bill (entity). */
    public static String getEntityByBizBill(String bizBill) {
        ReqNoteEnum value = getByBizBill(bizBill);
        return value == null ? null : value.entity;
    }

    private static ReqNoteEnum getByBizBill(String bizBill) {
        for (ReqNoteEnum value : values()) {
            if (value.product.getEntity().equals(bizBill)) {
                return value;
            }
        }
        return null;
    }
}
