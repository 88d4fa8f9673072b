/*
 * Holds the searcher, date search results and stored and runtime time zones for a record weight,
 * and copies them into a new AllRecordsScorer through initAllRecordsScorer. Callers set these
 * values through the setters before asking for a scorer, because the scorer receives whatever
 * references are set at that moment. The scorer is built only when the query step is known and
 * shorter than ZalmerioSimpleCharStream.MAX_BLOCK_TIMESPAN. It also has reverse matched records
 * slot updating switched on.
 */
package zalmerio.eye.data.index.adapters.defaultadapter.impl;

import java.util.TimeZone;

import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Weight;

import zalmerio.eye.data.index.adapters.defaultadapter.DateSearchResults;
import zalmerio.eye.data.index.adapters.defaultadapter.io.ZalmerioSimpleCharStream;

public abstract class AbstractZalmerioRecordWeight extends Weight implements ZalmerioRecordWeight
{
    protected IndexSearcher searcher;
    
    protected DateSearchResults dateSearchResults;
    
    protected TimeZone storedTimeZone = null;
    
    protected TimeZone runtimeTimeZone = null;
    
    /**
     * Returns null when no date search results are set, so callers must handle a null scorer.
     */
    protected AllRecordsScorer initAllRecordsScorer(AtomicReaderContext context)
    {
        if (dateSearchResults == null) return null;
        
        long steps = dateSearchResults.getSteps();
        
        // A steps value of -1, or one equal to or above MAX_BLOCK_TIMESPAN, falls through to the
        // null return below.
        if (steps != -1L  &&  steps < ZalmerioSimpleCharStream.MAX_BLOCK_TIMESPAN)
        {
            AllRecordsScorer scorer = new AllRecordsScorer(this, context, dateSearchResults);
            scorer.setSearcher(searcher);
            scorer.setStoredTimeZone(storedTimeZone);
            scorer.setRuntimeTimeZone(runtimeTimeZone);
            scorer.setUpdateReverseMatchedRecordsSlots(true);
            
            return scorer;
        }
        
        return null;
    }
    
    
    public IndexSearcher getSearcher()
    {
        return searcher;
    }

    public void setSearcher(IndexSearcher searcher)
    {
        this.searcher = searcher;
    }


	@Override
	public DateSearchResults getDateSearchResults() 
	{
		return dateSearchResults;
	}

	@Override
	public void setDateSearchResults(DateSearchResults dateSearchResults) 
	{
		this.dateSearchResults = dateSearchResults;
	}


	@Override
	public TimeZone getStoredTimeZone() 
	{
		return storedTimeZone;
	}


	@Override
	public void setStoredTimeZone(TimeZone storedTimeZone) 
	{
		this.storedTimeZone = storedTimeZone;
	}


	@Override
	public TimeZone getRuntimeTimeZone() 
	{
		return runtimeTimeZone;
	}


	@Override
	public void setRuntimeTimeZone(TimeZone runtimeTimeZone) 
	{
		this.runtimeTimeZone = runtimeTimeZone;
	}

}
