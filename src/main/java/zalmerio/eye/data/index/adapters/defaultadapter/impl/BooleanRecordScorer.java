/*
 * Combines child scorers for a record-aware boolean query and tracks which records matched in the
 * current document. The constructor builds one counting scorer tree from the required, optional
 * and prohibited lists: conjunctions for required clauses, disjunctions with a minimum match count
 * for optional ones, and exclusion for prohibited ones. Counting wrappers add to the shared
 * Coordinator's match count as they score, and score() resets that count and uses it to pick a
 * coordination factor. Iteration delegates to the tree and takes its matched records and slots
 * after each step, and score(Collector) feeds documents to the collector, giving the searcher's
 * hit collector the matched records.
 */
package zalmerio.eye.data.index.adapters.defaultadapter.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.Weight;

import zalmerio.eye.data.index.adapters.defaultadapter.DateSearchResults;
import zalmerio.eye.data.index.adapters.defaultadapter.DefaultSearcher;
import zalmerio.eye.data.index.adapters.defaultadapter.MatchedRecordsScorer;

/**
 * Boolean scorer for {@link BooleanRecordQuery} that also tracks matched records.
 *
 */
class BooleanRecordScorer extends MatchedRecordsScorer {
	/**
	 * These lists must be assigned before the Coordinator and the counting tree are built, since
	 * both read their sizes.
	 */
	private final List requiredScorers;
	private final List optionalScorers;
	private final List prohibitedScorers;
	private final Coordinator coordinator;

	/**
	 * Root of the tree built by makeCountingSumScorer; all iteration, scoring and matched-record
	 * state comes from it.
	 */
	private final MatchedRecordsScorer countingSumScorer;
	private final int minNrShouldMatch;

	  /**
	   * Holds one coordination factor per possible matcher count, from zero up to all required and
	   * optional scorers; score() resets nrMatchers and the counting wrappers raise it.
	   */
	  private class Coordinator {
	    float[] coordFactors = null;
	    int nrMatchers;  // to be increased by score() of match counting scorers.

	    Coordinator(int maxCoord, boolean disableCoord) {
	      // Example: 2 required and 3 optional scorers give 6 factors, indices 0 to 5. The cast
	      // requires the weight to be a BooleanRecordWeight.
	      coordFactors = new float[optionalScorers.size() + requiredScorers.size() + 1];
	      for (int i = 0; i < coordFactors.length; i++) {
	        coordFactors[i] = disableCoord ? 1.0f : ((BooleanRecordQuery.BooleanRecordWeight)weight).coord(i, maxCoord);
	      }
	    }
	  }


		/**
		 * Last document reached by nextDoc, advance or the collecting loops.
		 */
		private int doc = -1;
		
		/**
		 * Rejects a negative minimum. The context and lists are set before the Coordinator and the
		 * tree are created, because both depend on them, and the matched-record state is taken
		 * from the tree only once it exists.
		 */
		public BooleanRecordScorer(Weight weight, boolean disableCoord, int minNrShouldMatch, List<Scorer> required,
				List<Scorer> prohibited, List<Scorer> optional, int maxCoord, AtomicReaderContext context,  
				boolean isNot, DateSearchResults dateSearchResults) throws IOException{
			super(weight);
		    if (minNrShouldMatch < 0) {
		      throw new IllegalArgumentException("Minimum number of optional scorers should not be negative");
		    }
		    this.minNrShouldMatch = minNrShouldMatch;
		    this.isNot = isNot;
		    this.dateSearchResults = dateSearchResults;
		    
		    setContext(context);
		    
		    optionalScorers = optional;
		    requiredScorers = required;
		    prohibitedScorers = prohibited;
		    coordinator = new Coordinator(maxCoord, disableCoord);
	
		    countingSumScorer = makeCountingSumScorer(disableCoord);
		    // Taking the slots flag, query steps and matched-record collections from the tree lets
		    // callers of this scorer read the tree's state.
		    updateMatchedRecordsSlots = countingSumScorer.isUpdateMatchedRecordsSlots();
		    querySteps = countingSumScorer.getQuerySteps();
		    matchedRecords = countingSumScorer.getMatchedRecords();
		    matchedRecordsSlots = countingSumScorer.getMatchedRecordsSlots();
		}

	  /**
	   * Wraps one child so that it counts as a single matcher and exposes the child's matched
	   * records.
	   */
	  private class SingleMatchScorer extends MatchedRecordsScorer {
	    private Scorer scorer;
	    private int lastScoredDoc = -1;
	    // Save the score of lastScoredDoc, so that we don't compute it more than
	    // once in score().
	    private float lastDocScore = Float.NaN;
	    SingleMatchScorer(Scorer scorer2) {
	      super(scorer2.getWeight());
	      scorer = scorer2;
	    }
	    @Override
	    public float score() throws IOException {
	      int doc = docID();
	      // Repeated calls for the same document reuse the cached score but still count one
	      // matcher each time; a call for an earlier document returns the stale score without
	      // counting.
	      if (doc >= lastScoredDoc) {
	        if (doc > lastScoredDoc) {
	          lastDocScore = scorer.score();
	          lastScoredDoc = doc;
	        }
	        coordinator.nrMatchers++;
	      }
	      return lastDocScore;
	    }
	    @Override
	    public float freq() throws IOException { return 1.0f; }
	    @Override
	    public int docID() { return scorer.docID(); }
	    @Override
	    public int nextDoc() throws IOException {
		    return takeMatchedRecords(scorer.nextDoc());
	    }
	    @Override
	    public int advance(int target) throws IOException {
		    return takeMatchedRecords(scorer.advance(target));
	    }
	    /**
	     * Clears this wrapper's own records and slots, then copies the child's, so after each move
	     * they describe only the child's current document; a child of any other type leaves them
	     * empty.
	     */
	    private int takeMatchedRecords(int doc) {
			matchedRecords.clear();
		    matchedRecordsSlots.clear();
		    if (scorer instanceof MatchedRecordsScorer) {
		    	matchedRecords.addAll(((MatchedRecordsScorer)scorer).getMatchedRecords());
		    	addAllMatchedRecordsSlots(((MatchedRecordsScorer)scorer).getMatchedRecordsSlots());
		    }
		    else if (scorer instanceof RecordScorer)
		    {
		    	matchedRecords.addAll(((RecordScorer)scorer).getMatchedRecords());
		    	addAllMatchedRecordsSlots(((RecordScorer)scorer).getMatchedRecordsSlots());
		    }
		    return doc;
	    }
	  }
	  
	  /**
	   * Needs at least minNrShouldMatch of the scorers to match a document; each score call for
	   * the current or a later document adds the disjunction's own count of matching children to
	   * the coordinator.
	   */
	  private MatchedRecordsScorer countingDisjunctionSumScorer(List scorers,
		      int minNrShouldMatch) throws IOException
		  {
	    return new DisjunctionSumRecordScorer(scorers, minNrShouldMatch, isNot, context, 
	    		dateSearchResults) {
	      private int lastScoredDoc = -1;
	      // Save the score of lastScoredDoc, so that we don't compute it more than
	      // once in score().
	      private float lastDocScore = Float.NaN;
	      @Override public float score() throws IOException {
	        int doc = docID();
	        if (doc >= lastScoredDoc) {
	          if (doc > lastScoredDoc) {
	            lastDocScore = super.score();
	            lastScoredDoc = doc;
	          }
	          coordinator.nrMatchers += super.nrMatchers; // use the count of the disjunction itself
	        }
	        return lastDocScore;
	      }
	    };
	  }


		  /** Count a scorer as a single match. */
		  private MatchedRecordsScorer countingConjunctionSumScorer(boolean disableCoord,
				  List<Scorer> requiredScorers) throws IOException {
		    // each scorer counted as a single matcher
		    final int requiredNrMatchers = requiredScorers.size();
		    // Every child must match, so each score call adds the full child count to the
		    // coordinator; for example, 3 required scorers add 3.
		    return new ConjunctionRecordScorer(weight, requiredScorers, 
		    		isNot, context, dateSearchResults) {
		      private int lastScoredDoc = -1;
		      // Save the score of lastScoredDoc, so that we don't compute it more than
		      // once in score().
		      private float lastDocScore = Float.NaN;
		      @Override public float score() throws IOException {
		        int doc = docID();
		        if (doc >= lastScoredDoc) {
		          if (doc > lastScoredDoc) {
		            lastDocScore = super.score();
		            lastScoredDoc = doc;
		          }
		          coordinator.nrMatchers += requiredNrMatchers;
		        }
		        return lastDocScore;
		      }
		    };
		  }

		  /**
		   * Adds nothing to the coordinator itself; the two inner scorers do their own counting
		   * when they are scored.
		   */
		  private MatchedRecordsScorer dualConjunctionSumScorer(Scorer req1, Scorer req2) throws IOException { // non-counting.
		    return new ConjunctionRecordScorer(weight, 
		    		isNot,context, dateSearchResults,req1, req2);
		  }

	  /**
	   * The tree shape depends first on whether any required scorer exists.
	   */
	  private MatchedRecordsScorer makeCountingSumScorer(boolean disableCoord) throws IOException
	  {
	    return requiredScorers.size() == 0
	        ? makeCountingSumScorerNoReq(disableCoord)
	        : makeCountingSumScorerSomeReq(disableCoord);
	  }
	  
	  /**
	   * Example: 3 optional scorers with a minimum of 0 give nrOptRequired 1 and a disjunction
	   * needing one match; 2 optional with a minimum of 2 become a conjunction of both; a single
	   * optional scorer is wrapped as a SingleMatchScorer.
	   */
	  private MatchedRecordsScorer makeCountingSumScorerNoReq(boolean disableCoord) throws IOException
	  {
	    // minNrShouldMatch optional scorers are required, but at least 1
	    int nrOptRequired = (minNrShouldMatch < 1) ? 1 : minNrShouldMatch;
	    MatchedRecordsScorer requiredCountingSumScorer =
	      (optionalScorers.size() > nrOptRequired)
	        ? countingDisjunctionSumScorer(optionalScorers, nrOptRequired)
	          : (optionalScorers.size() == 1)
	            ? new SingleMatchScorer((Scorer)optionalScorers.get(0))
	            : countingConjunctionSumScorer(disableCoord, optionalScorers);
	    return addProhibitedScorers(requiredCountingSumScorer);
	  }

	  private MatchedRecordsScorer makeCountingSumScorerSomeReq(boolean disableCoord) throws IOException
	    {
	    if (optionalScorers.size() == minNrShouldMatch) { // all optional scorers also required.
	      ArrayList allReq = new ArrayList(requiredScorers);
	      allReq.addAll(optionalScorers);
	      return addProhibitedScorers(countingConjunctionSumScorer(disableCoord, allReq));
	    } else { // optionalScorers.size() > minNrShouldMatch, and at least one required scorer
	    	// Example: 2 required, 3 optional, minimum 1: the required pair becomes a counting
	    	// conjunction, which is joined with a disjunction needing 1 of the 3 optional scorers.
	    	MatchedRecordsScorer requiredCountingSumScorer =
	      requiredScorers.size() == 1
	         ? new SingleMatchScorer((Scorer)requiredScorers.get(0))
	         : countingConjunctionSumScorer(disableCoord, requiredScorers);
	      if (minNrShouldMatch > 0) { // use a required disjunction scorer over the optional scorers
	        return addProhibitedScorers(dualConjunctionSumScorer(requiredCountingSumScorer,
	            countingDisjunctionSumScorer(optionalScorers, minNrShouldMatch)));
	      } else { //  minNrShouldMatch == 0
	        // With no minimum, prohibited scorers are applied to the required part alone, which is
	        // then paired with the optional part in a ReqOptSumScorer.
	        return new ReqOptSumScorer(addProhibitedScorers(requiredCountingSumScorer),
	          ((optionalScorers.size() == 1) // optimize single optional scorer case
	            ? new SingleMatchScorer((Scorer)optionalScorers.get(0))
	            : countingDisjunctionSumScorer(optionalScorers, 1)));
	      }
	    }
	  }

	  /**
	   * With one prohibited scorer it is excluded directly; several are first combined in a
	   * DisjunctionSumRecordScorer, which becomes the excluded scorer.
	   */
	  private MatchedRecordsScorer addProhibitedScorers(MatchedRecordsScorer requiredCountingSumScorer) throws IOException
	  {
	    return (prohibitedScorers.size() == 0)
	      ? requiredCountingSumScorer // no prohibited
	      : new ReqExclScorer(requiredCountingSumScorer,
	                          ((prohibitedScorers.size() == 1)
	                           ? (Scorer)prohibitedScorers.get(0)
	                           : new DisjunctionSumRecordScorer(prohibitedScorers, dateSearchResults)));
	  }

	  @Override
	  public void score(Collector collector) throws IOException {
	    collector.setScorer(this);
	    // The hit collector's doc base and date results are pushed into this scorer and the tree
	    // before the first nextDoc, so the tree already holds them when it moves.
	    if (collector instanceof DefaultSearcher.DefaultHitCollector)
	    {
	    	final int docBase = ((DefaultSearcher.DefaultHitCollector)collector).getDocBase();
	    	setDocBase(docBase);
	    	countingSumScorer.setDocBase(docBase);
	    	setDateSearchResults(((DefaultSearcher.DefaultHitCollector)collector).getDateSearchResults());
	    	countingSumScorer.setDateSearchResults(((DefaultSearcher.DefaultHitCollector)collector).getDateSearchResults());
	    }
	    // The loop stops at NO_MORE_DOCS and also at -1.
	    while ((doc = countingSumScorer.nextDoc()) != NO_MORE_DOCS && doc != -1 
		    	) {
	    	// Collectors other than the searcher's hit collector receive every document, without
	    	// record filtering or cancellation checks.
	    	if (!(collector instanceof DefaultSearcher.DefaultHitCollector)) 
	    	{
	    		collector.collect(doc);
                continue;
	    	}
	    	// documents without matched records are skipped
   			final int recordsFreq = countingSumScorer.getMatchedRecords().size();
		    if (recordsFreq <= 0) 
		    {
		        continue;
		    }
	        final DefaultSearcher.DefaultHitCollector dhc = (DefaultSearcher.DefaultHitCollector)collector;
	        // Cancellation is checked only after a document with matched records is found, and the
	        // loop stops before that document is collected.
	        if (dhc.isCanceled())
	        {
	        	break;
	        }
	        // Slots are passed only for a non-negated scorer whose tree reported slot tracking;
	        // otherwise only the number of matched records is passed.
	        if (!isNot() && updateMatchedRecordsSlots)
	        {
	            dhc.collect(doc, countingSumScorer.getMatchedRecordsSlots());
	        }
	        else
	        {
	            dhc.collect(doc, recordsFreq);
	        }
	    }
	  }
	  
	  /** Collects documents from firstDocID while below max. */
	  public boolean score(Collector collector, int max, int firstDocID) throws IOException {
	    // firstDocID is collected first, then the tree is advanced until it reaches max or beyond;
	    // returns whether documents remain.
	    doc = firstDocID;
	    collector.setScorer(this);
	    while (doc < max) {
	      collector.collect(doc);
	      doc = countingSumScorer.nextDoc();
	    }
	    return doc != NO_MORE_DOCS;
	  }
	  
	  @Override
	  public int docID() {
	    return countingSumScorer.docID();
	  }

		@Override
		public int nextDoc() throws IOException {
			// Records and slots are re-read after each move so callers see those of the new
			// document.
			doc = countingSumScorer.nextDoc();
			matchedRecords = countingSumScorer.getMatchedRecords();
			matchedRecordsSlots = countingSumScorer.getMatchedRecordsSlots();
		    return doc;
		}

	  @Override
	  public float score() throws IOException {
	    // The reset comes first so only matchers of the current document count. Example: if the
	    // wrappers raise nrMatchers to 2, the summed score is multiplied by coordFactors[2].
	    coordinator.nrMatchers = 0;
	    float sum = countingSumScorer.score();
	    return sum * coordinator.coordFactors[coordinator.nrMatchers];
	  }
	  
	  public boolean skipTo(int target) throws IOException {
		  // True while the tree still has a document at or after target.
		  return this.advance(target) != Scorer.NO_MORE_DOCS;
	  }

	  @Override
	  public int advance(int target) throws IOException {
		  doc = countingSumScorer.advance(target);
		  matchedRecords = countingSumScorer.getMatchedRecords();
		  matchedRecordsSlots = countingSumScorer.getMatchedRecordsSlots();
	      return doc;
	  }

	  @Override
	  public float freq() throws IOException {
	    // Always 0; no frequency is derived from the children.
	    return 0.0f;
	  }

	  public Explanation explain(int doc) {
	    // Explanations are not supported for this scorer.
	    throw new UnsupportedOperationException();
	  }
}
