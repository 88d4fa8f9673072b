/*
 * Runs searches against a remote index by sending each request as a named command through
 * HttpComManager, tagged with the remote log id, and deserializing the single reply object after a
 * leading int. search sends the query itself as the serialized argument, while stop and isIndexed
 * carry no query data. Every public method catches its own errors, logs them and returns a neutral
 * value (null, false or nothing), so no network failure reaches the caller.
 */
package zalmerio.eye.remote;

import java.io.ObjectInputStream;
import java.io.Serializable;

import org.apache.log4j.Logger;

import zalmerio.eye.data.index.IndexedObject;
import zalmerio.eye.data.index.SearchQuery;
import zalmerio.eye.data.index.SearchResults;
import zalmerio.eye.data.index.adapters.defaultadapter.DefaultSearcher;
import zalmerio.eye.remote.com.HttpComManager;

public class ProxyRemoteSearcher extends DefaultSearcher {
	/**
	 * Logger named after the runtime class, so subclasses log under their own name.
	 */
	protected Logger log = Logger.getLogger(getClass());
	protected HttpComManager comMgr;

	protected String remoteLogId = "";

	public ProxyRemoteSearcher(HttpComManager _com, String _remoteLogId) {
		comMgr = _com;
		remoteLogId = _remoteLogId;
	}

	protected ObjectInputStream getObjStreamForParams(String command, String data) throws Exception {
		return getObjStreamForParams(command, data, null);
	}

	protected ObjectInputStream getObjStreamForParams(String command, String data, Serializable dataObj) throws Exception {
		return comMgr.getObjStreamForParams(command, data, dataObj, getRemoteLogId());
	}

	protected boolean executeCommandForParams(String command, String data) throws Exception {
		return executeCommandForParams(command, data, null);
	}

	protected boolean executeCommandForParams(String command, String data, Serializable dataObj) throws Exception {
		return comMgr.executeCommandForParams(command, data, dataObj, getRemoteLogId());
	}

	@Override
	public SearchResults search(SearchQuery query) {
		ObjectInputStream objIn = null;
		try {
			// A null return means the request or the read failed, and the error is logged together
			// with the query's text form.
			objIn = getObjStreamForParams("search", "", query);
			// first read sucess
			objIn.readInt();
			return (SearchResults) objIn.readObject();
		} catch (Exception e) {
			log.error("Failed to get remote search " + query, e);
			return null;
		} finally {
			if (objIn != null) {
				try {
					objIn.close();
				} catch (Exception e) {
				}
			}
		}
	}

	@Override
	public void cancel() {
		// stop() terminates the server-side search
	}

	public void stop() {
		ObjectInputStream objIn = null;
		try {
			// Only the leading int is read because no reply object is expected; a failure is
			// logged rather than thrown.
			objIn = getObjStreamForParams("stopSearch", "", "");
			// first read sucess
			objIn.readInt();
		} catch (Exception e) {
			log.error("Failed to stop search", e);
			return;
		} finally {
			if (objIn != null) {
				try {
					objIn.close();
				} catch (Exception e) {
				}
			}
		}
	}

	@Override
	public boolean isIndexed(IndexedObject indexedObject) {
		ObjectInputStream objIn = null;
		try {
			objIn = getObjStreamForParams("isIndexed", "");
			// first read sucess
			objIn.readInt();
			Boolean indexed = (Boolean) objIn.readObject();
			// A null reply counts as not indexed.
			return indexed == null ? false : indexed.booleanValue();
		} catch (Exception e) {
			log.error("Failed to get remote isIndexed " + getRemoteLogId(), e);
			return false;
		} finally {
			if (objIn != null) {
				try {
					objIn.close();
				} catch (Exception e) {
				}
			}
		}
	}

	public String getRemoteLogId() {
		return remoteLogId;
	}

	public void setRemoteLogId(String remoteLogId) {
		this.remoteLogId = remoteLogId;
	}

}
