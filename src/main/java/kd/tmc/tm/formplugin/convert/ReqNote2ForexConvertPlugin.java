/*
 * Fills forex trade bills pushed from request notes. For each target it strips a combined-request
 * prefix from the source type and sets the trade direction from the pair, except for options
 * requests. It copies the amount into the remaining-amount fields and, for swaps and forwards,
 * derives settlement dates from the source data. It then hands the bill, the pricing rule and the
 * source rows to ReqNoteHelper for the remaining fields.
 */
package kd.tmc.tm.formplugin.convert;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.tm.common.helper.ReqNoteHelper;

public class ReqNote2ForexConvertPlugin extends AbstractConvertPlugIn {

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e){

        String descEntity = this.getTgtMainType().getName();
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(descEntity);
        for (ExtendedDataEntity dataEntity : billDataEntitys) {
            DynamicObject tarBill = dataEntity.getDataEntity();
            List<DynamicObject> srcRows = (List<DynamicObject>)dataEntity.getValue("ConvertSource");
            //询价类型
            String producttype = tarBill.getString("source");
            //组合申请单下推
            if(producttype.contains("combreqnote_")){
                // A combined request arrives with a source such as combreqnote_swapsinfo; removing
                // the prefix leaves swapsinfo, so the checks below treat it like a single request.
                producttype=producttype.replace("combreqnote_","");
            }
            //期权申请单由期权方案单下推，直接传递了买卖方向
            if(!"optionsinfo".equals(producttype)){
                // Every type other than optionsinfo derives its direction here, and an
                // unrecognised type makes getCurrMetaDataName throw, which stops the push.
                setTradeDir(e, tarBill, srcRows, producttype);
            }

            //定价规则PriceRule
            Long pricerule = (Long)((DynamicProperty)e.getFldProperties().get("pricerule")).getValue(srcRows.get(0));

            // The remaining amount starts equal to the full amount; swaps also start their far-leg
            // remaining amount the same way.
            dataEntity.setValue("bizrestamt", dataEntity.getValue("amount"));
            if ("swapsinfo".equals(producttype)) {
                dataEntity.setValue("farbizrestamt", dataEntity.getValue("amount"));
                //申请单号id
                long srcId = (Long)((DynamicProperty)e.getFldProperties().get("id")).getValue(srcRows.get(0));
                //期限seq
                int seq = (int)((DynamicProperty)e.getFldProperties().get("swapsinfo.seq")).getValue(srcRows.get(0));
                // The note is reloaded to read all swapsinfo rows, since the source row holds only
                // this leg's seq.
                DynamicObject note = TmcDataServiceHelper.loadSingle(srcId, getSrcMainType().getName(), "id,swapsinfo.seq,swapsinfo.swsettledate");
                DynamicObjectCollection rows = note.getDynamicObjectCollection("swapsinfo");
                for (DynamicObject row : rows) {
                    //远端期限seq
                    long farseq = row.getLong("seq");
                    // The far leg is the row whose seq is one higher, so seq 1 takes
                    // settledate_far from the row with seq 2. With no such row the field stays
                    // unset, and if several rows match, the last one wins.
                    if (farseq == seq + 1) {
                        tarBill.set("settledate_far",row.getDate("swsettledate"));
                    }
                }
            } else if ("forwardinfo".equals(producttype)) {
                //到期日
                Date deldate = (Date)((DynamicProperty)e.getFldProperties().get("deliverydate")).getValue(srcRows.get(0));
                //到期起始日
                Date delstdate = (Date)((DynamicProperty)e.getFldProperties().get("deliverystartdate")).getValue(srcRows.get(0));
                //到期截止日
                Date delenddate = (Date)((DynamicProperty)e.getFldProperties().get("deliveryenddate")).getValue(srcRows.get(0));
                //是否择期
                boolean isop = (boolean)((DynamicProperty)e.getFldProperties().get("isoptionaltraction")).getValue(srcRows.get(0));
                // An optional-delivery forward gets a start and end settlement window; any other
                // forward gets a single settledate.
                if(isop){
                    tarBill.set("settledate_start",delstdate);
                    tarBill.set("settledate_end",delenddate);
                }else{
                    tarBill.set("settledate",deldate);
                }
            }

            // Runs last, after direction, remaining amounts and dates are already on the bill.
            ReqNoteHelper.buildOtherForPush(tarBill, pricerule, srcRows, e);

        }
    }


    //设置交易方向
    private void setTradeDir(AfterFieldMappingEventArgs e, DynamicObject tarBill, List<DynamicObject> srcRows, String producttype){
        // The source field holding the request's currency code depends on the request type.
        String currMetaDataName = getCurrMetaDataName(producttype);
        //获取申请单的币别编号
        String currinno = (String)((DynamicProperty)e.getFldProperties().get(currMetaDataName)).getValue(srcRows.get(0));
        //交易对
        String pair = tarBill.getString("pair");
        //货币对,拆分出两个本外币
        String[] split = pair.split("/");
        //如果货币对第一段等于该币别，买
        if(split[0].equals(currinno)){
            // The request currency matching the part before the slash means buy: pair USD/CNY with
            // code USD gives buy, and any other code, including none, gives sell.
            tarBill.set("tradedirect","buy");
        }else{//卖
            tarBill.set("tradedirect","sell");
        }
    }

    //获取原单币别编号字段
    private String getCurrMetaDataName(String producttype){
        if("forwardinfo".equals(producttype)){
            return "currencytypein.number";
        }else if("spotinfo".equals(producttype)){
            return "spotcurrencytypein.number";
        }else if("swapsinfo".equals(producttype)){
            return "currin.number";
        }else if("optionsinfo".equals(producttype)){
            return "opcurrin.number";
        }else{
            // Any type outside forward, spot, swaps and options raises a business exception naming
            // the bad source.
            throw new KDBizException(ResManager.loadKDString("下推申请单来源%s不正确。", "ReqNote2ForexConvertPlugin_0", "tmc-tm-formplugin", new Object[] { producttype }));
        }
    }
}
