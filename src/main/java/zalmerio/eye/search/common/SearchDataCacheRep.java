/*
 * Serializable cache record that pairs a search computation with its index results and result data
 * models, and copies the computation's start, end and step into its own fields whenever the
 * computation is set. The working result model and both keep flags are transient, so after
 * deserialization they are null and false, while the output model, index results and write-to-file
 * flag survive. clear drops the object references but leaves times, step and flags as they were.
 */
package zalmerio.eye.search.common;

import java.io.Serializable;

import zalmerio.eye.search.computation.SearchComputationSerialiaze;
import zalmerio.eye.search.data.SearchResultDataModel;

public class SearchDataCacheRep implements Serializable, Cloneable
{
	private static final long serialVersionUID = -7313623059338436578L;
	
	protected SearchComputationSerialiaze computationSer = null;
	protected IndexSearchResults indexResults;
	/**
	 * Transient, so it is null after deserialization; outputResultDataModel is the serialized one.
	 */
	protected transient SearchResultDataModel searchResultDataModel = null;
	protected SearchResultDataModel outputResultDataModel = null;
	protected boolean allowWriteToFile = true;
	protected transient boolean keepOutputModel = false;
	protected transient boolean keepBasicOutputModel = false;
	
	/**
	 * -1 until a non-null computation is copied in by updateResultTime.
	 */
	protected long startTime = -1, endTime=-1;
	protected long step = -1;
	
	public SearchDataCacheRep()
	{}

	public SearchDataCacheRep(SearchComputationSerialiaze computationSer,
			IndexSearchResults indexResults)
	{
		setIndexResults(indexResults);
		
		setComputationSer(computationSer);
	}

	public SearchComputationSerialiaze getComputationSer()
	{
		return computationSer;
	}
	
	public void setComputationSer(SearchComputationSerialiaze computationSer)
	{
		this.computationSer = computationSer;
		// Setting a null computation leaves the previous start, end and step in place, because
		// updateResultTime ignores null.
		updateResultTime(computationSer);
	}
	
	/**
	 * Copies the given computation's start time, end time and step into this record; being public,
	 * it can be called with a computation other than the stored one.
	 */
	public void updateResultTime(SearchComputationSerialiaze computationSer)
	{
		if (computationSer != null) {
			startTime = computationSer.getStartTime();
			endTime = computationSer.getEndTime();
			step = computationSer.getStep();
		}
	}
	
	public IndexSearchResults getIndexResults()
	{
		return indexResults;
	}
	
	public void setIndexResults(IndexSearchResults indexResults)
	{
		this.indexResults = indexResults;
	}
	
	/**
	 * Only references are dropped; startTime, endTime, step and the flags keep their values.
	 */
	public void clear()
	{
		indexResults = null;
		computationSer = null;
		searchResultDataModel = null;
		outputResultDataModel = null;
	}

	public boolean isAllowWriteToFile()
	{
		return allowWriteToFile;
	}

	public void setAllowWriteToFile(boolean allowWriteToFile)
	{
		this.allowWriteToFile = allowWriteToFile;
	}

	public SearchResultDataModel getSearchResultDataModel()
	{
		return searchResultDataModel;
	}

	public void setSearchResultDataModel(
		SearchResultDataModel searchResultDataModel)
	{
		this.searchResultDataModel = searchResultDataModel;
	}

	public boolean isKeepOutputModel()
	{
		return keepOutputModel;
	}

	public void setKeepOutputModel(boolean keepOutputModel)
	{
		this.keepOutputModel = keepOutputModel;
	}

	/**
	 * Object.clone gives a shallow copy, so the clone shares the computation, index results and
	 * models with this record.
	 */
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}

	public SearchResultDataModel getOutputResultDataModel()
	{
		return outputResultDataModel;
	}

	public void setOutputResultDataModel(
		SearchResultDataModel outputResultDataModel)
	{
		this.outputResultDataModel = outputResultDataModel;
	}

	public boolean isKeepBasicOutputModel()
	{
		return keepBasicOutputModel;
	}

	public void setKeepBasicOutputModel(boolean keepBasicOutputModel)
	{
		this.keepBasicOutputModel = keepBasicOutputModel;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public long getEndTime()
	{
		return endTime;
	}

	public void setEndTime(long endTime)
	{
		this.endTime = endTime;
	}

	public long getStep()
	{
		return step;
	}

	public void setStep(long step)
	{
		this.step = step;
	}
	
}
