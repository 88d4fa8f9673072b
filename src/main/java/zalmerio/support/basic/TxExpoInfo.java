/*
 * Holds one project's statistics and renders them either as attributes of a single TxExpo XML
 * element or as a text line: the project and workspace names, a results-set count, an online flag,
 * and six millisecond timestamps for the first and last created runs and their start and end
 * times. Values come in through the full constructor or the setters and are read back by getAsXml
 * and toString. Both of these format the timestamps with the inherited dateFormat. getAsXml writes
 * "N/A" for any timestamp equal to EMPTY_VALUE, while toString formats every timestamp as it is.
 * TxExpoResultdData stores these objects keyed by projectName.
 */
package zalmerio.support.basic;

import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.support.SupportInfo;

public class TxExpoInfo extends SupportInfo{

	public final static String TXEXPO_TAG = "TxExpo";
	public final static String PROJECT_NAME_ATT = "projectName";
	public final static String WORKSPACE_NAME_ATT = "workspaceName";
	public final static String RESULTS_SETS_ATT = "resultsSetsNum";
	public final static String IS_ONLINE_ATT = "isOnline";
	public static final String FIRST_CREATED_ATT = "firstCreated";
	public static final String LAST_CREATED_ATT = "lastCreated";
	public static final String FIRST_CREATED_STASRT_TIME_ATT = "firstCreatedStartTime";
	public static final String FIRST_CREATED_END_TIME_ATT = "firstCreatedEndTime";
	public final static String LAST_CREATED_STASRT_TIME_ATT = "lastCreatedStartTime";
	public final static String LAST_CREATED_END_TIME_ATT = "lastCreatedEndTime";

	/**
	 * Zero marks a timestamp as unset. getAsXml writes "N/A" for such a field instead of
	 * formatting epoch zero.
	 */
	protected final static int EMPTY_VALUE = 0; 
	private static final long serialVersionUID = -243145585119576990L;
	
	protected String projectName;
	protected String workspaceName;
	protected int numOfLogResultsSets;
	protected boolean isOnline;
	/**
	 * All six timestamps are milliseconds since the epoch, because each is passed to new
	 * Date(long) before formatting.
	 */
	protected long firstCreatedRuntime;
	protected long firstCreatedStartRuntime;
	protected long firstCreatedEndRuntime;
	protected long lastCreatedRuntime;
	protected long lastCreatedStartRuntime;
	protected long lastCreatedEndRuntime;
	
	/**
	 * Leaves the names null, the count 0 and isOnline false. All six timestamps stay 0, so
	 * getAsXml reports each of them as "N/A".
	 */
	public TxExpoInfo() {
		super();
	}
	
	/**
	 * The arguments go straight into fields without checks, so a 0 passed for any timestamp later
	 * renders as "N/A" in XML.
	 */
	public TxExpoInfo(String projectName, String workspaceName,
			int numOfLogResultsSets, boolean isOnline,
			long firstCreatedRuntime, long firstCreatedStartRuntime, long firstCreatedEndRuntime,
			long lastCreatedRuntime,
			long lastCreatedStartRuntime, long lastCreatedEndRuntime) {
		super();
		this.projectName = projectName;
		this.workspaceName = workspaceName;
		this.numOfLogResultsSets = numOfLogResultsSets;
		this.isOnline = isOnline;
		this.firstCreatedRuntime = firstCreatedRuntime;
		this.firstCreatedStartRuntime = firstCreatedStartRuntime;
		this.firstCreatedEndRuntime = firstCreatedEndRuntime;
		this.lastCreatedRuntime = lastCreatedRuntime;
		this.lastCreatedStartRuntime = lastCreatedStartRuntime;
		this.lastCreatedEndRuntime = lastCreatedEndRuntime;
	}
	
	@Override
	public Element getAsXml(Document doc) {		
		// Each field becomes one attribute on the same element. The names are written as given,
		// the count as decimal text, and the flag as "YES" or "NO"; for example, isOnline true
		// with 3 results sets gives resultsSetsNum="3" isOnline="YES".
		Element elem = doc.createElement(TXEXPO_TAG);
		elem.setAttribute(PROJECT_NAME_ATT, projectName);
		elem.setAttribute(WORKSPACE_NAME_ATT, workspaceName);
		elem.setAttribute(RESULTS_SETS_ATT, String.valueOf(numOfLogResultsSets));
		elem.setAttribute(IS_ONLINE_ATT, (isOnline? "YES" : "NO"));
		// The same sentinel test is applied to every timestamp. For example, firstCreatedRuntime 0
		// yields firstCreated="N/A", and any other value yields the date formatted by the
		// inherited dateFormat.
		elem.setAttribute(FIRST_CREATED_ATT, (firstCreatedRuntime != EMPTY_VALUE? dateFormat.format(new Date(firstCreatedRuntime)) : "N/A"));
		elem.setAttribute(LAST_CREATED_ATT, (lastCreatedRuntime != EMPTY_VALUE? dateFormat.format(new Date(lastCreatedRuntime)) : "N/A"));
		elem.setAttribute(FIRST_CREATED_STASRT_TIME_ATT, (firstCreatedStartRuntime != EMPTY_VALUE? dateFormat.format(new Date(firstCreatedStartRuntime)) : "N/A"));
		elem.setAttribute(FIRST_CREATED_END_TIME_ATT, (firstCreatedEndRuntime != EMPTY_VALUE? dateFormat.format(new Date(firstCreatedEndRuntime)) : "N/A"));
		elem.setAttribute(LAST_CREATED_STASRT_TIME_ATT, (lastCreatedStartRuntime != EMPTY_VALUE? dateFormat.format(new Date(lastCreatedStartRuntime)) : "N/A"));
		elem.setAttribute(LAST_CREATED_END_TIME_ATT, (lastCreatedEndRuntime != EMPTY_VALUE? dateFormat.format(new Date(lastCreatedEndRuntime)) : "N/A"));
		return elem;
	}
	
	@Override
	public String toString(){
		// Fields are appended back to back with no separator. Projects "A" and "B" in the name
		// fields give text that starts "project name: Aworkspace name: B".
		StringBuffer sb = new StringBuffer();
		sb.append("project name: "+projectName);
		sb.append("workspace name: "+workspaceName);
		sb.append("num of results sets : "+numOfLogResultsSets);
		sb.append("is online: "+isOnline);
		// Unlike getAsXml, no check for EMPTY_VALUE is made here, so an unset timestamp is
		// formatted as the date for epoch millisecond 0.
		sb.append("first created run time: "+dateFormat.format(new Date(firstCreatedRuntime)));
		sb.append("first created start run time: "+dateFormat.format(new Date(firstCreatedStartRuntime)));
		sb.append("first created run end time: "+dateFormat.format(new Date(firstCreatedEndRuntime)));
		sb.append("last created run time: "+dateFormat.format(new Date(lastCreatedRuntime)));
		sb.append("last created start run time: "+dateFormat.format(new Date(lastCreatedStartRuntime)));
		sb.append("last created end run time: "+dateFormat.format(new Date(lastCreatedEndRuntime)));
		
		return sb.toString();
	}

	/**
	 * Returns the same element name that getAsXml creates, so callers can match elements to this
	 * type.
	 */
	public String getTagName() {
		return TXEXPO_TAG;
	}
	public long getFirstCreatedEndRuntime() {
		return firstCreatedEndRuntime;
	}
	public void setFirstCreatedEndRuntime(long firstCreatedEndRuntime) {
		this.firstCreatedEndRuntime = firstCreatedEndRuntime;
	}
	public long getFirstCreatedRuntime() {
		return firstCreatedRuntime;
	}
	public void setFirstCreatedRuntime(long firstCreatedRuntime) {
		this.firstCreatedRuntime = firstCreatedRuntime;
	}
	public long getFirstCreatedStartRuntime() {
		return firstCreatedStartRuntime;
	}
	public void setFirstCreatedStartRuntime(long firstCreatedStartRuntime) {
		this.firstCreatedStartRuntime = firstCreatedStartRuntime;
	}
	public boolean isOnline() {
		return isOnline;
	}
	public void setOnline(boolean isOnline) {
		this.isOnline = isOnline;
	}
	public long getLastCreatedEndRuntime() {
		return lastCreatedEndRuntime;
	}
	public void setLastCreatedEndRuntime(long lastCreatedEndRuntime) {
		this.lastCreatedEndRuntime = lastCreatedEndRuntime;
	}
	public long getLastCreatedRuntime() {
		return lastCreatedRuntime;
	}
	public void setLastCreatedRuntime(long lastCreatedRuntime) {
		this.lastCreatedRuntime = lastCreatedRuntime;
	}
	public long getLastCreatedStartRuntime() {
		return lastCreatedStartRuntime;
	}
	public void setLastCreatedStartRuntime(long lastCreatedStartRuntime) {
		this.lastCreatedStartRuntime = lastCreatedStartRuntime;
	}
	public int getNumOfLogResultsSets() {
		return numOfLogResultsSets;
	}
	public void setNumOfLogResultsSets(int numOfLogResultsSets) {
		this.numOfLogResultsSets = numOfLogResultsSets;
	}
	public String getProjectName() {
		return projectName;
	}
	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}
	public String getWorkspaceName() {
		return workspaceName;
	}
	public void setWorkspaceName(String workspaceName) {
		this.workspaceName = workspaceName;
	}
}
