/*
 * Holds the descriptive data of a queued job: key, name, type, target object, host, applications,
 * management groups and the executer class name. A string-keyed extra map carries additional
 * values, and values marked non-serializable are wrapped so they stay in memory but drop out when
 * the details are serialized. toString writes key, name and type, and adds the object fields only
 * when an objectId is set.
 */
package zalmerio.eye.jobs.core;

import java.io.Serializable;
import java.util.HashMap;

public class ZalmeRioQueueJobDetails implements Serializable {


	private static final long serialVersionUID = -7408663903357749863L;

	public static final String KEY_ATT="key"; //string
	public static final String NAME_ATT="name"; //string
	public static final String TYPE_ATT="type"; //string
	
	
	public static final String OBJECT_ID_ATT="objectId"; //string
	public static final String OBJECT_TYPE_ATT="objectType"; //string	
	public static final String LOG_ID_ATT="logId"; //string
	public static final String HOST_ATT="host"; //string
	public static final String APPS_ATT="apps"; //string
	public static final String MNG_GROUPS_ATT="mngGroups"; //string
	
	
	
	protected String objectId=null;
	protected String objectType=null;
	
	protected String host=null;
	protected String logId=null;
	protected String applications=null;
	/**
	 * Raw map holding either plain values or NotSerializableWrapper entries; getExtraDetails
	 * returns this same map, so callers see the wrappers and not the wrapped values.
	 */
	protected HashMap extraDetails=new HashMap();
	protected String executerClass=null;
	
	
	protected String jobName=null;
	protected String shortJobName=null;
	protected String groupJobId=null;
	protected String jobKey=null;
	protected String jobType=null;
	protected String jobMngGroups=null;
	
	
	
	
	public ZalmeRioQueueJobDetails() {
		super();
	}
	
	
	public ZalmeRioQueueJobDetails(String jobKey,String jobType,String jobName) {
		this.jobKey=jobKey;
		this.jobType=jobType;
		this.jobName=jobName;
	}
	
	
	public String getObjectId() {
		return objectId;
	}
	
	
	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}
	
	
	public String getObjectType() {
		return objectType;
	}
	
	
	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}
	
	
	
	public String getHost() {
		return host;
	}
	
	
	public void setHost(String host) {
		this.host = host;
	}
	
	
	public String getApplications() {
		return applications;
	}
	
	
	public void setApplications(String applications) {
		this.applications = applications;
	}
	
	
	public HashMap getExtraDetails() {
		return extraDetails;
	}
	
	
	public void setExtraDetails(HashMap extraDetails) {
		this.extraDetails = extraDetails;
	}
	
	public Object getExtraData(String key){
		
		if (extraDetails==null){
			return null;
		}
		
		Object obj=extraDetails.get(key);
		
		// Unwraps transient entries; after deserialization a wrapper's obj is null, so the key
		// still exists but this returns null.
		if (obj instanceof NotSerializableWrapper){
			
			return ((NotSerializableWrapper)obj).getObj();
		}
		
		return obj;
		
	}
	
	
	public void setExtraData(String key,Object value){
		
		// Stores the value unwrapped; if it is not Serializable, serializing these details throws
		// NotSerializableException.
		setExtraData(key, value, true);
		
	}
	
	public void setExtraData(String key,Object value,boolean serializable){
		
		// Recreates the map when setExtraDetails(null) has cleared it.
		if (extraDetails==null){
			extraDetails=new HashMap();
		}
		
		
		if (serializable){
			extraDetails.put(key, value);
		}
		else{
			NotSerializableWrapper wrapper=new NotSerializableWrapper(value);
			extraDetails.put(key, wrapper);
		}
		
		
		
	}
	
	
	public String getExecuterClass() {
		return executerClass;
	}
	
	
	public void setExecuterClass(String executerClass) {
		this.executerClass = executerClass;
	}
	
	
	public String getLogId() {
		return logId;
	}
	
	
	public void setLogId(String logId) {
		this.logId = logId;
	}
	
	
	public String getJobName() {
		return jobName;
	}
	
	
	public void setJobName(String jobName) {
		this.jobName = jobName;
	}
	
	
	public String getShortJobName() {
		return shortJobName;
	}
	
	
	public void setShortJobName(String shortJobName) {
		this.shortJobName = shortJobName;
	}
	
	
	public String getGroupJobId() {
		return groupJobId;
	}
	
	
	public void setGroupJobId(String groupJobId) {
		this.groupJobId = groupJobId;
	}
	
	
	public String getJobKey() {
		return jobKey;
	}
	
	
	public void setJobKey(String jobKey) {
		this.jobKey = jobKey;
	}
	public String getJobType() {
		
		return jobType;
	}
	public void setJobType(String jobType) {
		this.jobType = jobType;
	}
	
	protected void updateBasicString(StringBuffer buffer){
		
		// Prepends a comma only when the buffer already has text, so the fields can follow other
		// content in a shared buffer.
		if (buffer.length()>0){
			buffer.append(",");
		}

		buffer.append(KEY_ATT).append("=").append(getJobKey()==null?"":getJobKey());
		buffer.append(",").append(NAME_ATT).append("=").append(getJobName()==null?"":getJobName());
		buffer.append(",").append(TYPE_ATT).append("=").append(getJobType()==null?"":getJobType());
		
	}
	protected void updateObjectString(StringBuffer buffer){
		
		if (buffer.length()>0){
			buffer.append(",");
		}

		buffer.append(OBJECT_ID_ATT).append("=").append(getObjectId()==null?"":getObjectId());
		buffer.append(",").append(OBJECT_TYPE_ATT).append("=").append(getObjectType()==null?"":getObjectType());
		buffer.append(",").append(LOG_ID_ATT).append("=").append(getLogId()==null?"":getLogId());
		buffer.append(",").append(HOST_ATT).append("=").append(getHost()==null?"":getHost());
		buffer.append(",").append(APPS_ATT).append("=").append(getApplications()==null?"":getApplications());
		buffer.append(",").append(MNG_GROUPS_ATT).append("=").append(getJobMngGroups()==null?"":getJobMngGroups());
	}
	
	
	public String toString(){
		
		StringBuffer buffer=new StringBuffer();
		
		updateBasicString(buffer);
		
		// With objectId null or empty only the basic part is written, e.g.
		// "key=k1,name=n1,type=monitor".
		if (objectId!=null && objectId.length()>0){
			updateObjectString(buffer);
		}
		
		return buffer.toString();
		
	}


	/**
	 * @return the jobMngGroups
	 */
	public String getJobMngGroups() {
		return jobMngGroups;
	}


	/**
	 * @param jobMngGroups the jobMngGroups to set
	 */
	public void setJobMngGroups(String jobMngGroups) {
		this.jobMngGroups = jobMngGroups;
	}
	

	/*
	 * Keeps a non-serializable value in the extra details without making it part of the serialized form
	 */
	
	
	
	class NotSerializableWrapper implements Serializable{
		
		/**
		 * Transient, so the wrapper serializes without its value; as a non-static inner class it
		 * also keeps a reference to its enclosing details object.
		 */
		private transient Object obj;

		public Object getObj() {
			return obj;
		}

		public void setObj(Object obj) {
			this.obj = obj;
		}

		public NotSerializableWrapper(Object obj) {
			this.obj = obj;
		}
		
	}
	
	
}
