/*
 * Request for SearcComputationSharedRepository.mergeMetaData. It names a target source, an
 * optional source to read metas from, and the serialized metas to merge. The collection can be
 * given whole, or built up one item at a time through addMetaDataSer.
 */
package zalmerio.eye.search.computation.store;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

public class SharedRepoisotryMergeMetaDataRequest {
	protected String source=null;
	protected String metaDatasReadSource=null;
	/**
	 * Null until it is set or until the first addMetaDataSer call creates an ArrayList.
	 */
	protected Collection<Serializable> metaDataSers=null;
	/**
	 * Defaults to true.
	 */
	protected boolean addToMeta=true;
	public SharedRepoisotryMergeMetaDataRequest() {
		super();
	}
	/**
	 * Takes a raw Collection, so element types are not checked, and it is stored as passed rather
	 * than copied.
	 */
	public SharedRepoisotryMergeMetaDataRequest(String source, Collection metaDataSers) {
		super();
		this.source = source;
		this.metaDataSers = metaDataSers;
	}
	public String getSource() {
		return source;
	}
	public void setSource(String source) {
		this.source = source;
	}
	public Collection<Serializable> getMetaDataSers() {
		return metaDataSers;
	}
	public void setMetaDataSers(Collection<Serializable> metaDataSers) {
		this.metaDataSers = metaDataSers;
	}
	public void addMetaDataSer(Serializable metaDataSer){
		// Creating the list lazily lets adding work after the no-arg constructor.
		if(metaDataSers==null){
			metaDataSers=new ArrayList<>();

		}
		metaDataSers.add(metaDataSer);
	}
	public String getMetaDatasReadSource() {
		return metaDatasReadSource;
	}
	public void setMetaDatasReadSource(String metaDatasReadSource) {
		this.metaDatasReadSource = metaDatasReadSource;
	}
	public boolean isAddToMeta() {
		return addToMeta;
	}
	public void setAddToMeta(boolean addToMeta) {
		this.addToMeta = addToMeta;
	}

}
