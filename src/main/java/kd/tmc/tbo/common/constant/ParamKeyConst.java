package kd.tmc.tbo.common.constant;

/**
 * Keys of values the P&L forms keep in the page cache.
 */
public class ParamKeyConst {

    /** Marks, under a request's trace id, that a rolled-back change skips its change event. */
    public static final String SKIP_PROPERTY_CHANGED_EVENT = "skip_property_changed_event";
}
