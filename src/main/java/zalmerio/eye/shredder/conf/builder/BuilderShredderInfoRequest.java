/*
 * Carries the inputs for one shredder info build: the query text, the user context it is parsed
 * under, the source type and id that make up a log key and choose the filter set, the sources to
 * skip, and the step sizes copied onto the built infos.
 */
package zalmerio.eye.shredder.conf.builder;

import java.util.HashSet;

import zalmerio.eye.site.UserContext;

public class BuilderShredderInfoRequest 
{
	protected String query;
	protected UserContext userContext;
	protected String sourceType;
	protected String sourceId;
	/**
	 * null means no sources are skipped.
	 */
	protected HashSet<String> ignoreResources = null;
	protected long step;
	/**
	 * -1 marks the index step as unset.
	 */
	protected long indexStep = -1;
	
	public BuilderShredderInfoRequest()
	{
		
	}
	
	public String getQuery() 
	{
		return query;
	}
	
	public void setQuery(String query) 
	{
		this.query = query;
	}
	
	public UserContext getUserContext() 
	{
		return userContext;
	}
	
	public void setUserContext(UserContext userContext) 
	{
		this.userContext = userContext;
	}

	public String getSourceType() {
		return sourceType;
	}

	public void setSourceType(String sourceType) {
		this.sourceType = sourceType;
	}

	public String getSourceId() {
		return sourceId;
	}

	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}

	public HashSet<String> getIgnoreResources() {
		return ignoreResources;
	}

	public void setIgnoreResources(HashSet<String> ignoreResources) {
		this.ignoreResources = ignoreResources;
	}

	public long getStep() {
		return step;
	}

	public void setStep(long step) {
		this.step = step;
	}
	
	public long getIndexStep() {
		return indexStep;
	}

	public void setIndexStep(long indexStep) {
		this.indexStep = indexStep;
	}
	
	/**
	 * Falls back to step when indexStep is -1. For example, indexStep -1 and step 60 give 60,
	 * while indexStep 10 gives 10 whatever step is.
	 */
	public long getIndexStepOrStep()
	{
		return indexStep==-1?getStep():indexStep;
	}

}
