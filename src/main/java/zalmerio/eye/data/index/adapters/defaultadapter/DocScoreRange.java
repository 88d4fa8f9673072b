/*
 * Represents a run of hits within one segment, bounded by the DocScore objects from and to.
 * Segment, search string, start time and from-doc come from from, while end time and to-doc come
 * from to. getDocId and getFrequency report -1 because a range has no single doc.
 */
package zalmerio.eye.data.index.adapters.defaultadapter;

public class DocScoreRange extends DocScore {
	
	
	private static final long serialVersionUID = 5639015086014405365L;
	
	protected DocScore from;
	
	protected DocScore to;
	
	
	/**
	 * Leaves from and to null, so setFrom and setTo must be called before any delegating getter.
	 */
	public DocScoreRange(String searchString, String segmentId, int docId, float score, long frequency, long startTime) {
		super(searchString, segmentId, docId, score, frequency, startTime);
	}

	
	public DocScoreRange(DocScore from, DocScore to) {
		super();
		
		this.from = from;
		this.to = to;
	}
	
	
	@Override
	public String getSearchString() {
		return from.getSearchString();
	}

	@Override
	public String getSegmentId() {
		return from.getSegmentId();
	}
	
	@Override
	public int getFromDocId() {
		return from.getDocId();
	}
	
	@Override
	public int getToDocId() {
		return to.getDocId();
	}
	

	@Override
	public int getDocId() {
		return -1;
	}


	@Override
	public long getFrequency() {
		return -1;
	}

	@Override
	public long getStartTime() {
		return from.getStartTime();
	}

	@Override
	public long getEndTime() {
		return to.getEndTime();
	}

	
	public DocScore getFrom() {
		return from;
	}
	
	
	public void setFrom(DocScore from) {
		this.from = from;
	}
	
	public DocScore getTo() {
		return to;
	}
	
	public void setTo(DocScore to) {
		this.to = to;
	}
	
	@Override
	public String toString() {
		return from + " - " + to;
	}
}
