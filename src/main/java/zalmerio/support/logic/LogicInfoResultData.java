/*
 * Collects workspace results keyed by id and entities reported missing, then renders them as one
 * Transactions XML element, a plain string or an HTML fragment. Workspaces are written first, each
 * carrying its nested sessions. Missing entities are appended after them as sibling elements.
 */
package zalmerio.support.logic;

import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.support.SupportResultData;

public class LogicInfoResultData implements SupportResultData {
	private static final long serialVersionUID = 3387141115767534760L;
	
	public static final String TRANSACTIONS_DATA_TAG = "Transactions";
	
	/**
	 * The map is declared raw, and getAsXml and toHtml cast each value to WorkspaceInfo, so a map
	 * passed to the second constructor must hold only WorkspaceInfo values or those casts throw
	 * ClassCastException.
	 */
	protected HashMap workspacesData = new HashMap<String, LogicInfo>();
	protected HashMap missingEntities = new HashMap<String, LogicInfo>();
	
	public LogicInfoResultData() {
	}
	
	public LogicInfoResultData(HashMap workspacesData) {
		this.workspacesData = workspacesData;
	}
	
	public void addEorkspaceInfo(WorkspaceInfo info) {
		if (info != null) {
			workspacesData.put(info.getId(), info);
		}
	}
	
	/**
	 * Keys by id when it is non-empty, else by name; a later entity with the same key replaces the
	 * earlier one.
	 */
	public void addMissingEntity(LogicInfo logicInfo) {
		if (logicInfo != null) {
			if (logicInfo.getId() != null && logicInfo.getId().length() > 0) {
				missingEntities.put(logicInfo.getId(), logicInfo);
			} else {
				missingEntities.put(logicInfo.getName(), logicInfo);
			}
		}
	}
	
	public Element getAsXml(Document doc) {
		// Returns null rather than an empty element when a null map was passed to the constructor.
		if (workspacesData == null)
			return null;
		
		Element elem = doc.createElement(TRANSACTIONS_DATA_TAG);
		Iterator it = workspacesData.keySet().iterator();
		Element e = null;
		String id = null;		
		WorkspaceInfo info = null;
		while (it.hasNext()) {
			id = (String) it.next();
			info = (WorkspaceInfo) workspacesData.get(id);
			e = info.getAsXml(doc);
			if (e != null) {
				elem.appendChild(e);
			}
		}
		
		// A null type filter makes addMissingElements append every missing entity, whatever its
		// type.
		addMissingElements(elem, doc, null);
		
		return elem;
	}
	
	private void addMissingElements(Element elem, Document doc, String type) {
		Iterator it = missingEntities.values().iterator();
		LogicInfo logicInfo = null;
		Element e;
		while (it.hasNext()) {
			logicInfo = (LogicInfo) it.next();
			if (type != null && !type.equals(logicInfo.getType()))
				continue;
			e = logicInfo.getAsXml(doc);
			elem.appendChild(e);
		}
	}
	
	public String toString() {
		if (workspacesData == null)
			return null;
		
		StringBuffer sb = new StringBuffer();
		sb.append("available data: " + workspacesData.toString());
		sb.append(", unavailable data: " + missingEntities.toString());
		
		return sb.toString();
	}

	public String toHtml() {
		StringBuffer sb = new StringBuffer();
		
		if (workspacesData == null)
			return null;
		
		sb.append("Workspaces:");
		Iterator it = workspacesData.values().iterator();
		LogicInfo info = null;
		while (it.hasNext()) {
			info = (WorkspaceInfo) it.next();
			// Always true here because the heading was already appended, so every entry, including
			// the first, is preceded by <br>.
			if (sb.length() > 0)
				sb.append("<br>");
			sb.append(info.toString());
		}
		
		if (missingEntities == null)
			return null;
		
		sb.append("<br>Missing TxExpo Entities:");
		Iterator it1 = missingEntities.values().iterator();		
		while (it1.hasNext()) {
			info = (LogicInfo) it1.next();
			if (sb.length() > 0)
				sb.append("<br>");
			sb.append(info.toString());
		}
		
		return sb.toString();
	}

}
