/*
 * Persists a small per-object record of computation timestamps and delays as computationInfo.xml
 * inside the base directory that ComputationExecutionManager resolves for the object.
 * loadComputationInfo finds that directory, creates an instance and fills it through
 * setConfiguration from a ComputationInfo element. save builds the same element through
 * getConfiguration and writes it back. The five long values that round-trip default to -1, both as
 * field initializers and as the fallback for a missing attribute, so a fresh object and one loaded
 * from an empty element look alike.
 */
package zalmerio.eye.computation;

import java.io.File;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.eye.util.XMLUtil;

public class ComputationInfo {

	public static final String COMPUTATION_INFO_FILE_NAME = "computationInfo.xml";
	public static final String COMPUTATION_INFO_TAG = "ComputationInfo";
	public static final String LBM_ID_ATT = "lbmId";
	public static final String LAST_EVENT_ATT = "lastEvent";
	public static final String LAST_EVENT_REF_KEY_ATT = "lastEventRefKey";
	public static final String MAX_EVENT_DELAY_ATT = "maxEventDelay";
	public static final String MAX_EVENT_DELAY_UPDATE_INTERVAL_ATT = "maxEventDelayUpdateInterval";
	public static final String LAST_CLEAN_EXECUTION_ATT = "lastCleanExecution";
	public static final String LAST_DIRTY_EXECUTION_ATT = "lastDirtyExecution";
	
	protected String objectType;
	protected String objectId;
	protected String group;
	/**
	 * -1 marks a value that was never recorded; setConfiguration restores -1 for any attribute
	 * absent from the XML.
	 */
	protected long lastEvent = -1;
	/**
	 * Neither setConfiguration nor getConfiguration reads or writes this field, so it does not
	 * survive a save and load.
	 */
	protected String lastEventRefKey = null;
	protected long maxEventDelay = -1;
	protected long maxEventDelayUpdateInterval = -1;
	protected long lastCleanExecution = -1;
	protected long lastDirtyExecution = -1;
	
	protected static final Logger log = Logger.getLogger(ComputationInfo.class);
	
	public ComputationInfo(){}
	
	public ComputationInfo(String objectType , String objectId){
		this.objectType = objectType;
		this.objectId = objectId;
	}
	
	public ComputationInfo(String objectType , String objectId , String group){
		this.objectType = objectType;
		this.objectId = objectId;
		this.group = group;
	}
	
	/**
	 * Assigns all five persisted longs, so a missing attribute resets its field to -1 rather than
	 * keeping the current value; objectType and objectId are left untouched.
	 */
	public void setConfiguration(Element elem){
		setLastEvent(XMLUtil.getAttribute(elem, LAST_EVENT_ATT,-1L));
		setMaxEventDelay(XMLUtil.getAttribute(elem, MAX_EVENT_DELAY_ATT,-1L));
		setMaxEventDelayUpdateInterval(XMLUtil.getAttribute(elem, MAX_EVENT_DELAY_UPDATE_INTERVAL_ATT,-1L));
		setLastCleanExecution(XMLUtil.getAttribute(elem, LAST_CLEAN_EXECUTION_ATT,-1L));
		setLastDirtyExecution(XMLUtil.getAttribute(elem, LAST_DIRTY_EXECUTION_ATT,-1L));
	}
	
	/**
	 * Builds a detached element owned by doc; the caller must append it, as save does, for it to
	 * be written.
	 */
	public Element getConfiguration(Document doc){
		Element elem = doc.createElement(COMPUTATION_INFO_TAG);
		elem.setAttribute(LAST_EVENT_ATT, String.valueOf(lastEvent));
		elem.setAttribute(MAX_EVENT_DELAY_ATT , String.valueOf(maxEventDelay));
		elem.setAttribute(MAX_EVENT_DELAY_UPDATE_INTERVAL_ATT , String.valueOf(maxEventDelayUpdateInterval));
		elem.setAttribute(LAST_CLEAN_EXECUTION_ATT , String.valueOf(lastCleanExecution));
		elem.setAttribute(LAST_DIRTY_EXECUTION_ATT , String.valueOf(lastDirtyExecution));
		return elem;
	}
	
	/**
	 * Wraps the type and id in a ComputationExecutionQuery and delegates, so both overloads share
	 * one lookup path.
	 */
	public static ComputationInfo loadComputationInfo(String objectType , String objectId){
		ComputationExecutionQuery compExecQuery= new ComputationExecutionQuery(1,
				objectType,objectId,null);
		return loadComputationInfo(compExecQuery);
	}
	
	/**
	 * Three outcomes: null when the base directory does not exist, null when the file exists but
	 * cannot be parsed (the error is logged), and otherwise an instance whose timestamps are -1
	 * unless the file supplied them.
	 */
	public static ComputationInfo loadComputationInfo(ComputationExecutionQuery compExecQuery){
		ComputationExecutionManager compExecMgr = ComputationExecutionManager.getInstance();
		File dir = compExecMgr.getBaseDir(compExecQuery);
		if(!dir.exists()){
			return null;
		}
		
		ComputationInfo info = new ComputationInfo(compExecQuery.getObjectType(), compExecQuery.getObjectId());
		File file = new File(dir,COMPUTATION_INFO_FILE_NAME);
		if(file.exists()){
			try{
				Document doc = XMLUtil.parseXML(file.getAbsolutePath());
				// Only the first ComputationInfo element is read; any later ones are ignored.
				NodeList nl = doc.getElementsByTagName(COMPUTATION_INFO_TAG);
				if(nl != null && nl.getLength() > 0){
					Element elem = (Element)nl.item(0);
					if(elem != null){
						info.setConfiguration(elem);
					}
				}
			}
			catch(Exception e){
				log.error("Failed to load computation info from file " +file.getAbsolutePath(),e);
				return null;
			}
		}
		
		return info;
	}
	
	/**
	 * Creates the directory tree on first save; failures in mkdirs or in writing are logged and
	 * swallowed, so the caller gets no signal that nothing was written.
	 */
	public void save(){
		ComputationExecutionManager compExecMgr = ComputationExecutionManager.getInstance();
		File dir = compExecMgr.getBaseDir(1, objectId);
		// The exists check comes first so mkdirs is attempted, and can fail the save, only when
		// the directory is missing.
		if(!dir.exists() && !dir.mkdirs()){
			log.error("Failed to save computation info for log " + objectId);
			return;
		}
		
		try{
			File file = new File(dir,COMPUTATION_INFO_FILE_NAME);
			Document doc = XMLUtil.buildXml();
			Element elem = getConfiguration(doc);
			doc.appendChild(elem);
			XMLUtil.saveXml(doc, file);
		}
		catch(Exception e){
			log.error("Failed to save computation info for log " + objectId,e);
		}
	}

	public String getObjectType() {
		return objectType;
	}

	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public long getLastEvent() {
		return lastEvent;
	}

	public void setLastEvent(long lastEvent) {
		this.lastEvent = lastEvent;
	}

	public long getMaxEventDelay() {
		return maxEventDelay;
	}

	public void setMaxEventDelay(long maxEventDelay) {
		this.maxEventDelay = maxEventDelay;
	}

	public long getMaxEventDelayUpdateInterval() {
		return maxEventDelayUpdateInterval;
	}

	public void setMaxEventDelayUpdateInterval(long maxEventDelayUpdateInterval) {
		this.maxEventDelayUpdateInterval = maxEventDelayUpdateInterval;
	}

	public long getLastCleanExecution() {
		return lastCleanExecution;
	}

	public void setLastCleanExecution(long lastCleanExecution) {
		this.lastCleanExecution = lastCleanExecution;
	}

	public long getLastDirtyExecution() {
		return lastDirtyExecution;
	}

	public void setLastDirtyExecution(long lastDirtyExecution) {
		this.lastDirtyExecution = lastDirtyExecution;
	}
}
