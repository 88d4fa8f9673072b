/*
 * Asks a remote server to compute time-frame aggregation results for a given configuration,
 * sending it as a serialized argument through HttpComManager under the remote log id and
 * deserializing one reply after a leading int. Errors are logged together with the configuration
 * and turn into a null result.
 */
package zalmerio.eye.remote;

import java.io.ObjectInputStream;
import java.io.Serializable;

import org.apache.log4j.Logger;

import zalmerio.eye.data.aggregate.TimeFramesAggregatorResults;
import zalmerio.eye.data.aggregate.admin.LogAggregationConf;
import zalmerio.eye.remote.com.HttpComManager;

public class RemoteAggregator {
	protected Logger log = Logger.getLogger(getClass());
	protected HttpComManager comMgr;
	/**
	 * Tags every request; setRemoteLogId affects only calls made after it.
	 */
	protected String remoteLogId = "";
	
	public RemoteAggregator(HttpComManager comMgr, String remoteLogId){
		this.comMgr = comMgr;
		this.remoteLogId = remoteLogId;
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

	public TimeFramesAggregatorResults getAggResults(LogAggregationConf conf) {
		ObjectInputStream objIn = null;
		try {
			objIn = getObjStreamForParams("getAggResults", "", conf);
			// first read sucess
			objIn.readInt();
			// A reply of another type raises ClassCastException, which is caught and becomes null
			// just like a network failure.
			return (TimeFramesAggregatorResults) objIn.readObject();
		} catch (Exception e) {
			log.error("Failed to run remote computation " + conf, e);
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

	/**
	 * The body is empty, so this call does not interrupt a remote computation that is already
	 * running.
	 */
	public void cancel() {
		
	}

	public String getRemoteLogId() {
		return remoteLogId;
	}

	public void setRemoteLogId(String remoteLogId) {
		this.remoteLogId = remoteLogId;
	}
	
}
