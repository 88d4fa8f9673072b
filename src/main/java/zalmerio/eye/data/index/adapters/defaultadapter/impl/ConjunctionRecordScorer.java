package zalmerio.eye.data.index.adapters.defaultadapter.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.Weight;
import org.apache.lucene.util.ArrayUtil;

import zalmerio.eye.data.index.adapters.defaultadapter.DateSearchResults;
import zalmerio.eye.data.index.adapters.defaultadapter.MatchedRecordsScorer;
import zalmerio.eye.data.index.adapters.defaultadapter.RecordsMatcher;

/**
 * AND-style scorer whose hits are the docs on which every sub-scorer is positioned and whose
 * sub-scorers share at least one matched record. Every sub-scorer must be a RecordsMatcher, or the
 * casts in doNext() fail.
 */
class ConjunctionRecordScorer extends MatchedRecordsScorer {
  private final Scorer[] scorers;
  /**
   * Holds -1 before the first doc and NO_MORE_DOCS once exhausted; docID() and doc() report this
   * value, not doc.
   */
  private int lastDoc = -1;
  protected int doc;

  protected final static Logger log = Logger.getLogger(ConjunctionRecordScorer.class);
  
  public ConjunctionRecordScorer( Weight weight, Collection scorers, DateSearchResults dateSearchResults )
    throws IOException {
    this( weight, scorers, false, null, dateSearchResults );
  }

  public ConjunctionRecordScorer( Weight weight, Collection scorers, boolean isNot, AtomicReaderContext context,  DateSearchResults dateSearchResults  )
    throws IOException {

    // The collection must hold only Scorer instances, or toArray throws ArrayStoreException.
    this( weight, isNot, context, dateSearchResults,  (Scorer[])scorers.toArray( new Scorer[scorers.size()] ) );
  }
  
  public ConjunctionRecordScorer( Weight weight, boolean isNot, AtomicReaderContext context, DateSearchResults dateSearchResults,  Scorer... scorers )
    throws IOException {

    super( weight );

    // The array is kept as passed and is sorted and reordered in place below, so the caller's
    // varargs array changes too.
    this.scorers = scorers;
    setNot( isNot );
    setContext( context );
    setDateSearchResults( dateSearchResults );
    
    updateQueryTimes();

    // Every sub-scorer is moved to its first doc; if any one is empty the conjunction can never
    // match, so the scorer is marked exhausted at once.
    for( int i = 0 ; i < scorers.length ; i++ )
    {
      if( scorers[i].nextDoc() == DocIdSetIterator.NO_MORE_DOCS ) {
          lastDoc = DocIdSetIterator.NO_MORE_DOCS;
          return;
      }
    }

    // Order the sub-scorers according to their current docID().
    ArrayUtil.mergeSort( scorers, new Comparator<Scorer>() 
      {
      @Override
	    public int compare(Scorer o1, Scorer o2) 
      {
		    // Subtraction cannot overflow here because doc ids are non-negative; NO_MORE_DOCS is
		    // Integer.MAX_VALUE, and MAX_VALUE minus a non-negative id stays in range.
		    return o1.docID() - o2.docID();
	    }
    }
    );
    // doNext() runs on the sorted order, where the last scorer holds the largest docID, which it
    // reads as the target doc.
    if (doNext() == DocIdSetIterator.NO_MORE_DOCS)
    {
        lastDoc = DocIdSetIterator.NO_MORE_DOCS;
        return;
    }
    // The scorers are sorted from slowest to fastest. The last scorer keeps
    // its place (it is the first one to be advanced), all others are reversed.
    int end = scorers.length - 1;
    // Example: with 5 scorers end is 4 and max is 2, so index 0 swaps with 3 and 1 with 2, while
    // index 4 stays put.
    int max = end >> 1;
    for (int i = 0; i < max; i++) 
	  {
		  Scorer tmp = scorers[i];
		  int idx = end - i - 1;
		  scorers[i] = scorers[idx];
		  scorers[idx] = tmp;
	  }
  }

  /**
   * Leapfrogs the sub-scorers until all sit on one doc whose matched-record sets intersect, then
   * publishes that intersection into matchedRecords and matchedRecordsSlots. Returns that doc or
   * NO_MORE_DOCS.
   */
  private int doNext()
    throws IOException {
    // Null means no intersection has been tried yet; an empty set means the last aligned doc
    // shared no records, so the loop goes on.
    HashSet matches = null;
    HashMap<Long, HashSet<Integer>> matchedSlots = null;
    while( ( doc != DocIdSetIterator.NO_MORE_DOCS ) && ( matches == null || matches.isEmpty()) ) {
      int first = 0;
      // the fastest scorer has the max current doc
      doc = scorers[scorers.length - 1].docID();
      Scorer firstScorer;
      // Round-robin advance: each scorer behind doc is advanced to it, and a scorer that
      // overshoots raises the target for the rest. The loop stops once scorers[first] has reached
      // doc, which after a full pass means all agree.
      while( ( firstScorer = scorers[first] ).docID() < doc ) {
        doc = firstScorer.advance(doc);
        first = first == scorers.length - 1 ? 0 : first + 1;
      }
      if( doc == DocIdSetIterator.NO_MORE_DOCS ) {
        break;
      }
      else {
    	// now all of the sub-scorers are on the doc offset
    	// we have to make the intersection of the matches
        matches = null;
        for( int i = 0 ; i < scorers.length; i++ ) {
          if( matches == null ) {
            // The first scorer's set becomes the running intersection and retainAll changes it in
            // place, so that scorer's own matched set is narrowed as well.
            matches = ((RecordsMatcher)scorers[i]).getMatchedRecords();
            matchedSlots = ((RecordsMatcher)scorers[i]).getMatchedRecordsSlots();
          }
          else {
            matches.retainAll( ((RecordsMatcher)scorers[i]).getMatchedRecords() );
            if(matchedSlots != null)
            {
              HashMap<Long, HashSet<Integer>> scorerMatchedSlots =  ((RecordsMatcher)scorers[i]).getMatchedRecordsSlots();
              Iterator<Map.Entry<Long, HashSet<Integer>>> it = matchedSlots.entrySet().iterator();
              List<Long> keysToRemove = new ArrayList<Long>();
              while (it.hasNext())
              {
                Map.Entry<Long, HashSet<Integer>> entry = it.next();
                Long key = entry.getKey();
                // This is the same set as entry.getValue(), so retainAll narrows matchedSlots in
                // place.
                HashSet<Integer> currentMatches = matchedSlots.get(key);

                HashSet<Integer> scorerMatches = scorerMatchedSlots.get( key );
                // slots stored under Long.MAX_VALUE apply to all keys
                HashSet<Integer> scorerAllMatches = scorerMatchedSlots.get(Long.MAX_VALUE);
                if (scorerMatches == null)
                {
                  scorerMatches = scorerAllMatches;
                }
                else if (scorerAllMatches != null) // scorerMatches != null and scorerAllMatches != null
                {
                  // This merges the all-keys slots into the sub-scorer's own per-key set in place,
                  // changing that scorer's map.
                  scorerMatches.addAll(scorerAllMatches);
                }
                // This must be a separate if: after the assignment above scorerMatches can be
                // non-null even when it started null.
                if( scorerMatches != null) // NOT else if !!
                {
                  currentMatches.retainAll( scorerMatches  );
                }
                else {
                  // A key that the sub-scorer lacks, with no all-keys entry, has no common slots,
                  // so it is dropped.
                  keysToRemove.add(key);
                }
              }
              // keys are removed after the iteration, so the map is not modified while iterating
              if(keysToRemove.size() > 0)
              {
                for(int j = 0; j < keysToRemove.size(); j++)
                {
                  matchedSlots.remove(keysToRemove.get(j));
                }
              }
            }
          }
          if( !matches.isEmpty() ) continue;
          // The doc has no common matched records, so it is not a hit:
          // on the first call go through nextDoc(), otherwise move the
          // fastest scorer on and search again.
          if( !nextDocCalled )
          {
         	return nextDoc();
          }
          // Moving the last scorer on gives the outer loop a new, larger target doc; the outer
          // loop keeps going while matches is empty.
          scorers[scorers.length-1].nextDoc();
          break;
        }
        matchedRecords = matches;
        matchedRecordsSlots = matchedSlots;
      }
    }

    return doc;
  }

  @Override
  public int advance( int target ) throws IOException {

      // Once exhausted, the scorer never moves again.
      if( lastDoc == DocIdSetIterator.NO_MORE_DOCS ) {
          return lastDoc;
      }
      else if( scorers[(scorers.length - 1)].docID() < target ) {
          // Only the last scorer is moved to target; doNext() then lifts the others to its doc.
          scorers[(scorers.length - 1)].advance( target );
      }

      // This is set before doNext() so an empty intersection moves on with scorers[...].nextDoc()
      // and does not re-enter nextDoc().
      nextDocCalled = true;
      return lastDoc = doNext();
  }

  public int doc() {

      return lastDoc;
  }
  
  @Override
  public int docID() {
	  return lastDoc;
  }

  public Explanation explain( int doc ) {

      throw new UnsupportedOperationException();
  }

  public boolean next() throws IOException {
    return nextDoc() != DocIdSetIterator.NO_MORE_DOCS;
  }

  protected boolean nextDocCalled = false;
  
  @Override
  public int nextDoc() throws IOException 
  { 
	// The date-range bounds are set up only once, on the first call with a known docBase; docBase
	// below zero leaves them unset.
	if( (docBase >= 0) && !dateSearchResultsInitialized && (dateSearchResults != null) && DateSearchResults.USE_DATE_SEARCH_RESULTS_IN_SCORERS)
	{
		// Once per docBase we get the dates search results of dateSearchResults
 	    dateSearchResultsMinDocBase = dateSearchResults.getMinDateSearchResultDocBase();
		dateSearchResultsMaxDocBase = dateSearchResults.getMaxDateSearchResultDocBase();
		// A segment outside the range of doc bases that hold date results cannot contain a hit.
		if( (dateSearchResultsMinDocBase > docBase) || (docBase > dateSearchResultsMaxDocBase) )
		{
			lastDoc = DocIdSetIterator.NO_MORE_DOCS;
			return lastDoc;
		}
	
		// We know here that dateSearchResultsMinDocBase <= docBase && docBase <= dateSearchResultsMaxDocBase
		minDateSearchResultDoc = dateSearchResults.getMinDateSearchResultDoc() - docBase;
		maxDateSearchResultDoc = dateSearchResults.getMaxDateSearchResultDoc() - docBase;
		dateSearchResultsInitialized = true;
		
		if(fetchRecordTimeDiff && (innerScorer != null) )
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
		
		// When the range starts at doc 0 or earlier, nothing is skipped and the normal path below
		// runs.
		if( minDateSearchResultDoc > 0 )
		{
			// Skip directly to the first doc of the date search results
			lastDoc = advance( minDateSearchResultDoc );
			
			// Beyond the last doc of the date search results no match can follow
			if( (docBase >= 0) && (docBase == dateSearchResultsMaxDocBase) && (lastDoc > maxDateSearchResultDoc) )
			{
				lastDoc = DocIdSetIterator.NO_MORE_DOCS;
			}
			return lastDoc;
		}
	}
	if( lastDoc == DocIdSetIterator.NO_MORE_DOCS ) 
	{
		nextDocCalled = true;
		return lastDoc;
	}
	else if ((lastDoc == -1) && !nextDocCalled)
	{
		nextDocCalled = true;
		lastDoc = scorers[scorers.length-1].docID();
		// Beyond the last doc of the date search results no match can follow
		if( (docBase >= 0) && (docBase == dateSearchResultsMaxDocBase) && (lastDoc > maxDateSearchResultDoc) )
		{
			lastDoc = DocIdSetIterator.NO_MORE_DOCS;
		}
		return lastDoc;
	}
	else
	{
		// This steps past the current hit before searching again, since doNext() would otherwise
		// find the same doc.
		scorers[scorers.length-1].nextDoc(); 
		nextDocCalled = true;
		lastDoc = doNext();
		// Beyond the last doc of the date search results no match can follow
		if( (docBase >= 0) && (docBase == dateSearchResultsMaxDocBase) && (lastDoc > maxDateSearchResultDoc) )
		{
			lastDoc = DocIdSetIterator.NO_MORE_DOCS;
		}
		return lastDoc;
	}
  }

  @Override
  public float score() 
    throws IOException {

    float sum = 0.0f;
    for( int i = 0 ; i < scorers.length ; i++ ) {
      sum += scorers[i].score();
    }
    return sum;
  }

  @Override
  public float freq() 
    throws IOException {
    // Reports the number of sub-scorers, not a term frequency.
    return scorers.length;
  }

  public Collection<ChildScorer> getChildren() {

    ArrayList<ChildScorer> children = new ArrayList<ChildScorer>( scorers.length );
    for( Scorer scorer : scorers ) {
        children.add( new ChildScorer( scorer, "MUST" ) );
    }
    return children;
  }
}
