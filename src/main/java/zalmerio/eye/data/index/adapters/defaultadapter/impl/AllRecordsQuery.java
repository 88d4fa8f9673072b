/*
 * Query that matches every record and prints as ALL. It carries date search results, a negation
 * flag and an operation type. createWeight returns a private weight whose two scorer methods both
 * build a new AllRecordsScorer for the segment. The weight keeps only the query and searcher from
 * construction. Its date search results and time zones start null and come only from its own
 * setters, never from the query's fields, so a caller must set them on the weight before scoring.
 */
package zalmerio.eye.data.index.adapters.defaultadapter.impl;

import java.io.IOException;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.Weight;
import org.apache.lucene.util.Bits;

import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.index.adapters.defaultadapter.DateSearchResults;

public class AllRecordsQuery extends Query implements ZalmerioRecordQuery
{
    public static final String ALL = "ALL";

	protected boolean isNot = false;
	
	/**
	 * Defaults to 3; this class only stores it and exposes it through getOpType and setOpType.
	 */
	protected int opType = 3;
	
    protected DateSearchResults dateSearchResults;
    
    protected long maxLowerMarginalDateSearchResultDoc = -1;
    protected long minUpperMarginalDateSearchResultDoc = -1;
    
    
	protected final static Logger log = Logger.getLogger(AllRecordsQuery.class);
	
	public String toString(String field) 
	{
		return ALL;
	}

    @Override
    public Weight createWeight(IndexSearcher searcher) throws IOException
    {
        return new AllRecordsWeight(this, searcher);
    }
    
	/**
	 * Weight for AllRecordsQuery. Unlike initAllRecordsScorer in AbstractZalmerioRecordWeight, it
	 * always builds a scorer, whatever the query steps.
	 */
	private class AllRecordsWeight extends Weight implements ZalmerioRecordWeight
	{
		protected AllRecordsQuery query;
		
		protected IndexSearcher searcher;
		
	    protected DateSearchResults dateSearchResults;
	    
	    protected TimeZone storedTimeZone = null;
	    
	    protected TimeZone runtimeTimeZone = null;
	   
		
		/**
		 * Date search results and time zones stay null here until their setters are called.
		 */
		public AllRecordsWeight(AllRecordsQuery query, IndexSearcher searcher) throws IOException
		{
			super();
			this.query 		= query;
			this.searcher 	= searcher;
			
		}

		@Override
		public Explanation explain(AtomicReaderContext context, int doc) throws IOException 
		{
			return null;
		}

		@Override
		public Query getQuery() 
		{
			 return query;
		}

		
		@Override
		public Scorer scorer(AtomicReaderContext context, boolean scoreDocsInOrder, boolean topScorer, Bits acceptDocs, Collector collector)
				throws IOException 
		{
			
			// The collector argument is dropped and the call goes to the four-argument overload,
			// so both paths build the same kind of scorer.
			return scorer(context, scoreDocsInOrder, topScorer, acceptDocs);
		}
		
		@Override
		public Scorer scorer(AtomicReaderContext context, boolean scoreDocsInOrder, boolean topScorer, Bits acceptDocs) throws IOException
		{
			
			// acceptDocs and scoreDocsInOrder are not passed on, because AllRecordsScorer reads
			// live docs from the segment reader while scoring. Reverse matched records slot
			// updating is left at its default here, unlike initAllRecordsScorer.
			AllRecordsScorer scorer = new AllRecordsScorer(this, context, dateSearchResults);
			scorer.setSearcher(searcher);
			scorer.setStoredTimeZone(storedTimeZone);
			scorer.setRuntimeTimeZone(runtimeTimeZone);
			
			return scorer;
		}

		
		@Override
		public float getValueForNormalization() throws IOException {
			// A zero value and an empty normalize leave any boost unused, in line with
			// AllRecordsScorer.score always returning 0.
			return 0;
		}

		@Override
		public void normalize(float norm, float topLevelBoost) {
			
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



	@Override
	public Object deepClone()
	{
		// Query.clone is Object.clone underneath, a shallow copy, so the clone shares this query's
		// DateSearchResults instance.
		return clone();
	}


    @Override
    public RecordMask getRecordMask()
    {
        // Both this and getColumns return null, so callers must accept no record mask and no
        // column list for this query.
        return null;
    }


    @Override
    public int[] getColumns()
    {
        
        return null;
    }


	@Override
	public boolean isNot() 
	{
		return isNot;
	}

	@Override
	public void setNot(boolean isNot) 
	{
		this.isNot = isNot;
	}

	
	public int getOpType() {
		return opType;
	}

	public void setOpType(int opType) {
		this.opType = opType;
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

    

}
