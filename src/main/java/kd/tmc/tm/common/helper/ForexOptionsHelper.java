package kd.tmc.tm.common.helper;

import kd.tmc.fbp.common.enums.TradeDirectionEnum;

/**
 * Forex option helpers: which combinations of direction and call/put buy the pair's left currency.
 */
public class ForexOptionsHelper {

    /** Buying a call or selling a put. */
    public static boolean callAndBuyORPutAndsell(String direction, String tradeType) {
        return "call".equals(tradeType) && TradeDirectionEnum.buy.getValue().equals(direction)
                || "put".equals(tradeType) && TradeDirectionEnum.sell.getValue().equals(direction);
    }

    /** Selling a call or buying a put. */
    public static boolean callAndSellORPutAndBuy(String direction, String tradeType) {
        return "call".equals(tradeType) && TradeDirectionEnum.sell.getValue().equals(direction)
                || "put".equals(tradeType) && TradeDirectionEnum.buy.getValue().equals(direction);
    }
}
