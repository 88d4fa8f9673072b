package zalmerio.eye.search.computation.function.compare;

import java.io.Serializable;

/**
 * The two compared sets: the key of each set and the last value seen for it (null until a value
 * arrives).
 */
public class CompareResult implements Serializable, Cloneable {

    private static final long serialVersionUID = -5207337154982616714L;

    protected String fromKey = null;
    protected String toKey = null;
    protected Double fromValue = null;
    protected Double toValue = null;

    public String getFromKey() {
        return this.fromKey;
    }

    public void setFromKey(String fromKey) {
        this.fromKey = fromKey;
    }

    public String getToKey() {
        return this.toKey;
    }

    public void setToKey(String toKey) {
        this.toKey = toKey;
    }

    public Double getFromValue() {
        return this.fromValue;
    }

    public void setFromValue(Double fromValue) {
        this.fromValue = fromValue;
    }

    public Double getToValue() {
        return this.toValue;
    }

    public void setToValue(Double toValue) {
        this.toValue = toValue;
    }

    /**
     * Adds another partial result: keys this result lacks are taken from it, and each of its
     * values is written to the side whose key it belongs to, as processEvent writes a value: under
     * the from key when it matches, otherwise under the to key.
     */
    public void merge(CompareResult other) {
        if (other == null) {
            return;
        }
        if (this.fromKey == null && other.fromKey != null && !other.fromKey.equals(this.toKey)) {
            this.fromKey = other.fromKey;
        }
        if (this.toKey == null && other.toKey != null && !other.toKey.equals(this.fromKey)) {
            this.toKey = other.toKey;
        }
        if (other.fromValue != null) {
            setValue(other.fromKey, other.fromValue);
        }
        if (other.toValue != null) {
            setValue(other.toKey, other.toValue);
        }
    }

    protected void setValue(String key, Double value) {
        if (key != null && key.equals(this.fromKey)) {
            this.fromValue = value;
        } else {
            this.toValue = value;
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
