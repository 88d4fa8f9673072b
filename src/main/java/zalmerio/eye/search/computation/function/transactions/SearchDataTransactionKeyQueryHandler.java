/*
 * Turns key values read from a record into string keys: one value becomes its toString, and
 * several values join in order with "-->" between them, so {"a", 7} gives "a-->7".
 */
package zalmerio.eye.search.computation.function.transactions;

import zalmerio.eye.search.data.SearchDataQueryHandler;

public class SearchDataTransactionKeyQueryHandler extends SearchDataQueryHandler
{
    public SearchDataTransactionKeyQueryHandler()
    {
        super();
    }

    @Override
    public Object transformData(Object obj)
    {
        return obj == null ? obj : obj.toString();
    }

    @Override
    public Object transformData(Object[] obj)
    {
        // A null or empty array, or any null element, yields null, and processTransactionNode then
        // skips the node for that record.
        if ((obj == null) || (obj.length == 0)) return null;
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < obj.length; i++)
        {
            if (obj[i] == null) return null;
            if (i > 0) builder.append("-->");
            builder.append(obj[i]);
        }
        
        return builder.toString();
    }

}
