/*
 * Checks required fields on DynamicObjects. For each object that has the bill-number property, it
 * collects the display names of its empty listed fields into a message that names the bill number.
 * It then throws a KDBizException carrying those messages. The array overload reports many objects
 * in one exception, and the single overload reports one.
 */
package kd.tmc.tbo.formplugin.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.util.EmptyUtil;

public class Validator {

    /**
     * 批量校验
     * @param validateObjs 单据集合
     * @param billNoProp 单据编号字段
     * @param validateProps 校验的字段集合
     */
    public static void validate(DynamicObject[] validateObjs, String billNoProp, String... validateProps) {
        List<String> tipMsgList = new ArrayList<>(1);
        int maxTipRows = 100;// 最大提示行数
        int tipRows = 0;
        int maxTipPropsCount = 5;// 每行提示最大的字段数
        for (DynamicObject obj : validateObjs) {
            // Objects without the bill-number property are skipped. Listed fields that an object
            // does not have are ignored rather than reported.
            if (!obj.containsProperty(billNoProp)) {
                continue ;
            }
            int nullPropsCount = 0;
            List<String> tipProps = new ArrayList<>(1);
            for (String prop : validateProps) {
                if (obj.containsProperty(prop) && EmptyUtil.isEmpty(obj.get(prop))) {
                    tipProps.add(obj.getDynamicObjectType().getProperty(prop).getDisplayName().getLocaleValue());
                    // Only the first five empty fields, in validateProps order, are named: with
                    // seven empty fields the message lists five.
                    if (++nullPropsCount == maxTipPropsCount) {
                        break;// 达到最大字段数后不再继续校验
                    }
                }
            }
            if (tipProps.size() > 0) {
                String msg = String.format(ResManager.loadKDString("单据%1$s的%2$s为空，请检查。", "Validator_0", "tmc-tm-formplugin"), obj.get(billNoProp), String.join(",", tipProps));
                tipMsgList.add(msg);
                // At most 100 bills get a message; once the hundredth is added, the remaining
                // objects are not checked.
                if (++tipRows == maxTipRows) {
                    break;
                }
            }
        }
        // All messages are joined by newlines into one exception, so the caller sees every failing
        // bill at once. If no field is empty, nothing is thrown.
        if (!tipMsgList.isEmpty()) {
            throw new KDBizException(String.join("\n", tipMsgList));
        }
    }


    /**
     * 单条校验
     * @param obj 单据
     * @param billNoProp 单据编号字段
     * @param validateProps 校验的字段
     */
    public static void  validate(DynamicObject obj,String billNoProp,String... validateProps) {
        int maxTipPropsCount = 5;// 每行提示最大的字段数
        if (!obj.containsProperty(billNoProp)) {
            return;
        }
        int nullPropsCount = 0;
        List<String> tipProps = new ArrayList<>(1);
        for (String prop : validateProps) {
            if (obj.containsProperty(prop) && EmptyUtil.isEmpty(obj.get(prop))) {
                tipProps.add(obj.getDynamicObjectType().getProperty(prop).getDisplayName().getLocaleValue());
                if (++nullPropsCount == maxTipPropsCount) {
                    break;// 达到最大字段数后不再继续校验
                }
            }
        }
        if (tipProps.size() > 0) {
            String msg = String.format(ResManager.loadKDString("单据%1$s的%2$s为空，请检查。", "Validator_0", "tmc-tm-formplugin"), obj.get(billNoProp), String.join(",", tipProps));
            throw new KDBizException(msg);
        }
    }
}
