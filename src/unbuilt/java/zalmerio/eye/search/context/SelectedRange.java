/*
 * Holds a min and a max of one numeric type. toString writes them as "min,max", and fromRange
 * reads text of that shape using the default locale's NumberFormat.
 */
package zalmerio.eye.search.context;

import java.text.NumberFormat;

/**
 * Holds selected range for number/date values
 *
 *
 */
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

    public String toString() {
        return this.selectedMin + "," + this.selectedMax;
    }

    public static SelectedRange<? extends Number> fromRange(String value) {
        try {
            // Only the first two parts are used, so "1,2,3" yields the range 1,2.
            String[] values = value.split(",");
            Number min = NumberFormat.getInstance().parse(values[0]);
            // With no comma, min and max are equal, e.g. "5" yields 5,5.
            Number max = min;
            if (values.length > 1) {
                max = NumberFormat.getInstance().parse(values[1]);
            }
            return new SelectedRange<>(min, max);
        } catch (Exception e) {
            // Null input, an empty first part or text that fails to parse all return null instead
            // of throwing.
            return null;
        }
    }


}
