/*
 * Serves document IDs from a DocIdSetIterator and term positions from a map of position arrays
 * keyed by Long document ID. It passes null to the parent constructor as its first argument. Call
 * freq() for the current document before any nextPosition() calls.
 */
package zalmerio.eye.data.index.adapters.defaultadapter.impl;

import java.io.IOException;
import java.util.HashMap;

import org.apache.lucene.search.DocIdSetIterator;

public class MultiChunkState extends ChunkState {
	protected DocIdSetIterator docIdSetIterator;
	protected HashMap positionsMap;
	protected int[] currPos;
	  
	  int doc = -1;
	  int position;
	  int count;

	public MultiChunkState(DocIdSetIterator docIdSetIterator, HashMap positionsMap, int offset, boolean useAdvance) {
		super(null, offset, useAdvance);
		
		this.docIdSetIterator = docIdSetIterator;
		this.positionsMap = positionsMap;
	}
	
	protected int nextDoc() throws IOException {
		return docIdSetIterator.nextDoc();
	}
	
	protected int docID() {
		return docIdSetIterator.docID();
	}

	protected int advance(int target) throws IOException {
		return docIdSetIterator.advance(target);
	}
	
	 /**
	  * Returns the stored positions unchanged, with no offset taken off, and returns -1 once the
	  * array runs out or the document has no entry.
	  */
	 protected int nextPosition() throws IOException {
		if ( (currPos != null) && (count < currPos.length) ) {
		      position = currPos[count++];
		      return position;			
		}
		
		return -1;
	 }
	 
	 /**
	  * Loads the current document's position array and resets the read cursor. The key must be a
	  * Long, because an Integer key would never equal the map's keys.
	  */
	 protected int freq() throws IOException {
		 int currDoc = docIdSetIterator.docID();
		 currPos = (int[])positionsMap.get(new Long(currDoc));
		 count = 0;
		 
		 if (currPos != null) {
			return currPos.length;
		 }
		 
		 return 0;
	 }
}
