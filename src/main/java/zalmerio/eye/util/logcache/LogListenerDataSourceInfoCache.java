/*
 * Data-source settings for listener-fed logs. To the inherited filter query and date filter it
 * adds a listener account info id, a source key and a collection source id.
 */
package zalmerio.eye.util.logcache;

public class LogListenerDataSourceInfoCache extends LogDataSourceInfoCache {

	private static final long serialVersionUID = 4540976308973837615L;
	/**
	 * listenerAccountInfoId and sourceKey have no initializer but, as object fields, are null
	 * until set, just like collectionSourceId.
	 */
	protected String listenerAccountInfoId;
	protected String sourceKey;
	protected String collectionSourceId = null;
	
	public String getListenerAccountInfoId() {
		return listenerAccountInfoId;
	}

	public void setListenerAccountInfoId(String listenerAccountInfoId) {
		this.listenerAccountInfoId = listenerAccountInfoId;
	}

	public String getSourceKey() {
		return sourceKey;
	}

	public void setSourceKey(String sourceKey) {
		this.sourceKey = sourceKey;
	}

	public String getCollectionSourceId() {
		return collectionSourceId;
	}

	public void setCollectionSourceId(String collectionSourceId) {
		this.collectionSourceId = collectionSourceId;
	}
	
}
