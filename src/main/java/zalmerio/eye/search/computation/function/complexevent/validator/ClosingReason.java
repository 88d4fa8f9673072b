/*
 * Provides a fixed set of shared outcomes for adding an event: each one says whether the complex
 * event closes and carries a numeric state. The constructor is private, so callers get only these
 * static instances and can compare them by identity.
 */
package zalmerio.eye.search.computation.function.complexevent.validator;

public class ClosingReason {
    protected boolean shouldClose;
    protected int closingState;

    /**
     * NOT_CLOSING is the only instance whose shouldClose is false, and ValidationGateKeeper tests
     * for it with != rather than equals.
     */
    public static ClosingReason NOT_CLOSING = new ClosingReason(false, 1);
    public static ClosingReason CLOSE_CLOSING_REASON = new ClosingReason(true, 2);
    public static ClosingReason PARTIAL_CLOSE_STATE_CLOSING_REASON = new ClosingReason(true, 3);
    public static ClosingReason TIME_CLOSING_REASON = new ClosingReason(true, 4);
    public static ClosingReason VOLUME_CLOSING_REASON = new ClosingReason(true, 5);

    private ClosingReason(boolean shouldClose, int closingState) {
        this.shouldClose = shouldClose;
        this.closingState = closingState;
    }

    public boolean isShouldClose() {
        return shouldClose;
    }

    public int getClosingState() {
        return closingState;
    }
}
