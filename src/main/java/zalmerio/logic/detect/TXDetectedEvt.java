/*
 * Describes one detected event in a transaction graph: the log and filter it comes from, its key
 * column indexes, start, end, optional and single flags, and counters. TXDetectedResults compares
 * events by getId to merge repeats, raising fuzzyNumber each time an event with the same id is
 * added.
 */
package zalmerio.logic.detect;

public class TXDetectedEvt{
	protected boolean isOptional = false ;
	protected boolean isStart = false ;
	protected boolean isEnd = false ;
	protected boolean isSingle = true;
	
	protected int iterationNumber = 1 ; 
	protected String logId;
	protected String filterId;	
	
	protected int[] keyIndexs ;
	
	public  int fuzzyNumber = 1 ;
	public  int pathIteration = 1 ; 
	public  String id = null;

	/**
	 * The id is built once from logId and filterId joined by an underscore, with null parts as
	 * empty strings, so logId "fw" and no filter give "fw_"; later changes to those fields leave
	 * it as is unless setId resets it to null.
	 */
	public String getId() {
		if (id != null)
			return id ;
		
		String l = getLogId();
		if (l == null) l = "";
		
		String d = getFilterId();
		if (d == null ) d = "";
		
		setId(l+"_"+d);
		
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFilterId() {
		return filterId;
	}

	public void setFilterId(String filterId) {
		this.filterId = filterId;
	}

	public int getFuzzyNumber() {
		return fuzzyNumber;
	}

	public void setFuzzyNumber(int fuzzyNumber) {
		this.fuzzyNumber = fuzzyNumber;
	}

	public boolean isEnd() {
		return isEnd;
	}

	public void setEnd(boolean isEnd) {
		this.isEnd = isEnd;
	}

	public boolean isOptional() {
		return isOptional;
	}

	public void setOptional(boolean isOptional) {
		this.isOptional = isOptional;
	}

	public boolean isSingle() {
		return isSingle;
	}

	public void setSingle(boolean isSingle) {
		this.isSingle = isSingle;
	}

	public boolean isStart() {
		return isStart;
	}

	public void setStart(boolean isStart) {
		this.isStart = isStart;
	}

	public int getIterationNumber() {
		return iterationNumber;
	}

	public void setIterationNumber(int iterationNumber) {
		this.iterationNumber = iterationNumber;
	}

	public int[] getKeyIndexs() {
		return keyIndexs;
	}

	public void setKeyIndexs(int[] keyIndexs) {
		this.keyIndexs = keyIndexs;
	}

	public String getLogId() {
		return logId;
	}

	public void setLogId(String logId) {
		this.logId = logId;
	}
	public int getPathIteration() {
		return pathIteration;
	}

	public void setPathIteration(int pathIteration) {
		this.pathIteration = pathIteration;
	}
	public String toString(){
		return "ID:"+getId()+" Fuzzy:"+getFuzzyNumber()+" Iter:"+getIterationNumber();
	}
	
	public Object clone (){
		TXDetectedEvt evt = new TXDetectedEvt();
		return evt ;
	}
}
