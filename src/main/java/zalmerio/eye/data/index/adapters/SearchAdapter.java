/*
 * Abstract base for search adapters: it declares the search, index-check, term-conversion,
 * time-range and cancel operations that subclasses must supply. The base itself only holds shared
 * context, set from outside through setters and read by subclasses through the protected fields:
 * group, search engine configuration, resource consumption info and the node.
 * SearchAdapterInfo.createSearchAdapter builds instances and passes each one its XML element
 * through setConfiguration.
 */
package zalmerio.eye.data.index.adapters;

import java.util.Date;

import org.w3c.dom.Element;

import zalmerio.eye.cloud.XplgNode;
import zalmerio.eye.common.JobStatusHandler;
import zalmerio.eye.data.index.IndexedObject;
import zalmerio.eye.data.index.SearchEngineConfiguration;
import zalmerio.eye.data.index.SearchQuery;
import zalmerio.eye.data.index.SearchResults;
import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchResourceConsumptionInfo;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.util.search.SearchTerm;
import zalmerio.eye.util.search.SearchTermsCollection;

public abstract class SearchAdapter implements JobStatusHandler {
	protected int group;
	
	/**
	 * There is no getter; subclasses read this protected field directly after
	 * setSearchEngineConfiguration has run.
	 */
	protected SearchEngineConfiguration searchEngineConfig;
	
	protected LogSearchResourceConsumptionInfo resourceConsumptionInfo;
	
	protected XplgNode xplgNode;
	

	public abstract SearchResults search(SearchQuery searchQuery);
	
	public abstract boolean isIndexed(IndexedObject indexedObject);
	
	public abstract void cancel();
	
	public abstract boolean init(); 
	
	public abstract String updateAllWordsSearchTerm(String term);
	
	public abstract SearchTermsCollection convertSearchTermsToSearcher(SearchTermsCollection searchTerms);
	
	public abstract SearchTerm convertSearchTermToSearcher(SearchTerm searchTerm);
	
	/**
	 * Two overloads, the second of which takes the LinearDataSource explicitly. Both declare a
	 * checked Exception, so callers must handle failures.
	 */
	public abstract DataReference[] getMinMaxRefsByTime(String searchId, Date startTime, Date endTime, boolean ignoreIndexDS) throws Exception;

	public abstract DataReference[] getMinMaxRefsByTime(String searchId, LinearDataSource ds, Date startTime, Date endTime, boolean ignoreIndexDS) throws Exception;
	
	public abstract boolean dateSearchSupported(String searchId);
	
	public abstract long getEndTime(String lbmId);
	
	public abstract DataReference[] getMaxDataRefFromFile(String lbmId);

	public abstract void setSearchQuery(SearchQuery searchQuery);

	/**
	 * Empty by default, so the element passed by SearchAdapterInfo.createSearchAdapter is ignored
	 * unless a subclass overrides this.
	 */
	public void setConfiguration(Element xml) {

	}

	public void setGroup(int group) {
		this.group = group;
	}

	public int getGroup() {
		return group;
	}
	
	
	public void setSearchEngineConfiguration(SearchEngineConfiguration searchEngineConfig) {
		this.searchEngineConfig=searchEngineConfig;
		
	}

	public LogSearchResourceConsumptionInfo getResourceConsumptionInfo() {
		return resourceConsumptionInfo;
	}

	public void setResourceConsumptionInfo(LogSearchResourceConsumptionInfo resourceConsumptionInfo) {
		this.resourceConsumptionInfo = resourceConsumptionInfo;
	}
	
	

	public XplgNode getXplgNode() {
		return xplgNode;
	}

	public void setXplgNode(XplgNode xplgNode) {
		this.xplgNode = xplgNode;
	}

	
	
}
