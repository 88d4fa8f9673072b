/*
 * Feeds phrase matching from a DocIdSetIterator and a map of position arrays keyed by Long
 * document ID, in place of a postings enum. next() or skipTo() moves to a document and sets
 * position to 0. firstPosition() then loads that document's array, and nextPosition() walks
 * through it, taking the offset off each value.
 */
package zalmerio.eye.data.index.adapters.defaultadapter.impl;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.lucene.index.DocsAndPositionsEnum;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.DocIdSetIterator;

public class MultiRecordPhrasePositions extends RecordPhrasePositions {
	protected HashSet closedStreams = new HashSet();	
	protected RecordOpenBitSet recordOpenBitSet;
	protected DocIdSetIterator docIdSetIterator;
	protected HashMap positionsMap;
	protected int[] currPos;

	public MultiRecordPhrasePositions() {
	}

	public MultiRecordPhrasePositions(DocsAndPositionsEnum postings, int o, int ord, Term[] terms) {
		super(postings, o, ord, terms);
	}
	

	public MultiRecordPhrasePositions(DocIdSetIterator docIdSetIterator, HashMap positionsMap,  int offset) {
		super();
		
		this.docIdSetIterator = docIdSetIterator;
		this.positionsMap = positionsMap;
		this.offset = offset;
	}

	protected boolean next() throws IOException {
		// Integer.MAX_VALUE is DocIdSetIterator.NO_MORE_DOCS. Copying it into doc marks these
		// positions as used up for the caller.
		if ( docIdSetIterator.nextDoc() == Integer.MAX_VALUE) {
			doc = Integer.MAX_VALUE;
			return false;
		}
		
		doc = docIdSetIterator.docID();
		position = 0;

		return true;
	}
	protected boolean skipTo(int target) throws IOException {
		if ( docIdSetIterator.advance(target) == Integer.MAX_VALUE ) {
			doc= Integer.MAX_VALUE;
			return false;
		}
		
		doc = docIdSetIterator.docID();
		position = 0;
		
		return true;
	}	

  /**
   * If the map has no entry for the document, position stays 0 from next() or skipTo(), and
   * nextPosition() reports false.
   */
  protected void firstPosition() throws IOException {
	  int currDoc = docIdSetIterator.docID();
	  currPos = (int[])positionsMap.get(new Long(currDoc));
	  count = 0;
	  if (currPos != null) {
	    nextPosition();
	  }	    
  }

  protected boolean nextPosition() throws IOException {
	 if ( (currPos != null) && (count < currPos.length) ) {
	      // Example: stored positions {5, 9} with offset 2 give positions 3 and then 7.
	      position = currPos[count++] - offset;
	      return true;			
	}
	
	return false;
  }

}
