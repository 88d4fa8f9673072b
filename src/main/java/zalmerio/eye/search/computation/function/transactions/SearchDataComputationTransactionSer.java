/*
 * Serializable snapshot of a transaction function: the repository's own serialized form, a
 * reference to a last transaction and a base directory. getFunctionSerialiaze fills only the
 * repository slot and updateFromFunctionSerialiaze reads only that slot, so the other two stay
 * null in those paths.
 */
package zalmerio.eye.search.computation.function.transactions;

import java.io.Serializable;

public class SearchDataComputationTransactionSer implements Serializable
{
    private static final long serialVersionUID = 8581277460545426772L;
    /**
     * Passed back unchanged to the repository's updateFromFunctionSerialiaze.
     */
    protected Serializable repository = null;
    protected SearchDataComputationTransactionLastRef lastRefSer = null;
    protected String baseDirectory = null;

    public Serializable getRepository()
    {
        return repository;
    }

    public void setRepository(Serializable repository)
    {
        this.repository = repository;
    }
    
    public SearchDataComputationTransactionLastRef getLastRefSer()
    {
        return lastRefSer;
    }


    public void setLastRefSer(SearchDataComputationTransactionLastRef lastRefSer)
    {
        this.lastRefSer = lastRefSer;
    }


    public String getBaseDirectory()
    {
        return baseDirectory;
    }


    public void setBaseDirectory(String baseDirectory)
    {
        this.baseDirectory = baseDirectory;
    }

}
