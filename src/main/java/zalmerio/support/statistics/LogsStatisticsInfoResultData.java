/*
 * Collects LogStatisticsInfo objects in a HashMap keyed by each object's getId() and renders them
 * three ways. getAsXml wraps each entry's own XML in one LogsStatisticsData element. toString
 * returns the map's toString. toHtml joins the entries with <br>. The map is filled through
 * addLogStatisticsInfo, or replaced through the constructor or the setter.
 */
package zalmerio.support.statistics;

import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.support.SupportResultData;

public class LogsStatisticsInfoResultData implements SupportResultData {

	private static final long serialVersionUID = -3970683557820857994L;
	public static final String LOGS_STATISTICS_DATA_TAG="LogsStatisticsData";
	/**
	 * Keys are ids, so a later entry with the same id overwrites the earlier one. Iteration order
	 * is HashMap's own and is not insertion order.
	 */
	protected HashMap logsStatisicsData=new HashMap();	
	
	public LogsStatisticsInfoResultData() {
		super();		
	}

	/**
	 * Keeps the given map reference without copying it. Null makes getAsXml, toString and toHtml
	 * return null.
	 */
	public LogsStatisticsInfoResultData(HashMap logsStatisicsData) {
		super();
		this.logsStatisicsData = logsStatisicsData;
	}
	/**
	 * A null argument is dropped. A null id is still stored, because HashMap allows one null key.
	 */
	public void addLogStatisticsInfo(LogStatisticsInfo logStatisicsInfo) {
		if (null!=logStatisicsInfo) {
			logsStatisicsData.put(logStatisicsInfo.getId(), logStatisicsInfo);
		}
	}


	@Override
	public Element getAsXml(Document doc) {

		if (null==logsStatisicsData) {
			return null;
		}		
		Element elem = doc.createElement(LOGS_STATISTICS_DATA_TAG);
		Iterator it = logsStatisicsData.keySet().iterator();
		while (it.hasNext()) {
			// The key is cast to String, so non-String keys from a supplied map throw
			// ClassCastException.
			String id = (String) it.next();
			LogStatisticsInfo info = (LogStatisticsInfo) logsStatisicsData.get(id);
			Element e=info.getAsXml(doc);
			// Entries whose own XML is null are skipped.
			if (null!=e) {
				elem.appendChild(e);
			}
		}
		return elem;
	}


	@Override
	public String toString() {
		if (null==logsStatisicsData) {
			return null;
		}
		return logsStatisicsData.toString();
	}

	@Override
	public String toHtml() {
		if (null==logsStatisicsData) {
			return null;
		}
		StringBuffer sb=new StringBuffer();
		sb.append("Reports:");

		Iterator it = logsStatisicsData.values().iterator();
		while (it.hasNext()) {
			LogStatisticsInfo info = (LogStatisticsInfo) it.next();
			// The label is already in the buffer, so this holds on every pass. For example,
			// entries A and B give "Reports:<br>A<br>B".
			if (sb.length()>0) {
				sb.append("<br>");
			}
			sb.append(info.toString());
		}
		return sb.toString();
	}


	public HashMap getLogsStatisicsData() {
		return logsStatisicsData;
	}


	/**
	 * Replaces the whole map with the caller's reference, so entries added earlier through
	 * addLogStatisticsInfo are no longer reachable from this object.
	 */
	public void setLogsStatisicssData(HashMap logsStatisicsData) {
		this.logsStatisicsData = logsStatisicsData;
	}


}
