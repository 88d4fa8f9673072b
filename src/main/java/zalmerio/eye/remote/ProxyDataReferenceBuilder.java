/*
 * Fetches a data reference and a title from a remote server through an HttpComManager, tagging
 * each request with the remote log id. Each getter sends a named command, skips the leading int in
 * the reply stream and reads one object. Failures are logged and null is returned, and the stream
 * is closed in every case. No enabled check is made here.
 */
package zalmerio.eye.remote;

import java.io.ObjectInputStream;
import java.io.Serializable;

import org.apache.log4j.Logger;

import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataReferenceBuilder;
import zalmerio.eye.remote.com.HttpComManager;

public class ProxyDataReferenceBuilder extends DataReferenceBuilder {
	private static final long serialVersionUID = 7093445361229410324L;

	static Logger log = Logger.getLogger(ProxyDataReferenceBuilder.class);

	protected HttpComManager comMgr;
	protected String remoteLogId = "";

	/**
	 * Keeps the given manager instead of a copy, so session changes made on it by its creator also
	 * apply to this builder.
	 */
	public ProxyDataReferenceBuilder(HttpComManager _com, String _remoteLogId) {
		comMgr = _com;
		this.remoteLogId = _remoteLogId;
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

	/**
	 * Returns null when the request, the read or the cast fails.
	 */
	@Override
	public DataReference getDataReference() {
		DataReference ref = null;
		ObjectInputStream objIn = null;
		try {
			objIn = getObjStreamForParams("getDataReference", "");
			objIn.readInt();
			ref = (DataReference) objIn.readObject();
		} catch (Exception e) {
			log.error("failed to get data reference ", e);
		} finally {
			if (objIn != null) {
				try {
					objIn.close();
				} catch (Exception e) {
				}
			}
		}
		return ref;
	}

	@Override
	public String getTitle() {
		String title = null;
		ObjectInputStream objIn = null;

		try {
			objIn = getObjStreamForParams("getTitle", "");
			objIn.readInt();
			title = (String) objIn.readObject();
		} catch (Exception e) {
			log.error("failed to get title ", e);
		} finally {
			if (objIn != null) {
				try {
					objIn.close();
				} catch (Exception e) {
				}
			}
		}
		return title;
	}

	public static void main(String[] args) {

	}

	public String getRemoteLogId() {
		return remoteLogId;
	}

	/**
	 * Later requests are sent under the new id, since each call reads it through getRemoteLogId.
	 */
	public void setRemoteLogId(String remoteLogId) {
		this.remoteLogId = remoteLogId;
	}

}
