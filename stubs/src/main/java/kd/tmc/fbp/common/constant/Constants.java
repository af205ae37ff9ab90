// Replacement of the outside shared library kd.tmc.fbp: shared constants.
package kd.tmc.fbp.common.constant;

import java.math.BigDecimal;

public class Constants {

    public static final BigDecimal ZERO = BigDecimal.ZERO;
    public static final BigDecimal ONE_HUNDRED = new BigDecimal(100);
    public static final BigDecimal TEN_THOUSAND = new BigDecimal(10000);
}
