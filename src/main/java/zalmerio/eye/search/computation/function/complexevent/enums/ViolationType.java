package zalmerio.eye.search.computation.function.complexevent.enums;

/**
 * General categories of violations. More specific violation codes can be refined on top of them,
 * see {@link CustomEventViolationType}.
 */
public enum  ViolationType {
    /**
     * The order of constants fixes their ordinal values.
     */
    SIZE,
    TIME,
    KEY,
    CUSTOM
}
