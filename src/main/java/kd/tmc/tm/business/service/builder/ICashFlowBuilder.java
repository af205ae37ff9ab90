package kd.tmc.tm.business.service.builder;

import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.tmc.fbp.common.model.ModelAgent;

/**
 * Builds the cash flows of a trade from its values: one map per grid row, each parent (keyed by "id")
 * followed by its children (keyed by "pid", its parent's id), with the field names of tm_cashflow.
 */
public interface ICashFlowBuilder {

    List<Map<String, Object>> build(IFormView view, ModelAgent model);
}
