/*
 * Extends the update request with three plain properties: a map from names to real names, an extra
 * query string and a negation flag, each with a getter and setter.
 */
package zalmerio.eye.data.filters.query;

import java.util.HashMap;
import java.util.Map;

public class WhereConverterUpdateQueryFilter extends UpdateQueryFilter
{
    /**
     * Starts empty rather than null. The setter stores the given map object itself, so the caller
     * and this object share it.
     */
    protected Map<String, String> namesToRealNames = new HashMap<String, String>();
    /**
     * Defaults to an empty string, not null.
     */
    protected String extQuery = new String();
    protected boolean isNot = false;

    public WhereConverterUpdateQueryFilter()
    {

    }

    public WhereConverterUpdateQueryFilter(AbstractQueryFilter updateQueryFilter, int actionType)
    {
        super(updateQueryFilter, actionType);
    }

    public Map<String, String> getNamesToRealNames()
    {
        return namesToRealNames;
    }

    public void setNamesToRealNames(Map<String, String> namesToRealNames)
    {
        this.namesToRealNames = namesToRealNames;
    }

    public String getExtQuery()
    {
        return extQuery;
    }

    public void setExtQuery(String extQuery)
    {
        this.extQuery = extQuery;
    }

    public boolean isNot()
    {
        return isNot;
    }

    public void setNot(boolean isNot)
    {
        this.isNot = isNot;
    }

}
