/*
 * Carries the identifying parts of a column's source query (column, host, apps, log and result
 * names) along with optional nested OR and AND queries. The lowercase form of the column name is
 * cached in a transient field that setColumnName clears and getColumnNameLowerCase refills on
 * demand.
 */
package zalmerio.eye.search.data;

import java.io.Serializable;

//Describes the query a data column originates from
public class SearchDataMetaQuery implements Serializable, Cloneable {
    private static final long serialVersionUID = -7903010134883891540L;

    protected String columnName = null;
    protected String hostName = null;
    protected String appsName = null;
    protected String logName = null;

    protected String resultName = null;

    /**
     * Nested queries combined by OR or by AND; either array may be null.
     */
    protected SearchDataMetaQuery[] orMetaQueries = null;
    protected SearchDataMetaQuery[] andMetaQueries = null;

    /**
     * Not serialized, so a deserialized object starts with null here and recomputes the value when
     * it is first asked for.
     */
    protected transient String columnNameLowerCase = null; //cached lower-case column name

    public SearchDataMetaQuery() {
    }

    public SearchDataMetaQuery(String columnName) {
        this.columnName = columnName;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
        // Clearing the cache keeps getColumnNameLowerCase in step with the new name.
        this.columnNameLowerCase = null;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getAppsName() {
        return appsName;
    }

    public void setAppsName(String appsName) {
        this.appsName = appsName;
    }

    public String getLogName() {
        return logName;
    }

    public void setLogName(String logName) {
        this.logName = logName;
    }

    public SearchDataMetaQuery[] getOrMetaQueries() {
        return orMetaQueries;
    }

    public void setOrMetaQueries(SearchDataMetaQuery[] orMetaQueries) {
        this.orMetaQueries = orMetaQueries;
    }

    public SearchDataMetaQuery[] getAndMetaQueries() {
        return andMetaQueries;
    }

    public void setAndMetaQueries(SearchDataMetaQuery[] andMetaQueries) {
        this.andMetaQueries = andMetaQueries;
    }

    public String getResultName() {
        return resultName;
    }

    public void setResultName(String resultName) {
        this.resultName = resultName;
    }

    public String getColumnNameLowerCase() {
        // Computed on first use, so "HostName" gives "hostname"; with a null column name it
        // returns null and caches nothing.
        if (columnNameLowerCase == null && getColumnName() != null) {
            columnNameLowerCase = getColumnName().toLowerCase();
        }
        return columnNameLowerCase;
    }

    /**
     * Shallow copy: the nested arrays are shared, and the cached lowercase name is copied along
     * with the column name it matches. Null is returned only if super.clone throws.
     */
    @Override
    public SearchDataMetaQuery clone() {
        try {
            return (SearchDataMetaQuery) super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }
}
