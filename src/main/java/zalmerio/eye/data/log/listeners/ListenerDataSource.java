package zalmerio.eye.data.log.listeners;

import java.io.File;
import java.util.Comparator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.LbmRequest;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.log.LogDataSource;
import zalmerio.eye.data.log.LogDataSourceResult;
import zalmerio.eye.data.log.files.FileDataSource;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataReferenceBuilder;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.logcache.LogListenerDataSourceInfoCache;
import zalmerio.eye.util.logcache.LogManagerInfoCache;

/**
 * This is the data source consuming listener data coming from external source
 *
 */
public class ListenerDataSource extends LogDataSource {

	private static final long serialVersionUID = -3482509731974100676L;

	//~ attributes =================================================================================

	//~ Listener attributes
	public static final String LISTENER_ACCOUNT_INFO_ID_ATT = "listenerAccountInfoId";
	public static final String SOURCE_KEY_ATT = "sourceKey";
	public static final String COLLECTION_SOURCE_ID_ATT = "collectionSourceId";

	protected String listenerAccountInfoId;
	protected String sourceKey;
	protected String collectionSourceId = null;


	//~ methods ====================================================================================

	/**
	 * Return the id of the data source -  returns ListenerDataSource
	 *
	 * @return always returns "ListenerDataSource"
	 */
	public String getID() {
		// The id and name are the same fixed string for every instance, so they cannot tell two
		// listener sources apart.
		return "ListenerDataSource";
	}

	/**
	 * Returns approximate size of this data source.
	 *
	 * @return 0 - size unknown
	 */
	public long getSize() {
		// This source reads nothing itself, so the navigation methods below return null or do
		// nothing.
		return 0;
	}

	/**
	 * Gets the name of the Listener data source.
	 *
	 * @return always returns "ListenerDataSource"
	 */
	public String getName() {
		return "ListenerDataSource";
	}


	/**
	 * Returns the next result of the data source.
	 *
	 * @return always null
	 * @throws Exception if needed by subclasses
	 */
	public LogDataSourceResult nextLogResult() throws Exception {
		return null;
	}

	/**
	 * Returns the previous result of the data source.
	 *
	 * @return always null
	 * @throws Exception if needed by subclasses
	 */
	public LogDataSourceResult prevLogResult() throws Exception {
		return null;
	}

	@Override
	public void goToByRef(DataReference ref) throws Exception {
	}

	@Override
	public DataReference getRef() throws Exception {
		return null;
	}

	@Override
	public DataReference getMedianRef(DataReference from, DataReference to) throws Exception {
		return null;
	}

	@Override
	public void dispose() {
	}

	@Override
	public void goStart() throws Exception {
	}

	@Override
	public void goEnd() throws Exception {
	}

	@Override
	public Comparator getDataRefComparator() {
		// Listener references are ordered the same way as file references, using a throwaway
		// FileDataSource to get its comparator.
		FileDataSource fd = new FileDataSource();
		return fd.getDataRefComparator();
	}

	@Override
	public File[] getDataAsFiles() {
		return new File[0];
	}

	@Override
	public DataReferenceBuilder getDataReferenceBuilder() {
		return new ListenerDataReferenceBuilder();
	}

	@Override
	public JobStatus getJobStatus() {
		return null;
	}

	/**
	 * Sets the configuration of the Listener data source
	 *
	 * @param elem       XML element with the configuration
	 * @param lbmRequest LbmRequest with parameters
	 */
	public void setConfiguration(Element elem, LbmRequest lbmRequest) {
		super.setConfiguration(elem, lbmRequest);

		// Missing attributes come back as null, which clears any value set before.
		setListenerAccountInfoId(XMLUtil.getAttribute(elem, LISTENER_ACCOUNT_INFO_ID_ATT, null));
		setSourceKey(XMLUtil.getAttribute(elem, SOURCE_KEY_ATT, null));
		setCollectionSourceId(XMLUtil.getAttribute(elem, COLLECTION_SOURCE_ID_ATT, null));
	}

	/**
	 * Gets the configuration of the Listener data source as an XML element.
	 *
	 * @param doc the parent document
	 */
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);

		// Null attributes are left out, so writing and then reading the configuration gives null
		// for them again.
		if (getListenerAccountInfoId() != null)
			elem.setAttribute(LISTENER_ACCOUNT_INFO_ID_ATT, getListenerAccountInfoId());
		if (getSourceKey() != null)
			elem.setAttribute(SOURCE_KEY_ATT, getSourceKey());
		if (getCollectionSourceId() != null)
			elem.setAttribute(COLLECTION_SOURCE_ID_ATT, getCollectionSourceId());

		return elem;
	}

	/**
	 * @return the listenerAccountInfoId
	 */
	public String getListenerAccountInfoId() {
		return listenerAccountInfoId;
	}

	/**
	 * @param listenerAccountInfoId the listenerAccountInfoId to set
	 */
	public void setListenerAccountInfoId(String listenerAccountInfoId) {
		this.listenerAccountInfoId = listenerAccountInfoId;
	}

	/**
	 * @return the sourceKey
	 */
	public String getSourceKey() {
		return sourceKey;
	}

	/**
	 * @param sourceKey the sourceKey to set
	 */
	public void setSourceKey(String sourceKey) {
		this.sourceKey = sourceKey;
	}

	/**
	 * @return the collectionSourceId
	 */
	public String getCollectionSourceId() {
		return collectionSourceId;
	}

	/**
	 * @param collectionSourceId the collectionSourceId to set
	 */
	public void setCollectionSourceId(String collectionSourceId) {
		this.collectionSourceId = collectionSourceId;
	}

	@Override
	public void getLogInfoCache(LogManagerInfoCache logInfo, StringBuffer buffer) {
		// Without an account id the log is marked unsupported and nothing is added to the buffer.
		if (listenerAccountInfoId == null) {
			logInfo.setSupported(false);
		} else {
			LogListenerDataSourceInfoCache listenerInfo = new LogListenerDataSourceInfoCache();

			buffer.append("ds:").append(getInstanceKey()).append(";");

			listenerInfo.setListenerAccountInfoId(getListenerAccountInfoId());
			listenerInfo.setCollectionSourceId(getCollectionSourceId());
			listenerInfo.setSourceKey(getSourceKey());

			listenerInfo.setDataFilterQuery(getDataFilterQuery());

			listenerInfo.setDataDateFilter(getDataDateFilter());

			logInfo.setDataSourceInfo(listenerInfo);
		}
	}

	@Override
	public LinearDataSource cloneFromInfoCache(LogManagerInfoCache infoCache) {
		// Assumes the superclass returns a ListenerDataSource and that any data source info in the
		// cache is a LogListenerDataSourceInfoCache; otherwise the cast throws.
		ListenerDataSource result = (ListenerDataSource) super.cloneFromInfoCache(infoCache);

		if (infoCache != null) {
			if (infoCache.getDataSourceInfo() != null) {
				LogListenerDataSourceInfoCache listenerInfo = (LogListenerDataSourceInfoCache) infoCache.getDataSourceInfo();

				result.setCollectionSourceId(listenerInfo.getCollectionSourceId());
				result.setListenerAccountInfoId(listenerInfo.getListenerAccountInfoId());
				result.setSourceKey(listenerInfo.getSourceKey());

				result.setDataFilterQuery(listenerInfo.getDataFilterQuery());
				result.setDataDateFilter(listenerInfo.getDataDateFilter());
			}
		}

		return result;
	}
}
