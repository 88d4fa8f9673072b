/*
 * Holds the descriptive data of a queued job: key, type and name, display fields, the executer
 * class name, and a map of extra values. Values stored as not serializable are wrapped in a holder
 * whose field is transient. They survive in memory but come back as null after the map is
 * serialized and read again. getExtraData unwraps these holders transparently. toString always
 * writes key, name and type, and adds the object fields only when an object id is present.
 */
package zalmerio.eye.jobs.core;

import java.io.Serializable;
import java.util.HashMap;

import lombok.NonNull;

import zalmerio.middleware.bl.commons.core.ExecutionType;

public class ZalmeRioQueueJobDetails implements Serializable {

	private static final long serialVersionUID = -7408663903357749863L;
	
	public static final String KEY_ATT="key";
	public static final String NAME_ATT="name";
	public static final String TYPE_ATT="type";
	public static final String OBJECT_ID_ATT="objectId";
	public static final String OBJECT_TYPE_ATT="objectType";
	public static final String LOG_ID_ATT="logId";
	public static final String HOST_ATT="host";
	public static final String APPS_ATT="apps";
	public static final String MNG_GROUPS_ATT="mngGroups";
	
	//-----------------------------------------------------------------------------------------------------------
	//used for displaying
	protected String objectId = null;
	protected String objectType = null;
	protected String host = null;
	protected String logId = null;
	protected String applications = null;
	//-----------------------------------------------------------------------------------------------------------
	
	protected HashMap<String,Object> extraDetails = new HashMap();
	
	protected String executerClass = null;
	/**
	 * Defaults to UNKNOWN. setExecutionType rejects null by throwing NullPointerException.
	 */
	@NonNull protected ExecutionType executionType = ExecutionType.UNKNOWN;
	
	
	protected String jobName = null; 
	protected String shortJobName = null; 
	protected String groupJobId = null; 
	protected String jobKey = null;
	protected String jobType = null;
	protected String jobMngGroups = null;
	
	public ZalmeRioQueueJobDetails(){
		
	}
	
	public ZalmeRioQueueJobDetails(String jobKey,String jobType,String jobName){
		this.jobKey = jobKey;
		this.jobType = jobType;
		this.jobName = jobName;
	}


	/**
	 * A missing key returns null. So does a wrapped value once the details have been deserialized,
	 * because the wrapper's field is transient.
	 */
	public Object getExtraData(String key){
		Object obj  = extraDetails.get(key);
		if(obj instanceof NotSerializableWrapper){
			return ((NotSerializableWrapper)obj).getObj();
		}
		return obj; 
	}

	public void setExtraData(String key,Object value){
		setExtraData(key, value, true);
	}
	
	/**
	 * Passing false stores the value inside a NotSerializableWrapper, so serializing the map skips
	 * that value instead of failing on it.
	 */
	public void setExtraData(String key,Object value,boolean serializable){
		
		if(serializable){
			extraDetails.put(key, value);
		}else{
			NotSerializableWrapper wrapper = new NotSerializableWrapper(value);
			extraDetails.put(key, wrapper);
		}
		
	}
	
	protected void  updateBasicString(StringBuffer buffer){
		// A comma is added only when the buffer already holds text. From toString the buffer is
		// fresh, giving output such as "key=k1,name=n1,type=monitor".
		if(buffer.length() > 0 ) buffer.append(",");
		
		buffer.append(KEY_ATT).append("=").append(getJobKey() == null ? "" : getJobKey());
		buffer.append(",").append(NAME_ATT).append("=").append(getJobName() == null ? "" : getJobName());
		buffer.append(",").append(TYPE_ATT).append("=").append(getJobType() == null ? "" : getJobType());
	}
	
	protected void updateObjectString(StringBuffer buffer){
		
		if(buffer.length() > 0 ) buffer.append(",");
		
		buffer.append(OBJECT_ID_ATT).append("=").append(getObjectId() == null ? "" : getObjectId());
		buffer.append(",").append(OBJECT_TYPE_ATT).append("=").append(getObjectType() == null ? "" : getObjectType());
		buffer.append(",").append(LOG_ID_ATT).append("=").append(getLogId() == null ? "" : getLogId());
		buffer.append(",").append(HOST_ATT).append("=").append(getHost() == null ? "" : getHost());
		buffer.append(",").append(APPS_ATT).append("=").append(getApplications() == null ? "" : getApplications());
		buffer.append(",").append(MNG_GROUPS_ATT).append("=").append(getJobMngGroups() == null ? "" : getJobMngGroups());
	}

	
	
	@Override
	public String toString(){
		StringBuffer buffer = new StringBuffer();
		
		updateBasicString(buffer);
		
		// Object fields appear only for a non-empty objectId. If objectId is "", a set host or
		// logId is still left out.
		if(objectId != null && objectId.length() > 0 ){
			updateObjectString(buffer);
		}
		
		
		return buffer.toString();
	}
	
	public String getObjectId() {
		return objectId;
	}

	public String getObjectType() {
		return objectType;
	}

	public String getHost() {
		return host;
	}

	public String getLogId() {
		return logId;
	}

	public String getApplications() {
		return applications;
	}

	public HashMap<String, Object> getExtraDetails() {
		return extraDetails;
	}

	public String getExecuterClass() {
		return executerClass;
	}

	@NonNull
	public ExecutionType getExecutionType() {
		return executionType;
	}

	public String getJobName() {
		return jobName;
	}



	public String getShortJobName() {
		return shortJobName;
	}

	public String getGroupJobId() {
		return groupJobId;
	}

	public String getJobKey() {
		return jobKey;
	}

	public String getJobType() {
		return jobType;
	}

	
	public String getJobMngGroups() {
		return jobMngGroups;
	}

	
	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setLogId(String logId) {
		this.logId = logId;
	}

	public void setApplications(String applications) {
		this.applications = applications;
	}

	public void setExtraDetails(HashMap<String, Object> extraDetails) {
		this.extraDetails = extraDetails;
	}

	public void setExecuterClass(String executerClass) {
		this.executerClass = executerClass;
	}

	public void setExecutionType(@NonNull ExecutionType executionType) {
		// Repeats the Lombok null check by hand, so null is rejected with this message.
		if (executionType == null) {
			throw new NullPointerException("executionType is marked non-null but is null");
		}
		this.executionType = executionType;
	}

	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	public void setShortJobName(String shortJobName) {
		this.shortJobName = shortJobName;
	}

	public void setGroupJobId(String groupJobId) {
		this.groupJobId = groupJobId;
	}

	public void setJobKey(String jobKey) {
		this.jobKey = jobKey;
	}

	public void setJobType(String jobType) {
		this.jobType = jobType;
	}

	public void setJobMngGroups(String jobMngGroups) {
		this.jobMngGroups = jobMngGroups;
	}

	/**
	 * The transient field is skipped during serialization, so after the map is read back the
	 * wrapper holds null.
	 */
	static class NotSerializableWrapper implements Serializable {
		private transient Object obj;
		
		public NotSerializableWrapper(Object obj) {
			super();
			this.obj = obj;
		}
		
		public Object getObj() {
			return obj;
		}
		public void setObj(Object obj) {
			this.obj = obj;
		}
		
	}
	
}
