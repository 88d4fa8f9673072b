/*
 * Collects TxExpoInfo objects in a raw HashMap keyed by project name and writes them as children
 * of one projectsIds element. getAsXml delegates each child element to TxExpoInfo.getAsXml, and
 * toString returns the map's own text.
 */
package zalmerio.support.basic;

import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.support.SupportResultData;

public class TxExpoResultdData implements SupportResultData{


	public final static String PROJECTS_IDS_TAG = "projectsIds";
	private static final long serialVersionUID = -8311577525441389176L;
	/**
	 * Keys are read back as String and values as TxExpoInfo by getAsXml. An entry of any other
	 * type placed through the constructor or the setter would fail with ClassCastException there.
	 */
	HashMap projectsData = new HashMap();
	
	public TxExpoResultdData(){
		
	}
	
	public TxExpoResultdData(HashMap projectsData){
		this.projectsData = projectsData;
	}
	
	public void addProjectInfo(TxExpoInfo info){
		// Keys on the projectName field directly, so a second info with the same project name
		// replaces the first.
		projectsData.put(info.projectName, info);
	}
	
	public Element getAsXml(Document doc) {
		// A map set to null gives a null element rather than an empty projectsIds element.
		if(projectsData == null){
			return null;
		}
		Element elem = doc.createElement(PROJECTS_IDS_TAG);
		// HashMap iteration order is unspecified, so the child elements are not in insertion
		// order.
		Iterator it = projectsData.keySet().iterator();
		while(it.hasNext()){
			String id = (String)it.next();
			TxExpoInfo info = (TxExpoInfo)projectsData.get(id);
			
			Element e =	info.getAsXml(doc);
			if(e != null){
				elem.appendChild(e);
			}
		}
		return elem;
	}

	@Override
	public String toString() {
		if(projectsData == null){
			return null;
		}
		return projectsData.toString();
	}

	public HashMap getProjectsData() {
		return projectsData;
	}

	public void setProjectsData(HashMap projectsData) {
		this.projectsData = projectsData;
	}

	/* (non-Javadoc)
	 * @see zalmerio.support.SupportResultData#toHtml()
	 */
	public String toHtml() {
		// Returns an empty string, so this data adds no HTML text.
		return "";
	}

}
