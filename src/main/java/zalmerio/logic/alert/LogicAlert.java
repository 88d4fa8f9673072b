/*
 * Base for alerts. It holds an id, type, timestamp and four descriptive fields, and converts those
 * fields to and from "key=value;key=value" text. getDataAsProperties builds the Properties used to
 * fill templates: all loaded templates, the formatted creation date, the raw timestamp and the
 * host name. Subclasses can extend addData and initDataFromProperties with more fields. They can
 * also use setErrorInfoProp and setErrorPropTag to expand error info and tag placeholders.
 */
package zalmerio.logic.alert;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

import zalmerio.config.Configuration;
import zalmerio.logic.brain.BrainSessionDataRepository;

public abstract class LogicAlert {
	
	public static final String EVENT_TYPE_DATA = "eventType";
	public static final String ENTITY_TYPE_DATA = "entityType";
	public static final String ENTITY_PARADIGM_ID_DATA = "entityParadigmId";
	public static final String EVENT_DATA = "eventData";

	
	protected String id;
	protected String type;
	protected long timestamp;
	
	protected String entityParadigmId;
	
	protected String entityType;
	protected String eventType;
	protected String alertData;
	
	protected BrainSessionDataRepository brainDataSesRep;
	
	public LogicAlert(BrainSessionDataRepository _rep) {
		brainDataSesRep = _rep;
	}

	public LogicAlert() {
	}
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		// With no explicit type, the runtime class name is used.
		return type == null? getClass().getName() : type;
	}

	public void setType(String type) {
		this.type = type;
	}
	
	public String getShowType() {
		return getType();
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	
	// Data methods
	
	public String getDataAsString() {
		// addData fills the fields, then parsePropertiesToString joins them, for example
		// "eventType=Time;entityType=Edge".
		Properties prop = new Properties();
		addData(prop);
		return parsePropertiesToString(prop);
	}

	public Properties getDataAsProperties() {
		Properties prop =new Properties();
		// Copying the templates lets formatMessage expand "[name]" placeholders into template
		// text.
		prop.putAll(AlertsTemplatesMgr.getInstance().getProp());
		prop.setProperty(AlertFormatter.ALERT_CREATED,new SimpleDateFormat(AlertFormatter.dateFormat).format(new Date(this.getTimestamp())));
		prop.setProperty(AlertFormatter.ALERT_CREATED_TIMESTAMP,String.valueOf(this.getTimestamp()));
		
		// Falls back to "N/A" when the machine name is unknown.
		String host = Configuration.getMachineName() == null ? "N/A": Configuration.getMachineName();
		prop.setProperty(AlertFormatter.HOST,host);
		
		return prop;
	}	
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected String parsePropertiesToString(Properties prop) {
		StringBuffer result = new StringBuffer();
		
		Iterator iter = prop.keySet().iterator();
		while (iter.hasNext()) {
			String key = (String)iter.next();
			
			if (result.length() >0) {
				result.append(getDataSeparator());
			}
			
			result.append(key);
			result.append("=");
			result.append(prop.getProperty(key));
		}
		return result.toString();
	}
	
	protected void addData(Properties prop, String key, String value) {
		// Null keys and values are skipped, so unset fields are absent from the text and decode to
		// "".
		if (key == null || value == null)
			return;
		
		prop.setProperty(key, value);		
	}
	
	public void initDataFromString(String data){
		Properties prop = parseStringToProperties(data);
		initDataFromProperties(prop);
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected Properties parseStringToProperties(String data) {
		Properties prop = new Properties();
		// StringTokenizer treats each separator character as a delimiter and skips empty tokens.
		StringTokenizer tokens = new StringTokenizer(data,getDataSeparator());
		
		while (tokens.hasMoreTokens()) {
			parseSingleStringProperty(prop,tokens.nextToken());
		}
		return prop;
	}

	private void parseSingleStringProperty(Properties prop, String str) {
		int index = str.indexOf("=");
		// A key must be non-empty, so "=x" and tokens without "=" are dropped. Splitting is at the
		// first "=", so "a=b=c" gives key "a" and value "b=c".
		if (index >0) {
			String key = str.substring(0,index);
			String value =str.substring(index+1, str.length());
			prop.setProperty(key, value);
		}
	}

	protected String getDataProperty(Properties prop, String key , String defaultValue) {
		String result = prop.getProperty(key);
		if (result == null)
			return defaultValue;
		
		return result;
	}

	protected void addData(Properties prop) {
		addData(prop,EVENT_TYPE_DATA,getEventType());
		addData(prop,ENTITY_TYPE_DATA,getEntityType());
		addData(prop,ENTITY_PARADIGM_ID_DATA,getEntityParadigmId());
		addData(prop,EVENT_DATA,getAlertData());
	}
	
	protected void initDataFromProperties(Properties prop){
		// Missing keys default to "" rather than null.
		setEventType(getDataProperty(prop,EVENT_TYPE_DATA,""));
		setEntityType(getDataProperty(prop,ENTITY_TYPE_DATA,""));
		setEntityParadigmId(getDataProperty(prop,ENTITY_PARADIGM_ID_DATA,""));
		setAlertData(getDataProperty(prop,EVENT_DATA,""));
	}
	
	/**
	 * Used for both encoding and decoding, so an override changes both sides together.
	 */
	protected String getDataSeparator(){
		return ";";
	}

	public String getEntityParadigmId() {
		return entityParadigmId;
	}


	public void setEntityParadigmId(String entityParadigmId) {
		this.entityParadigmId = entityParadigmId;
	}


	public String getEntityType() {
		return entityType;
	}


	public void setEntityType(String entityType) {
		this.entityType = entityType;
	}


	public String getEventType() {
		return eventType;
	}


	public void setEventType(String eventType) {
		this.eventType = eventType;
	}
	
	@Override
	public String toString() {
		return this.getDataAsString(); 
	}

	public BrainSessionDataRepository getBrainDataSesRep() {
		return brainDataSesRep;
	}
	public void setBrainDataSesRep(
			BrainSessionDataRepository brainDataSesRep) {
		this.brainDataSesRep = brainDataSesRep;
	}

	public String getAlertData() {
		return alertData;
	}

	public void setAlertData(String alertData) {
		this.alertData = alertData;
	}
	
	@SuppressWarnings("unchecked")
	protected void setErrorInfoProp(Properties prop){
		String errorMsgStr = this.getAlertData();
		
		if (errorMsgStr == null || errorMsgStr.length() == 0) {
			return;
		}
		
		String [] propArr = errorMsgStr.split("@");
		for (int i=0; propArr != null && i < propArr.length ; i++) {
			String keyValueStr = propArr[i];
			if (keyValueStr!= null) {
				String [] keyValueArr = keyValueStr.split("#");
				prop.put(keyValueArr[0]==null?"N/A":keyValueArr[0], keyValueArr.length < 2 || keyValueArr[1]==null?"N/A":keyValueArr[1]);
			}
			
		}
	}

	@SuppressWarnings("unchecked")
	protected void setErrorPropTag(Properties prop,String type)
	{
		if (prop==null)
			return;

		// The groups live in the manager's static map, so they reflect every load done so far by
		// any instance.
		HashSet errorTagsNames = (HashSet) AlertsTemplatesMgr.getInstance().getErrorTagsFilesNames().get(type);
		if (errorTagsNames==null || errorTagsNames.isEmpty())
			return;
		
		String tagFullName = "";
		String tagName = "";
		Iterator iter  = errorTagsNames.iterator();
		while (iter.hasNext()) {
			tagFullName = (String)iter.next();
			if (tagFullName!= null && tagFullName.length() > 0) {				
				tagName = tagFullName.replaceAll("_"+type, "");
				prop.setProperty("["+tagName+"]","["+tagFullName+"]");
			}
		}

	}
}
