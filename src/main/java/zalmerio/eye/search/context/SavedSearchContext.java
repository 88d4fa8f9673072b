/*
 * Holds the state of a saved search run: the saved search, the parsed query before the pipe, the
 * full runner query text with its parse result, and whether the run started from the results view.
 * Fields are set through the constructors or setters and are kept as given, with no validation.
 * reset clears only the saved search and the two parse responses.
 */
package zalmerio.eye.search.context;

import org.apache.log4j.Logger;

import zalmerio.eye.search.SavedSearch;
import zalmerio.eye.search.SearchQueryParseResponse;

public class SavedSearchContext implements Cloneable
{
	protected static final Logger log = Logger.getLogger(SavedSearchContext.class);
	
	protected SavedSearch savedSearch;
	
	/**
	 * Parsed portion of the query before the pipe.
	 * example: search | transactions
	 */
	protected SearchQueryParseResponse beforePipeQueryParseResponse;
	
	/**
	 * The runner query text and its parse response are set separately; nothing here keeps them
	 * consistent with each other.
	 */
	protected String fullRunnerQuerySearchTerm;
	protected SearchQueryParseResponse fullRunnerQueryParseResponse;
	
	/**
	 * if true the saved search is running from the results view.
	 */
	protected boolean savedSearchRunningFromResult = true; 
	
	/////////////////// methods
	public void reset()
	{
		// fullRunnerQuerySearchTerm and savedSearchRunningFromResult are left unchanged, so they
		// carry over into the next use of this context.
		savedSearch = null;
		beforePipeQueryParseResponse = null;
		fullRunnerQueryParseResponse = null;
	}
	
	/**
	 * Leaves every reference null and the running-from-result flag at true.
	 */
	public SavedSearchContext()
	{
		
	}
	
	public SavedSearchContext(SavedSearch savedSearch, SearchQueryParseResponse beforePipeQueryParseResponse,
			boolean savedSearchRunningFromResult)
	{
		this.savedSearch = savedSearch;
		this.beforePipeQueryParseResponse = beforePipeQueryParseResponse;
		this.savedSearchRunningFromResult = savedSearchRunningFromResult;
	}
	
	// get/set
	public SavedSearch getSavedSearch()
	{
		return savedSearch;
	}

	public void setSavedSearch(SavedSearch savedSearch)
	{
		this.savedSearch = savedSearch;
	}

	public SearchQueryParseResponse getBeforePipeQueryParseResponse()
	{
		return beforePipeQueryParseResponse;
	}
	
	public void setBeforePipeQueryParseResponse(SearchQueryParseResponse beforePipeQueryParseResponse)
	{
		this.beforePipeQueryParseResponse = beforePipeQueryParseResponse;
	}


	public String getFullRunnerQuerySearchTerm()
	{
		return fullRunnerQuerySearchTerm;
	}


	public void setFullRunnerQuerySearchTerm(String fullRunnerQuerySearchTerm)
	{
		this.fullRunnerQuerySearchTerm = fullRunnerQuerySearchTerm;
	}


	public SearchQueryParseResponse getFullRunnerQueryParseResponse()
	{
		return fullRunnerQueryParseResponse;
	}

	public void setFullRunnerQueryParseResponse(SearchQueryParseResponse fullRunnerQueryParseResponse)
	{
		this.fullRunnerQueryParseResponse = fullRunnerQueryParseResponse;
	}

	public boolean isSavedSearchRunningFromResult()
	{
		return savedSearchRunningFromResult;
	}

	public void setSavedSearchRunningFromResult(boolean savedSearchRunningFromResult)
	{
		this.savedSearchRunningFromResult = savedSearchRunningFromResult;
	}
}
