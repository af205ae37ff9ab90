/*
 * Keeps a request note bill consistent with its product type. Before a tm_reqnote bill is saved or
 * submitted, it empties the three forex entries that do not match the chosen product type, so only
 * the spot, forward, swaps or options data is kept. When the product type changes, it clears the
 * limit reference if that limit does not cover the new type.
 */
package kd.tmc.tm.formplugin.requestnote;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.enums.ReqNoteEnum;

/**
 * 申请书编辑格式插件
 */
public class ReqNoteEdit extends AbstractBillPlugIn {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        // Bills of other entity types, or bills with no product type, pass through unchanged.
        if (("save".equals(operateKey) || "submit".equals(operateKey)) && this.getModel().getValue("producttype") != null
                && "tm_reqnote".equals(this.getModel().getDataEntity().getDataEntityType().getName())){
            DynamicObject protectType =(DynamicObject) this.getModel().getValue("producttype");
            // The product type's number picks the entry to keep: a number equal to FOREXSPOT's
            // clears forwardinfo, swapsinfo and optionsinfo and leaves spotinfo, while a number
            // matching none of the four clears nothing.
            if (ReqNoteEnum.FOREXSPOT.getNumber().equals(protectType.getString("number"))) {
                this.getModel().deleteEntryData("forwardinfo");
                this.getModel().deleteEntryData("swapsinfo");
                this.getModel().deleteEntryData("optionsinfo");
            }
            if (ReqNoteEnum.FOREXFORWARD.getNumber().equals(protectType.getString("number"))) {
                this.getModel().deleteEntryData("spotinfo");
                this.getModel().deleteEntryData("swapsinfo");
                this.getModel().deleteEntryData("optionsinfo");
            }
            if (ReqNoteEnum.FOREXSWAPS.getNumber().equals(protectType.getString("number"))) {
                this.getModel().deleteEntryData("spotinfo");
                this.getModel().deleteEntryData("forwardinfo");
                this.getModel().deleteEntryData("optionsinfo");
            }
            if (ReqNoteEnum.FOREXOPTION.getNumber().equals(protectType.getString("number"))) {
                this.getModel().deleteEntryData("spotinfo");
                this.getModel().deleteEntryData("forwardinfo");
                this.getModel().deleteEntryData("swapsinfo");
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if("producttype".equals(name)){
            clearReqLimit();
        }
    }

    private void clearReqLimit() {
        DynamicObject productType = (DynamicObject) this.getModel().getValue("producttype");
        DynamicObject limit = (DynamicObject) this.getModel().getValue("limtno");
        // Nothing happens unless both a product type and a limit are set.
        if(!EmptyUtil.isAnyoneEmpty(productType,limit)){
            DynamicObjectCollection limitProductTypes = limit.getDynamicObjectCollection("producttype");
            // The limit's product types are a multi-value collection whose items hold the
            // referenced type in fbasedataid: a limit covering types 101 and 102 gives [101, 102],
            // so a new product type 103 clears the limit.
            List<Long> limitProductTypeIds = limitProductTypes.stream().map(e -> e.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
            if (!limitProductTypeIds.contains(productType.getLong("id"))) {
                // Clearing without a property change event keeps the limtno reset from setting off
                // further change handling.
                TmcViewInputHelper.clearValWithoutPropChgEvt(this.getView(),this.getModel(),new String[]{"limtno"});
            }
        }
    }

}
