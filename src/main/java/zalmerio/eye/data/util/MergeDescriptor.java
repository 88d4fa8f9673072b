package zalmerio.eye.data.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 
 * A MergeDescriptor describes how a field of a merged record maps to the fields of the logs
 * supplying information to build the merged records.
 * 
 * Each log id is mapped to a single descriptor holding the index of the log's field and a
 * visibility flag telling whether the column can be shown to the user.
 * 
 * */
public class MergeDescriptor {
	/**
	 * Maps a log id to its SingleLogDescriptor. There is at most one descriptor per log.
	 */
	public HashMap logIdToSingle = new HashMap();
	
	public static final String MERGE_RECORD_DESCRIPTOR_TAG = "MergeColumnDescriptor";
	public static final String SINGLE_RECORD_DESCRIPTOR_TAG = "SingleDescriptor";
	public static final String SINGLE_RECORD_LOG_ID_ATT= "sourceId";
	public static final String SINGLE_RECORD_LOG_INDEX_ATT = "indexAtSource";		
	
	/**
	 * Maps the index of a log to a field at a merged record, replacing any previous mapping of the log.
	 * @param logId
	 * @param indexAtLog
	 */
	public void setLogMappingToRecord(String logId, int indexAtLog) {
		
		SingleLogDescriptor sing = new SingleLogDescriptor(logId, indexAtLog);
		logIdToSingle.put(logId, sing);
	}
	
	/**
	 * Does nothing for a log that has no mapping yet, so the mapping must be set first.
	 */
	public void setLogColumnVisible(String logId, boolean visible) {
		
		SingleLogDescriptor sing = (SingleLogDescriptor)logIdToSingle.get(logId);
		if(sing != null) {
			sing.setVisible(visible);
		}	
	}
	
	/**
	 * 
	 * @param logId
	 * @return true if the column related to the log is visible
	 */
	public boolean isLogVisible(String logId) {
		
		SingleLogDescriptor sing = (SingleLogDescriptor)logIdToSingle.get(logId);
		if(sing != null) {
			return sing.isVisible();
		}
		// Unmapped logs count as visible.
		return true;
	}
	
	/**
	 * 
	 * @return true if at least one column is visible by the user.
	 */
	public boolean isVisible() {
		// An empty mapping counts as visible. Otherwise at least one descriptor must be visible.
		boolean visible = true;
		
		if(logIdToSingle == null || logIdToSingle.isEmpty()) {
			return  visible;
		}
		
		Iterator it = logIdToSingle.values().iterator();
		boolean foundVisible = false;
		SingleLogDescriptor sing;
		while(it.hasNext()) {
			sing = (SingleLogDescriptor)it.next();
			if(sing.isVisible()) {
				foundVisible = true;
				break;
			}			
		}
		
		if(!foundVisible) {			
			visible = false;
		}
		return visible;
	
	}
	
	/**
	 * 
	 * @param id, the id of the log
	 * @return the index of the log.
	 */
	public int getIndexForLog(String id) {

		SingleLogDescriptor sing = (SingleLogDescriptor)logIdToSingle.get(id);
		
		if(sing == null) {
			return -1;
		}
		return sing.index;
	}
	
	/**
	 *  @return the set of ids of logs involved with the record.
	 */
	public Set getLogIdsAssociatedWithRecord() {		
		// Returns the live key set, so changes to it change the mapping.
		return logIdToSingle.keySet();
	}
	
	/**
	 * This method will set the attributes values for fields of the instance from its configuration stored in an xml document.
	 * @param elem the element that contains the configuration information for this instance  
	 */
	public void setConfiguration(Element elem) {
		// Replaces all current mappings. Duplicate source ids keep the last one read.
		logIdToSingle.clear();		
		// getElementsByTagName searches all descendants, not only direct children.
		NodeList nodeList = elem.getElementsByTagName(SINGLE_RECORD_DESCRIPTOR_TAG);
		int len = nodeList.getLength();
		for(int i = 0; i < len ; i++) {
			 SingleLogDescriptor lgs = new SingleLogDescriptor();
			 lgs.setConfiguration((Element)nodeList.item(i));
			 logIdToSingle.put(lgs.logid, lgs);
		}
	}
	
	/**
	 * Returns the configuration of this instance as an xml element stored in the argument xml document.
	 * @param doc the xml document
	 * @return the element that stores the configuration information of this instance.
	 */
	public Element getConfiguration(Document doc) {
		
		Element e = doc.createElement(MERGE_RECORD_DESCRIPTOR_TAG);		

		Iterator iter = logIdToSingle.values().iterator();
		SingleLogDescriptor temp= null;
		Element elem = null;
		while (iter.hasNext()) {
			temp = (SingleLogDescriptor)iter.next();
			elem = temp.getConfiguration(doc);
			e.appendChild(elem);
		}		
		return e;
	}
	
	
	public class SingleLogDescriptor {
		
		public String logid = "";
		public int index = -1;
		public boolean visible = true; // can column representing the log data be shown to the user ?
		
		public SingleLogDescriptor(String id, int ind) {
			logid = id;
			index = ind;			
		}
		
		public SingleLogDescriptor() {
		
		}
		
		/**
		 * The visible flag is not written, so every descriptor read back starts visible.
		 */
		public Element getConfiguration(Document doc) {
			Element e = doc.createElement(SINGLE_RECORD_DESCRIPTOR_TAG);
			e.setAttribute(SINGLE_RECORD_LOG_ID_ATT, logid );
			e.setAttribute(SINGLE_RECORD_LOG_INDEX_ATT, String.valueOf(index) );
			
			return e;
		}
		
		public void setConfiguration(Element elem) {
			logid = elem.getAttribute(SINGLE_RECORD_LOG_ID_ATT);
			// A missing or non-numeric index throws NumberFormatException and stops
			// setConfiguration.
			index = Integer.parseInt(elem.getAttribute(SINGLE_RECORD_LOG_INDEX_ATT));			
		}
		
		/**
		 * @return Returns the logid.
		 */
		public String getLogid() {
			return logid;
		}
		/**
		 * @param logid The logid to set.
		 */
		public void setLogid(String logid) {
			this.logid = logid;
		}
		/**
		 * @return Returns the index.
		 */
		public int getIndex() {
			return index;
		}
		/**
		 * @param index The index to set.
		 */
		public void setIndex(int index) {
			this.index = index;
		}

		/**
		 * @return Returns the visible.
		 */
		public boolean isVisible() {
			return visible;
		}

		/**
		 * @param visible The visible to set.
		 */
		public void setVisible(boolean visible) {
			this.visible = visible;
		}
		
		
	}
	
}
