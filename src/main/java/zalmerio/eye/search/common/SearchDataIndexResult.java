/*
 * Bundles the outputs of one index search (the log search result, its log info, the document
 * scores and the search info) into a single mutable holder. Values arrive through the
 * four-argument constructor or through the setters, and each getter returns the stored reference
 * unchanged.
 */
package zalmerio.eye.search.common;

import zalmerio.eye.data.index.adapters.defaultadapter.DocScores;
import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchInfo;
import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchResult;
import zalmerio.eye.search.SearchResultLogInfo;

public class SearchDataIndexResult
{
	protected LogSearchResult logSearchResult;
	protected SearchResultLogInfo logInfo;
	protected DocScores docScores;
	protected LogSearchInfo logSearchInfo;

	
	/**
	 * Leaves all four fields null, so callers fill them through the setters before reading them.
	 */
	public SearchDataIndexResult()
	{
		
	}

	
	
	/**
	 * Stores the given references as they are, with no null checks, so any argument may be null.
	 */
	public SearchDataIndexResult(LogSearchResult logSearchResult, SearchResultLogInfo logInfo, DocScores docScores, LogSearchInfo logSearchInfo)
	{
		super();
		this.logSearchResult = logSearchResult;
		this.logInfo = logInfo;
		this.docScores = docScores;
		this.logSearchInfo = logSearchInfo;
	}



	public LogSearchResult getLogSearchResult()
	{
		return logSearchResult;
	}

	public void setLogSearchResult(LogSearchResult logSearchResult)
	{
		this.logSearchResult = logSearchResult;
	}

	public SearchResultLogInfo getLogInfo()
	{
		return logInfo;
	}

	public void setLogInfo(SearchResultLogInfo logInfo)
	{
		this.logInfo = logInfo;
	}

	public DocScores getDocScores()
	{
		return docScores;
	}

	public void setDocScores(DocScores docScores)
	{
		this.docScores = docScores;
	}

	public LogSearchInfo getLogSearchInfo()
	{
		return logSearchInfo;
	}

	public void setLogSearchInfo(LogSearchInfo logSearchInfo)
	{
		this.logSearchInfo = logSearchInfo;
	}

}
