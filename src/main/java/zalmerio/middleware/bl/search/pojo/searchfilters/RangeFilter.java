package zalmerio.middleware.bl.search.pojo.searchfilters;

import java.util.List;

/**
 * A range input: the bounds the user may choose within, and the chosen value as a two-element list
 * (selected min, selected max).
 */
public class RangeFilter<N extends Number> {

    private N min;
    private N max;
    private List<N> value;

    public N getMin() {
        return min;
    }

    public void setMin(N min) {
        this.min = min;
    }

    public N getMax() {
        return max;
    }

    public void setMax(N max) {
        this.max = max;
    }

    public List<N> getValue() {
        return value;
    }

    public void setValue(List<N> value) {
        this.value = value;
    }
}
