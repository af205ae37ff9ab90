// Replacement of the outside shared library kd.tmc.fbp: the product group a menu opens a list for (its
// custom param "productType").
package kd.tmc.fbp.common.enums;

public enum ProductTypeMenuParamEnum {
    FOREX("forex"), RATE("rate"), STRUCT("struct");

    private final String value;

    ProductTypeMenuParamEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
