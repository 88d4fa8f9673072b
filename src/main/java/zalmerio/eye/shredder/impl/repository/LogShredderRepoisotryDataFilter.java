/*
 * Set of data type names used as a filter, grown one type at a time or by merging another filter,
 * with clone returning a copy that owns its own set.
 */
package zalmerio.eye.shredder.impl.repository;

import java.util.HashSet;
import java.util.Set;

public class LogShredderRepoisotryDataFilter implements Cloneable {

    protected Set<String> dataTypes = null;

    public Set<String> getDataTypes() {
        return dataTypes;
    }

    public void setDataTypes(Set<String> dataTypes) {
        this.dataTypes = dataTypes;
    }

    public void addDataType(String type) {

        if (dataTypes == null) {

            dataTypes = new HashSet<String>();
        }

        dataTypes.add(type);
    }


    /**
     * Unions the other filter's types into this one; filter must be non-null, and a null set in it
     * leaves this filter unchanged.
     */
    public void mergeDataFilter(LogShredderRepoisotryDataFilter filter) {

        Set<String> filterDataTypes = filter.getDataTypes();
        if (filterDataTypes != null) {

            if (dataTypes == null) {

                dataTypes = new HashSet<String>();
            }

            dataTypes.addAll(filterDataTypes);
        }
    }

    @Override
    public LogShredderRepoisotryDataFilter clone() throws CloneNotSupportedException {

        LogShredderRepoisotryDataFilter result = (LogShredderRepoisotryDataFilter) super.clone();

        if (dataTypes != null) {

            // Copies the set so adding types to the clone does not change the original; the
            // strings themselves are shared.
            result.dataTypes = new HashSet<String>(dataTypes);
        }

        return result;
    }

}
