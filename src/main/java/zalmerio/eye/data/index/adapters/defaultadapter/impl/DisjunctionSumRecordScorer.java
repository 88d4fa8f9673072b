package zalmerio.eye.data.index.adapters.defaultadapter.impl;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.Scorer;

import zalmerio.eye.data.index.adapters.defaultadapter.DateSearchResults;
import zalmerio.eye.data.index.adapters.defaultadapter.MatchedRecordsScorer;

/** A Scorer for OR like queries, counterpart of <code>ConjunctionRecordScorer</code>.
 * The matched records of a doc are the union of the matched records of the
 * sub-scorers positioned on that doc.
 */
class DisjunctionSumRecordScorer extends MatchedRecordsScorer 
{

    // The number of sub-scorers
    private final int nrScorers;
  /**
   * Raw list of Scorer; any element that is not a Scorer fails the cast in initScorerDocQueue().
   */
  protected final List subScorers;
    // The minimum number of scorers that should match
    private final int minimumNrMatchers;
    // The scorerDocQueue contains all subscorers ordered by their current doc(),
    // with the minimum at the top.
    // An exhausted scorer is immediately removed from the scorerDocQueue.
    private RecordScorerDocQueue scorerDocQueue;
    
    /**
     * Holds -1 before the first doc and NO_MORE_DOCS once exhausted.
     */
    private int currentDoc = -1;
    protected int nrMatchers = -1;
    private float currentScore = Float.NaN;
    
    protected final static Logger log = Logger.getLogger(DisjunctionSumRecordScorer.class);
    
    /** Construct a <code>DisjunctionSumRecordScorer</code>.
     * @param subScorers A collection of at least two subscorers.
     * @param minimumNrMatchers The positive minimum number of subscorers that should
     * match to match this query.
     * <br>When <code>minimumNrMatchers</code> is bigger than
     * the number of <code>subScorers</code>,
     * no matches will be produced.
     */
    public DisjunctionSumRecordScorer(List subScorers, int minimumNrMatchers, boolean isNot, AtomicReaderContext context,  DateSearchResults dateSearchResults ) throws IOException 
    {
    	// No Weight is passed, so this scorer has a null Weight.
    	super(null);
            
    	nrScorers = subScorers.size();
    	
    	if (minimumNrMatchers <= 0) 
    	{
    		throw new IllegalArgumentException("Minimum nr of matchers must be positive");
    	}
    	if (nrScorers <= 1) 
    	{
    		throw new IllegalArgumentException("There must be at least 2 subScorers");
    	}
		
    	this.minimumNrMatchers = minimumNrMatchers;
    	this.subScorers = subScorers;
    	
    	this.isNot = isNot;
        this.context = context;
        this.dateSearchResults = dateSearchResults; 
        
        updateQueryTimes();
        
        if (context != null)
        {
            // The doc base must be set before initScorerDocQueue(), which copies it into the
            // sub-scorers.
            this.setDocBase(context.docBase);
        }
        
        initScorerDocQueue();
    }
    
	/** Construct a <code>DisjunctionSumRecordScorer</code>, using one as the minimum number
	 * of matching subscorers.
	 */
 	public DisjunctionSumRecordScorer(List subScorers, DateSearchResults dateSearchResults) throws IOException 
 	{
 		this(subScorers, 1, false, null, dateSearchResults);
    }
    
	/**
	 * Each sub-scorer gets this doc base and is moved to its first doc; an empty sub-scorer is
	 * left out of the queue, so the queue may start with fewer than nrScorers entries.
	 */
	private void initScorerDocQueue() throws IOException 
	{
		Iterator si = subScorers.iterator();
        scorerDocQueue = new RecordScorerDocQueue((nrScorers));
        while (si.hasNext()) 
        {
        	Scorer se = (Scorer) si.next();
			if(se instanceof MatchedRecordsScorer)
			{
				((MatchedRecordsScorer)se).setDocBase(this.getDocBase());
			}
			else if( se instanceof RecordScorer)
			{
				((RecordScorer)se).setDocBase(this.getDocBase());
			}
        	if (se.nextDoc() != DocIdSetIterator.NO_MORE_DOCS) 
        	{
				scorerDocQueue.insert(se);
        	}
        }
	}
	
    /** Scores and collects all matching documents.
     * @param collector The collector to which all matching documents are passed.
     */
    @Override
    public void score(Collector collector) throws IOException 
    {
    	collector.setScorer(this);

    	// Collects currentDoc, not docID(), so the NOT adjustment in docID() does not apply here.
    	while (nextDoc() != DocIdSetIterator.NO_MORE_DOCS) 
    	{
    		collector.collect(currentDoc);
    	}
    }


    /**
	 * Collects matching documents in a range, starting with the current document.
	 * 
	 * @param hc
	 *            The collector to which all matching documents are passed.
	 * @param max
	 *            Do not score documents past this.
	 * @return true if more matching documents may remain.
	 */
	protected boolean score(Collector hc, int max) throws IOException 
	{
		return score(hc, max, docID());
	}
	
	public boolean score(Collector collector, int max, int firstDocID) throws IOException 
	{
		collector.setScorer(this);

		// Collects the current doc first, so the scorer must already sit on a doc. firstDocID is
		// not used.
		while (currentDoc < max) 
		{
			collector.collect(currentDoc);
			if (nextDoc() == DocIdSetIterator.NO_MORE_DOCS) 
			{
				return false;
			}
		}
		
		return true;
	}

    /** Returns the score of the current document matching the query.
     * Initially invalid, until {@link #next()} or {@link #skipTo(int)} is called the first time.
     */
    @Override
    public float score() throws IOException 
    {
    	return currentScore;
    }

    /** Returns the number of subscorers matching the current document.
     * Initially invalid, until {@link #next()} or {@link #skipTo(int)} is called the first time.
     */
    public int nrMatchers() 
    {
    	return nrMatchers;
    }
	
	public boolean skipTo( int target ) throws IOException 
	{
		return advance(target) != DocIdSetIterator.NO_MORE_DOCS;
	}

    public boolean next() throws IOException 
	{
		return (nextDoc() != DocIdSetIterator.NO_MORE_DOCS);
	}

	@Override
	public int nextDoc() throws IOException 
	{
		if( (docBase >= 0) && !dateSearchResultsInitialized &&  (dateSearchResults != null) && DateSearchResults.USE_DATE_SEARCH_RESULTS_IN_SCORERS)
		{
			// Once per docBase we get the dates search results of dateSearchResults
	 	    dateSearchResultsMinDocBase = dateSearchResults.getMinDateSearchResultDocBase();
			dateSearchResultsMaxDocBase = dateSearchResults.getMaxDateSearchResultDocBase();
			if( (dateSearchResultsMinDocBase > docBase) || (docBase > dateSearchResultsMaxDocBase) )
			{
				currentDoc = DocIdSetIterator.NO_MORE_DOCS;
				return currentDoc;
			}
		
			// We know here that dateSearchResultsMinDocBase <= docBase && docBase <= dateSearchResultsMaxDocBase
			minDateSearchResultDoc = dateSearchResults.getMinDateSearchResultDoc() - docBase;
			maxDateSearchResultDoc = dateSearchResults.getMaxDateSearchResultDoc() - docBase;
			dateSearchResultsInitialized = true;
			
			if(fetchRecordTimeDiff && (innerScorer != null))
			{
				if( dateSearchResults.isUseForMarginal() )
				{
					innerScorer.maxLowerMarginalDateSearchResultDoc = dateSearchResults.getMaxLowerDateSearchResultDoc() - docBase;
					innerScorer.minUpperMarginalDateSearchResultDoc = dateSearchResults.getMinUpperDateSearchResultDoc() - docBase;
				}
				else if( dateSearchResults.getMarginalDateSearchResults() !=null )
				{
					innerScorer.maxLowerMarginalDateSearchResultDoc = dateSearchResults.getMarginalDateSearchResults().getMaxLowerDateSearchResultDoc() - docBase;
					innerScorer.minUpperMarginalDateSearchResultDoc = dateSearchResults.getMarginalDateSearchResults().getMinUpperDateSearchResultDoc() - docBase;
				}
			}	
			
			if( minDateSearchResultDoc > 0 )
			{
				// Skip directly to the first doc of the date search results
				currentDoc = advance( minDateSearchResultDoc );
			
				// Beyond the last doc of the date search results no match can follow
				if( (docBase >= 0) && (docBase == dateSearchResultsMaxDocBase) && (currentDoc > maxDateSearchResultDoc) )
				{
					currentDoc = DocIdSetIterator.NO_MORE_DOCS;
				}
				return currentDoc;
			}	
		}
		// Once fewer scorers are left than minimumNrMatchers, no doc can reach the minimum.
		if( scorerDocQueue.size() < minimumNrMatchers || !advanceAfterCurrent() )
		{
			currentDoc = DocIdSetIterator.NO_MORE_DOCS;
		}
		// Beyond the last doc of the date search results no match can follow
		if( (docBase >= 0) && (docBase == dateSearchResultsMaxDocBase) && (currentDoc > maxDateSearchResultDoc) )
		{
			currentDoc = DocIdSetIterator.NO_MORE_DOCS;
		}
		return currentDoc;
	}


	/** Advances to the first match beyond the current whose document number is
     * greater than or equal to a given target.
     * <br>The implementation uses the skipTo() method on the subscorers.
     * @param target The target document number.
     * @return the document whose number is greater than or equal to the given
     * target, or NO_MORE_DOCS if none exist.
     */
    @Override
    public int advance( int target ) throws IOException 
    {
    	// Normal mode: pop or skip the least scorers until the queue top reaches target, ending
    	// early once too few scorers remain.
    	if (!isNot()) 
    	{
    		if (scorerDocQueue.size() < minimumNrMatchers) 
    		{
    			return currentDoc = DocIdSetIterator.NO_MORE_DOCS;
    		}
    		// The scorer never moves backwards; a target at or before the current doc returns the
    		// current doc.
    		if (target <= currentDoc) 
    		{
    			return currentDoc;
    		}
    		do 
    		{
    			if (scorerDocQueue.topDoc() >= target) 
    			{
    				return advanceAfterCurrent() ? currentDoc : (currentDoc = DocIdSetIterator.NO_MORE_DOCS);
    			}
    			if (!scorerDocQueue.topSkipToAndAdjustElsePop(target)) 
    			{
    				if (scorerDocQueue.size() < minimumNrMatchers) 
    				{
    					return currentDoc = DocIdSetIterator.NO_MORE_DOCS;
    				}
    			}
    		} while (true);
    	} 
    
    	// NOT mode: lastDoc records the doc just before target. Only the top scorer is skipped,
    	// and then the next match at or after it is taken.
    	lastDoc = target - 1;
    	if (scorerDocQueue.size() > 0 && target > scorerDocQueue.topDoc()) 
    	{
    		scorerDocQueue.topSkipToAndAdjustElsePop(target);
    	}
    	if (scorerDocQueue.size() == 0) 
    	{
    		lastDoc = currentDoc = DocIdSetIterator.NO_MORE_DOCS;
    		return currentDoc;
    	}
    	// The result is ignored; currentDoc takes whatever doc advanceAfterCurrent() last stopped
    	// on.
    	advanceAfterCurrent();
    	
		// For NOT, the found doc may lie beyond lastDoc; then lastDoc is reported
		// so that no doc after lastDoc is skipped
		if( isNot() && (   ((lastDoc != -1) && (lastDoc < currentDoc))  || (lastDoc == DocIdSetIterator.NO_MORE_DOCS)     ) )
		{
			return lastDoc;
		}
    	return currentDoc;
    }
        
    /**
     * Sums the score, counts the matchers and unions the records of every queued scorer on the top
     * doc, then moves those scorers past it. Repeats until a doc has at least minimumNrMatchers,
     * or too few scorers are left.
     */
    protected boolean advanceAfterCurrent() throws IOException 
    {
    	do 
    	{ // repeat until minimum nr of matchers.	
			// NOTE: the matched records from the sub scorers positioned on the current doc are all unioned
        	matchedRecords.clear();
        	matchedRecordsSlots.clear();
        	
        	currentDoc = scorerDocQueue.topDoc();
        	currentScore = scorerDocQueue.topScore();
        	matchedRecords.addAll(scorerDocQueue.topMatches());
			addAllMatchedRecordsSlots(scorerDocQueue.topMatchSlots());
			nrMatchers = 1;
        	// Until all subscorers are after currentDoc
        	while ((scorerDocQueue.topNextAndAdjustElsePop() || scorerDocQueue.size() != 0)
        			&& scorerDocQueue.topDoc() == currentDoc) 
        	{
        		currentScore += scorerDocQueue.topScore();
        		nrMatchers++;
        		matchedRecords.addAll(scorerDocQueue.topMatches());
				addAllMatchedRecordsSlots(scorerDocQueue.topMatchSlots());
        	}
        	
        	if (nrMatchers >= minimumNrMatchers) 
        	{
        		return true;
        	}
        	else if (scorerDocQueue.size() < minimumNrMatchers) 
        	{
        		return false;
        	}
    	}
    	while (true);
    }

    /** Returns the current document; for NOT, lastDoc when it lies before the current document.
     */
	public int doc() 
	{
		if( isNot() && (   ((lastDoc != -1) && (lastDoc < currentDoc))  || (lastDoc == DocIdSetIterator.NO_MORE_DOCS)     ) )
		{
			return lastDoc;
		}
		return currentDoc;
	}
	
	@Override
	public int docID() 
	{
		if( isNot() && (   ((lastDoc != -1) && (lastDoc < currentDoc))  || (lastDoc == DocIdSetIterator.NO_MORE_DOCS)     ) )
		{
			return lastDoc;
		}
		return currentDoc;
	}
	
	@Override
	public float freq() throws IOException 
	{
		// Always 1, whatever the number of matchers.
		return 1;
	}
    
}
