package zalmerio.eye.data.index.adapters.defaultadapter.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.lucene.search.Scorer;

import zalmerio.eye.data.index.adapters.defaultadapter.DateSearchResults;
import zalmerio.eye.data.index.adapters.defaultadapter.MatchedRecordsScorer;

/** A Scorer for queries with a required part and an optional part, the record-level counterpart
 * of Lucene's ReqOptSumScorer. Delays advance() on the optional part until a score() is needed.
 * <br>
 * The documents and the matched records are those of the required scorer; the optional scorer
 * only adds to the score of the documents it also matches.
 */
class ReqOptSumScorer extends MatchedRecordsScorer {
	/** The scorers passed from the constructor; the optional one is set to null once it is
	 * exhausted.
	 */
	private final MatchedRecordsScorer reqScorer;
	private Scorer optScorer;

	/** Construct a <code>ReqOptSumScorer</code>.
	 * @param reqScorer The required scorer. This must match.
	 * @param optScorer The optional scorer. This is used for scoring only.
	 */
	public ReqOptSumScorer(MatchedRecordsScorer reqScorer, Scorer optScorer) {
		super(reqScorer.getWeight());
		this.reqScorer = reqScorer;
		this.optScorer = optScorer;

		this.isNot = reqScorer.isNot();
		this.opType = reqScorer.getOpType();
		this.context = reqScorer.getContext();
		this.dateSearchResults = reqScorer.getDateSearchResults();
		this.docBase = reqScorer.getDocBase();
		this.updateMatchedRecordsSlots = reqScorer.isUpdateMatchedRecordsSlots();
		this.querySteps = reqScorer.getQuerySteps();
		this.fetchRecordTimeDiff = reqScorer.isFetchRecordTimeDiff();
		this.matchedRecords = reqScorer.getMatchedRecords();
		this.matchedRecordsSlots = reqScorer.getMatchedRecordsSlots();
	}

	@Override
	public int nextDoc() throws IOException {
		int doc = reqScorer.nextDoc();
		matchedRecords = reqScorer.getMatchedRecords();
		matchedRecordsSlots = reqScorer.getMatchedRecordsSlots();
		return doc;
	}

	@Override
	public int advance(int target) throws IOException {
		int doc = reqScorer.advance(target);
		matchedRecords = reqScorer.getMatchedRecords();
		matchedRecordsSlots = reqScorer.getMatchedRecordsSlots();
		return doc;
	}

	@Override
	public int docID() {
		return reqScorer.docID();
	}

	/** Returns the score of the current document matching the query.
	 * Initially invalid, until {@link #nextDoc()} is called the first time.
	 * @return The score of the required scorer, eventually increased by the score
	 * of the optional scorer when it also matches the current document.
	 */
	@Override
	public float score() throws IOException {
		int curDoc = reqScorer.docID();
		float reqScore = reqScorer.score();
		if (optScorer == null) {
			return reqScore;
		}

		int optScorerDoc = optScorer.docID();
		if (optScorerDoc < curDoc && (optScorerDoc = optScorer.advance(curDoc)) == NO_MORE_DOCS) {
			optScorer = null;
			return reqScore;
		}

		return optScorerDoc == curDoc ? reqScore + optScorer.score() : reqScore;
	}

	@Override
	public float freq() throws IOException {
		// we might have deferred advance()
		score();
		return (optScorer != null && optScorer.docID() == reqScorer.docID()) ? 2 : 1;
	}

	@Override
	public Collection<ChildScorer> getChildren() {
		ArrayList<ChildScorer> children = new ArrayList<ChildScorer>(2);
		children.add(new ChildScorer(reqScorer, "MUST"));
		if (optScorer != null) {
			children.add(new ChildScorer(optScorer, "SHOULD"));
		}
		return children;
	}

	/**
	 * The doc base reaches both sub-scorers, for their date range checks.
	 */
	@Override
	public void setDocBase(int docBase) {
		super.setDocBase(docBase);
		reqScorer.setDocBase(docBase);
		if (optScorer instanceof MatchedRecordsScorer) {
			((MatchedRecordsScorer)optScorer).setDocBase(docBase);
		}
	}

	@Override
	public void setDateSearchResults(DateSearchResults dateSearchResults) {
		super.setDateSearchResults(dateSearchResults);
		reqScorer.setDateSearchResults(dateSearchResults);
		if (optScorer instanceof MatchedRecordsScorer) {
			((MatchedRecordsScorer)optScorer).setDateSearchResults(dateSearchResults);
		}
	}
}
