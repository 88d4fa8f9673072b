/*
 * Records whether a data flow contains a record mask component and a column customization
 * component, as two flags that start false and can be set directly or OR-combined with another
 * instance.
 */
package zalmerio.eye.data.dataflow.util;

import java.util.StringJoiner;

public class DataFlowComponentInfo {
    /**
     * Shared instance with both flags false, returned when there is no flow or component list to
     * inspect.
     */
    public static final DataFlowComponentInfo NO_SPECIAL_COMPONENTS = new DataFlowComponentInfo(false, false);
    protected boolean hasMask = false;

    protected boolean hasCustomization = false;

    public DataFlowComponentInfo() {
    }

    public DataFlowComponentInfo(boolean hasMask, boolean hasCustomization) {
        this.hasMask = hasMask;
        this.hasCustomization = hasCustomization;
    }

    public boolean isHasMask() {
        return hasMask;
    }

    public void setHasMask(boolean hasMask) {
        this.hasMask = hasMask;
    }

    public boolean isHasCustomization() {
        return hasCustomization;
    }

    public void setHasCustomization(boolean hasCustomization) {
        this.hasCustomization = hasCustomization;
    }

    /**
     * ORs each flag of other into this one, so a flag that is true stays true; a null other
     * changes nothing.
     */
    public void merge(DataFlowComponentInfo other) {
        if (other == null) {
            return;
        }
        this.hasMask|= other.hasMask;
        this.hasCustomization|= other.hasCustomization;
    }

    @Override
    public String toString() {
        return new StringJoiner(", ", DataFlowComponentInfo.class.getSimpleName() + "[", "]")
                .add("hasMask=" + hasMask)
                .add("hasCustomization=" + hasCustomization)
                .toString();
    }
}
