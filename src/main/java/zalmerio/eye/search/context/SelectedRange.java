/*
 * Numeric min/max pair with value equality; toString writes "min,max" and fromRange reads that
 * form back, yielding Long or Double values rather than the original type.
 */
package zalmerio.eye.search.context;

import java.text.NumberFormat;
import java.util.Objects;

public class SelectedRange<T extends Number> {

    protected T selectedMin;
    protected T selectedMax;

    public SelectedRange() {
    }

    public SelectedRange(T selectedMin, T selectedMax) {
        this.selectedMin = selectedMin;
        this.selectedMax = selectedMax;
    }

    public T getSelectedMin() {
        return selectedMin;
    }

    public void setSelectedMin(T selectedMin) {
        this.selectedMin = selectedMin;
    }

    public T getSelectedMax() {
        return selectedMax;
    }

    public void setSelectedMax(T selectedMax) {
        this.selectedMax = selectedMax;
    }

    @Override
    public String toString() {
        return selectedMin + "," + selectedMax;
    }

    /**
     * Splits on commas and parses with the default-locale NumberFormat: "5,10" gives 5 and 10, "7"
     * gives 7 for both, and values past the second are ignored. Null or unparsable input returns
     * null.
     */
    public static SelectedRange<? extends Number> fromRange(String value) {
        try {
            String[] values = value.split(",");
            Number min, max = min = NumberFormat.getInstance().parse(values[0]);
            if (values.length > 1) {
                max = NumberFormat.getInstance().parse(values[1]);
            }
            return new SelectedRange<>(min, max);
        } catch (Exception e) {
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses exact class comparison, and the bounds are compared with Number.equals, so Long 5
        // and Integer 5 do not match; ranges built by fromRange may therefore differ from typed
        // ones.
        if (o == null || getClass() != o.getClass()) return false;
        SelectedRange<?> that = (SelectedRange<?>) o;
        if (!Objects.equals(selectedMin, that.selectedMin)) return false;
        return Objects.equals(selectedMax, that.selectedMax);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, with null counted as 0, so equal ranges hash
        // alike.
        int result = selectedMin != null ? selectedMin.hashCode() : 0;
        result = 31 * result + (selectedMax != null ? selectedMax.hashCode() : 0);
        return result;
    }
}
