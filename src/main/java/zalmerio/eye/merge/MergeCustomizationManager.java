/*
 * Holds per-log background colors and per-log display names for the merge view, together with a
 * flag for zooming in to a single log. setConfiguration lets the superclass read its part of the
 * DOM element first, then reads the flag and the color and name entries. getConfiguration writes
 * the same data back as an attribute plus one child element per map entry. Both maps are raw
 * HashMaps keyed by log id, and their setters store the given map itself rather than a copy.
 */
package zalmerio.eye.merge;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.eye.CustomizationManager;

/**
 * Customization manager for logs merge view.
 * 
 */
public class MergeCustomizationManager extends CustomizationManager {
	/**
	 * Maps log id to color text; getLogsColorMap returns this live map, so a caller's edits change
	 * what is saved.
	 */
	HashMap logIdToColor = null;
	HashMap logsIdToVirtualNames = null;
	/**
	 * Starts from the "merge.zoomInToSingleLog" property, false when unset; a non-empty saved
	 * attribute overrides it.
	 */
	protected boolean zoomInToSingleLog = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("merge.zoomInToSingleLog", false);
	public static final String LOG_ID_ATT = "logId";
	public static final String LOG_BGCOLOR_ATT = "logBgColor";
	public static final String LOG_COLOR_TAG = "logColors";
	public static final String LOG_VIRTUAL_NAME_ATT = "logVirtualName";
	public static final String LOG_VIRTUAL_NAME_TAG = "virtualNames";
	public static final String ZOOM_IN_TO_SINGLE_LOG_ATT = "zoomInToSingleLog";

	protected String DEF_CELL_COLOR = "";

	public MergeCustomizationManager() {
		//load the MergeView cells colors
		logIdToColor = new HashMap();
		logsIdToVirtualNames = new HashMap();
		Properties prop = Configuration.getInstance().getUIData();
		// Properties.getProperty gives null when the key is absent, and getLogColor then returns
		// null for logs without a usable color.
		DEF_CELL_COLOR = prop.getProperty("logview.cell.bgcolor");

	}

	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);

		String str = elem.getAttribute(ZOOM_IN_TO_SINGLE_LOG_ATT);
		// A missing or blank attribute keeps the current value; any other text except exactly
		// "true" (for example "TRUE") sets the flag to false.
		if (str != null && str.trim().length() > 0) {
			boolean b = str.equals("true");
			setZoomInToSingleLog(b);
		}

		// getElementsByTagName matches descendants at any depth in document order, so a repeated
		// log id keeps its last color; a missing attribute reads as "".
		NodeList list = elem.getElementsByTagName(LOG_COLOR_TAG);
		int length = list.getLength();
		Element e = null;
		for (int i = 0; i < length; i++) {
			e = (Element) list.item(i);
			String lid = e.getAttribute(LOG_ID_ATT);
			String lcol = e.getAttribute(LOG_BGCOLOR_ATT);
			setLogColor(lid, lcol);
		}

		NodeList virtualNameslist = elem.getElementsByTagName(LOG_VIRTUAL_NAME_TAG);
		int virtualNamesLength = virtualNameslist.getLength();
		e = null;
		String lVirtualName = "";
		for (int i = 0; i < virtualNamesLength; i++) {
			e = (Element) virtualNameslist.item(i);
			String lid = e.getAttribute(LOG_ID_ATT);
			lVirtualName = e.getAttribute(LOG_VIRTUAL_NAME_ATT);
			setLogVirtualName(lid, lVirtualName);
		}
	}

	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		// The flag is always written, so a reload through setConfiguration restores it exactly.
		elem.setAttribute(ZOOM_IN_TO_SINGLE_LOG_ATT, String.valueOf(zoomInToSingleLog));

		Element e = null;
		String lid;
		String lcol;
		// HashMap iteration order decides the order of the written elements; reading them back
		// does not depend on that order.
		Iterator iter = logIdToColor.keySet().iterator();
		while (iter.hasNext()) {
			lid = (String) iter.next();
			lcol = (String) logIdToColor.get(lid);
			e = doc.createElement(LOG_COLOR_TAG);
			e.setAttribute(LOG_ID_ATT, lid);
			e.setAttribute(LOG_BGCOLOR_ATT, lcol);
			elem.appendChild(e);
		}

		String lVirtualName = "";
		iter = logsIdToVirtualNames.keySet().iterator();
		while (iter.hasNext()) {
			lid = (String) iter.next();
			lVirtualName = (String) logsIdToVirtualNames.get(lid);
			e = doc.createElement(LOG_VIRTUAL_NAME_TAG);
			e.setAttribute(LOG_ID_ATT, lid);
			e.setAttribute(LOG_VIRTUAL_NAME_ATT, lVirtualName);
			elem.appendChild(e);
		}
		return elem;
	}

	public HashMap getLogsColorMap() {
		return logIdToColor;
	}

	public void setLogsColorMap(HashMap colors) {
		logIdToColor = colors;
	}

	public void setLogColor(String logid, String color) {
		logIdToColor.put(logid, color);
	}

	public boolean isExsitColor(String logid) {
		return logIdToColor.containsKey(logid);
	}

	public String getLogColor(String logid) {
		String col = (String) logIdToColor.get(logid);
		// An absent id, "" or a bare "#" falls back to the default cell color; "#ff0000" is
		// returned as stored.
		if (col == null || col.equalsIgnoreCase("") || col.equalsIgnoreCase("#")) {
			col = DEF_CELL_COLOR;
		}
		return col;
	}

	public void setLogVirtualName(String logid, String virtualName) {
		logsIdToVirtualNames.put(logid, virtualName);
	}

	public boolean isExsitVirtualName(String logid) {
		return logsIdToVirtualNames.containsKey(logid);
	}

	public String getLogVirtualName(String logid) {
		String name = (String) logsIdToVirtualNames.get(logid);
		// An unknown id gives "" rather than null, just like a stored empty name;
		// isExsitVirtualName tells the two cases apart.
		if (name == null) {
			name = "";
		}
		return name;
	}

	/**
	 * Show just a single log
	 * 
	 * @return the zoomInToSingleLog
	 */
	public boolean isZoomInToSingleLog() {
		return zoomInToSingleLog;
	}

	/**
	 * Show just a single log
	 * 
	 * @param zoomInToSingleLog
	 *            the zoomInToSingleLog to set
	 */
	public void setZoomInToSingleLog(boolean zoomInToSingleLog) {
		this.zoomInToSingleLog = zoomInToSingleLog;
	}

	public HashMap getLogsIdToVirtualNames() {
		return logsIdToVirtualNames;
	}

	public void setLogsIdToVirtualNames(HashMap logsIdToVirtualNames) {
		this.logsIdToVirtualNames = logsIdToVirtualNames;
	}

}
