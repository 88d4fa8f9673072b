package zalmerio.eye.data.index.adapters.defaultadapter.impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.lucene.util.OpenBitSet;

/**
 * Bit set of the matching documents of a segment that also keeps, for each of them, the term
 * positions that matched. Positions are added per term while the set is filled; init() merges them
 * into one sorted array per document, which getDocPositions() returns keyed by the document id as
 * a Long.
 */
public class RecordOpenBitSet extends OpenBitSet {

	/**
	 * Document id (Long) to the positions added for it: a list of int[] until init(), one sorted
	 * int[] after it.
	 */
	protected HashMap docPositions = new HashMap();
	protected boolean initialized = true;

	public RecordOpenBitSet(long numBits) {
		super(numBits);
	}

	/**
	 * Marks the document as matching and keeps the given positions of one term in it.
	 */
	public void addDocPositions(int doc, int[] positions) {
		set(doc);
		if (positions == null || positions.length == 0) {
			return;
		}
		Long key = new Long(doc);
		Object current = docPositions.get(key);
		int[] merged;
		if (current == null) {
			merged = positions;
		} else {
			int[] prev = (int[])current;
			merged = new int[prev.length + positions.length];
			System.arraycopy(prev, 0, merged, 0, prev.length);
			System.arraycopy(positions, 0, merged, prev.length, positions.length);
		}
		docPositions.put(key, merged);
		initialized = false;
	}

	/**
	 * Sorts the positions of every document and drops repeated ones (several terms of a multi-term
	 * query may stand at one position). Safe to call more than once.
	 */
	public synchronized void init() {
		if (initialized) {
			return;
		}
		Iterator it = docPositions.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry)it.next();
			int[] positions = (int[])entry.getValue();
			Arrays.sort(positions);
			int len = 0;
			for (int i = 0; i < positions.length; i++) {
				if (len == 0 || positions[len - 1] != positions[i]) {
					positions[len++] = positions[i];
				}
			}
			if (len < positions.length) {
				entry.setValue(Arrays.copyOf(positions, len));
			}
		}
		initialized = true;
	}

	public HashMap getDocPositions() {
		return docPositions;
	}
}
