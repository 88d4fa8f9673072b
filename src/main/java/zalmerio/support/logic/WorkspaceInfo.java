/*
 * Describes a workspace that owns data sessions keyed by id, plus a numeric system state. getAsXml
 * and toString walk the session map and delegate to each DataSessionInfo. A workspace element
 * therefore nests its sessions' elements, and its text lists them in HashMap order, which is
 * unspecified.
 */
package zalmerio.support.logic;

import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WorkspaceInfo extends LogicInfo {
	private static final long serialVersionUID = -3831309287015739573L;
	
	public static final String WORKSPACE_INFO_TAG = "WorkspaceInfo";
	public static final String SYSTEM_STATE_ATT = "systemState";
		
	/**
	 * Raw map whose values must be DataSessionInfo, since getAsXml and toString cast each one;
	 * setSessInfos replaces it without any check.
	 */
	protected HashMap sessInfos;
	protected int systemState;
	
	public WorkspaceInfo() {
		sessInfos = new HashMap();
		type = LogicInfo.WORKSPACE_TYPE;
	}
	
	public WorkspaceInfo(String id, String name, String description, int systemState) {
		this();
		this.id = id;
		this.name = name;
		this.description = description; 
		this.systemState = systemState;
	}
	
	/**
	 * A session whose id is already present replaces the stored one.
	 */
	public void addDataSessionInfo(DataSessionInfo info) {
		if (info != null) {
			sessInfos.put(info.getId(), info);
		}
	}
	
	public HashMap getSessInfos() {
		return sessInfos;
	}

	public void setSessInfos(HashMap sessInfos) {
		this.sessInfos = sessInfos;
	}

	public int getSystemState() {
		return systemState;
	}

	public void setSystemState(int systemState) {
		this.systemState = systemState;
	}

	public Element getAsXml(Document doc) {
		Element elem = super.getAsXml(doc);
		elem.setAttribute(SYSTEM_STATE_ATT, String.valueOf(systemState));
		Iterator it = sessInfos.values().iterator();
		DataSessionInfo dataSessionInfo;
		Element e;
		while (it.hasNext()) {
			dataSessionInfo = (DataSessionInfo) it.next();
			e = dataSessionInfo.getAsXml(doc);
			// Sessions whose getAsXml returns null are skipped rather than appended.
			if (e != null) {
				elem.appendChild(e);
			}
		}
		return elem;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("id: " + id + ", name: " + name + ", type: " + type);
		sb.append(", desc: " + (description != null ? description : "NA"));
		// system state 1 means archived, 2 means OK
		sb.append(", system state: " + (systemState == 1 ? "Archived" : (systemState == 2 ? "OK" : "NA")));
				
		Iterator it = sessInfos.values().iterator();
		DataSessionInfo dataSessionInfo;
		while (it.hasNext()) {
			dataSessionInfo = (DataSessionInfo) it.next();
			sb.append(", data session: " + dataSessionInfo.toString());
		}
		
		return sb.toString();
	}
	
	public String getTagName() {
		return WORKSPACE_INFO_TAG;
	}


}
