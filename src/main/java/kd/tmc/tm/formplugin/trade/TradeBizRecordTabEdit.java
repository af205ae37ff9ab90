/*
 * Shows a trade bill's business records as nested, collapsible panels and keeps the bill's
 * business-information display fields in step with its header. afterBindData loads the
 * tm_bizrecord rows linked to this bill through tradebillid. It orders them by the date of the
 * business bill each one came from, flattens them so every parent comes before its children, draws
 * one panel per record inside fp_bizbody, and embeds each record's own form read-only. The keys of
 * the drawn panels are kept in the page cache so the next draw can remove them. beforeBindData and
 * selecting the business tab both copy header values into the *_v fields.
 */
package kd.tmc.tm.formplugin.trade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.enums.BizRecordDescEnum;

/*
* @disc:   交易品种表单插件
* */
public class TradeBizRecordTabEdit extends AbstractFormPlugin implements TabSelectListener {

    /**
     * Page-cache key under which the comma-joined keys of the currently drawn record panels are
     * kept, so the next draw can delete them first.
     */
    public static final String RECORD_KEYS = "recordkeys";

    /**
     * Prefix of each outer record panel key; the record's position in the drawn list is appended,
     * giving recordcontain0, recordcontain1 and so on.
     */
    public static final String RECORD_KEY_PRE = "recordcontain";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 流水Container
        Container control = (Container) getView().getControl("fp_bizbody");

        // 加载数据
        QFilter filter = new QFilter("tradebillid", "=", getModel().getDataEntity().getLong("id"));
        // Rows are loaded ordered by lv then seqno. That order survives only as a tie-breaker,
        // because the stable sort in orderByBizDate reorders them by business date.
        DynamicObject[] bizrecords = TmcDataServiceHelper.load("tm_bizrecord", "id,pid,lv,seqno,bizdate,enddate,restamt,exrate,currency,desc,srcbizbill," +
                "entryentity.bizop,entryentity.opdate,entryentity.amount,entryentity.bizbillid", new QFilter[]{filter}, "lv,seqno");

        if (EmptyUtil.isNoEmpty(bizrecords)) {
            orderByBizDate(bizrecords);
            List<DynamicObject> result = getDataForDraw(bizrecords);
            drawBizRecord(control, result, "bizrecord");

            // 显示
            getView().setVisible(true, "fp_bizbody");
        } else {
            // With no records for this bill the flow container is hidden and nothing is drawn.
            getView().setVisible(false, "fp_bizbody");
        }
    }

    /**
     * 按业务单据的业务日期进行排序
     */
    protected void orderByBizDate(DynamicObject[] bizrecords) {

        // Maps each entry row's bizbillid to its opdate. Rows lacking either value are skipped,
        // and when two rows share a bizbillid the one read later wins.
        Map<Long, Date> map = new HashMap<>();
        for (DynamicObject bizRecord : bizrecords) {
            DynamicObjectCollection entryEntity = bizRecord.getDynamicObjectCollection("entryentity");
            if (EmptyUtil.isNoEmpty(entryEntity)) {
                for (DynamicObject entityRow : entryEntity) {
                    if (EmptyUtil.isAnyoneEmpty(entityRow.getLong("bizbillid"), entityRow.getDate("opdate")))
                        continue;
                    map.put(entityRow.getLong("bizbillid"), entityRow.getDate("opdate"));
                }
            }
        }

        // Records are ordered by the opdate mapped to their own srcbizbill. A record with no such
        // date sorts after every dated one, and two undated records compare equal. For example,
        // dates for bills 7 (earlier) and 9 (later) and none for 12 give the order 7, 9, 12.
        // Sorting an object array is stable, so ties keep the lv, seqno load order.
        Arrays.sort(bizrecords, (o1, o2) -> {
            Date d1 = map.get(o1.get("srcbizbill"));
            Date d2 = map.get(o2.get("srcbizbill"));
            if (d1 == null || d2 == null)
                return d1 == null ? (d2 == null ? 0 : 1) : -1;
            return d1.compareTo(d2);
        });
    }

    /**
     * 将数据生成树形结构
     */
    protected List<DynamicObject> getDataForDraw(DynamicObject[] bizrecords) {
        // key_object indexes records by id and shrinks as dealData consumes them. key_node lists
        // the child ids under each pid, in the current array order.
        Map<Long, DynamicObject> key_object = new HashMap<>(bizrecords.length);
        Map<Long, List<Long>> key_node = new HashMap<>(bizrecords.length);
        for (DynamicObject record : bizrecords) {
            key_object.put(record.getLong("id"), record);
            Long pid = record.getLong("pid");
            if (EmptyUtil.isNoEmpty(pid)) {
                List<Long> sub = key_node.get(pid);
                if (EmptyUtil.isEmpty(sub)) {
                    sub = new ArrayList<>(1);
                }
                sub.add(record.getLong("id"));
                key_node.put(pid, sub);
            }
        }


        List<DynamicObject> result = new ArrayList<>();
        // A record starts a subtree only if it is still unconsumed and its pid is not an
        // unconsumed loaded record. Children are emitted by their parent's recursion and then
        // skipped here. For example, the order [1, 3, 2 (pid 1), 4 (pid 2)] yields 1, 2, 4, 3.
        for (DynamicObject record : bizrecords) {
            Long id = record.getLong("id");
            if (key_object.containsKey(id) && !key_object.containsKey(record.getLong("pid")))
                this.dealData(id, key_object, key_node, result);
        }
        return result;
    }

    /**
     * 绘制流水
     */
    protected void drawBizRecord(Container control, List<DynamicObject> result, String recordPanelFlag) {

        // Panels from the previous draw are deleted before new ones are built, since the new
        // panels reuse the same index-based keys.
        String recordKeys = (String) getView().getPageCache().get(RECORD_KEYS);
        // 清除流水面板
        if (EmptyUtil.isNoEmpty(recordKeys)){
            control.deleteControls(recordKeys.split(","));
        }
        Map<Long, FlexPanelAp> containAps = new HashMap<>(result.size());
        List<FlexPanelAp> rootAps = new ArrayList<>();
        String[] keys = new String[result.size()];
        for (int i = 0; i < result.size(); i++) {
            DynamicObject oneRecord = result.get(i);

            // Outer collapsible panel, titled with the name BizRecordDescEnum maps from the
            // record's desc value. It holds the record's form and, later, the panels of its child
            // records.
            FlexPanelAp oneBizPanelAp = new FlexPanelAp();
            oneBizPanelAp.setName(new LocaleString(BizRecordDescEnum.getName(oneRecord.getString("desc"))));
            oneBizPanelAp.setDirection("column");
            oneBizPanelAp.setAlignItems("stretch");
            oneBizPanelAp.setJustifyContent("center");
            oneBizPanelAp.setDefaultcollapse(false);
            oneBizPanelAp.setCollapsible(true);
            String key = RECORD_KEY_PRE + i;
            keys[i] = key;
            oneBizPanelAp.setKey(key);

            // 流水表单
            FlexPanelAp containerAp = new FlexPanelAp();
            // The inner panel key is recordPanelFlag plus the same index i. The showForm loop
            // below targets it by that key, so both loops must walk result in the same order.
            containerAp.setKey(recordPanelFlag + i);
            oneBizPanelAp.getItems().add(containerAp);

            // 把流水添加到其父流水下
            FlexPanelAp pContainerAp = containAps.get(oneRecord.getLong("pid"));
            if (EmptyUtil.isNoEmpty(pContainerAp)) {
                pContainerAp.getItems().add(oneBizPanelAp);
            } else {
                rootAps.add(oneBizPanelAp);
            }

            containAps.put(oneRecord.getLong("id"), oneBizPanelAp);
        }

        // 将children的key放入缓存
        getView().getPageCache().put(RECORD_KEYS, String.join(",", keys));
        // 将根容器被添加到面板
        for (FlexPanelAp rootAp : rootAps) {
            // Only root panels are added directly; nested ones are carried in their root's items.
            control.addControls(Collections.singletonList(rootAp.createControl()));
        }

        // 弹出单据
        for (int i = 0; i < result.size(); i++) {
            // Each record opens as a view-only tm_bizrecord form embedded in its inner panel,
            // found by the record id.
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("tm_bizrecord");
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.getOpenStyle().setTargetKey(recordPanelFlag + i);
            showParameter.setPkId(result.get(i).getLong("id"));
            getView().showForm(showParameter);
        }

    }

    // 递归收集节点及其子节点，按先父后子的顺序放入结果
    private void dealData(Long id, Map<Long, DynamicObject> key_object, Map<Long, List<Long>> key_node, List<DynamicObject> result) {
        // Removing the record marks it consumed, so the top-level loop in getDataForDraw will not
        // start it again as a root.
        DynamicObject temp = key_object.remove(id);
        result.add(temp);
        List<Long> sub = key_node.get(id);
        if (EmptyUtil.isNoEmpty(sub)) {
            for (Long subId : sub) {
                dealData(subId, key_object, key_node, result);
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // Only for a new bill: the remaining business amount starts out equal to the bill amount.
        if (OperationStatus.ADDNEW.getValue() == getView().getFormShowParameter().getStatus().getValue()) {
            getModel().setValue("bizrestamt", getModel().getValue("amount"));
        }

        // 主表数据同步至业务信息页签
        getModel().setValue("contractno_v",getModel().getValue("contractnumber"));
        getModel().setValue("bizdate_v",getModel().getValue("bizdate"));
        getModel().setValue("org_v",getModel().getValue("org"));
        getModel().setValue("counterparty_v",getModel().getValue("counterparty"));
        getModel().setValue("protecttype_v",getModel().getValue("protecttype"));
        getModel().setValue("billno_v",getModel().getValue("billno"));
        getModel().setValue("contract_v",getModel().getValue("contractname"));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The tab control may be absent from the layout, so the listener is attached only when it
        // exists.
        Tab tabap = this.getView().getControl("tabap");
        if (tabap != null) {
            tabap.addTabSelectListener(this);
        }
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        if (tabSelectEvent.getTabKey().equals("tabbusiness")) {
            // The copy below only mirrors header values into display fields. The previous dirty
            // flag is therefore saved and restored, so switching tabs does not mark the bill as
            // changed.
            boolean dataChanged = getModel().getDataChanged();
            // 主表数据同步至业务信息页签
            getModel().setValue("contractno_v",getModel().getValue("contractnumber"));
            getModel().setValue("bizdate_v",getModel().getValue("bizdate"));
            getModel().setValue("org_v",getModel().getValue("org"));
            getModel().setValue("counterparty_v",getModel().getValue("counterparty"));
            getModel().setValue("protecttype_v",getModel().getValue("protecttype"));
            getModel().setValue("billno_v",getModel().getValue("billno"));
            getModel().setValue("contract_v",getModel().getValue("contractname"));
            getModel().setDataChanged(dataChanged);
        }
    }

}
