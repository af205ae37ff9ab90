/*
 * Edit plugin for a bill whose "entryentity" rows hold amounts in both plcurrency and
 * localcurrency. It limits the plprovisioncurrency picker to those two currencies. When both
 * currencies share a number, it copies an edited row amount into the other currency column. It
 * recomputes totalprovisionamt as the sum of the entry column whose currency matches
 * plprovisioncurrency. Clicking a row's "plinfo" link opens the related tbo_plinfo record in a
 * list form chosen by trade type, and a successful "unwriteoff" closes the view. Model field
 * values are the only state the handlers share.
 */
package kd.tmc.tbo.formplugin.plprovision;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;

public class PlProvisionEdit extends AbstractBillPlugIn implements BeforeF7SelectListener, HyperLinkClickListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ((BasedataEdit)getView().getControl("plprovisioncurrency")).addBeforeF7SelectListener(this);
        EntryGrid grid = (EntryGrid)getControl("entryentity");
        grid.addHyperClickListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        // Only the plprovisioncurrency picker is filtered; this handler leaves other F7 fields
        // unchanged.
        if ("plprovisioncurrency".equals(fieldKey)) {
            DynamicObject plCurrency = (DynamicObject)getModel().getValue("plcurrency");
            DynamicObject localCurrency = (DynamicObject)getModel().getValue("localcurrency");
            // A set is used so that an identical plcurrency and localcurrency add only one id.
            // Unset currencies are left out, so with both unset the filter is "id in" an empty
            // set.
            Set<Object> currencyIds = new HashSet<>(2);
            if (plCurrency != null) {
                currencyIds.add(plCurrency.getPkValue());
            }
            if (localCurrency != null) {
                currencyIds.add(localCurrency.getPkValue());
            }
            ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
            QFilter qFilter = new QFilter("id", "in", currencyIds);
            showParameter.getListFilterParameter().setFilter(qFilter);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Each case reads current values from the model rather than the event, so the sums include
        // every row as it stands after the edit.
        String keyName = e.getProperty().getName();
        switch (keyName) {
            //计提币种变化后，计算计提合计金额
            case "plprovisioncurrency":
                // When this check on the three currency fields fails, the total is reset to zero
                // instead of being summed.
                boolean b = TmcViewInputHelper.checkMustInput(getView(), getModel(), false, new String[]{"plprovisioncurrency","plcurrency","localcurrency"});
                if (!b) {
                    getModel().setValue("totalprovisionamt", BigDecimal.ZERO);
                    return ;
                }
                DynamicObject plCurrency = (DynamicObject)getModel().getValue("plcurrency");
                DynamicObject localCurrency = (DynamicObject)getModel().getValue("localcurrency");
                DynamicObject plProvisionCurrency = (DynamicObject)getModel().getValue("plprovisioncurrency");
                DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
                // Currencies are compared by their "number" string, and the total sums the column
                // in the provision currency. For example, rows with plcurrencyfloatplamt 10.5 and
                // 4.5 give 15.0 when plprovisioncurrency equals plcurrency. If it equals neither
                // currency, the total is left unchanged.
                if (plProvisionCurrency.getString("number").equals(plCurrency.getString("number"))) {
                    BigDecimal plProvisionAmt = entryEntity.stream()
                            .map(o -> o.getBigDecimal("plcurrencyfloatplamt"))
                            .reduce(BigDecimal::add)
                            .orElse(BigDecimal.ZERO);
                    getModel().setValue("totalprovisionamt", plProvisionAmt);
                }
                else if (plProvisionCurrency.getString("number").equals(localCurrency.getString("number"))) {
                    BigDecimal plProvisionAmt = entryEntity.stream()
                            .map(o -> o.getBigDecimal("localcurrencyfloatplamt"))
                            .reduce(BigDecimal::add)
                            .orElse(BigDecimal.ZERO);
                    getModel().setValue("totalprovisionamt", plProvisionAmt);
                }

                break;
            //同步本币金额，并计算计提合计金额
            case "plcurrencyfloatplamt":
                DynamicObject localCurrency1 = (DynamicObject)getModel().getValue("localcurrency");
                DynamicObject plCurrency1 = (DynamicObject)getModel().getValue("plcurrency");
                if (localCurrency1 != null && plCurrency1 != null
                        && localCurrency1.getString("number").equals(plCurrency1.getString("number"))) {
                    // When the two currencies share a number, the edited row's
                    // plcurrencyfloatplamt is copied into localcurrencyfloatplamt in the same row.
                    // The row index comes from the first entry of the change set.
                    getModel().setValue("localcurrencyfloatplamt",getModel().getValue("plcurrencyfloatplamt", e.getChangeSet()[0].getRowIndex()), e.getChangeSet()[0].getRowIndex());
                }
                DynamicObject plProvisionCurrency1 = (DynamicObject)getModel().getValue("plprovisioncurrency");
                // Without a provision currency the total is zero. It is summed from
                // plcurrencyfloatplamt only when plprovisioncurrency matches plcurrency; otherwise
                // this edit does not touch the total.
                if (plProvisionCurrency1 == null) {
                    getModel().setValue("totalprovisionamt", BigDecimal.ZERO);
                }
                else if (plCurrency1 != null && plProvisionCurrency1.getString("number").equals(plCurrency1.getString("number"))) {
                    DynamicObjectCollection entryEntity1 = getModel().getEntryEntity("entryentity");
                    BigDecimal plProvisionAmt = entryEntity1.stream()
                            .map(o -> o.getBigDecimal("plcurrencyfloatplamt"))
                            .reduce(BigDecimal::add)
                            .get();
                    getModel().setValue("totalprovisionamt", plProvisionAmt);
                }
                break;
                //同步损益币金额，并计算计提合计金额
            case "localcurrencyfloatplamt":
                DynamicObject localCurrency2 = (DynamicObject)getModel().getValue("localcurrency");
                DynamicObject plCurrency2 = (DynamicObject)getModel().getValue("plcurrency");
                if (localCurrency2 != null && plCurrency2 != null
                        && localCurrency2.getString("number").equals(plCurrency2.getString("number"))) {
                    // Mirrors the plcurrencyfloatplamt case: the edited local amount is copied
                    // into the same row's plcurrencyfloatplamt when both currencies share a
                    // number.
                    getModel().setValue("plcurrencyfloatplamt",getModel().getValue("localcurrencyfloatplamt", e.getChangeSet()[0].getRowIndex()), e.getChangeSet()[0].getRowIndex());
                }
                DynamicObject plProvisionCurrency2 = (DynamicObject)getModel().getValue("plprovisioncurrency");
                if (plProvisionCurrency2 == null) {
                    getModel().setValue("totalprovisionamt", BigDecimal.ZERO);
                }
                else if (localCurrency2 != null && plProvisionCurrency2.getString("number").equals(localCurrency2.getString("number"))) {
                    DynamicObjectCollection entryEntity2 = getModel().getEntryEntity("entryentity");
                    BigDecimal plProvisionAmt = entryEntity2.stream()
                            .map(o -> o.getBigDecimal("localcurrencyfloatplamt"))
                            .reduce(BigDecimal::add)
                            .get();
                    getModel().setValue("totalprovisionamt", plProvisionAmt);
                }
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult opResult = afterDoOperationEventArgs.getOperationResult();
        // The view closes only after an "unwriteoff" operation that returned a result and
        // succeeded; failures and other operations leave it open.
        if (opResult != null && opResult.isSuccess() && "unwriteoff".equals(operateKey)) {
            getView().close();
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        int rowIdx = evt.getRowIndex();
        String fieldName = evt.getFieldName();
        if ("plinfo".equals(fieldName)) {
            BillShowParameter billShowParameter = new BillShowParameter();
            // The clicked row's "plinfo" value is a reference. Querying its own entity by id reads
            // its "plBill" field, and that id then locates the tbo_plinfo record and its
            // tradetype.
            DynamicObject historyPlBill = (DynamicObject)getModel().getValue(fieldName, rowIdx);
            //这里通过查询,可以通过selector取值,也可以通过查询的方式取值
            historyPlBill = QueryServiceHelper.queryOne(historyPlBill.getDataEntityType().getName(), "plBill", new QFilter("id", "=", historyPlBill.get("id")).toArray());
            DynamicObject plBill = QueryServiceHelper.queryOne("tbo_plinfo", "id,tradetype", new QFilter("id", "=", historyPlBill.getLong("plBill")).toArray());
            String tradeType = plBill.getString("tradetype");
            // The FOREXSPOT, FOREXFORWARD and FOREXSWAPS trade types all open
            // tbo_plinfo_forexfwd_l; each other type has its own form.
            if (ProductTypeEnum.FOREXSPOT.getId().equals(tradeType)
                    || ProductTypeEnum.FOREXFORWARD.getId().equals(tradeType)
                    || ProductTypeEnum.FOREXSWAPS.getId().equals(tradeType)) {
                billShowParameter.setFormId("tbo_plinfo_forexfwd_l");
            }
            else if (ProductTypeEnum.FOREXOPTION.getId().equals(tradeType)) {
                billShowParameter.setFormId("tbo_plinfo_forexoption_l");
            }
            else if (ProductTypeEnum.STRUCTDEPOSIT.getId().equals(tradeType)) {
                billShowParameter.setFormId("tbo_pl_structdeposit_l");
            }
            else if (ProductTypeEnum.FORWRATEAGREE.getId().equals(tradeType)) {
                billShowParameter.setFormId("tbo_plinfo_forwrateag_l");
            }
            else if (ProductTypeEnum.SWAP.getId().equals(tradeType)) {
                billShowParameter.setFormId("tbo_plinfo_swap_l");
            }
            // The form opens on the tbo_plinfo record's id, in view status, in a new main tab.
            billShowParameter.setCaption(ResManager.loadKDString("损益信息", "PlProvisionEdit_0", "tmc-tm-formplugin"));
            billShowParameter.setPkId(plBill.get("id"));
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            billShowParameter.setStatus(OperationStatus.VIEW);
            getView().showForm(billShowParameter);
        }
    }
}
