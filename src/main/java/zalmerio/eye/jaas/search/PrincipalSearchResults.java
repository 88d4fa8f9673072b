/*
 * Accumulates principal search results across several addResults calls, keeping one entry per name
 * and the array sorted by display name. The map indexes entries by name and doubles as the
 * duplicate filter, so it and results must change together, as clearResults does.
 */
package zalmerio.eye.jaas.search;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

public class PrincipalSearchResults
{
    protected PrincipalSearchResult[] results = new PrincipalSearchResult[0];
    protected HashMap map;

    /**
     * Orders by display name ignoring case; a null display name throws NullPointerException during
     * the sort.
     */
    public static final Comparator comp = new Comparator()
    {
        public int compare(Object o1, Object o2)
        {
            return ((PrincipalSearchResult) o1).getDisplayName().compareToIgnoreCase(
                    ((PrincipalSearchResult) o2).getDisplayName());
        }
    };

    public PrincipalSearchResults()
    {
        map = new HashMap();
    }

    public PrincipalSearchResult[] getResults()
    {
        return results;
    }

    public void addResults(PrincipalSearchResult[] newResults)
    {
        if (newResults == null)
        {
            return; // do nothing
        }
        // Be sure that no name is repeated
        ArrayList list = new ArrayList();
        for (int i = 0; i < newResults.length; i++)
        {
            // The first entry wins: a name already seen, in this call or an earlier one, is
            // dropped. Adding [alice, bob] then [bob, carol] keeps the first bob and appends only
            // carol.
            if (!map.containsKey(newResults[i].getName()))
            {
                map.put(newResults[i].getName(), newResults[i]);
                list.add(newResults[i]);
            }
        }
        newResults = (PrincipalSearchResult[]) list.toArray(new PrincipalSearchResult[list.size()]);
        // A new array is built on each call, so an array returned by getResults earlier keeps its
        // old contents and order.
        PrincipalSearchResult[] tmpResults = new PrincipalSearchResult[results.length + newResults.length];
        System.arraycopy(results, 0, tmpResults, 0, results.length);
        System.arraycopy(newResults, 0, tmpResults, results.length, newResults.length);
        results = tmpResults;
        // Sort by display name
        Arrays.sort(results, comp);
    }

    public void clearResults()
    {
        results = new PrincipalSearchResult[0];
        map.clear();
    }

    public PrincipalSearchResult getPrincipalbyName(String name)
    {
        return (PrincipalSearchResult) map.get(name);
    }
}
