/*
 * Serializable holder for a job's search outcome: the raw index results, a result data model, a
 * description text and an integer status, which it stores and returns exactly as callers set them.
 */
package zalmerio.eye.search.common;

import java.io.Serializable;

import zalmerio.eye.search.data.SearchResultDataModel;

public class JobSearchDataResult implements Serializable
{
	private static final long serialVersionUID = 1322651058088341162L;

	protected IndexSearchResults indexResults = null;
	protected SearchResultDataModel resultModel = null;
	/**
	 * Starts empty rather than null, so the getter gives a non-null string until a caller sets
	 * null.
	 */
	protected String resultDescription = "";
	/**
	 * Starts at 1; no value of status is interpreted by this class.
	 */
	protected int status = 1;
	
	public JobSearchDataResult()
	{
		super();
	}
	
	public String getResultDescription()
	{
		return resultDescription;
	}
	
	public void setResultDescription(String resultDescription)
	{
		this.resultDescription = resultDescription;
	}
	
	public IndexSearchResults getIndexResults()
	{
		return indexResults;
	}
	
	public void setIndexResults(IndexSearchResults indexResults)
	{
		this.indexResults = indexResults;
	}
	
	public SearchResultDataModel getResultModel()
	{
		return resultModel;
	}
	
	public void setResultModel(SearchResultDataModel resultModel)
	{
		this.resultModel = resultModel;
	}
	
	public int getStatus()
	{
		return status;
	}
	
	public void setStatus(int status)
	{
		this.status = status;
	}

}
