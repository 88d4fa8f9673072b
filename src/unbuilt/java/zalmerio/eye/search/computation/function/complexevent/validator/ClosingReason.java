/*
 * Pairs a close flag with a numeric state and offers shared instances for the not-closing case and
 * four closing kinds.
 */
package zalmerio.eye.search.computation.function.complexevent.validator;

public class ClosingReason
{
    protected boolean shouldClose;
    protected int closingState;

    /**
     * ValidationGateKeeper compares against this instance by reference, so a separately built
     * ClosingReason(false, 1) counts as closing there.
     */
    public static ClosingReason NOT_CLOSING = new ClosingReason(false, 1);
    public static ClosingReason CLOSE_CLOSING_REASON = new ClosingReason(true, 2);
    public static ClosingReason PARTIAL_CLOSE_STATE_CLOSING_REASON = new ClosingReason(true, 3);
    public static ClosingReason TIME_CLOSING_REASON = new ClosingReason(true, 4);
    public static ClosingReason VOLUME_CLOSING_REASON = new ClosingReason(true, 5);

    public ClosingReason(boolean shouldClose, int closingState)
    {
        this.shouldClose = shouldClose;
        this.closingState = closingState;
    }

    public boolean isShouldClose()
    {
        return shouldClose;
    }

    public int getClosingState()
    {
        return closingState;
    }
}
