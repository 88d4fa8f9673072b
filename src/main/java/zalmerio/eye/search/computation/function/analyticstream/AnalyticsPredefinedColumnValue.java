/*
 * Wraps a display value together with a filter string, so a table cell can show one text while
 * carrying another for filtering. The one-argument constructor uses the value as its own filter.
 * Equality, hashing and toString use only the column value, so that value is what is shown and
 * what tells two instances apart.
 */
package zalmerio.eye.search.computation.function.analyticstream;

import java.io.Serializable;
import java.util.Objects;

public class AnalyticsPredefinedColumnValue implements Serializable 
{
	
	private static final long serialVersionUID = -6940676643759341696L;
	protected  String columnValue;
    protected String filter;
    
    /**
     * The filter defaults to the display value, e.g. new AnalyticsPredefinedColumnValue("x") has
     * filter "x".
     */
    public AnalyticsPredefinedColumnValue(String columnValue)
    {
        this(columnValue, columnValue);
    }
    
    public AnalyticsPredefinedColumnValue(String columnValue, String filter)
    {
        this.columnValue = columnValue;
        this.filter = filter;
    }

    @Override
    public String toString()
    {
        return columnValue;
    }
    
    
    public String getColumnValue() {
        return columnValue;
    }

    public void setColumnValue(String columnValue) {
        this.columnValue = columnValue;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass())
            return false; 
        AnalyticsPredefinedColumnValue that = (AnalyticsPredefinedColumnValue) o;
        // The filter is ignored here, so ("a","f1") equals ("a","f2") and both hash as "a" does;
        // they count as one key in hash-based sets and maps.
        return Objects.equals(columnValue, that.columnValue);
    }

    @Override
    public int hashCode()
    {
        return columnValue != null ? columnValue.hashCode() : 0;
    }
    
}
