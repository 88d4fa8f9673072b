/*
 * Collects ApplicationInfo objects in a HashMap keyed by each object's getId() and renders them
 * three ways. getAsXml wraps each entry's own XML in one ApplicationsData element. toString
 * returns the map's toString. toHtml joins the entries with <br>. Callers fill the map through
 * addApplicationInfo, or pass a ready map to the constructor or the setter.
 */
package zalmerio.support.statistics;

import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.support.SupportResultData;

public class ApplicationsInfoResultData implements SupportResultData {

	private static final long serialVersionUID = -3970683557820857994L;
	public static final String APPLICATIONS_DATA_TAG="ApplicationsData";
	/**
	 * Adding a second entry with the same id replaces the first. HashMap keeps no order, so output
	 * order is not the order of insertion.
	 */
	protected HashMap applicationsData=new HashMap();
	
	public ApplicationsInfoResultData() {
		super();
	}


	/**
	 * Keeps the given map itself, not a copy. Passing null makes getAsXml, toString and toHtml all
	 * return null.
	 */
	public ApplicationsInfoResultData(HashMap applicationsData) {
		super();
		this.applicationsData = applicationsData;
	}


	/**
	 * A null argument is ignored. A null id is still accepted, because HashMap allows one null
	 * key.
	 */
	public void addApplicationInfo(ApplicationInfo appInfo) {
		if (null!=appInfo) {
			applicationsData.put(appInfo.getId(), appInfo);
		}
	}
	
	

	@Override
	public Element getAsXml(Document doc) {
		if (null==applicationsData) {
			return null;
		}		
		Element elem = doc.createElement(APPLICATIONS_DATA_TAG);
		Iterator it = applicationsData.keySet().iterator();
		while (it.hasNext()) {
			// Each key is cast to String, so a map supplied with keys of another type throws
			// ClassCastException here.
			String id = (String) it.next();
			ApplicationInfo appInfo = (ApplicationInfo) applicationsData.get(id);
			Element e=appInfo.getAsXml(doc);
			// An entry whose own XML comes back null is left out rather than appended.
			if (null!=e) {
				elem.appendChild(e);
			}
		}
		return elem;
	}



	@Override
	public String toString() {
		if (null==applicationsData) {
			return null;
		}
		return applicationsData.toString();
	}


	@Override
	public String toHtml() {
		if (null==applicationsData) {
			return null;
		}
		StringBuffer sb=new StringBuffer();
		sb.append("Reports:");

		Iterator it = applicationsData.values().iterator();
		while (it.hasNext()) {
			ApplicationInfo appInfo = (ApplicationInfo) it.next();
			// The buffer already holds the label, so this test is true on every pass. For example,
			// two entries give "Reports:<br>A<br>B".
			if (sb.length()>0) {
				sb.append("<br>");
			}
			sb.append(appInfo.toString());
		}
		return sb.toString();
	}


	public HashMap getApplicationsData() {
		return applicationsData;
	}


	public void setApplicationsData(HashMap applicationsData) {
		this.applicationsData = applicationsData;
	}

	
	
	
}
