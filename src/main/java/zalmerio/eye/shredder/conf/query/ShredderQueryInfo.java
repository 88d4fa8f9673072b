/*
 * Abstract base for one query in a flow. Its identity is a key computed by the subclass's
 * getCurrentKey and cached on first use. equals and hashCode depend only on that key. When
 * delegateInfo is set, the handler class names switch to the delegate handlers, and the reference
 * flags are read from the delegate chain.
 */
package zalmerio.eye.shredder.conf.query;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

public abstract class ShredderQueryInfo implements Cloneable, Serializable {

	private static final long serialVersionUID = -8044778378698033223L;

	protected String dataRepositoryKey = null;
	protected String dataRepositoryType = null;
	protected String currentKey = null;

	// when set, this query is handled through the delegate's handlers
	protected ShredderQueryInfo delegateInfo;

	public abstract String getType();
	
	public String getKey() {
		// The key is computed once and cached. setCurrentKeyFromCache can preset it, and clones
		// copy the cached value.
		if (currentKey == null){
			currentKey = getCurrentKey();
		}
		
		return currentKey;
	}

	public void setCurrentKeyFromCache(String currentKeyFromCache) {
		currentKey = currentKeyFromCache;
	}

	@JsonIgnore
	protected abstract String getCurrentKey();

	public Object clone() throws CloneNotSupportedException {
		// Shallow copy: the clone shares delegateInfo and keeps the cached key.
		return super.clone();
	}

	public void merge(ShredderQueryInfo otherInfo) {
	}

	public String getDataRepositoryKey() {
		return dataRepositoryKey;
	}

	public void setDataRepositoryKey(String dataRepositoryKey) {
		this.dataRepositoryKey = dataRepositoryKey;
	}

	public String getDataRepositoryType() {
		return dataRepositoryType;
	}

	public void setDataRepositoryType(String dataRepositoryType) {
		this.dataRepositoryType = dataRepositoryType;
	}

	@Override
	public boolean equals(Object obj) {
		if(obj instanceof ShredderQueryInfo){
			ShredderQueryInfo info = (ShredderQueryInfo)obj;
			// Equality uses keys only, so instances of different subclasses with the same key are
			// equal. This is what lets flow merging match nodes.
			return getKey().equals(info.getKey());
		}else{
			return super.equals(obj);
		}
	}

	@Override
	public int hashCode() {
		String key = getKey();
		if(key != null){
			return key.hashCode();
		}
		return super.hashCode();
	}

	@JsonIgnore
	public String getHandlerClass(){
		return (delegateInfo != null) ? "zalmerio.eye.shredder.impl.handler.ShredderQueryInfoDelegateHandler" : null;
	}

	@JsonIgnore
	public String getLogsHandlerClass(){
		return (delegateInfo != null) ? "zalmerio.eye.shredder.impl.handler.global.ShredderQueryLogsDelegateHandler" : null;
	}

	@JsonIgnore
	public String getRuntimeKey(){
		// Uses Object's identity hash, so two equal instances still get different runtime keys.
		return this.getClass().getName() + "@" + Integer.toHexString(super.hashCode());
	}

	public ShredderQueryInfo getDelegateInfo() {
		return delegateInfo;
	}

	public void setDelegateInfo(ShredderQueryInfo delegateInfo) {
		this.delegateInfo = delegateInfo;
	}

	@JsonIgnore
	public String getDelegateHandlerClass() {
		// In this base class the delegate's own handler class is non-null only when the delegate
		// itself has a delegate.
		return (delegateInfo == null) ? null : delegateInfo.getHandlerClass();
	}

    @JsonIgnore
	public String getDelegateLogsHandlerClass() {
		return (delegateInfo == null) ? null : delegateInfo.getLogsHandlerClass();
	}

	public boolean isUsingComplexRef() {
		// Follows the delegate chain to its last element. A query with no delegate reports true.
		return (delegateInfo != null) ? delegateInfo.isUsingComplexRef() : true;
	}

	public boolean isUsingIndexRef() {
		return (delegateInfo != null) ? delegateInfo.isUsingIndexRef() : true;
	}

}
