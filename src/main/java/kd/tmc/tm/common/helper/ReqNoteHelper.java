package kd.tmc.tm.common.helper;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.helper.service.MarketDataServiceHelper;
import kd.tmc.fbp.common.model.ForexQuoteInfo;

/**
 * Request-note helpers.
 */
public class ReqNoteHelper {

    /**
     * Fills the fields of a trade pushed from a request note that the field map does not give: the note's
     * price rule, and the trade's quote (fxquote, the pair as the rule's forex quote quotes it on the trade
     * date) when the quote has the pair.
     */
    public static void buildOtherForPush(DynamicObject tarBill, Long priceRuleId, List<DynamicObject> srcRows,
                                         AfterFieldMappingEventArgs e) {
        if (priceRuleId == null || priceRuleId == 0L) {
            return;
        }
        BasedataProp priceRuleProp = (BasedataProp) tarBill.getDynamicObjectType().getProperty("pricerule");
        DynamicObject priceRule = BusinessDataServiceHelper.loadSingle(priceRuleId, priceRuleProp.getBaseEntityId());
        tarBill.set("pricerule", priceRule);
        DynamicObject forexQuote = priceRule == null ? null : priceRule.getDynamicObject("forexquote");
        String pair = tarBill.getString("pair");
        if (forexQuote == null || pair == null || pair.isEmpty()) {
            return;
        }
        Date bizDate = tarBill.getDate("bizdate");
        ForexQuoteInfo info = MarketDataServiceHelper.getForexQuoteInfoWithoutThrow(forexQuote.getLong("id"), pair, bizDate, null);
        if (info.getFxquote() != null) {
            tarBill.set("fxquote", info.getFxquote());
        }
    }
}
