/*
 * Describes one log and renders it as an XML element or a one-line text summary. getAsXml always
 * writes the id and name when they are non-null and always writes the exists flag. Unknown update
 * times are marked with EMPTY_VALUE (-1), and a zero size is skipped. ZalmerioLogResultData stores
 * these objects keyed by getLogId.
 */
package zalmerio.support.basic;

import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.support.SupportHelper;
import zalmerio.support.SupportInfo;

/**
 * One log's details written as an ZalmerioLog element; file, size, update and count attributes
 * appear only when the inherited exists flag is set.
 */
public class ZalmerioLogInfo extends SupportInfo{

	public final static String ZALMERIO_LOG_TAG = "ZalmerioLog";
	public final static String LOG_ID_ATT = "logId";
	public final static String LOG_NAME_ATT = "logName";
	public final static String FILE_NAME_ATT = "fileName";
	public static final String SIZE_ATT = "size";
	public static final String LAST_UPDATED_ATT = "lastUpdated";
	public final static String NUM_OF_FILES_ATT = "numOfFiles";
	public final static String FORMATED_SIZE_ATT = "formatedSize";
	
	/**
	 * -1 marks an unknown lastUpdated. A default-constructed instance holds 0, not -1, so its
	 * update time is formatted as a date rather than shown as "N/A".
	 */
	protected final static int EMPTY_VALUE = -1;
	private static final long serialVersionUID = -14223504591680817L;
	
	protected String logId;
	protected String logName;
	protected String fileName;
	protected long size;
	protected long lastUpdated;
	protected long parentName;
	protected int numOfLogFiles;
	
	
	public ZalmerioLogInfo(){
		
	}
	
	/**
	 * Sets the inherited exists flag, which decides whether the file-related attributes are
	 * written at all.
	 */
	public ZalmerioLogInfo(String logId, String logName, String fileName, long size, long lastUpdated, boolean exists, int numOfLogFiles){
		this.logId = logId;
		this.logName = logName;
		this.fileName = fileName;
		this.size = size;
		this.lastUpdated = lastUpdated;
		this.exists = exists;
		this.numOfLogFiles = numOfLogFiles;
	}
	
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public long getLastUpdated() {
		return lastUpdated;
	}
	public void setLastUpdated(long lastUpdated) {
		this.lastUpdated = lastUpdated;
	}
	public String getLogId() {
		return logId;
	}
	public void setLogId(String logId) {
		this.logId = logId;
	}
	public String getLogName() {
		return logName;
	}
	public void setLogName(String logName) {
		this.logName = logName;
	}
	public long getSize() {
		return size;
	}
	public void setSize(long size) {
		this.size = size;
	}
	
	public Element getAsXml(Document doc) {
		
		Element elem = doc.createElement(ZALMERIO_LOG_TAG);
		// A null id or name leaves that attribute off instead of writing an empty value.
		if(logId != null){
			elem.setAttribute(LOG_ID_ATT,logId);
		}
		if(logName != null){
			elem.setAttribute(LOG_NAME_ATT,logName);
		}
		if(exists){
			if(fileName != null){
				elem.setAttribute(FILE_NAME_ATT, fileName);
			}
			// A size of 0 omits both the raw byte count and the text from
			// SupportHelper.convertSize.
			if(size != 0){
				elem.setAttribute(SIZE_ATT, String.valueOf(size));
				elem.setAttribute(FORMATED_SIZE_ATT, SupportHelper.convertSize(size));
			}
			
			// For example, lastUpdated -1 gives lastUpdated="N/A". Any other value writes the raw
			// milliseconds, the literal pattern string, and the date formatted by the inherited
			// dateFormat.
			if(lastUpdated != EMPTY_VALUE){
				elem.setAttribute(LAST_UPDATED_ATT, String.valueOf(lastUpdated));
				elem.setAttribute("dateFormat", "MM/dd/yyyy HH:mm:ss");
				elem.setAttribute("formatedDate", dateFormat.format(new Date(lastUpdated)));
			}else{
				elem.setAttribute(LAST_UPDATED_ATT, "N/A");
			}
			
			// Written whenever the log exists, including when the count is 0.
			elem.setAttribute(NUM_OF_FILES_ATT, String.valueOf(numOfLogFiles));
		}
		
		// Written in every case, as "true" or "false", so readers can tell a missing log from one
		// with no details.
		elem.setAttribute("exists", String.valueOf(exists));
		
		return elem;
	}
	
	@Override
	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append("logId: "+logId);
		if(exists){
			sb.append(", fileName: "+((fileName == null)?"N/A":fileName));	
			// No sentinel check is made here, so lastUpdated -1 is formatted as the date one
			// millisecond before the epoch.
			String date = dateFormat.format(new Date(lastUpdated));
			sb.append(", size: "+size+", last updated: "+date);
		}else{
			sb.append(" DOES NOT EXIST");
		}
		return sb.toString();
	}

	public String getTagName() {
		return ZALMERIO_LOG_TAG;
	}

	public int getNumOfLogFiles() {
		return numOfLogFiles;
	}

	public void setNumOfLogFiles(int numOfLogFiles) {
		this.numOfLogFiles = numOfLogFiles;
	}
}
