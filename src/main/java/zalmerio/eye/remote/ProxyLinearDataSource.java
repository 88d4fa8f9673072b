/*
 * Presents a data source whose state lives on a remote server by turning each navigation, query
 * and setting call into a named command sent through the shared HttpComManager, tagged with
 * remoteLogId. Queries open an object stream, skip a leading int and deserialize one reply object,
 * while commands with no reply go through executeCommandForParams. Methods declared to throw let
 * network and deserialization errors reach the caller; the others log them and return null, the
 * local view mode or nothing. Size, file list, info, ID and name are answered locally without a
 * remote call.
 */
package zalmerio.eye.remote;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataReferenceBuilder;
import zalmerio.eye.data.source.DataSourceResult;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.remote.com.HttpComManager;

public class ProxyLinearDataSource extends LinearDataSource {
	private static final long serialVersionUID = -2407274302865872270L;

	/**
	 * Transport used by every remote call; it is set once in the constructor and used without a
	 * null check, so it must be non-null before any method runs.
	 */
	protected HttpComManager comMgr;

	/**
	 * Sent with every command so the server can tell which remote log the call applies to;
	 * changing it through setRemoteLogId redirects all later calls.
	 */
	protected String remoteLogId = "";

	protected ProxyDataReferenceBuilder rfdb = null;

	public ProxyLinearDataSource(HttpComManager _com, String _remoteLogId) {
		comMgr = _com;
		remoteLogId = _remoteLogId;
	}

	protected ObjectInputStream getObjStreamForParams(String command, String data) throws Exception {
		return getObjStreamForParams(command, data, null);
	}

	/**
	 * Every query funnels through here, and the remote log id is read at call time rather than
	 * captured at construction.
	 */
	protected ObjectInputStream getObjStreamForParams(String command, String data, Serializable dataObj) throws Exception {
		return comMgr.getObjStreamForParams(command, data, dataObj, getRemoteLogId());
	}

	protected boolean executeCommandForParams(String command, String data) throws Exception {
		return executeCommandForParams(command, data, null);
	}

	/**
	 * Used for calls with no reply payload; each caller in this class ignores the boolean the
	 * manager returns.
	 */
	protected boolean executeCommandForParams(String command, String data, Serializable dataObj) throws Exception {
		return comMgr.executeCommandForParams(command, data, dataObj, getRemoteLogId());
	}

	@Override
	public DataSourceResult next() throws Exception {
		ObjectInputStream objIn = null;
		try {
			// The stream is closed in finally whether or not the reads succeed, and close errors
			// are swallowed so they cannot hide the result or the original exception.
			objIn = getObjStreamForParams("next", "");
			// first read sucess
			objIn.readInt();
			// The int must be consumed before readObject because the reply is read in order; a
			// reply of another type fails here with ClassCastException, which propagates to the
			// caller.
			return (DataSourceResult) objIn.readObject();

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
	public DataSourceResult prev() throws Exception {
		ObjectInputStream objIn = null;
		try {
			objIn = getObjStreamForParams("prev", "");
			// first read sucess
			objIn.readInt();
			return (DataSourceResult) objIn.readObject();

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
	public void goToByRef(DataReference ref) throws Exception {
		// The reference travels as the serialized object with a null text argument, unlike the
		// other commands, which pass an empty string.
		executeCommandForParams("goToByRef", null, ref);

	}

	@Override
	public void dispose() {
		// Failures are logged and dropped, so dispose never throws even when the server cannot be
		// reached.
		try {
			executeCommandForParams("dispose", "");
		} catch (Exception e) {
			log.error("Failed to dispose", e);
		}

	}

	@Override
	public DataReference getRef() throws Exception {
		ObjectInputStream objIn = null;
		try {
			objIn = getObjStreamForParams("getRef", "");
			// first read sucess
			objIn.readInt();
			return (DataReference) objIn.readObject();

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
	public DataReference getMedianRef(DataReference from, DataReference to) throws Exception {
		ObjectInputStream objIn = null;
		try {
			// Both bounds are packed into one list, from first and then to, so the server receives
			// them as a single serialized argument.
			ArrayList list = new ArrayList();
			list.add(from);
			list.add(to);
			objIn = getObjStreamForParams("getMedianRef", "", list);
			// first read sucess
			objIn.readInt();
			return (DataReference) objIn.readObject();

		} catch (Exception e) {
			// Unlike next and prev, any failure is logged and turned into a null reference, so
			// callers must handle null.
			log.error("Failed to get MediaRefOn remote", e);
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
	public void goStart() throws Exception {
		executeCommandForParams("goStart", "");

	}

	@Override
	public void goEnd() throws Exception {
		executeCommandForParams("goEnd", "");

	}

	@Override
	public void update() throws Exception {
		executeCommandForParams("update", "");
	}

	@Override
	public Comparator getDataRefComparator() {
		ObjectInputStream objIn = null;
		try {
			objIn = getObjStreamForParams("getDataRefComparator", "");
			// first read sucess
			objIn.readInt();
			return (Comparator) objIn.readObject();

		} catch (Exception e) {
			log.error("Failed to get data ref comparator", e);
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
	public File[] getDataAsFiles() {
		// No local files back this source, so callers get null rather than an empty array.
		return null;
	}

	@Override
	public DataReferenceBuilder getDataReferenceBuilder() {
		DataReferenceBuilder remoteBuilder = null;
		ObjectInputStream objIn = null;
		try {
			objIn = getObjStreamForParams("getDataReferenceBuilder", "");
			// first read sucess
			objIn.readInt();
			remoteBuilder = (DataReferenceBuilder) objIn.readObject();
		} catch (Exception e) {
			log.error("Failed to get job status", e);
			return null;
		} finally {
			if (objIn != null) {
				try {
					objIn.close();
				} catch (Exception e) {
				}
			}
		}
		// Reached only after a successful read, because the catch path has already returned null.
		return remoteBuilder;
	}

	@Override
	public JobStatus getJobStatus() {

		ObjectInputStream objIn = null;
		try {
			objIn = getObjStreamForParams("getJobStatus", "");
			// first read sucess
			objIn.readInt();
			return (JobStatus) objIn.readObject();
		} catch (Exception e) {
			log.error("Failed to get job status", e);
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
	public String getID() {
		// ID and name are the same fixed string for every proxy, whatever remote log it points to.
		return "ProxyDataSource";

	}

	@Override
	public String getName() {

		return "ProxyDataSource";
	}

	public static void main(String[] args) {

	}

	public String getRemoteLogId() {
		return remoteLogId;
	}

	public void setRemoteLogId(String remoteLogId) {
		this.remoteLogId = remoteLogId;
	}

	@Override
	public long getSize() {
		// Size is not known on this side and is reported as -1.
		return -1;
	}

	@Override
	public void setTotalDataSource(int totalDataSource) {
		try {
			// The count is sent as its decimal text in the data argument, so 3 becomes "3".
			executeCommandForParams("setTotalDataSource", String.valueOf(totalDataSource));
		} catch (Exception e) {
			log.error("Failed to setTotalDataSource", e);
		}

	}

	@Override
	public int getDataViewMode() {
		ObjectInputStream objIn = null;
		try {
			objIn = getObjStreamForParams("getDataViewMode", "");
			// first read sucess
			objIn.readInt();
			Integer mode = (Integer) objIn.readObject();
			// Unboxing a null reply throws NullPointerException, which the catch below turns into
			// the fallback value.
			return mode;
		} catch (Exception e) {
			log.error("Failed to get data view mode", e);
			// Falls back to the inherited local dataViewMode field, which setDataViewMode in this
			// class does not update.
			return dataViewMode;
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
	public void setDataViewMode(int dataViewMode) {
		try {
			executeCommandForParams("setDataViewMode", String.valueOf(dataViewMode));
		} catch (Exception e) {
			log.error("Failed to setDataViewMode", e);
		}

	}

	@Override
	public String getInfo() {
		return null;
	}

}
