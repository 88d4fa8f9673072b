/*
 * Extends Lucene's BooleanQuery with a negation flag and shared date search results, and builds
 * scorers that understand negated children and all-records scorers. setDateSearchResults stores
 * the results and pushes them into every child query of the record-query type. The weight made by
 * createWeight hands its own date results and time zones to child weights before asking each for a
 * scorer. It sorts the child scorers into required, prohibited and optional lists, shortcuts
 * several cases to a single scorer or null, and otherwise wraps the lists in a
 * BooleanRecordScorer.
 */
package zalmerio.eye.data.index.adapters.defaultadapter.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.Weight;
import org.apache.lucene.util.Bits;

import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.index.adapters.defaultadapter.DateSearchResults;

/**
 * This query corresponds to {@link BooleanQuery}
 * It is used to support not().
 *
 */
public class BooleanRecordQuery extends BooleanQuery implements ZalmerioRecordQuery
{

	protected RecordMask recordMask;
	/**
	 * When true, the combined scorer is built in negated mode, and an optional all-records child
	 * is no longer returned on its own.
	 */
	protected boolean isNot = false;

	/**
	 * Set through setDateSearchResults, which also forwards it to child record queries; the weight
	 * keeps a separate copy that its parent sets.
	 */
	protected DateSearchResults dateSearchResults;

	/**
	 * Weight that hands the date results and time zones it holds to every child weight
	 * implementing ZalmerioRecordWeight before building their scorers.
	 */
	protected class BooleanRecordWeight extends BooleanQuery.BooleanWeight implements ZalmerioRecordWeight
	{
		/**
		 * Kept so a fallback all-records weight can be built against the same searcher.
		 */
		protected IndexSearcher searcher;
		protected DateSearchResults dateSearchResults;
		/**
		 * Both time zones stay null unless a parent weight sets them; they are forwarded unchanged
		 * to child weights.
		 */
		protected TimeZone storedTimeZone = null;
		protected TimeZone runtimeTimeZone = null;

		/**
		 * Passes false for disableCoord, so coordination factors are computed; the superclass
		 * builds one child weight per clause, in clause order.
		 */
		public BooleanRecordWeight(IndexSearcher searcher) throws IOException
		{
			super(searcher, false);
			this.searcher = searcher;
		}

		@Override
		public Scorer scorer(AtomicReaderContext context, boolean scoreDocsInOrder, boolean topScorer, Bits acceptDocs, Collector collector) throws IOException {
			// The collector is ignored; scoring is the same as in the four-argument form.
			return scorer(context, scoreDocsInOrder, topScorer, acceptDocs);

		}


		/**
		 * Walks the child weights in step with clauses(), which relies on both being in the same
		 * order. Returns null when no document can match, a single child scorer when combining
		 * adds nothing, or a BooleanRecordScorer over the sorted lists.
		 */
		@Override
		public Scorer scorer(AtomicReaderContext context, boolean scoreDocsInOrder, boolean topScorer, Bits acceptDocs) throws IOException {
			final List<Scorer> required = new ArrayList<Scorer>();
			final List<Scorer> prohibited = new ArrayList<Scorer>();
			final List<Scorer> optional = new ArrayList<Scorer>();
			Iterator<BooleanClause> cIter = BooleanRecordQuery.this.clauses().iterator();
			
			Scorer firstSubScorer = null;
			Scorer lastSubScorer = null;
			AllRecordsScorer allRecordsScorer = null;
			for (Weight w : weights)  {
				BooleanClause c =  cIter.next();
				boolean isNot = false;
				// Date results and time zones are pushed down before the child builds its scorer,
				// so nested record weights see the same values.
				if (w instanceof ZalmerioRecordWeight zalmerioRecordWeight){
					zalmerioRecordWeight.setDateSearchResults(dateSearchResults);
					zalmerioRecordWeight.setStoredTimeZone(storedTimeZone);
					zalmerioRecordWeight.setRuntimeTimeZone(runtimeTimeZone);
				}

				// Child scorers are always requested in doc-id order and not as top scorers,
				// because the combined scorer drives them.
				Scorer subScorer = w.scorer(context, true, false, acceptDocs);
				Query q = w.getQuery();
				if (q instanceof MatchedRecordsQuery)
				{
					// The child's own negation flag decides below whether a missing scorer means
					// no match or a match on everything.
					isNot = ((MatchedRecordsQuery)q).isNot();
				}
				if (subScorer == null) {
					// A required clause with no scorer makes the whole query match nothing, except
					// a negated one, whose empty result is simply dropped.
					if (c.isRequired()) {
						if (!isNot)
						{
							return null;
						}
					} else if (!c.isProhibited() && isNot){
						// An optional negated child that matches nothing inverts to all records,
						// so an all-records scorer is returned for the whole query; if that scorer
						// is null the loop goes on to the next clause.
						AllRecordsQuery allRecordsQuery = new AllRecordsQuery();
						Weight wAll = allRecordsQuery.createWeight(searcher);
						Scorer s = wAll.scorer(context, scoreDocsInOrder, topScorer, acceptDocs);
						if (s != null)
						{
							return s;
						}						
					}
				} else if (c.isRequired()) {
					// A required all-records scorer is held aside instead of joining the
					// conjunction, since it matches every document.
					if (subScorer instanceof AllRecordsScorer)
					{
						allRecordsScorer = (AllRecordsScorer)subScorer;
					}
					else
					{
						required.add(subScorer);						
					}
				} else if (c.isProhibited()) {
					prohibited.add(subScorer);
				} else {
					// An optional all-records child already covers every document, so it is
					// returned alone when there are no required or prohibited clauses, unless
					// this query is itself negated.
					if ((subScorer instanceof AllRecordsScorer) && !BooleanRecordQuery.this.isNot()
							&& !hasRequiredOrProhibited())
					{
						return subScorer;
					}
					else
					{
						optional.add(subScorer);
					}
				}
				
				//keep track of scorers:
			    if (subScorer != null) {
			        // firstSubScorer and lastSubScorer remain the same object only when exactly
			        // one child produced a scorer.
			        if (firstSubScorer == null) {
			          firstSubScorer = subScorer;
			        }
			        lastSubScorer = subScorer;
			      } 
			}
			// Only one non-prohibited child produced a scorer and it meets the minimum, so it is
			// used directly without wrapping.
			if (firstSubScorer!=null && firstSubScorer == lastSubScorer && prohibited.isEmpty()
					&& optional.size() >= BooleanRecordQuery.this.minNrShouldMatch){
			  return firstSubScorer;
			}
			// Example: a required all-records clause plus one required term clause leave required
			// with size 1, so the term scorer is returned alone; with the all-records clause only,
			// the all-records scorer is returned.
			if (allRecordsScorer != null)
			{
				//used to support not()
				//it returns all records and allows to find invert of the subquery
				if (required.size() == 1)
				{
					return required.get(0);
				}
				else if (required.size() == 0)
				{
					return allRecordsScorer;
				}
			}
			int minNrShouldMatch = BooleanRecordQuery.this.minNrShouldMatch;
			if ((required.size() == 0) && (optional.size() == 0)) {
				// no required and optional clauses.
				return null;
			} else if (optional.size() < minNrShouldMatch) {
				// either >1 req scorer, or there are 0 req scorers and at least 1
				// optional scorer. Therefore if there are not enough optional scorers
				// no documents will be matched by the query
				return null;
			}

			// Passes false for disableCoord, the query's own negation flag (the loop's local flag
			// is out of scope here) and this weight's date results.
			BooleanRecordScorer booleanRecordScorer = new BooleanRecordScorer(this, false, minNrShouldMatch, 
					required, prohibited, optional, maxCoord, context, isNot, dateSearchResults);

			return  booleanRecordScorer;
		}

		@Override
		public DateSearchResults getDateSearchResults() {
			return dateSearchResults;
		}

		@Override
		public void setDateSearchResults(DateSearchResults dateSearchResults) {
			this.dateSearchResults = dateSearchResults;
		}

		@Override
		public TimeZone getStoredTimeZone() {
			return storedTimeZone;
		}

		@Override
		public void setStoredTimeZone(TimeZone storedTimeZone) {
			this.storedTimeZone = storedTimeZone;
		}

		@Override
		public TimeZone getRuntimeTimeZone() {
			return runtimeTimeZone;
		}

		@Override
		public void setRuntimeTimeZone(TimeZone runtimeTimeZone) {
			this.runtimeTimeZone = runtimeTimeZone;
		}

		
	
	}

	
    @Override
	public Weight createWeight(IndexSearcher searcher) throws IOException {
		// Each call builds a fresh weight whose date results and time zones are unset until a
		// parent weight sets them.
		return new BooleanRecordWeight(searcher);
	}

	/**
	 * Rebuilds the query clause by clause with each child query cloned and the same occurrence
	 * kept. Clauses are added before setDateSearchResults so the date results also reach the
	 * cloned child record queries.
	 */
	@Override
	public Object deepClone() {
		BooleanRecordQuery booleanRecordQuery = new BooleanRecordQuery();
		BooleanClause[] clauses = getClauses();
		if (clauses != null)
		{
			for (int i=0;i<clauses.length;i++)
			{
				Query q = clauses[i].getQuery();
				BooleanClause.Occur o = clauses[i].getOccur();
				q=q.clone();
				BooleanClause bc = new BooleanClause(q, o);
				booleanRecordQuery.add(bc);
			}
		}
		booleanRecordQuery.setBoost(this.getBoost());
		booleanRecordQuery.setDateSearchResults(getDateSearchResults());
		booleanRecordQuery.setMinimumNumberShouldMatch(getMinimumNumberShouldMatch());
		booleanRecordQuery.setNot(isNot());
		booleanRecordQuery.recordMask = recordMask;
		return booleanRecordQuery;
	}


	@Override
	public boolean isNot() {
		return isNot;
	}

	@Override
	public void setNot(boolean isNot) {
		this.isNot = isNot;
	}

	@Override
	public DateSearchResults getDateSearchResults() {
		return dateSearchResults;
	}

	@Override
	public void setDateSearchResults(DateSearchResults dateSearchResults) {
		this.dateSearchResults = dateSearchResults;
		// Child queries that are not record queries are left untouched; a nested boolean record
		// query forwards the results further down in turn.
		BooleanClause[] clauses = getClauses();
		if (clauses != null)
		{
			for (int i=0;i<clauses.length;i++)
			{
				Query q = clauses[i].getQuery();
				if (q instanceof ZalmerioRecordQuery)
				{
					((ZalmerioRecordQuery)q).setDateSearchResults(dateSearchResults);
				}
			}
		}
	}

	@Override
	public int[] getColumns() {
		return null;
	}

	@Override
	public RecordMask getRecordMask() {
		return null;
	}

	/**
	 * Checks every clause, including those whose scorer came back null, so the early return of an
	 * optional all-records scorer depends on the query's structure and not on which children
	 * matched in this segment.
	 */
	private boolean hasRequiredOrProhibited() {
		for (BooleanClause clause : clauses()) {
			if (clause.isRequired() || clause.isProhibited()) {
				return true;
			}
		}
		return false;
	}
	
}
