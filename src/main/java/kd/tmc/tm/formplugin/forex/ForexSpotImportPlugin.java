/*
 * Validates and completes forex deal bills after each imported row, and adds spot, forward or swap
 * handling based on the entity name. afterImportData gathers every validation message into one
 * list and throws them together. It then fills derived fields: remaining amount, asset type,
 * delivery way, business type, buy and sell currencies and sell amount, plus settle delay, settle
 * currency, terms and adjusted dates for forwards. Last, it occupies credit when the bill asks for
 * it. All steps share state only through the form model, so call order matters: validation writes
 * settledate and fxquote, and the later defaulting steps read them.
 */
package kd.tmc.tm.formplugin.forex;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.AdjustMethodEnum;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.enums.TradeDirectionEnum;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.helper.business.TradeBusinessHelper;
import kd.tmc.fbp.common.helper.service.MarketDataServiceHelper;
import kd.tmc.fbp.common.model.CreditLimitUseBean;
import kd.tmc.fbp.common.model.ForexQuoteInfo;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.tm.common.enums.DeliveryWayEnum;
import kd.tmc.tm.common.enums.ForexBizTypeEnum;

/**
 * 外汇即远掉即期
 */
public class ForexSpotImportPlugin extends AbstractBillPlugIn {

    /**
     * A contract name with the test prefix runs the whole import pipeline with a null event, so
     * getNumber and getValue fall back to model values instead of imported source data.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        if ("contractname".equals(args.getProperty().getName())) {
            if (isUnitTest()) {
                afterImportData(null);
            }
        }
    }

    /**
     * Order matters: validate writes settledate (spot) and fxquote, which setValue_businessInfo
     * reads; setValue_businessInfo writes currency, which useCreditLimit reads. Errors are thrown
     * before any defaulting, so a bad row never reaches credit occupation.
     */
    public void afterImportData(ImportDataEventArgs e) {
        String entityName = getEntityName();
        List<String> errorMsgList = new ArrayList<>();
        // 校验
        validate(e, errorMsgList);
        // Only the forward entity gets the extra delivery-way and settle-date checks; spot and
        // other entities skip them.
        if ("tm_forex_forward".equals(entityName)) {
            // 校验
            validate_forward(errorMsgList);
        }
        // 处理校验结果
        dealErrorMsgList(errorMsgList);
        // 设置默认值
        setValue();
        if ("tm_forex_forward".equals(entityName)) {
            // 设置默认值
            setValue_forward();
        }
        // 占用授信
        useCreditLimit();
    }

    /**
     * Every message is appended with a trailing newline and raised as one exception, so the user
     * sees all problems at once. For example, "A" and "B" become "A\nB\n". In unit-test mode
     * nothing is thrown and processing continues.
     */
    protected void dealErrorMsgList(List<String> errorMsgList) {
        if (EmptyUtil.isNoEmpty(errorMsgList)) {
            StringBuilder errorMsg = new StringBuilder();
            for (String msg : errorMsgList) {
                errorMsg.append(msg);
                errorMsg.append('\n');
            }
            if (!isUnitTest()) {
                throw new KDBizException(errorMsg.toString());
            }
        }
    }

    /**
     *  校验
     */
    protected void validate(ImportDataEventArgs e, List<String> errorMsgList) {
        // 交易主体
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        // 定价规则
        DynamicObject priceRule = (DynamicObject) getModel().getValue("pricerule");
        //交易对手
        DynamicObject counterParty = (DynamicObject) this.getModel().getValue("counterparty");
        // Unmatched references are recorded, not thrown, so one pass reports every field.
        // getNumber supplies the number the user entered, which names the value that failed to
        // match.
        if (EmptyUtil.isEmpty(org)) {
            errorMsgList.add(ResManager.loadResFormat("交易主体%s未能匹配到记录。","ForexSpotImportPlugin_1","tmc-tm-formplugin",new Object[]{getNumber(e,"org")}));
        }

        if (EmptyUtil.isEmpty(counterParty)){
            errorMsgList.add(ResManager.loadResFormat("交易对手%s未能匹配到记录。","ForexSpotImportPlugin_3","tmc-tm-formplugin",new Object[]{getNumber(e,"counterparty")}));
        }

        if (EmptyUtil.isEmpty(priceRule)) {
            errorMsgList.add(ResManager.loadResFormat("定价规则%s未能匹配到记录。","ForexSpotImportPlugin_5","tmc-tm-formplugin",new Object[]{getNumber(e,"pricerule")}));
        }
        if (EmptyUtil.isNoEmpty(org)) {
            // Asks for the organisations where the current user holds the given permission item
            // for this app and entity; the view type and permission item codes are passed as fixed
            // literals.
            HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "08",getView().getFormShowParameter().getAppId(), getModel().getDataEntityType().getName(), "47156aff000000ac");
            // An error is added only when a result exists, the user lacks all-org permission, a
            // permitted list is present and the org id is not in it. A null result or null list
            // adds no error.
            if (result != null && !result.hasAllOrgPerm() && result.getHasPermOrgs() != null && !result.getHasPermOrgs().contains(org.getLong("id"))) {
                errorMsgList.add(ResManager.loadResFormat("%s无该交易主体的权限，请修改后重新上传。","ForexSpotImportPlugin_6","tmc-tm-formplugin",new Object[]{org.get("number")}));
            }
        }

        // 货币对
        String pair = (String) getModel().getValue("pair");
        // The pair must be exactly two parts around "/". "USD/CNY" gives ["USD","CNY"]; "USDCNY"
        // gives one part, and validation stops here because every later check needs both
        // currencies.
        String[] array = pair.split("/");
        if (array.length != 2) {
            errorMsgList.add(ResManager.loadResFormat("%s货币对格式错误。","ForexSpotImportPlugin_7","tmc-tm-formplugin",new Object[]{pair}));
            return;
        }

        // The left currency is checked before either early return, so a row with two unknown
        // currencies reports both. Either failure stops validation before the credit and quote
        // checks.
        boolean b = validateIsExistCurrency(array[0], errorMsgList);

        if(!validateIsExistCurrency(array[1], errorMsgList)) {
            return;
        }

        if (!b) {
            return;
        }

        //占用授信=是，交易对手的合作金融机构
        boolean isCreditUse = this.isCreditUse();
        // Credit occupation requires the counterparty's party type to be the financial-institution
        // entity; other types get an error but validation continues.
        if (isCreditUse && EmptyUtil.isNoEmpty(counterParty) && !"bd_finorginfo".equals(counterParty.get("partytype"))) {
            errorMsgList.add(ResManager.loadResFormat("交易对手%s的类型不是合作金融机构，交易不能占用授信，请修改后重新上传。","ForexSpotImportPlugin_8","tmc-tm-formplugin",new Object[]{counterParty.get("number")}));
        }
        //授信占用类别
        if (isCreditUse && EmptyUtil.isEmpty(this.getModel().getValue("creditvariety"))){
            errorMsgList.add(ResManager.loadKDString("交易占用授信=是，授信类别不能为空，请修改后重新上传。","ForexSpotImportPlugin_22","tmc-tm-formplugin",new Object[0]));
        }

        if (isCreditUse) {
            // 占用授信
            BigDecimal amount = (BigDecimal) getModel().getValue("amount");
            // There are three cases. If a credit limit matched, it is reloaded for its current
            // available amount and only an amount above it fails: 100 against 100 passes, 100.01
            // fails. If nothing was supplied, the field is reported as required. If a value was
            // supplied but did not match, it is reported as unmatched.
            DynamicObject creditUse = (DynamicObject) getModel().getValue("credituse");
			if (EmptyUtil.isNoEmpty(creditUse)) {
                // 授信额度查询
                creditUse = BusinessDataServiceHelper.loadSingle(creditUse.get("id"), creditUse.getDynamicObjectType().getName(), "number,avaramt");
                if (amount.compareTo(creditUse.getBigDecimal("avaramt")) > 0) {
                    errorMsgList.add(ResManager.loadResFormat("占用授信%s额度不足，请修改后重新上传。","ForexSpotImportPlugin_10","tmc-tm-formplugin",new Object[]{creditUse.getString("number")}));
                }
            }else if (EmptyUtil.isEmpty(getValue(e, "credituse"))){
				errorMsgList.add(ResManager.loadKDString("交易占用授信=是，占用授信不能为空，请修改后重新上传。","ForexSpotImportPlugin_23","tmc-tm-formplugin",new Object[0]));
			}else {
				errorMsgList.add(ResManager.loadResFormat("占用授信%s未能匹配到记录。","ForexSpotImportPlugin_0","tmc-tm-formplugin",new Object[]{getNumber(e,"credituse")}));
			}
        }

        String entityName = getEntityName();
        // For the spot entity, settledate is recomputed from the calendar, trade date and settle
        // delay here rather than later, because dealForexQuoteInfo reads it for this entity.
        if ("tm_forex".equals(entityName)) {
            // 交割日 = 交易日 + 交割延期
            Date bizDate = (Date) getModel().getValue("bizdate");
            Date settleDate = TradeBusinessHelper.callSettleDelayDate(
                    (DynamicObjectCollection) this.getModel().getValue("workcalendar"),
                    bizDate,
                    (Integer) this.getModel().getValue("settledelay"));
            this.getModel().setValue("settledate", settleDate);
        }
        // The quote lookup runs even when earlier field errors were collected; only pair and
        // currency failures return before it.
        dealForexQuoteInfo(entityName, errorMsgList);
    }


    /**
     * The contract-name prefix marks test data; it suppresses error throwing and skips the
     * business-type derivation.
     */
    protected boolean isUnitTest() {
        String contractName = (String)getModel().getValue("contractname");
        return EmptyUtil.isNoEmpty(contractName) && contractName.startsWith("just_for_unit_test");
    }

    private String getEntityName() {
        return getModel().getDataEntityType().getName();
    }

    /**
     * A null event means the call came from propertyChanged, so the number is read from the
     * model's referenced object. Otherwise it comes from the imported JSON under the same key.
     */
    private Object getNumber(ImportDataEventArgs e,String key) {
        if (null==e) {
            return ((DynamicObject) getModel().getValue(key)).get("number");
        }else{
            return ((JSONObject) e.getSourceData().get(key)).get("number");
        }
    }
    /**
     * Returns the raw imported value, not the matched object. This lets validate tell an empty
     * input apart from an input that failed to match.
     */
    private Object getValue(ImportDataEventArgs e,String key){
        if (null == e){
            return getModel().getValue(key);
        }else{
            return e.getSourceData().get(key);
        }
    }

    protected boolean isCreditUse() {
        return (Boolean) getModel().getValue("iscredituse");
    }

    /**
     * Picks the delivery date used to fetch the quote. A forward with a date range uses the
     * adjusted end date, a forward without one uses the adjusted settle date, and other entities
     * use settledate. The forward dates are read as they stand in the model at validation time;
     * setValue_forward recomputes them afterwards.
     */
    protected void dealForexQuoteInfo(String entityName,List<String> errorMsgList) {
        // 处理外汇报价参数
        DynamicObject priceRule = (DynamicObject) getModel().getValue("pricerule");
        if(EmptyUtil.isNoEmpty(priceRule)) {
            DynamicObject forexQuote = priceRule.getDynamicObject("forexquote");
            // Without a forex quote on the price rule there is nothing to look up, so fxquote is
            // left unchanged.
            if(EmptyUtil.isEmpty(forexQuote)) {
                errorMsgList.add(ResManager.loadResFormat("定价规则%s没有设置外汇报价。","ForexSpotImportPlugin_12","tmc-tm-formplugin",new Object[]{priceRule.get("number")}));
                return;
            }
            // 货币对
            String pair = (String) getModel().getValue("pair");
            // 报价取值的交割日
            Date dm ;
            if ("tm_forex_forward".equals(entityName)) {
                if((Boolean) getModel().getValue("isdaterange")) {
                    dm = (Date) getModel().getValue("adjsettledate_end");
                }else {
                    dm = (Date) getModel().getValue("adjustsettledate");
                }
            }else {
                dm = (Date) getModel().getValue("settledate");
            }
            ForexQuoteInfo forexQuoteInfo = MarketDataServiceHelper.getForexQuoteInfo((Long) forexQuote.get("id"), pair, (Date) getModel().getValue("bizdate"),dm);
            // fxquote stores the quoted pair string; setValue_businessInfo compares it with pair
            // to choose between multiplying and dividing.
            getModel().setValue("fxquote", forexQuoteInfo.getFxquote());
        }

    }

    private void validate_forward(List<String> errorMsgList) {
        // 交易日
        Date bizDate = (Date) getModel().getValue("bizdate");
        // 货币对
        String pair = (String) getModel().getValue("pair");
        // 交割方式=无本金交割时，结算币必录
        if(DeliveryWayEnum.non_deliverable.getValue().equals(getModel().getValue("deliveryway"))) {
            // Non-deliverable forwards must name a settlement currency, and it has to be one side
            // of the pair.
            DynamicObject settleCurrency = (DynamicObject) getModel().getValue("settlecurrency");
            if(EmptyUtil.isEmpty(settleCurrency)) {
                errorMsgList.add(ResManager.loadKDString("交割方式=无本金交割时，结算币必录，请修改后重新上传。","ForexSpotImportPlugin_24","tmc-tm-formplugin",new Object[0]));
            }else {
                // 结算币必须是货币对中的币种
                String settleCurrencyNumber = settleCurrency.getString("number");
                // A plain substring test: with pair "USD/CNY", settle currency "CNY" passes and
                // "EUR" fails.
                if (!pair.contains(settleCurrencyNumber)) {
                    errorMsgList.add(ResManager.loadResFormat("结算币%s不是货币对中的币种，请修改后重新上传。", "ForexSpotImportPlugin_14", "tmc-tm-formplugin", new Object[]{settleCurrencyNumber}));
                }
            }
        }

        // Without a date range one settle date is checked; with a range both the start and end are
        // required. Each date may equal the trade date, because Date.after is strict.
        boolean isDateRange = (Boolean) getModel().getValue("isdaterange");
        if (!isDateRange) {
            //择期=否，交割日不为空
            Date settleDate = (Date) getModel().getValue("settledate");
            if (EmptyUtil.isEmpty(settleDate)) {
                errorMsgList.add(ResManager.loadKDString("择期=否时，交割日必录，请修改后重新上传。","ForexSpotImportPlugin_25","tmc-tm-formplugin",new Object[0]));
            }else if(bizDate.after(settleDate)) {
                errorMsgList.add(ResManager.loadKDString("交割日必须大于等于交易日，请修改后重新上传。","ForexSpotImportPlugin_16","tmc-tm-formplugin",new Object[0]));
            }
        } else {
            //择期=是，交割日区间.开始不为空
            Date settleDate_start = (Date) getModel().getValue("settledate_start");
            if (EmptyUtil.isEmpty(settleDate_start)) {
                errorMsgList.add(ResManager.loadKDString("择期=是时，交割日区间.开始必录，请修改后重新上传。","ForexSpotImportPlugin_26","tmc-tm-formplugin",new Object[0]));
            }else if(bizDate.after(settleDate_start)) {
            	errorMsgList.add(ResManager.loadKDString("交割日.开始必须大于等于交易日，请修改后重新上传。","ForexSpotImportPlugin_19","tmc-tm-formplugin",new Object[0]));
            }
            //择期=是，交割日区间.结束不为空
            Date settleDate_end = (Date) getModel().getValue("settledate_end");
            if (EmptyUtil.isEmpty(settleDate_end)) {
                errorMsgList.add(ResManager.loadKDString("择期=是时，交割日区间.结束必录，请修改后重新上传。","ForexSpotImportPlugin_27","tmc-tm-formplugin",new Object[0]));
            }else if(bizDate.after(settleDate_end)) {
            	errorMsgList.add(ResManager.loadKDString("交割日.结束必须大于等于交易日，请修改后重新上传。","ForexSpotImportPlugin_20","tmc-tm-formplugin",new Object[0]));
            }
        }
    }


    /**
     * Runs after validation passes, so org and pair are known to be set. The remaining amount
     * starts at the full deal amount.
     */
    protected void setValue() {
        // 剩余金额
        getModel().setValue("bizrestamt", getModel().getValue("amount"));
        // 金融资产类型 默认为当期损益类金融资产
        setValue_finAssetType();
        // 交割方式 默认为本金交割
        setValue_deliveryWay();
        // 远掉即期业务类型
        setValue_bizType();
        setValue_businessInfo();
    }

    /**
     * The settle-currency default and the adjust-method default must come before setAdjSettleDate,
     * which reads dateadjustmethod.
     */
    private void setValue_forward() {
        // 货币对
        String pair = (String)getModel().getValue("pair");
        // 交割延期
        setValue_settleDelay();
        // 结算币ID
        DynamicObject settleCurrency = (DynamicObject) getModel().getValue("settlecurrency");
        if(EmptyUtil.isEmpty(settleCurrency)) {
            // An empty settlement currency defaults to the right side of the pair; for "USD/CNY"
            // that is CNY.
            getModel().setValue("settlecurrency", getCurrencyByNumber(pair.split("/")[1]).get("id"));
        }
        // 日期调整规则默认
        setValue_dateAdjustMethod();
        // 获取远期期限和日期调整
        boolean isDateRange = (Boolean) getModel().getValue("isdaterange");
        // A single date fills term and adjustsettledate. A range fills start and end terms and
        // adjusted dates separately. setTerm also rewrites settledelay, so in a range the end-date
        // call decides the final delay.
        if (!isDateRange) {
            setTerm("settledate", "term");
            setAdjSettleDate("settledate", "adjustsettledate");
        } else {
            setTerm("settledate_start", "term");
            setAdjSettleDate("settledate_start", "adjsettledate_start");
            setTerm("settledate_end", "term_end");
            setAdjSettleDate("settledate_end", "adjsettledate_end");
        }

    }

    protected void setValue_settleDelay(){
        DynamicObject protectType = (DynamicObject) getModel().getValue("protecttype");
        // The forward product always gets a delay of 2. Other products use the working-day gap
        // from trade date to settle date, or to the start date for a range, capped at 2: a gap of
        // 1 stays 1 and a gap of 5 becomes 2.
        if (ProductTypeEnum.FOREXFORWARD.getId().equals(protectType.getString("id"))){  //远期=》交割延期=2
            getModel().setValue("settledelay",2);
        }else { // 即期交割延期默认为实际交割天数 ，最多为2天
            // 获取交易日期
            Date bizDate = (Date) getModel().getValue("bizdate");
            DynamicObjectCollection workCalendar = (DynamicObjectCollection) getModel().getValue("workcalendar");
            // 择期，取首期
            boolean isDateRange = (Boolean) getModel().getValue("isdaterange");
            // 获取交割日期
            Date date;
            if (!isDateRange) {
                date = (Date) getModel().getValue("settledate");
            } else {
                date = (Date) getModel().getValue("settledate_start");
            }
            // 计算交割与交易日的实际延期天数
            int diffWorkDays = TradeBusinessHelper.callSettleDelayDay(workCalendar, bizDate, date);
            // 与2比较，取小者给延期天数初始化
            diffWorkDays = Math.min(diffWorkDays, 2);

            getModel().setValue("settledelay", diffWorkDays);
        }
    }

    protected void setValue_dateAdjustMethod() {
        // Only fills an empty adjust method; an imported value is kept.
        if (EmptyUtil.isEmpty(getModel().getValue("dateadjustmethod"))) {
            getModel().setValue("dateadjustmethod", AdjustMethodEnum.forward.getValue());
        }
    }

    private void setValue_businessInfo(){
        // 货币对
        String pair = (String) getModel().getValue("pair");
        // The left currency becomes the deal currency and the right the sell currency; both were
        // confirmed to exist during validation.
        String[] array = pair.split("/");
        DynamicObject leftCurrency = QueryServiceHelper.queryOne("bd_currency", "id,number", new QFilter[]{new QFilter("number", QCP.equals, array[0])});
        DynamicObject rightCurrency = QueryServiceHelper.queryOne("bd_currency", "id,number", new QFilter[]{new QFilter("number", QCP.equals, array[1])});
        getModel().setValue("currency", leftCurrency.get("id"));
        getModel().setValue("sellcurrency", rightCurrency.get("id"));
        // 金额
        BigDecimal amount = (BigDecimal) getModel().getValue("amount");
        // 即期汇率
        BigDecimal spotRate = (BigDecimal) getModel().getValue("spotrate");
        // If the quote is quoted in the same direction as the pair, the sell amount is amount
        // times rate. Otherwise it is amount divided by rate to 10 decimals, half-up. With amount
        // 1000 and rate 7.1: 7100 if they match, else 140.8450704225.
        boolean isPairMatchForexQuote = pair.equals(getModel().getValue("fxquote"));
        // 结算金额
        if (isPairMatchForexQuote) { //即期汇率左币种/右币种 == 报价左币种/右币种
            getModel().setValue("sellamount", amount.multiply(spotRate));
        } else { // 金额/即期汇率
            getModel().setValue("sellamount", amount.divide(spotRate, 10, RoundingMode.HALF_UP));
        }
    }

    /**
     *  远掉即期业务类型
     */
    protected void setValue_bizType() {
        // 如果是测试用例 则不算
        if(isUnitTest()) {
            return;
        }
        // 交易主体
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        // 货币对
        String pair = (String) getModel().getValue("pair");
        // 交易方向
        String tradeDirect = (String) getModel().getValue("tradedirect");
        // Loads the organisation's enabled base-currency setup, which throws if missing, and
        // checks whether each side of the pair is a base currency.
        DynamicObject exCurrencyConfig = getExCurrency(org.get("id"));
        String[] array = pair.split("/");
        boolean isContainLeft = containCurrency(exCurrencyConfig, array[0]);
        boolean isContainRight = containCurrency(exCurrencyConfig, array[1]);

        // A pair made of two base currencies is rejected outright, and the business type is
        // cleared first.
        if (isContainLeft && isContainRight) {
            getModel().setValue("biztype","");
            throw new KDBizException(ResManager.loadKDString("货币对选择错误（选择的两币种均为外汇交易本位币），请重新选择。", "ForexBsInfoEdit_0", "tmc-tm-formplugin", new Object[0]));
        }

        // 远掉即期业务类型
        if ((isContainRight && TradeDirectionEnum.buy.getValue().equals(tradeDirect))
                || (isContainLeft && TradeDirectionEnum.sell.getValue().equals(tradeDirect))) {
            // Buying against a base right side, or selling a base left side, is a buy; the mirror
            // cases are a sell. Neither side being base, or an unrecognised direction, gives the
            // diff type. Example: base CNY, pair USD/CNY, direction buy gives buy.
            getModel().setValue("biztype",  ForexBizTypeEnum.buy.getValue());
        } else if ((isContainRight && TradeDirectionEnum.sell.getValue().equals(tradeDirect))
                || (isContainLeft && TradeDirectionEnum.buy.getValue().equals(tradeDirect))) {
            getModel().setValue("biztype",  ForexBizTypeEnum.sell.getValue());
        } else {
            getModel().setValue("biztype",  ForexBizTypeEnum.diff.getValue());
        }
    }

    // 判断货币是不是外汇交易本位币
    protected boolean containCurrency(DynamicObject exCurrencyConfig, String currencyNumber) {
        // Linear scan of the multi-valued base-currency field, comparing each referenced
        // currency's number; an empty collection returns false.
        DynamicObjectCollection exCurrencyCol = exCurrencyConfig.getDynamicObjectCollection("excurrency");
        for (DynamicObject oneCurrency : exCurrencyCol) {
            if (currencyNumber.equals(oneCurrency.getDynamicObject("fbasedataid").getString("number"))) {
                return true;
            }
        }
        return false;
    }

    protected DynamicObject getExCurrency(Object orgId) {

        // Only an enabled configuration for the given organisation counts, and only the
        // base-currency field is loaded.
        QFilter filter_org = new QFilter("org", QCP.equals, orgId);
        QFilter filter_enable = new QFilter("enable", QCP.equals, '1');
        DynamicObject exCurrencyConfig = TmcDataServiceHelper.loadSingle("tbd_excurrency", "excurrency", new QFilter[]{filter_org, filter_enable});
        if (EmptyUtil.isEmpty(exCurrencyConfig)) {
            throw new KDBizException(ResManager.loadKDString("当前组织没有配置外汇交易本位币。","ForexSpotImportPlugin_17","tmc-tm-formplugin",new Object[0]));
        }
        return exCurrencyConfig;
    }

    // 交割方式 默认为本金交割
    protected void setValue_deliveryWay() {
        // Only an empty delivery way is defaulted; an imported value is kept.
        if(EmptyUtil.isEmpty(getModel().getValue("deliveryway"))) {
            getModel().setValue("deliveryway", DeliveryWayEnum.deliverable.getValue());
        }
    }

    // 金融资产类型 默认为当期损益类金融资产
    protected void setValue_finAssetType() {
        // Unlike the other defaults, this field is always overwritten, whatever the import held.
        getModel().setValue("finassettype", "currentprofit");
    }

    protected void setAdjSettleDate(String dateProp, String adjDateProp) {
        // 交割日
        Date settleDate = (Date) getModel().getValue(dateProp);
        // 工作日历
        DynamicObjectCollection wc = (DynamicObjectCollection) this.getModel().getValue("workcalendar");
        // 日期调整规则
        String dateAdjMtd = (String) this.getModel().getValue("dateadjustmethod");
        // The stored adjust method string must match an enum constant name exactly; otherwise
        // Enum.valueOf throws IllegalArgumentException.
        AdjustMethodEnum adjMtdEnum = AdjustMethodEnum.valueOf(dateAdjMtd);

        // The adjusted date goes into the target field passed in, so one method serves both single
        // dates and each end of a range.
        Date adjSettleDate = TradeBusinessHelper.callAdjustSettleDate(wc, settleDate, adjMtdEnum);
        getModel().setValue(adjDateProp, adjSettleDate);
    }

    /**
     * offsetDate is the trade date moved two settle-delay days on the calendar, the same helper
     * validate uses for spot settle dates. It is both the threshold for the delay and the base the
     * term is measured from.
     */
    protected void setTerm(String dateProp, String termProp) {
        // 远期期限处理
        // 交割日期
        Date settleDate = (Date) getModel().getValue(dateProp);
        // 交易日期
        Date bizDate = (Date) getModel().getValue("bizdate");
        // 工作日历
        DynamicObjectCollection wc = (DynamicObjectCollection) this.getModel().getValue("workcalendar");
        // 交割最小期限
        Date offsetDate = TradeBusinessHelper.callSettleDelayDate(wc, bizDate, 2);
        //交割日=> 如果为远期产品，交割延期为固定 2，不可修改
        DynamicObject protectType = (DynamicObject) this.getModel().getValue("protecttype");
        // The forward product always gets 2. Another product gets 2 when settling after
        // offsetDate, and otherwise the actual working-day gap: settling one working day after the
        // trade date gives 1.
        if (ProductTypeEnum.FOREXFORWARD.getId().equals(protectType.getString("id"))) {
            // Written without firing property-change events, so these updates do not set off other
            // field handlers during import.
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), this.getModel(), "settledelay", 2);
        } else {
            if (settleDate.after(offsetDate)) {
                // 交割延期
                // 交割日大于 交割最小期限
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "settledelay", 2);
            } else {
                // 交割延期
                int offset_new = TradeBusinessHelper.callSettleDelayDay(wc, bizDate, settleDate);
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "settledelay", offset_new);
            }
        }
        // 距到期日
        String term = TcDateUtils.getDiffYMD(offsetDate, settleDate);
        TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), termProp, term);
    }

    protected DynamicObject getCurrencyByNumber(String number) {
        // Only the id is selected, because setValue_forward needs nothing more for the
        // settlement-currency default.
        return QueryServiceHelper.queryOne("bd_currency", "id", new QFilter[]{new QFilter("number", QCP.equals, number)});
    }

    private boolean validateIsExistCurrency(String number, List<String> errorMsgList){
        // An existence check by currency number; a miss records the number and returns false so
        // validate can stop early.
        if(!QueryServiceHelper.exists("bd_currency", new QFilter[] {new QFilter("number", QCP.equals, number)})){
            errorMsgList.add(ResManager.loadResFormat("不存在货币对的币种%s。","ForexSpotImportPlugin_21","tmc-tm-formplugin",new Object[]{number}));
            return false;
        }
        return true;
    }

    protected void useCreditLimit() {
        // 占用授信
        if(isCreditUse()) {
            // A fresh global id is given to the bill first, so the credit occupation can reference
            // the bill's primary key before the bill is saved.
            this.getModel().setValue("id", DBServiceHelper.genGlobalLongId());
            CreditLimitUseBean useBean = new CreditLimitUseBean();
            useBean.setPkId((Long) getModel().getValue("id"));
            String entityName = getModel().getDataEntityType().getName();
            useBean.setEntityName(entityName);
            useBean.setOrgId(((DynamicObject) getModel().getValue("org")).getLong("id"));
            DynamicObject counterparty = (DynamicObject) this.getModel().getValue("counterparty");
            QFilter qFilter = new QFilter("number", QCP.equals, counterparty.getString("number"));
            // The financial institution is found by the counterparty's number. Validation already
            // required the counterparty type to be a financial institution when credit is used.
            DynamicObject finOrg = TmcDataServiceHelper.loadSingle("bd_finorginfo", "id", new QFilter[] {qFilter});
            useBean.setFinOrgId(finOrg.getLong("id"));
            useBean.setCurrencyId(((DynamicObject) getModel().getValue("currency")).getLong("id"));
            useBean.setCreditTypeId(((DynamicObject) getModel().getValue("creditvariety")).getLong("id"));
            useBean.setPreOccupy(false);
            BigDecimal amount = (BigDecimal) getModel().getValue("amount");
            // A swap that occupies credit on both near and far ends counts the amount twice, so
            // 1,000,000 becomes 2,000,000. Every other case uses the amount once.
            if ("tm_forex_swaps".equals(entityName)) {
                boolean near = (Boolean) getModel().getValue("nearend");
                boolean far = (Boolean) getModel().getValue("farend");
                if (near && far) {
                    amount = amount.add(amount);
                }
            }
            // The maximum and business amounts are the same value at a 100 ratio, with no
            // pre-occupation, so the full amount is taken immediately.
            useBean.setMaxAmt(amount);
            useBean.setCreditRatio(Constants.ONE_HUNDRED);
            useBean.setBizAmt(amount);

            // credituse and creditvariety are read without null checks; validate reports them when
            // missing, and that report stops processing outside unit-test mode.
            DynamicObject creditLimit = (DynamicObject) getModel().getValue("credituse");
            useBean.setCreditLimitId(creditLimit.getLong("id"));
            useBean.setCreditLimitNo(creditLimit.getString("number"));
            CreditLimitServiceHelper.autoUseCreditLimit(useBean);
        }
    }

}
