/*
 * Collects LogicAlertResult entries and stores them in an XML file under a LogicAlertResults root
 * element. loadAlerts parses the file and hands that element to setConfiguration, which replaces
 * the list with one result per LogicAlert child. saveAlerts goes the other way through
 * getConfiguration. Parse and save errors are logged and swallowed, so a failed load leaves the
 * current list as it was.
 */
package zalmerio.logic.ui.reports.summary.result;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.alert.LogicAlert;

public class LogicAlertResults {

	protected Logger log = Logger.getLogger(LogicAlertResults.class);
	public static final String LOGIC_ALERTS_TAG = "LogicAlertResults";

	protected List alerts = new ArrayList();

	public LogicAlertResults() {
	}

	public LogicAlertResults(String path) {
		loadAlerts(path);
	}

	public void loadAlerts(String path) {
		if (path == null) {
			return;
		}
		try {
			Document doc = XMLUtil.parseXML(path);
			// getElementsByTagName searches the whole document, so the first LogicAlertResults
			// element anywhere is used. If there is none, item(0) is null and nothing changes.
			NodeList nl = doc.getElementsByTagName(LOGIC_ALERTS_TAG);
			Element elem = (Element) nl.item(0);
			if (elem != null) {
				setConfiguration(elem);
			}
		} catch (Exception e) {
			log.error("Failed to load alertsLogResult", e);
		}
	}

	public void saveAlerts(String path) {
		File f = new File(path);
		try {
			Document doc = XMLUtil.buildXml();
			Element elem = getConfiguration(doc);
			if (elem != null) {
				doc.appendChild(elem);
				XMLUtil.saveXml(doc, f);
			}
		} catch (Exception e) {
			log.error("Failed to save alerts results", e);
		}
	}

	public void setConfiguration(Element elem) {
		if (elem == null) {
			return;
		}
		alerts.clear();

		List elemList = XMLUtil.getChildsElementsByTagName(elem, LogicAlertResult.LOGIC_ALERT_TAG);
		for (int j = 0; j < elemList.size(); j++) {
			Element e = (Element) elemList.get(j);
			LogicAlertResult result = new LogicAlertResult();
			result.setConfiguration(e);
			addAlert(result);
		}
	}

	protected LogicAlert createAlertByType(String type) {
		return (LogicAlert) ClassResourceManager.createObject(type);
	}

	public Element getConfiguration(Document doc) {
		Element e = doc.createElement(LOGIC_ALERTS_TAG);
		LogicAlertResult[] alerts = getAlerts();
		for (int i = 0; i < alerts.length; i++) {
			Element elem = alerts[i].getConfiguration(doc);
			if (elem != null) {
				e.appendChild(elem);
			}
		}
		return e;
	}

	/**
	 * A new array is built on each call, so changing it does not change the list, though the
	 * result objects themselves are shared.
	 */
	public LogicAlertResult[] getAlerts() {
		return (LogicAlertResult[]) alerts.toArray(new LogicAlertResult[alerts.size()]);
	}

	public void addAlert(LogicAlertResult alert) {
		alerts.add(alert);
	}

	/**
	 * Appends to the existing list without clearing it; a null array throws NullPointerException.
	 */
	public void setAlerts(LogicAlert[] alerts) {
		for (int i = 0; i < alerts.length; i++) {
			addAlert(new LogicAlertResult(alerts[i]));
		}
	}

}
