// Replacement of the outside shared library kd.tmc.fbp: the trade products. The id is the pk of the
// product's tbd_tradetype record, the value its number; entity and form are the product's bill.
package kd.tmc.fbp.common.enums;

public enum ProductTypeEnum {
    FOREXSPOT("1001", "01FOREXSPOT", "tm_forex"),
    FOREXFORWARD("1002", "02FOREXFORWARD", "tm_forex_forward"),
    FOREXSWAPS("1003", "03FOREXSWAPS", "tm_forex_swaps"),
    FOREXOPTION("1004", "04FOREXOPTION", "tm_forex_options"),
    FORWRATEAGREE("2001", "01FORWRATEAGREE", "tm_forwrateagree"),
    SWAP("2002", "02SWAP", "tm_rateswap"),
    STRUCTDEPOSIT("3001", "01STRUCTDEPOSIT", "tm_structdeposit");

    private final String id;
    private final String value;
    private final String entity;

    ProductTypeEnum(String id, String value, String entity) {
        this.id = id;
        this.value = value;
        this.entity = entity;
    }

    public String getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    public String getEntity() {
        return entity;
    }

    public String getFormId() {
        return entity;
    }

    public static ProductTypeEnum getEnumById(String id) {
        for (ProductTypeEnum type : values()) {
            if (type.id.equals(id)) {
                return type;
            }
        }
        return null;
    }

    public static ProductTypeEnum getEnumByValue(String value) {
        for (ProductTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
