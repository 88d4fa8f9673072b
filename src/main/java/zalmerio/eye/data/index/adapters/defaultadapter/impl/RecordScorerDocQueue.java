package zalmerio.eye.data.index.adapters.defaultadapter.impl;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.Scorer;

import zalmerio.eye.data.index.adapters.defaultadapter.RecordsMatcher;

/**
 * Priority queue of scorers ordered by their current document, the smallest on top (the record
 * adapter's counterpart of Lucene 3's ScorerDocQueue). Besides the top document and score it gives
 * the matched records (and their time slots) of the top scorer, for scorers that are
 * RecordsMatchers.
 */
public class RecordScorerDocQueue {
	private final HeapedScorerDoc[] heap;
	private final int maxSize;
	private int size;

	private static class HeapedScorerDoc {
		Scorer scorer;
		int doc;

		HeapedScorerDoc(Scorer s) {
			this(s, s.docID());
		}

		HeapedScorerDoc(Scorer scorer, int doc) {
			this.scorer = scorer;
			this.doc = doc;
		}
	}

	private HeapedScorerDoc topHSD; // same as heap[1], only for speed

	/** Create a RecordScorerDocQueue with a maximum size. */
	public RecordScorerDocQueue(int maxSize) {
		// assert maxSize >= 0;
		size = 0;
		int heapSize = maxSize + 1;
		heap = new HeapedScorerDoc[heapSize];
		this.maxSize = maxSize;
		topHSD = heap[1]; // initially null
	}

	/**
	 * Adds a Scorer to a RecordScorerDocQueue in log(size) time. If one tries to add more Scorers
	 * than maxSize a RuntimeException (ArrayIndexOutOfBound) is thrown.
	 */
	public final void put(Scorer scorer) {
		size++;
		heap[size] = new HeapedScorerDoc(scorer);
		upHeap();
	}

	/**
	 * Adds a Scorer to the queue in log(size) time if either the queue is not full, or not
	 * lessThan(scorer, top()).
	 * @return true if scorer is added, false otherwise.
	 */
	public boolean insert(Scorer scorer) {
		if (size < maxSize) {
			put(scorer);
			return true;
		} else {
			int docNr = scorer.docID();
			if ((size > 0) && (!(docNr < topHSD.doc))) { // heap[1] is top()
				heap[1] = new HeapedScorerDoc(scorer, docNr);
				downHeap();
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Returns document number of the least Scorer of the queue in constant time, NO_MORE_DOCS
	 * when the queue is empty.
	 */
	public final int topDoc() {
		return topHSD == null ? DocIdSetIterator.NO_MORE_DOCS : topHSD.doc;
	}

	public final float topScore() throws IOException {
		return topHSD.scorer.score();
	}

	/**
	 * The records the least Scorer matched in its current document; empty when it does not track
	 * records.
	 */
	public final Collection topMatches() {
		if (topHSD != null && topHSD.scorer instanceof RecordsMatcher) {
			HashSet matches = ((RecordsMatcher)topHSD.scorer).getMatchedRecords();
			if (matches != null) {
				return matches;
			}
		}
		return Collections.EMPTY_SET;
	}

	/**
	 * The time slots of the records the least Scorer matched in its current document; null when it
	 * does not track records.
	 */
	public final HashMap<Long, HashSet<Integer>> topMatchSlots() {
		if (topHSD != null && topHSD.scorer instanceof RecordsMatcher) {
			return ((RecordsMatcher)topHSD.scorer).getMatchedRecordsSlots();
		}
		return null;
	}

	public final boolean topNextAndAdjustElsePop() throws IOException {
		return checkAdjustElsePop(topHSD.scorer.nextDoc() != DocIdSetIterator.NO_MORE_DOCS);
	}

	public final boolean topSkipToAndAdjustElsePop(int target) throws IOException {
		return checkAdjustElsePop(topHSD.scorer.advance(target) != DocIdSetIterator.NO_MORE_DOCS);
	}

	private boolean checkAdjustElsePop(boolean cond) {
		if (cond) { // see also adjustTop
			topHSD.doc = topHSD.scorer.docID();
		} else { // see also popNoResult
			heap[1] = heap[size]; // move last to first
			heap[size] = null;
			size--;
		}
		downHeap();
		return cond;
	}

	/** Returns the number of scorers currently stored in the RecordScorerDocQueue. */
	public final int size() {
		return size;
	}

	private final void upHeap() {
		int i = size;
		HeapedScorerDoc node = heap[i]; // save bottom node
		int j = i >>> 1;
		while ((j > 0) && (node.doc < heap[j].doc)) {
			heap[i] = heap[j]; // shift parents down
			i = j;
			j = j >>> 1;
		}
		heap[i] = node; // install saved node
		topHSD = heap[1];
	}

	private final void downHeap() {
		int i = 1;
		HeapedScorerDoc node = heap[i]; // save top node
		if (node == null) {
			topHSD = null;
			return;
		}
		int j = i << 1; // find smaller child
		int k = j + 1;
		if ((k <= size) && (heap[k].doc < heap[j].doc)) {
			j = k;
		}
		while ((j <= size) && (heap[j].doc < node.doc)) {
			heap[i] = heap[j]; // shift up child
			i = j;
			j = i << 1;
			k = j + 1;
			if (k <= size && (heap[k].doc < heap[j].doc)) {
				j = k;
			}
		}
		heap[i] = node; // install saved node
		topHSD = heap[1];
	}
}
