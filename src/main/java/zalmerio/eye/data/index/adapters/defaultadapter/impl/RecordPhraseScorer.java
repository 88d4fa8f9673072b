/*
 * Scores documents that hold every phrase term at consecutive positions. For each phrase hit, it
 * maps the hit's position to a record and column through the inner scorer to decide which records
 * match. Document iteration leapfrogs the per-term ChunkStates in getNextDoc or advance0.
 * phraseFreq then aligns positions window by window and fills matchedRecords through addRecord. In
 * NOT mode, nextDoc, advance and docID walk lastDoc through the documents between phrase matches,
 * reading the numRecords and startTimeLong stored fields for revertResult, while score feeds
 * counts or slots to the hit collector within the date-search doc bounds.
 */
package zalmerio.eye.data.index.adapters.defaultadapter.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.Weight;
import org.apache.lucene.search.similarities.Similarity;

import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.index.adapters.defaultadapter.DateSearchResults;
import zalmerio.eye.data.index.adapters.defaultadapter.DefaultSearcher;
import zalmerio.eye.data.index.adapters.defaultadapter.MatchedRecordsScorer;

public class RecordPhraseScorer extends MatchedRecordsScorer {

	/**
	 * Width of the position window handled per pass in phraseFreq; counts and gens are indexed by
	 * position minus the window start.
	 */
	private static final int CHUNK = 4096;

	/**
	 * Generation stamp for the current window: a counts slot counts only when its gens entry
	 * equals gen, so the arrays never need clearing between windows.
	 */
	private int gen;
	private final int[] counts = new int[CHUNK];
	private final int[] gens = new int[CHUNK];
	/**
	 * Set when a later phrase term has no documents; chunkStates then stays null, so getNextDoc
	 * and advance0 report NO_MORE_DOCS and phraseFreq returns zero.
	 */
	boolean noDocs;

	protected boolean validatePhraseResultColumns = false;
	/**
	 * Document whose positions phraseFreq last read, taken from the first chunk state; score also
	 * stores each returned document here, and NOT-mode doNext loads stored fields for it.
	 */
	protected int doc;
	
	/**
	 * Stored fields read per document in NOT mode; startTimeLong is added only when slot tracking
	 * is on and querySteps is set.
	 */
	protected HashSet<String> fieldsSelectedNumRecords;

	/**
	 * Index of the last chunk state, whose aligned positions produce phrase hits.
	 */
	private int endMinus1;

	private final Similarity.ExactSimScorer docScorer;
	/**
	 * Current phrase match, or the pending candidate in NOT mode; -1 before the first move.
	 */
	private int docID = -1;
	private int freq;
	
	protected static final Logger log = Logger.getLogger(RecordPhraseScorer.class);
	
	/**
	 * Copies mask, columns and mode into the base scorer, then builds one ChunkState per posting
	 * that is not an all-posting, with the negated query position as offset so aligned positions
	 * collapse to the phrase start. Every state but the first is primed with nextDoc, since
	 * getNextDoc steps the first itself. A term uses advance when its docFreq exceeds five times
	 * the first term's: 600 against 100 gives 600 > 500, so advance.
	 */
	public RecordPhraseScorer(
			Weight weight,
			RecordPhraseQuery.PostingsAndFreq[] postings, Similarity.ExactSimScorer docScorer,
			RecordMask recordMask, int[] columns,
			boolean isNot,
			int opType, DateSearchResults dateSearchResults)
	throws IOException {
		super(weight);
		
		this.docScorer = docScorer;
		super.recordMask = recordMask;
		super.recordLen = recordMask.getCulomnsNumber();
		if (columns != null)
			this.updateColumns(columns);
		super.isNot = isNot;
		super.opType = opType;
		super.dateSearchResults = dateSearchResults;
		
		this.updateQueryTimes();
		
		HashSet<String> s = new HashSet<>();
		s.add("numRecords");
		if (updateMatchedRecordsSlots && (querySteps != -1L)) {
			s.add("startTimeLong");
		}
		this.fieldsSelectedNumRecords = s;
		
		final List<ChunkState> chunkStates = new ArrayList<>();
		int n = 0;
		for (int i = 0; i < postings.length; i++) {
			if (!postings[i].isAll()) {
				boolean useAdvance = postings[i].docFreq > 5 * postings[0].docFreq;
				ChunkState chunkState;
				if (postings[i] instanceof RecordPhraseQuery.MultiPostingsAndFreq) {
					RecordPhraseQuery.MultiPostingsAndFreq multi = (RecordPhraseQuery.MultiPostingsAndFreq) postings[i];
					chunkState = new MultiChunkState(multi.docIdSetIterator, multi.positionsMap, -postings[i].position, useAdvance);
				} else {
					chunkState = new ChunkState(postings[i].postings, -postings[i].position, useAdvance);
				}
				// An already exhausted primed state means no document can match, so construction
				// stops with chunkStates left null.
				if (n == 0 || chunkState.nextDoc() != NO_MORE_DOCS) {
					chunkStates.add(chunkState);
					n++;
				} else {
					this.noDocs = true;
					return;
				}
			}
		}
		
		this.chunkStates = chunkStates.toArray(new ChunkState[chunkStates.size()]);
		this.endMinus1 = chunkStates.size()-1;
	}

	/**
	 * Lets NOT-mode doNext pull the first phrase candidate once; advance clears it when it
	 * positions the candidate itself.
	 */
	protected boolean firstMatchAttemp = true;

	@Override
    public int nextDoc() throws IOException {
		// On the first call inside a segment with date results, the segment is dropped at once
		// when its docBase lies outside the date results' doc-base range.
		if (this.innerScorer != null && this.docBase >= 0) {
			if (!this.dateSearchResultsInitialized && (this.dateSearchResults != null) && DateSearchResults.USE_DATE_SEARCH_RESULTS_IN_SCORERS) {
				this.dateSearchResultsMinDocBase = this.dateSearchResults.getMinDateSearchResultDocBase();
				this.dateSearchResultsMaxDocBase = this.dateSearchResults.getMaxDateSearchResultDocBase();
				if (!(this.dateSearchResultsMinDocBase <= docBase && docBase <= this.dateSearchResultsMaxDocBase)) {
					this.docID = DocIdSetIterator.NO_MORE_DOCS;
					return this.docID;
				}
				
				// Global date-result doc IDs become segment-local: with docBase 1000 and a global
				// minimum of 1250, iteration jumps straight to local doc 250.
				this.minDateSearchResultDoc = this.dateSearchResults.getMinDateSearchResultDoc() - this.docBase;
				this.maxDateSearchResultDoc = this.dateSearchResults.getMaxDateSearchResultDoc() - this.docBase;
				this.dateSearchResultsInitialized = true;
				if (this.minDateSearchResultDoc > 0) {
					return this.advance(this.minDateSearchResultDoc);
				}
			}
		}
		
		int doc = this.doNext();
		// In NOT mode the reported document is lastDoc whenever it has run past the phrase
		// candidate or is exhausted, matching what docID() reports.
		if (this.isNot()
				&& (this.lastDoc != -1) && ((this.lastDoc < this.docID) || (this.lastDoc == DocIdSetIterator.NO_MORE_DOCS))) {
			doc = this.lastDoc;
		} else {
			doc = this.docID;
		}
		
		// In the last segment of the date range, documents past the last date result end
		// iteration.
		if (this.docBase >= 0
				&& this.docBase == this.dateSearchResultsMaxDocBase
				&& doc > this.maxDateSearchResultDoc) {
			this.docID = DocIdSetIterator.NO_MORE_DOCS;
			return this.docID;
		}
		
		return doc;
	}

	
	/**
	 * Positive mode skips documents with zero phrase frequency, because getNextDoc only proves all
	 * terms are present, not that they are adjacent or in accepted records.
	 */
	public int doNext() throws IOException {
		if (!this.isNot()) {
			int doc = this.docID;
			while (doc != NO_MORE_DOCS) {
				doc = getNextDoc();
				if (doc == NO_MORE_DOCS)
					return doc;
				freq = phraseFreq();
				if (freq != 0)
					return doc;
			}
			return doc;
		}
		
		// NOT mode: each call produces one document, either the pending phrase candidate or the
		// next document before it.
		boolean getNextDoc = false;
		int currentDoc = this.docID;
		if (firstMatchAttemp) {
			currentDoc = getNextDoc();
			firstMatchAttemp = false;
			if (currentDoc == DocIdSetIterator.NO_MORE_DOCS) {
				maxDoc = context.reader().maxDoc();
			}
		} else {
			getNextDoc = true;
		}
		
		// The candidate is due (at or just after lastDoc) and no tail scan is pending: compute its
		// matches, move the candidate on, then read the stored fields of the document phraseFreq
		// examined.
		if ((currentDoc <= lastDoc + 1) && !scanMoreForUnmatchedDocuments) {
			if (currentDoc == lastDoc + 1) {
				lastDoc = currentDoc;
			}
			
			if (this.docID != Integer.MAX_VALUE) {
				try {
					freq = phraseFreq();
				} catch (Exception e) {
					// A position read failure ends this scorer by pushing docID to
					// Integer.MAX_VALUE, which also skips phraseFreq on later calls.
					this.docID = Integer.MAX_VALUE;
					log.error("Failed to get phrase frequency", e);
					return this.docID;
				}
				currentDoc = getNextDoc();
				if (currentDoc == DocIdSetIterator.NO_MORE_DOCS) {
					maxDoc = context.reader().maxDoc();
				}
			}
			
			// A missing or unparsable numRecords only logs and skips revertResult; a bad
			// startTimeLong leaves docStartTime at -1 and proceeds.
			Document document = context.reader().document(doc, this.fieldsSelectedNumRecords);
			if (document != null) {
				String numRecordsStr = document.get("numRecords");
				if (numRecordsStr != null && numRecordsStr.length() > 0) {
					try {
						int numRecords = Integer.parseInt(numRecordsStr);
						long docStartTime = -1;
						if (updateMatchedRecordsSlots && (querySteps != -1L)) {
							String docStartTimeStr = document.get("startTimeLong");
							try {
								docStartTime = Long.parseLong(docStartTimeStr);
							} catch (Throwable t) {
								log.error("Failed to parse start time: " + docStartTimeStr, t);
							}
						}
						
						if (allScorer != null) {
							allScorer.getNumberOfRecordForMarginalDoc(doc, document, updateMatchedRecordsSlots);
						}
						
						revertResult(numRecords, docStartTime);
					} catch (Throwable t) {
						log.error("Faild to parse numRecords " + numRecordsStr, t);
					}
				}
			}
			
			return doc;
		}
				
		// The candidate lies further ahead, so the document after lastDoc has no phrase match and
		// its record lists are cleared before revertResult. With lastDoc 4 and candidate 7,
		// documents 5 and 6 come from here, then 7 from the branch above.
		if ((lastDoc != maxDoc - 1) && (lastDoc < Integer.MAX_VALUE - 1)) {
			matchedRecords.clear();
			matchedRecordsSlots.clear();
			doc = ++lastDoc;

			Document document = context.reader().document(doc, this.fieldsSelectedNumRecords);
			if (document != null) {
				String numRecordsStr = document.get("numRecords");
				if (numRecordsStr != null && numRecordsStr.length() > 0) {
					try {
						int numRecords = Integer.parseInt(numRecordsStr);
						long docStartTime = -1;
						if (updateMatchedRecordsSlots && (querySteps != -1L)) {
							String docStartTimeStr = document.get("startTimeLong");
							try {
								docStartTime = Long.parseLong(docStartTimeStr);
							} catch (Throwable t) {
								log.error("Failed to parse start time: " + docStartTimeStr, t);
							}
						}
						
						if (allScorer != null) {
							allScorer.getNumberOfRecordForMarginalDoc(doc, document, updateMatchedRecordsSlots);
						}
						
						revertResult(numRecords, docStartTime);
					} catch (Throwable t) {
						log.error("Faild to parse numRecords " + numRecordsStr, t);
					}
				}
			}
			
			return doc;
		}
		
		// Reaching maxDoc - 1 ends the walk and resets the tail-scan flag.
		lastDoc = DocIdSetIterator.NO_MORE_DOCS;
		scanMoreForUnmatchedDocuments = false;
		return lastDoc;
	}

	
    /**
     * Leapfrog conjunction: the first state steps one document at a time and each other state
     * catches up; a document is returned only when every state sits on it. Positions are not
     * checked here.
     */
    protected int getNextDoc() throws IOException {
		// keep moving the first sub-phrase until all sub-phrases share its doc
		while ((chunkStates != null) && chunkStates.length != 0) {
	        int doc = chunkStates[0].nextDoc();
	        if (doc == DocIdSetIterator.NO_MORE_DOCS) {
	        	docID = doc;
	        	return docID;
	        }

	        int i;
	        for (i = 1; i < chunkStates.length; i++) {
	        	ChunkState cs = chunkStates[i];
	        	int doc2 = cs.docID();
	        	if (cs.useAdvance) {
	        		if (doc2 < doc) {
	        			doc2 = cs.advance(doc);
	        		}
	        	} else {
		        	// States without useAdvance step with nextDoc but switch to advance on the
		        	// 50th loop, after 49 nextDoc calls, to bound linear scanning.
		        	int k = 0;
		        	while (doc2 < doc) {
		        		k++;
			        	if (k == 50) {
			        		doc2 = cs.advance(doc);
			        		break;
			        	}
		        		doc2 = cs.nextDoc();
		        	}
	        	}
	          	// Overshooting means the first state's document lacks this term, so the outer loop
	          	// moves the first state on.
	          	if (doc2 > doc) {
	        		break;
	        	}
	        }

	        if (i == chunkStates.length) {
	        	// doc is a match.
	        	docID = doc;
	        	return docID;
	        }
		}

        docID = DocIdSetIterator.NO_MORE_DOCS;
        return docID;
    }

    /** {@inheritDoc} */
    @Override
    public int advance(int target) throws IOException {
		// Positive mode: after positioning at or past target, keeps moving until a document with a
		// nonzero phrase frequency turns up.
		if (!this.isNot()) {
			if (target == DocIdSetIterator.NO_MORE_DOCS) {
				docID = target;
				return target;
			}
			final int doc = advance0(target);
			freq = phraseFreq();
			if (freq != 0) {
				return doc;
			}
			int doc2 = doc;
			while (doc2 != DocIdSetIterator.NO_MORE_DOCS) {
				doc2 = getNextDoc();
				freq = phraseFreq();
				if (freq != 0) {
					return doc2;
				}
			}
			return doc2;
		}
		
			// NOT mode moves the phrase candidate only when target is beyond it.
			if (this.isNot() && (target > this.docID)) {
				int currentDoc = advance0(target);
				firstMatchAttemp = false;
				if (currentDoc == DocIdSetIterator.NO_MORE_DOCS) {
					maxDoc = context.reader().maxDoc();
					// When no candidate remains but documents are left past this.doc, the
					// tail-scan flag makes doNext keep producing unmatched documents through the
					// gap branch.
					if (this.doc < maxDoc - 1) {
						scanMoreForUnmatchedDocuments = true;
					}
				}
			}
			
			// When target precedes the candidate, lastDoc is set one below it so the following
			// doNext's gap branch steps onto target itself.
			if (target < this.docID) {
				lastDoc = target - 1;
			} else {
				lastDoc = target;
			}
			
			doNext();
			if (((lastDoc != -1) && (lastDoc < docID))
					|| lastDoc == DocIdSetIterator.NO_MORE_DOCS) {
				return lastDoc;
			}
			
			return this.docID;
    }
	
    /**
     * Same conjunction as getNextDoc, but it starts from chunkStates[0].advance(target) and uses
     * advance for every other state regardless of useAdvance.
     */
    public int advance0(int target) throws IOException {
      if (chunkStates == null) {
    	  docID = NO_MORE_DOCS;
    	  return docID;
      }
      int doc = chunkStates[0].advance(target);
      if (doc == NO_MORE_DOCS) {
    	  docID = NO_MORE_DOCS;
    	  return doc;
      }
      
      while(true) {
    	  int next;
    	  for (next = 1; next < chunkStates.length; next++) {

    		  int doc2 = chunkStates[next].docID();
    		  if (doc2 < doc) {
    			  doc2 = chunkStates[next].advance(doc);
    		  }

    		  if (doc2 > doc) {
    			  break;
    		  }
    	  }

    	  if (next == chunkStates.length) {
    		  docID = doc;
    		  return docID;
    	  }
    	  doc = chunkStates[0].nextDoc();

    	  if (doc == NO_MORE_DOCS) {
    		  docID = doc;
        	  return docID;
    	  }
      }
    }

    @Override
    public void score(Collector collector) throws IOException {
        collector.setScorer(this);
        // A DefaultHitCollector supplies the segment's docBase and date results before iteration
        // starts.
        if (collector instanceof DefaultSearcher.DefaultHitCollector) {
        	DefaultSearcher.DefaultHitCollector dhc = (DefaultSearcher.DefaultHitCollector) collector;
        	this.setDocBase(dhc.getDocBase());
        	this.setDateSearchResults(dhc.getDateSearchResults());
        }
        
        // Stops at exhaustion or, in the last date segment, past the last date result, the same
        // bound nextDoc applies.
        while ((doc = nextDoc()) != NO_MORE_DOCS
        		&& (this.docBase < 0 || this.docBase != this.dateSearchResultsMaxDocBase || doc <= this.maxDateSearchResultDoc)) {
        	if (!(collector instanceof DefaultSearcher.DefaultHitCollector)) {
        		collector.collect(doc);
        		continue;
        	}
        	
        	// Documents with no accepted records are not passed to the hit collector, though
        	// nextDoc returned them.
        	if (this.getNumberOfRecordsMatched() <= 0) {
        		continue;
        	}
        	
    		DefaultSearcher.DefaultHitCollector hitCollector = (DefaultSearcher.DefaultHitCollector)collector;
    		if (hitCollector.isCanceled()) {
    			break;
    		}
    		// Positive mode with slot tracking passes the slot list; otherwise only the
    		// matched-record count is collected.
    		if (!this.isNot() && updateMatchedRecordsSlots) {
    			hitCollector.collect(doc, matchedRecordsSlots);
    		} else {
    			hitCollector.collect(doc, this.getNumberOfRecordsMatched());
    		}
        }
    }

    @Override
	public String toString() {
		return "ExactPhraseScorer(" + weight + ")";
	}
	
	@Override
	public float freq() {
		return freq;
	}
		

	@Override
	public int docID() {
		// Mirrors nextDoc: in NOT mode lastDoc is reported once it has passed the candidate or is
		// exhausted.
		if (this.isNot()
				&& (lastDoc != -1) && ((lastDoc < docID) || (lastDoc == DocIdSetIterator.NO_MORE_DOCS))) {
			return lastDoc;
		}
		
		return docID;
	}

	@Override
	public float score() {
		// Exhaustion returns NO_MORE_DOCS as a float instead of calling the similarity scorer.
		if (docID == NO_MORE_DOCS) {
			return docID;
		}
		
		return docScorer.score(docID, freq);
	}
	
    /**
     * Counts aligned phrase hits in the current document and records accepted records; the result
     * is both raw hits and one extra per added record.
     */
    private int phraseFreq() throws IOException {
      freq = 0;
      
      // init chunks
  	  matchedRecords.clear();
	  matchedRecordsSlots.clear();
	  if (chunkStates == null) {
		  return freq;
	  }

	  int recordNumber = -1;
	  int columnNumber = -1;
	  int columnStart = -1;
	  int columnLength = -1;
	  int lastRecordPos = -1;
	  long recordTime = -1;
	  boolean recordTimeInRange = true;
      boolean alreadyAdvance = false;

      for(int i=0;i<chunkStates.length;i++) {
        final ChunkState cs = chunkStates[i];
        if (i == 0) {
        	doc = cs.docID();
        }
        // pos is offset-adjusted: for a b c at query positions 0, 1, 2 found at document positions
        // 10, 11, 12, every state's pos becomes 10.
        cs.posLimit = cs.freq();
        cs.pos = cs.offset + cs.nextPosition();
        cs.posUpto = 1;
        cs.lastPos = -1;
      }

      int chunkStart = 0;
      int chunkEnd = CHUNK;

      // process each chunk until one of the iterators is exhausted
      boolean end = false;
      while (!end) {
        gen++;

        // Incrementing past Integer.MAX_VALUE wraps to zero, and stale stamps could then match, so
        // gens is wiped.
        if (gen == 0) {
          // wraparound
          Arrays.fill(gens, 0);
          gen++;
        }

        // first position sub-phrase, find all offset(via position) that has any terms in the chunk
        ChunkState cs = chunkStates[0];
        while (cs.pos < chunkEnd) {
          // pos > lastPos skips repeated positions so each slot is marked once.
          if (cs.pos > cs.lastPos) {

            cs.lastPos = cs.pos;
            final int posIndex = cs.pos - chunkStart;
            if (posIndex >= 0) {
              counts[posIndex] = 1;
              assert gens[posIndex] != gen;
              gens[posIndex] = gen;
            }
          }

          if (cs.posUpto == cs.posLimit) {
            end = true;
            break;
          }
          cs.posUpto++;
          cs.pos = cs.offset + cs.nextPosition();
          
          // A nextPosition of -1 makes pos equal offset - 1 and is also treated as exhaustion.
          if (cs.pos == cs.offset - 1) {
        	  end = true;
              break;
          }
        }

        // middle(0..n) position sub-phrase, only counting offset(via position) built from first sub-phrase
        boolean any = true;
        // Term t extends a slot only if the first t terms already align there (counts equals t),
        // so counts t + 1 means the first t + 1 terms line up.
        for(int t=1;t<endMinus1;t++) {
          cs = chunkStates[t];
          any = false;
          while (cs.pos < chunkEnd) {
            if (cs.pos > cs.lastPos) {

              cs.lastPos = cs.pos;
              final int posIndex = cs.pos - chunkStart;
              if (posIndex >= 0 && gens[posIndex] == gen && counts[posIndex] == t) {
                counts[posIndex]++;
                any = true;
              }
            }

            if (cs.posUpto == cs.posLimit) {
              end = true;
              break;
            }
            cs.posUpto++;
            cs.pos = cs.offset + cs.nextPosition();
            
            if (cs.pos == cs.offset - 1) {
            	end = true;
                break;
            }
          }
          
          if (!any) {
            break;
          }
        }

        // A middle term that extended nothing means no phrase can finish in this window; unread
        // positions wait for the next window.
        if (!any) {
          // petered out for this chunk
          chunkStart += CHUNK;
          chunkEnd += CHUNK;
          continue;
        }

        // last sub-phrase, find all offset built from middle one that has any terms in the chunk
        cs = chunkStates[endMinus1];
        while (cs.pos < chunkEnd) {
          if (cs.pos > cs.lastPos) {

            cs.lastPos = cs.pos;
            final int posIndex = cs.pos - chunkStart;
            // A slot holding endMinus1 means every earlier term lines up with the last; for two
            // terms endMinus1 is 1 and the middle loop is skipped.
            if (posIndex >= 0 && gens[posIndex] == gen && counts[posIndex] == endMinus1) {
              freq++;
              
              // The inner scorer moves to this document once per call, before the first record
              // lookup.
              if (!alreadyAdvance) {
	                  // init postings for scoring
	                  RecordScorer innerScorer = this.getInnerScorer();
	                  if (innerScorer != null) {
	                    innerScorer.advance(docID);
	                  }
	                  alreadyAdvance = true;
            	}
              
              // record entry
              int termPos = chunkStates[endMinus1].pos;
  			  recordNumber = -1;
  			  columnNumber = -1;
  			  columnStart = -1;
  			  columnLength = -1;
  			  recordTime = -1;
  			  recordTimeInRange = true;
  			  if (innerScorer != null) {
  					RecordScorer.RecordPosition recordPosition = innerScorer.getRecordPosition(termPos);
  					if (recordPosition != null) {
  						recordNumber = recordPosition.getRecordNumber();
  						columnNumber = recordPosition.getColumnNumber();
  						columnStart = recordPosition.getColumnStart();
  						columnLength = recordPosition.getColumnTokens();
  						recordTime = recordPosition.getRecordTime();
  						recordTimeInRange = recordPosition.isRecordTimeInRange();
  					}
  			  }
  			  
  			  //
  			  // only this in range records (columns)
  			  // check for positions only inside the column range
  			  //
  			  if (recordNumber != -1) {
  		          if (   (isValidatePhraseResultColumns() && recordTimeInRange && (((columns == null) && (termPos + chunkStates.length <= columnStart + columnLength)) || ((columns != null) && (columns.contains(new Integer(columnNumber))))))
  		        		  || (!isValidatePhraseResultColumns() && recordTimeInRange && ((columns == null) || (columns.contains(new Integer(columnNumber))))) 	  
  		        		 ) 
  		          {
  		            	// A record is added only when it differs from the last added one, and each
  		            	// addition adds one more to freq.
  		            	if (recordNumber != lastRecordPos) {
  		            		if (opType == 3) {
  		            			freq += 1;
  		            			lastRecordPos = recordNumber;
  		            			addRecord(recordTime, recordNumber);
  		            		} else if (((opType == 1) || (opType >= 4 && opType <= 8)) && (columnStart == termPos) && (columnLength == chunkStates.length)) {
  		            			freq += 1;
  		            			lastRecordPos = recordNumber;
  		            			addRecord(recordTime, recordNumber);
  		            		}
  		            	}
  			      }
  			  }
            }
          }

          if (cs.posUpto == cs.posLimit) {
            end = true;
            break;
          }
          cs.posUpto++;
          cs.pos = cs.offset + cs.nextPosition();
          
          if (cs.pos == cs.offset - 1) {
        	  end = true;
              break;
          }
        }
        chunkStart += CHUNK;
        chunkEnd += CHUNK;
      }

      return freq;
    }

	public boolean isValidatePhraseResultColumns() {
		return validatePhraseResultColumns;
	}

	public void setValidatePhraseResultColumns(boolean validatePhraseResultColumns) {
		this.validatePhraseResultColumns = validatePhraseResultColumns;
	}

	/**
	 * One state per non-all phrase term in posting order, with index 0 driving iteration; null
	 * when construction found a term without documents.
	 */
	private ChunkState[] chunkStates;
};
