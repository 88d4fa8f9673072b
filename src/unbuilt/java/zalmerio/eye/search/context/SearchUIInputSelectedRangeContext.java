/*
 * Specializes the UI input context to SelectedRange values and holds one range in its own field,
 * read and written by plain accessors.
 */
package zalmerio.eye.search.context;

public class SearchUIInputSelectedRangeContext<T extends Number> extends SearchUIInputContext<SelectedRange<T>> {
    protected SelectedRange<T> selectedRange;

    public SelectedRange<T> getSelectedRange() {
        return selectedRange;
    }

    public void setSelectedRange(SelectedRange<T> selectedRange) {
        this.selectedRange = selectedRange;
    }
}
