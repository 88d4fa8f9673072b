package zalmerio.eye.data.index.adapters.defaultadapter.impl;

import java.io.IOException;

import org.apache.lucene.index.DocsAndPositionsEnum;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.DocIdSetIterator;

/**
 * Position of one term of a phrase, moved over the documents and positions of that term's postings
 * (the record adapter's own copy of Lucene's package-private PhrasePositions). Subclasses may
 * take documents and positions from somewhere else and override the four moves.
 */
public class RecordPhrasePositions {
	protected int doc;							// current doc
	protected int position;						// position in doc
	protected int count;						// remaining pos in this doc
	protected int offset;						// position in phrase
	protected int ord;							// unique across all phrase positions of a scorer
	protected DocsAndPositionsEnum postings;	// stream of docs & positions
	protected RecordPhrasePositions next;		// used to make lists
	protected int rptGroup = -1;				// >=0 indicates that this is a repeating pp
	protected int rptInd;						// index in the rptGroup
	protected Term[] terms;						// for repetitions initialization

	public RecordPhrasePositions() {
	}

	public RecordPhrasePositions(DocsAndPositionsEnum postings, int o, int ord, Term[] terms) {
		this.postings = postings;
		this.offset = o;
		this.ord = ord;
		this.terms = terms;
	}

	/**
	 * Moves to the next document; false once the postings are exhausted.
	 */
	protected boolean next() throws IOException {
		doc = postings.nextDoc();
		if (doc == DocIdSetIterator.NO_MORE_DOCS) {
			return false;
		}
		return true;
	}

	protected boolean skipTo(int target) throws IOException {
		doc = postings.advance(target);
		if (doc == DocIdSetIterator.NO_MORE_DOCS) {
			return false;
		}
		return true;
	}

	/**
	 * Reads the number of positions of the current document and moves to the first one.
	 */
	protected void firstPosition() throws IOException {
		count = postings.freq();
		nextPosition();
	}

	/**
	 * Moves to the next position of the current document; the position is relative to the term's
	 * offset in the phrase, so that the terms of one match line up.
	 */
	protected boolean nextPosition() throws IOException {
		if (count-- > 0) {
			position = postings.nextPosition() - offset;
			return true;
		}
		return false;
	}

	@Override
	public String toString() {
		String s = "d:" + doc + " o:" + offset + " p:" + position + " c:" + count;
		if (rptGroup >= 0) {
			s += " rpt:" + rptGroup + ",i" + rptInd;
		}
		return s;
	}
}
