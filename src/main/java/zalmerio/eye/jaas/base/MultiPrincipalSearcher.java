/*
 * Combines several principal searchers into one. It runs the same search term through each
 * searcher in array order and merges their results into a single new result object.
 */
package zalmerio.eye.jaas.base;

import zalmerio.eye.jaas.search.PrincipalSearchResults;
import zalmerio.eye.jaas.search.PrincipalSearcher;

public class MultiPrincipalSearcher implements PrincipalSearcher
{
    protected PrincipalSearcher[] searchers;
    
 
    public MultiPrincipalSearcher() 
    {
    }
    
    public MultiPrincipalSearcher(PrincipalSearcher[] searchers) 
    {
        this.searchers = searchers;
    }
    
    public PrincipalSearchResults search(String searchTerm) 
    {
        PrincipalSearchResults result = new PrincipalSearchResults();
        PrincipalSearchResults tmpResult=null;
            
        // A null searchers array leaves the loop at once, so the result is empty rather than null.
        for(int i=0; searchers!=null&& i<searchers.length; i++)
        {
        	tmpResult = searchers[i].search(searchTerm); 
        	
        	// A searcher that returns null, or a result with null contents, adds nothing and does
        	// not stop the remaining searchers.
        	if(tmpResult!=null && tmpResult.getResults()!=null)
        	{
        	    result.addResults(tmpResult.getResults());
        	}
        }
        	
        
        return result;
    }

    public PrincipalSearcher[] getSearchers() 
    {
        return searchers;
    }

    public void setSearchers(PrincipalSearcher[] searchers) 
    {
        this.searchers = searchers;
    }

}
