/*
 * Input context for a numeric range, keeping the user's selected range next to the full available
 * range, both of the same number type and set and read separately from the inherited value.
 */
package zalmerio.eye.search.context;

public class SearchUIInputSelectedRangeContext<T extends Number> extends SearchUIInputContext<SelectedRange<T>> {
    protected SelectedRange<T> selectedRange;
    protected SelectedRange<T> allRange;

    public SelectedRange<T> getSelectedRange() {
        return selectedRange;
    }

    public void setSelectedRange(SelectedRange<T> selectedRange) {
        this.selectedRange = selectedRange;
    }

    public SelectedRange<T> getAllRange() {
        return allRange;
    }

    public void setAllRange(SelectedRange<T> allRange) {
        this.allRange = allRange;
    }
}
