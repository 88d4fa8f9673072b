/*
 * Abstract base for indexing adapters: subclasses supply indexing, index checks, removal, status,
 * cancellation and optimization, while this class holds the state they share. That state is the
 * current request, group, directory, search engine configuration, job status and a completion
 * flag, all reachable through the protected fields. For XML, setConfiguration does nothing here,
 * and getConfiguration writes only an IndexAdapter element carrying the concrete class name under
 * the classKey attribute. IndexAdapterInfo reads that same attribute when it builds an adapter.
 */
package zalmerio.eye.data.index.adapters;

import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.XmlCofingFile;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.index.IndexStatus;
import zalmerio.eye.data.index.IndexedObject;
import zalmerio.eye.data.index.IndexingRequest;
import zalmerio.eye.data.index.SearchEngineConfiguration;
import zalmerio.eye.system.ZalmeRioSystemProcess;

public abstract class IndexAdapter implements XmlCofingFile,ZalmeRioSystemProcess {

	/**
	 * Element name written by getConfiguration; it is the same string as
	 * IndexAdapterInfo.INDEX_ADAPTER_TAG.
	 */
	public static final String INDEX_ADAPTER_ELE = "IndexAdapter";
	
	
	/**
	 * Set by the one-argument constructor or by subclasses; clear() nulls it, so
	 * getIndexingRequest returns null afterwards until it is set again.
	 */
	protected IndexingRequest request;


	protected int group;

	protected String directory;
	
	protected SearchEngineConfiguration searchEngineConfig;
	
	/**
	 * Starts as a fresh JobStatus, so getStatus is non-null unless setStatus(null) is called.
	 */
	protected JobStatus status = new JobStatus();
	
	/**
	 * Starts false and nothing in this class sets it, so isIndexCompleted reports false until a
	 * subclass changes it.
	 */
	protected boolean isIndexedCompleted=false;

	public IndexAdapter() {
		super();
	}

	public IndexAdapter(IndexingRequest request) {
		super();
		this.request = request;
	}

	public abstract void index();

	
	public abstract boolean isIndexed(IndexedObject indexedObject);
	public abstract boolean isIndexed(IndexedObject indexedObject,boolean forceSearchEngineValidation);

	public abstract boolean isIndexedAllowed(IndexedObject indexedObject);
	
	
	public abstract boolean removeIndex(IndexedObject indexedObject); 
	public abstract boolean removeIndex(IndexedObject indexedObject,boolean usesTempDirectory); 

	public abstract IndexInformation getIndexInformation(IndexedObject indexedObject);
	
	public abstract boolean setIndexingRequest(IndexingRequest request);

	public abstract IndexStatus getIndexStatus(IndexedObject indexedObject);

	public abstract void cancel();

	public abstract boolean isIndexRecords();
	
	public abstract void addProcessInfo(IndexingRequest indexingRequest);
	
	public abstract void removeProcessInfo();
	public abstract String transformToDateString(long indexingTimeFromLong);
	public abstract long transformStringToTime(String indexingTimeAsString);
	
	public abstract void optimize() throws IOException;
	
	public abstract AbstractIndexingInfo getIndexingInfo();
	
	
	
	public boolean isIndexCompleted() {
		return isIndexedCompleted;
	}
	
	
	public IndexingRequest getIndexingRequest() {
		return request;
	}
	


	/**
	 * Resets only directory and request; group, status, search configuration and the completion
	 * flag keep their values.
	 */
	public void clear() {
		directory=null;
		request = null;
	}

	public void setGroup(int group) {
		this.group = group;
	}

	public int getGroup() {
		return group;
	}

	/**
	 * Empty here; subclasses that need settings from the XML element override it.
	 */
	@Override
	public void setConfiguration(Element elem) {
	}

	
	/**
	 * Writes only the element name and the runtime class's fully qualified name under classKey; no
	 * other field of the adapter is saved.
	 */
	@Override
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(INDEX_ADAPTER_ELE);
		elem.setAttribute(IndexAdapterInfo.ATT_CLASS, this.getClass().getName());
		return elem;
	}

	public void setStatus(JobStatus status) {
		this.status = status;
	}

	public JobStatus getStatus() {
		return status;
	}
	
	
	public void setSearchEngineConfiguration(SearchEngineConfiguration searchEngineConfig) {
		this.searchEngineConfig=searchEngineConfig;		
	}
	
	/**
	 * Default returns the term unchanged; subclasses can override it to rewrite terms.
	 */
	public String updateToTermSupported(String term){
		return term;
	}

	
}
