/*
 * Collects FolderStatisticsInfo objects in a HashMap keyed by each object's getId() and renders
 * them three ways. getAsXml wraps each entry's own XML in one FoldersData element. toString
 * returns the map's toString. toHtml joins the entries with <br>. The map is filled through
 * addFolderStatisticsInfo, or replaced through the constructor or the setter.
 */
package zalmerio.support.statistics;

import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.support.SupportResultData;

public class FoldersStatisticsInfoResultData implements SupportResultData {

	private static final long serialVersionUID = -3970683557820857994L;
	public static final String FOLDERS_DATA_TAG="FoldersData";
	/**
	 * An entry added with an id already present replaces the old one. HashMap order is
	 * unspecified, so output order can differ from the order of adding.
	 */
	protected HashMap foldersStatisticsData=new HashMap();
	
	public FoldersStatisticsInfoResultData() {
		super();
	}


	/**
	 * Stores the caller's map itself. A null map makes all three output methods return null.
	 */
	public FoldersStatisticsInfoResultData(HashMap foldersStatisticsData) {
		super();
		this.foldersStatisticsData = foldersStatisticsData;
	}


	/**
	 * A null argument is silently skipped, but a null id is a valid HashMap key.
	 */
	public void addFolderStatisticsInfo(FolderStatisticsInfo appInfo) {
		if (null!=appInfo) {
			foldersStatisticsData.put(appInfo.getId(), appInfo);
		}
	}
	
	

	@Override
	public Element getAsXml(Document doc) {
		if (null==foldersStatisticsData) {
			return null;
		}		
		Element elem = doc.createElement(FOLDERS_DATA_TAG);
		Iterator it = foldersStatisticsData.keySet().iterator();
		while (it.hasNext()) {
			// Keys must be Strings. A supplied map with other key types throws ClassCastException
			// here.
			String id = (String) it.next();
			FolderStatisticsInfo appInfo = (FolderStatisticsInfo) foldersStatisticsData.get(id);
			Element e=appInfo.getAsXml(doc);
			// An entry whose XML is null is omitted from the wrapper element.
			if (null!=e) {
				elem.appendChild(e);
			}
		}
		return elem;
	}



	@Override
	public String toString() {
		if (null==foldersStatisticsData) {
			return null;
		}
		return foldersStatisticsData.toString();
	}


	@Override
	public String toHtml() {
		if (null==foldersStatisticsData) {
			return null;
		}
		StringBuffer sb=new StringBuffer();
		sb.append("Reports:");

		Iterator it = foldersStatisticsData.values().iterator();
		while (it.hasNext()) {
			FolderStatisticsInfo appInfo = (FolderStatisticsInfo) it.next();
			// The label makes the buffer non-empty, so every entry is preceded by <br>. For
			// example, one entry A gives "Reports:<br>A".
			if (sb.length()>0) {
				sb.append("<br>");
			}
			sb.append(appInfo.toString());
		}
		return sb.toString();
	}


	public HashMap getFoldersStatisticsData() {
		return foldersStatisticsData;
	}


	public void setFoldersStatisticsData(HashMap foldersStatisticsData) {
		this.foldersStatisticsData = foldersStatisticsData;
	}

	
	
	
}
