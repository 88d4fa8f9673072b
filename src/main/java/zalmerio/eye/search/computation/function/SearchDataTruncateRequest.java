/*
 * Holds the settings of a truncation: a count limit, a memory limit, a comparator for ordering
 * events, dependent functions and a final request. Both limits default to -1, and the class only
 * stores these values without checking them.
 */
package zalmerio.eye.search.computation.function;

import java.util.Comparator;
import java.util.List;

public class SearchDataTruncateRequest implements Cloneable
{
    protected long        truncateNumber                        = -1;  
    protected long  truncateMemory = -1;
    protected Comparator  eventsComparator                       = null;
    /**
     * This is a raw List, so the type of its elements is not checked here.
     */
    protected List        dependencyFunctions                    = null;
    protected SearchDataDoFinalRequest finalRequest = null;
    
    public long getTruncateNumber()
    {
        return truncateNumber;
    }

    public void setTruncateNumber(long truncateNumber)
    {
        this.truncateNumber = truncateNumber;
    }

    public Comparator getEventsComparator()
    {
        return eventsComparator;
    }

    public void setEventsComparator(Comparator eventsComparator)
    {
        this.eventsComparator = eventsComparator;
    }

    public Object clone() throws CloneNotSupportedException
    {
        // Object.clone makes a shallow copy, so the copy shares the same comparator, dependency
        // list and final request with the original.
        return super.clone();
    }

    public List getDependencyFunctions()
    {
        return dependencyFunctions;
    }

    public void setDependencyFunctions(List dependencyFunctions)
    {
        this.dependencyFunctions = dependencyFunctions;
    }

    public long getTruncateMemory()
    {
        return truncateMemory;
    }

    public void setTruncateMemory(long truncateMemory)
    {
        this.truncateMemory = truncateMemory;
    }

    public SearchDataDoFinalRequest getFinalRequest()
    {
        return finalRequest;
    }

    public void setFinalRequest(SearchDataDoFinalRequest finalRequest)
    {
        this.finalRequest = finalRequest;
    }
}
