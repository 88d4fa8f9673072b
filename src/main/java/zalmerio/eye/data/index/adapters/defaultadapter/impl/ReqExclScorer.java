package zalmerio.eye.data.index.adapters.defaultadapter.impl;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.Scorer;

import zalmerio.eye.data.index.adapters.defaultadapter.DateSearchResults;
import zalmerio.eye.data.index.adapters.defaultadapter.MatchedRecordsScorer;
import zalmerio.eye.data.index.adapters.defaultadapter.RecordsMatcher;

/**
 * A Scorer for queries with a required subscorer and an excluding (prohibited) subscorer, the
 * record-level counterpart of Lucene's ReqExclScorer. The scores and the matched records are those
 * of the required scorer. Where the excluding scorer is on the same document and tracks records,
 * only its records are taken out, and the document is dropped when none are left; an excluding
 * scorer that does not track records excludes the whole document.
 */
class ReqExclScorer extends MatchedRecordsScorer {
	private final MatchedRecordsScorer reqScorer;
	private DocIdSetIterator exclDisi;
	private boolean reqExhausted = false;
	private int doc = -1;

	/** Construct a <code>ReqExclScorer</code>.
	 * @param reqScorer The scorer that must match, except where
	 * @param exclDisi indicates exclusion.
	 */
	public ReqExclScorer(MatchedRecordsScorer reqScorer, DocIdSetIterator exclDisi) {
		super(reqScorer.getWeight());
		this.reqScorer = reqScorer;
		this.exclDisi = exclDisi;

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
		if (reqExhausted) {
			return doc;
		}
		doc = reqScorer.nextDoc();
		if (doc == NO_MORE_DOCS) {
			return doc = exhausted();
		}
		if (exclDisi == null) {
			return doc = acceptReqDoc(doc);
		}
		return doc = toNonExcluded();
	}

	/** Advance to non excluded doc.
	 * <br>On entry:
	 * <ul>
	 * <li>reqScorer != null,
	 * <li>exclDisi != null,
	 * <li>reqScorer was advanced once via next() or skipTo()
	 *      and reqScorer.doc() may still be excluded.
	 * </ul>
	 * Advances reqScorer a non excluded required doc, if any.
	 * @return the doc, with the records left for it, or NO_MORE_DOCS.
	 */
	private int toNonExcluded() throws IOException {
		int exclDoc = exclDisi.docID();
		int reqDoc = reqScorer.docID(); // may be excluded
		do {
			if (reqDoc < exclDoc) {
				return acceptReqDoc(reqDoc); // reqScorer advanced to before exclScorer, ie. not excluded
			} else if (reqDoc > exclDoc) {
				exclDoc = exclDisi.advance(reqDoc);
				if (exclDoc == NO_MORE_DOCS) {
					exclDisi = null; // exhausted, no more exclusions
					return acceptReqDoc(reqDoc);
				}
				if (exclDoc > reqDoc) {
					return acceptReqDoc(reqDoc); // not excluded
				}
			}
			// both on reqDoc: keep the doc if some of its records are not excluded
			if (excludeRecords()) {
				return reqDoc;
			}
		} while ((reqDoc = reqScorer.nextDoc()) != NO_MORE_DOCS);
		return exhausted();
	}

	private int acceptReqDoc(int reqDoc) {
		matchedRecords = reqScorer.getMatchedRecords();
		matchedRecordsSlots = reqScorer.getMatchedRecordsSlots();
		return reqDoc;
	}

	private int exhausted() {
		reqExhausted = true;
		matchedRecords = new HashSet();
		matchedRecordsSlots = new HashMap<Long, HashSet<Integer>>();
		return NO_MORE_DOCS;
	}

	/**
	 * Both scorers are on one document: takes the excluded records out of the required ones (in
	 * copies, the sub-scorers' own sets stay as they are). Returns false when nothing is left.
	 */
	private boolean excludeRecords() {
		if (!(exclDisi instanceof RecordsMatcher)) {
			return false;
		}
		HashSet excluded = ((RecordsMatcher)exclDisi).getMatchedRecords();
		HashSet remaining = new HashSet(reqScorer.getMatchedRecords());
		if (excluded != null) {
			remaining.removeAll(excluded);
		}
		if (remaining.isEmpty()) {
			return false;
		}

		HashMap<Long, HashSet<Integer>> remainingSlots = new HashMap<Long, HashSet<Integer>>();
		HashMap<Long, HashSet<Integer>> reqSlots = reqScorer.getMatchedRecordsSlots();
		if (reqSlots != null) {
			Iterator<Map.Entry<Long, HashSet<Integer>>> it = reqSlots.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<Long, HashSet<Integer>> entry = it.next();
				HashSet<Integer> slotRecords = new HashSet<Integer>(entry.getValue());
				slotRecords.retainAll(remaining);
				if (!slotRecords.isEmpty()) {
					remainingSlots.put(entry.getKey(), slotRecords);
				}
			}
		}

		matchedRecords = remaining;
		matchedRecordsSlots = remainingSlots;
		return true;
	}

	@Override
	public int docID() {
		return doc;
	}

	/** Returns the score of the current document matching the query.
	 * Initially invalid, until {@link #nextDoc()} is called the first time.
	 * @return The score of the required scorer.
	 */
	@Override
	public float score() throws IOException {
		return reqScorer.score();
	}

	@Override
	public float freq() throws IOException {
		return reqScorer.freq();
	}

	@Override
	public Collection<ChildScorer> getChildren() {
		return Collections.singleton(new ChildScorer(reqScorer, "FILTERED"));
	}

	@Override
	public int advance(int target) throws IOException {
		if (reqExhausted) {
			return doc = NO_MORE_DOCS;
		}
		if (exclDisi == null) {
			doc = reqScorer.advance(target);
			return doc = (doc == NO_MORE_DOCS) ? exhausted() : acceptReqDoc(doc);
		}
		if (reqScorer.advance(target) == NO_MORE_DOCS) {
			return doc = exhausted();
		}
		return doc = toNonExcluded();
	}

	/**
	 * The doc base reaches both sub-scorers, for their date range checks.
	 */
	@Override
	public void setDocBase(int docBase) {
		super.setDocBase(docBase);
		reqScorer.setDocBase(docBase);
		if (exclDisi instanceof MatchedRecordsScorer) {
			((MatchedRecordsScorer)exclDisi).setDocBase(docBase);
		} else if (exclDisi instanceof RecordScorer) {
			((RecordScorer)exclDisi).setDocBase(docBase);
		}
	}

	@Override
	public void setDateSearchResults(DateSearchResults dateSearchResults) {
		super.setDateSearchResults(dateSearchResults);
		reqScorer.setDateSearchResults(dateSearchResults);
		if (exclDisi instanceof MatchedRecordsScorer) {
			((MatchedRecordsScorer)exclDisi).setDateSearchResults(dateSearchResults);
		}
	}
}
