/*
 * Option holder for an index-information request, as taken by SearcherFactory.getIndexInformation.
 * It holds an optional lbmId and a set of boolean flags, all true by default, which callers read
 * through the getters; this class only stores them. disableAll and enableAll switch every include
 * flag at once. The boolean constructor lets a caller start with every include flag off and turn
 * single ones back on.
 */
package zalmerio.eye.data.index.adapters;

public class IndexInformationQuery {
	
	/**
	 * Null unless it is passed to the String constructor or to setLbmId.
	 */
	protected String lbmId;
	protected boolean includeStatus =true;
	/**
	 * Not touched by disableAll or enableAll, so it keeps its value (true by default) after either
	 * call; change it only through its own setter.
	 */
	protected boolean forceSearchEngineValidation =true;
	protected boolean includeMarkedForDeletion =true;
	protected boolean includeLastIndexed =true;
	protected boolean includeCreatedIndexed =true;
	protected boolean includeIndexSize =true;
	protected boolean includeDsStartTime =true;
	protected boolean includeDsEndTime =true;
	protected boolean includeDsSize =true;
	protected boolean includeLogIndexingStatistics =true;
	


	public IndexInformationQuery() {
	}
	
	/**
	 * true starts with every include flag off; false behaves like the no-argument constructor.
	 * lbmId stays null either way.
	 */
	public IndexInformationQuery(boolean disableAll) {
		if(disableAll){
			disableAll();
		}
	}
	/**
	 * Turns off the nine include flags; forceSearchEngineValidation and lbmId keep their values.
	 */
	public void disableAll(){
		includeStatus =false;
		includeMarkedForDeletion =false;
		includeLastIndexed =false;
		includeCreatedIndexed =false;
		includeIndexSize =false;
		includeDsStartTime =false;
		includeDsEndTime =false;
		includeDsSize =false;
		includeLogIndexingStatistics =false;
	}
	
	/**
	 * Mirror of disableAll: the same nine flags become true, and forceSearchEngineValidation is
	 * left as it is.
	 */
	public void enableAll(){
		includeStatus =true;
		includeMarkedForDeletion =true;
		includeLastIndexed =true;
		includeCreatedIndexed =true;
		includeIndexSize =true;
		includeDsStartTime =true;
		includeDsEndTime =true;
		includeDsSize =true;
		includeLogIndexingStatistics =true;
	}

	/**
	 * Keeps every flag at its default of true; call disableAll afterwards to start from an empty
	 * selection.
	 */
	public IndexInformationQuery(String lbmId) {
		this.lbmId = lbmId;
	}
	public String getLbmId() {
		return lbmId;
	}
	public void setLbmId(String lbmId) {
		this.lbmId = lbmId;
	}
	public boolean isIncludeStatus() {
		return includeStatus;
	}
	public void setIncludeStatus(boolean includeStatus) {
		this.includeStatus = includeStatus;
	}
	
	public boolean isForceSearchEngineValidation() {
		return forceSearchEngineValidation;
	}
	
	public void setForceSearchEngineValidation(boolean forceSearchEngineValidation) {
		this.forceSearchEngineValidation = forceSearchEngineValidation;
	}
	

	public boolean isIncludeMarkedForDeletion() {
		return includeMarkedForDeletion;
	}
	public void setIncludeMarkedForDeletion(boolean includeMarkedForDeletion) {
		this.includeMarkedForDeletion = includeMarkedForDeletion;
	}
	public boolean isIncludeLastIndexed() {
		return includeLastIndexed;
	}
	public void setIncludeLastIndexed(boolean includeLastIndexed) {
		this.includeLastIndexed = includeLastIndexed;
	}
	
	public boolean isIncludeCreatedIndexed() {
		return includeCreatedIndexed;
	}
	
	public void setIncludeCreatedIndexed(boolean includeCreatedIndexed) {
		this.includeCreatedIndexed = includeCreatedIndexed;
	}
	
	public boolean isIncludeIndexSize() {
		return includeIndexSize;
	}
	public void setIncludeIndexSize(boolean includeIndexSize) {
		this.includeIndexSize = includeIndexSize;
	}
	public boolean isIncludeDsStartTime() {
		return includeDsStartTime;
	}
	public void setIncludeDsStartTime(boolean includeDsStartTime) {
		this.includeDsStartTime = includeDsStartTime;
	}
	public boolean isIncludeDsEndTime() {
		return includeDsEndTime;
	}
	public void setIncludeDsEndTime(boolean includeDsEndTime) {
		this.includeDsEndTime = includeDsEndTime;
	}
	public boolean isIncludeDsSize() {
		return includeDsSize;
	}
	public void setIncludeDsSize(boolean includeDsSize) {
		this.includeDsSize = includeDsSize;
	}

	public boolean isIncludeLogIndexingStatistics() {
		return includeLogIndexingStatistics;
	}

	public void setIncludeLogIndexingStatistics(boolean includeLogIndexingStatistics) {
		this.includeLogIndexingStatistics = includeLogIndexingStatistics;
	}
	
}
