/*
 * Collects the DocScore hits for one log and shrinks them into ranges. Lists are added as they
 * are, merged entry by entry with mergeDocScoresList, or reduced with decreaseDocScoresList. The
 * reduction joins neighbouring hits in one segment into DocScoreRange objects until the list fits
 * a result limit. Both merge paths replace or mutate entries in place, so DocScore objects passed
 * in may be shared or changed afterwards.
 */
package zalmerio.eye.data.index.adapters.defaultadapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DocScores implements Serializable{

	
	
	private static final long serialVersionUID = 2272227622988097169L;
	
	protected String logId;
	
	protected List docScoresList = null;
	
	
	public DocScores(String logId) {
		this.logId = logId;
	}
	
	
	public DocScores(String logId, List docScoresList) {
		this.docScoresList = docScoresList;
		this.logId = logId;
	}
	
	/**
	 * The first non-null list is adopted as the same object, not copied, so later additions also
	 * change the caller's list; a null list is ignored.
	 */
	public void addDocScoresList(List list) {
		
		if (list != null) {
			
			if (docScoresList == null) {
				docScoresList = list;
			} else {
				docScoresList.addAll(list);
			}
		}
	}
	
	
	public synchronized void addDocScores(DocScores docScores) {
		List list = (docScores != null)? docScores.getDocScoresList(): null;
			
		addDocScoresList(list);
	}
	
	
	/**
	 * Each incoming score merges into the first existing entry of its segment that it overlaps or
	 * touches; otherwise it is appended. An incoming score with a null segment id matches every
	 * segment. Existing doc 5 and incoming doc 6 become a DocScoreRange 5 to 6 in the 5's slot,
	 * while an incoming doc 5 shares its ends and is appended.
	 */
	public synchronized void mergeDocScoresList(List<DocScore> docScoresListToMerge) {
		
		if (docScoresListToMerge == null || docScoresListToMerge.size() <= 0) {
			return;
		}
		
		if (docScoresList == null || docScoresList.size() == 0) {
			docScoresList = docScoresListToMerge;
			return;
		}
		
		
		for (int i = 0; i < docScoresListToMerge.size(); i++) {
			DocScore docScore = docScoresListToMerge.get(i);
			
			boolean docScoreMerged = false;
			
			String segmentId = docScore.getSegmentId();
			int fromDocId = docScore.getFromDocId();
			int toDocId = docScore.getToDocId();

			for (int j = 0; j < docScoresList.size(); j++) {
			
				DocScore currDocScore = (DocScore)docScoresList.get(j);
				
				if (segmentId != null && !segmentId.equals(currDocScore.getSegmentId())) {
					continue;
				}
				
				int currDocScoreFromDocId = currDocScore.getFromDocId();
				int currDocScoreToDocId = currDocScore.getToDocId();
				
				// merge when the ranges overlap or touch and their ends differ
	
				if (fromDocId != currDocScoreFromDocId && toDocId != currDocScoreToDocId &&
							fromDocId <= currDocScoreToDocId + 1 &&  toDocId >= currDocScoreFromDocId - 1) {
					
					// An existing range is widened in place, taking the incoming range's own end
					// scores when they are set.
					if (currDocScore instanceof DocScoreRange) {
						DocScoreRange currDocScoreRange = (DocScoreRange)currDocScore;

						if (fromDocId < currDocScoreFromDocId) {
							if (docScore instanceof DocScoreRange) {
								DocScoreRange docScoreRange = (DocScoreRange)docScore;
								if (docScoreRange.getFrom() != null) {
									currDocScoreRange.setFrom(docScoreRange.getFrom());
								}
							} else {
								currDocScoreRange.setFrom(docScore);
							}
						}

						
						if (toDocId > currDocScoreToDocId) {
							if (docScore instanceof DocScoreRange) {
								DocScoreRange docScoreRange = (DocScoreRange)docScore;
						
								if (docScoreRange.getTo() != null) {
										currDocScoreRange.setTo(docScoreRange.getTo());
									}
							} else {
								currDocScoreRange.setTo(docScore);
							}
						}
					} else {
						
						// An incoming range absorbs the existing single hit at whichever end that
						// hit extends, then takes its slot.
						if (docScore instanceof DocScoreRange) {
							DocScoreRange docScoreRange = (DocScoreRange)docScore;
							
							if (currDocScoreFromDocId < fromDocId) {
								docScoreRange.setFrom(currDocScore);
							}

							if (currDocScoreToDocId > toDocId) {
								docScoreRange.setTo(currDocScore);				
							}
							
							docScoresList.set(j, docScoreRange);
						} else {
							// Two single hits become a new range whose ends are the lower and
							// higher doc of the pair.
							DocScore from = (fromDocId < currDocScoreFromDocId)? docScore: currDocScore;
							DocScore to = (toDocId > currDocScoreToDocId)? docScore: currDocScore;
							
							DocScoreRange docScoreRange = new DocScoreRange(from, to);
						
							docScoresList.set(j, docScoreRange);
						}
					}
					
					docScoreMerged = true;
					
					break;	
				}
			}
			
			if (!docScoreMerged) {
				docScoresList.add(docScore);
			}
		}
	}
	
	
	public String getLogId() {
		return logId;
	}
	
	public void setLogId(String logId) {
		this.logId = logId;
	}

	public List getDocScoresList() {
		return docScoresList;
	}
	
	public void setDocScoresList(List docScoresList) {
		this.docScoresList = docScoresList;
	}
	
	public int getDocScoresSize() {
		return (docScoresList == null)? 	0: docScoresList.size();
	}

	/**
	 * Replaces the held list with the reduced one, using the rules of the overload below.
	 */
	public void decreaseDocScoresList(int maxResults, int ignoreLastNum) {
		docScoresList = decreaseDocScoresList(docScoresList, maxResults, ignoreLastNum);
	}
	
	/**
	 * Returns the list unchanged when it is null or within maxResults. Otherwise a first pass
	 * joins gaps of at most one doc and tallies larger gaps by size in longMap, ordered ascending.
	 * If still too long, the smallest gaps are taken until enough would vanish, then a second pass
	 * uses that gap size. With 10 entries, maxResults 6 and longMap {3:2, 5:3, 9:1}: 10-2 is 8,
	 * 8-3 is 5, so maxDiff becomes 5.
	 */
	public List decreaseDocScoresList(List list, int maxResults, int ignoreLastNum) {
	
		List result = list;
	
		int maxDiff = 1;

		if (list != null && list.size() > maxResults) {
			
			Map<Integer, Integer> longMap = new TreeMap<>();

			result = decreaseDocScoresList(result, maxDiff, ignoreLastNum, longMap);
			
			if (result.size() > maxResults) {
				int len = result.size();
				Map.Entry longEntry; 
				for (Iterator i = longMap.entrySet().iterator(); i.hasNext();) {
					longEntry = (Map.Entry)i.next();
					maxDiff = ((Integer)longEntry.getKey()).intValue();
					len -= ((Integer)longEntry.getValue()).intValue();
					
					if (len <= maxResults) {
						break;
					}
				}
				
				// Recorded gaps are always at least 2, so maxDiff stays 1 only when longMap is
				// empty and a second pass could join nothing.
				if (maxDiff > 1) {
					longMap = new TreeMap<>();
					result = decreaseDocScoresList(result, maxDiff, ignoreLastNum, longMap);
				}
			}
		}

		return result;
	}
	
	
	/**
	 * Single pass that keeps one pending prevDocScore. Each following hit joins it when both share
	 * a segment, compared without case, and the gap is at most maxDiff; wider gaps are tallied in
	 * longMap. The last ignoreLastNum entries are copied through untouched. Segment ids must be
	 * non-null.
	 */
	public List decreaseDocScoresList(List list, long maxDiff, int ignoreLastNum, Map<Integer, Integer> longMap) {
		
		DocScore prevDocScore = null;

		ArrayList result = new ArrayList();
		
		int count = 0;
		
		// When ignoreLastNum is at least the list size, limit is 0 or less and every entry is
		// copied unchanged.
		int limit = list.size() - ignoreLastNum;
		
		for (Iterator i = list.iterator(); i.hasNext();) {
			
			if (++count > limit) {
				if (prevDocScore != null) {
					result.add(prevDocScore);
					prevDocScore = null;
				}
				
				result.add(i.next());
				
				continue;
			}
			

			DocScore doc = (DocScore)i.next();
			
			String seg = doc.getSegmentId();
			int from = doc.getFromDocId();
		    
		
		    
			
			if (prevDocScore != null) {
				
				String seg1 = prevDocScore.getSegmentId();
				int to = prevDocScore.getToDocId();			
				
				if (seg.equalsIgnoreCase(seg1)) {
					
					// diff counts the doc ids strictly between the two hits: docs 4 and 5 give 0,
					// and docs 4 and 8 give 3. Tracing 3, 4, 8 with maxDiff 1, 3 and 4 join into a
					// range, 8 stays apart, and longMap records {3:1}.
					int diff = from - to - 1;

					boolean merge = (diff <= maxDiff);
					
					if (!merge) {
						Integer key = new Integer(diff);
					
						if (longMap.containsKey(key)) {
							longMap.put(key, longMap.get(key).intValue() + 1);
						} else {
							longMap.put(key, 1);
						}
					}
					
					if (merge) {

						// A pending range is extended in place, so a DocScoreRange taken from the
						// input list is changed too. Joining a range onto it takes that range's to
						// end.
						DocScoreRange range = null;
						if (prevDocScore instanceof DocScoreRange) {
							range = (DocScoreRange)prevDocScore;
						} else {
							range = new DocScoreRange(prevDocScore, null);
						}
						
						if (doc instanceof DocScoreRange) {
							range.setTo(((DocScoreRange)doc).getTo());
						} else {
							range.setTo(doc);
						}
					
						prevDocScore = range;
						doc = null;
					}
				}
			}
		    
		    // A hit that was not joined pushes the pending one into the result and becomes the new
		    // pending hit.
		    if (doc != null) {
			    if (prevDocScore != null) {
			    	result.add(prevDocScore);
			    }

		    	prevDocScore = doc;
		    }
		}
		
		// The hit still pending after the loop has not been added yet.
		if (prevDocScore != null) {
	    	result.add(prevDocScore);
	    }		
		
		return result;
	}
}
