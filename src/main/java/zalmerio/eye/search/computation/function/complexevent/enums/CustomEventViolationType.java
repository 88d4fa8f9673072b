package zalmerio.eye.search.computation.function.complexevent.enums;

/**
 *  Specific violations of a source event, each mapped to its general {@link ViolationType}.
 */
public enum CustomEventViolationType {
    SIZE_OVERFLOW(ViolationType.SIZE),
    EVENT_TOO_EARLY_FOR_CEP(ViolationType.TIME),
    EVENT_IS_TOO_LATE_FOR_CEP(ViolationType.TIME),
    KEY_DOES_NOT_FIT(ViolationType.CUSTOM),
    COMPLEX_EVENT_ALREADY_HAS_START_EVENT(ViolationType.CUSTOM),
    COMPLEX_EVENT_ALREADY_HAS_END_EVENT(ViolationType.CUSTOM)
    ;

    /**
     * Set once per constant; no accessor reads it here, so the general category is only recorded.
     */
    private ViolationType type;

    CustomEventViolationType(ViolationType type) {
        this.type = type;
    }
}
