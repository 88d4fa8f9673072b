/*
 * Result of offering a query's filter to an optimizer: whether it was registered anywhere, and
 * whether it went to a special group (match-all or manually checked) instead of the index. The
 * four constants cover every combination of the two flags. The update methods OR a flag in and
 * change the receiver itself, so calling them on a shared constant changes it for every holder.
 */
package zalmerio.eye.shredder.impl.optimize.impl;

import java.util.StringJoiner;

public class AddToOptimizerResponse {

    public static final AddToOptimizerResponse ADDED_AND_CUSTOM_QUERY = new AddToOptimizerResponse().setAdded(true).setCustomQuery(true);
    public static final AddToOptimizerResponse ADDED_AND_NOT_CUSTOM_QUERY = new AddToOptimizerResponse().setAdded(true).setCustomQuery(false);
    public static final AddToOptimizerResponse NOT_ADDED_AND_CUSTOM_QUERY = new AddToOptimizerResponse().setAdded(false).setCustomQuery(true);
    public static final AddToOptimizerResponse NOT_ADDED_AND_NOT_CUSTOM_QUERY = new AddToOptimizerResponse().setAdded(false).setCustomQuery(false);

    protected boolean isAdded = false;
    protected boolean isCustomQuery = false;

    public boolean isAdded() {
        return isAdded;
    }

    public AddToOptimizerResponse setAdded(boolean added) {
        isAdded = added;
        return this;
    }

    /**
     * OR, not overwrite: once true the flag stays true. Example: false, then
     * updateWithAdded(true), then updateWithAdded(false) leaves true.
     */
    public AddToOptimizerResponse updateWithAdded(boolean added) {
        isAdded |= added;
        return this;
    }

    public boolean isCustomQuery() {
        return isCustomQuery;
    }

    public AddToOptimizerResponse setCustomQuery(boolean customQuery) {
        isCustomQuery = customQuery;
        return this;
    }

    public AddToOptimizerResponse updateWithCustomQuery(boolean customQuery) {
        isCustomQuery |= customQuery;
        return this;
    }

    /**
     * Merges both flags by OR; a null other leaves this unchanged.
     */
    public AddToOptimizerResponse updateWithOther(AddToOptimizerResponse other) {
        if (other == null) {
            return this;
        }
        updateWithAdded(other.isAdded());
        updateWithCustomQuery(other.isCustomQuery());
        return this;
    }

    @Override
    public String toString() {
        return new StringJoiner(", ")
                .add("isAdded=" + isAdded)
                .add("isCustomQuery=" + isCustomQuery)
                .toString();
    }
}
