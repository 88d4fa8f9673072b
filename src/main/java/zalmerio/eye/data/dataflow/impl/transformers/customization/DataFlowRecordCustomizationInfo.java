/*
 * Carries the set of allowed column names, built once and cached in the sandbox; a null set makes
 * the columns transformer leave events unchanged.
 */
package zalmerio.eye.data.dataflow.impl.transformers.customization;

import java.io.Serializable;
import java.util.Set;

public class DataFlowRecordCustomizationInfo implements Serializable {
    private static final long serialVersionUID = -9141520720191142982L;

    protected Set<String> columnsSet = null;

    public Set<String> getColumnsSet() {
        return columnsSet;
    }

    public void setColumnsSet(Set<String> columnsSet) {
        this.columnsSet = columnsSet;
    }

}
