/*
 * Holds the result state of an alerts summary sub-report and round-trips it through an XML
 * element. getConfiguration writes the frame key, total, status, alerts path and one child per
 * AlertSummaryResult, and setConfiguration reads them back into new objects. The alert details are
 * not kept in that element: alertsResultPath names a separate file, which getAlertResults resolves
 * against the base file and loads into a LogicAlertResults. startTime and endTime are held only in
 * memory and are not written to the element.
 */
package zalmerio.logic.ui.reports.summary.result;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.reports.SubReportRuntime;
import zalmerio.eye.util.XMLUtil;

public class AlertsSummarySubReportRuntime extends SubReportRuntime {

	public static final String DEFAULT_FRAME_KEY_ATT = "defaultFrameKey";
	public static final String TOTAL_ATT = "total";
	public static final String STATUS_ATT = "status";
	public static final String FRAMES_RESULT_TAG = "FramesResult";
	public static final String ALERTS_PATH_ATT = "alertsPath";

	public static final String MINUTE_FRAME_KEY = "minute";
	public static final String HOUR_FRAME_KEY = "hour";
	public static final String DAY_FRAME_KEY = "day";

	protected long startTime = 0;
	protected long endTime = 0;

	protected String defaultFrameKey = "";
	protected long total;
	protected int status;

	/**
	 * Raw list whose elements must all be AlertSummaryResult, because getConfiguration casts each
	 * one and any other type throws ClassCastException.
	 */
	protected List transactionsResult = new ArrayList();
	protected String alertsResultPath = "";	

	public AlertsSummarySubReportRuntime() {

	}

	@Override
	public Element getConfiguration(Document doc) {
		Element e = super.getConfiguration(doc);

		// A null or empty key is left out entirely, so the element carries no defaultFrameKey
		// attribute and setConfiguration falls back to its null default.
		if (defaultFrameKey != null && defaultFrameKey.length() > 0) {
			e.setAttribute(DEFAULT_FRAME_KEY_ATT, defaultFrameKey);
		}

		e.setAttribute(TOTAL_ATT, String.valueOf(getTotal()));
		e.setAttribute(STATUS_ATT, String.valueOf(getStatus()));
		if (alertsResultPath != null) {
			e.setAttribute(ALERTS_PATH_ATT, alertsResultPath);
		}

		for (int i = 0; i < transactionsResult.size(); i++) {
			AlertSummaryResult result = (AlertSummaryResult) transactionsResult.get(i);
			Element elem = result.getConfiguration(doc);
			// Entries whose getConfiguration returns null are skipped rather than appended.
			if (elem != null) {
				e.appendChild(elem);
			}
		}

		return e;
	}

	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		setDefaultFrameKey(XMLUtil.getAttribute(elem, DEFAULT_FRAME_KEY_ATT, null));

		// Clearing first makes this call replace, not extend, results from any earlier load.
		transactionsResult.clear();
		setTotal(XMLUtil.getAttribute(elem, TOTAL_ATT, 0L));
		setStatus(XMLUtil.getAttribute(elem, STATUS_ATT, 0));
		setAlertsResultPath(XMLUtil.getAttribute(elem, ALERTS_PATH_ATT, ""));		

		List list = XMLUtil.getChildsElementsByTagName(elem, "AlertSummaryResult");
		for (int i = 0; i < list.size(); i++) {
			Element e = (Element) list.get(i);
			AlertSummaryResult result = new AlertSummaryResult();
			result.setConfiguration(e);
			addTransactionResult(result);
		}

	}

	public List getTransactionsResult() {
		return transactionsResult;
	}

	/**
	 * The caller's list is kept by reference, so later clear and add calls in this class change
	 * that same list.
	 */
	public void setTransactionsResult(List transactionsResult) {
		this.transactionsResult = transactionsResult;
	}

	public void addTransactionResult(AlertSummaryResult result) {
		transactionsResult.add(result);
	}

	@Override
	public int getStatus() {
		return status;
	}

	@Override
	public void setStatus(int status) {
		this.status = status;
	}

	public long getEndTime() {
		return endTime;
	}

	public long getTotal() {
		return total;
	}

	public void setTotal(long total) {
		this.total = total;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public String getDefaultFrameKey() {
		return defaultFrameKey;
	}

	public void setDefaultFrameKey(String defaultFrameKey) {
		this.defaultFrameKey = defaultFrameKey;
	}

	public String getAlertsResultPath() {
		return alertsResultPath;
	}

	public void setAlertsResultPath(String alertsResultPath) {
		this.alertsResultPath = alertsResultPath;
	}

	/**
	 * Returns an empty LogicAlertResults when the path is null or empty or the file does not
	 * exist. A relative path such as alerts.xml is resolved under getBaseFile when that is
	 * non-null; otherwise new File resolves it against the working directory.
	 */
	public LogicAlertResults getAlertResults() {
		LogicAlertResults result = new LogicAlertResults();
		if (alertsResultPath != null && alertsResultPath.length() > 0) {
			File base = getBaseFile();
			File f;
			if (base == null) {
				f = new File(alertsResultPath);
			} else {
				f = new File(base, alertsResultPath);
			}
			if (f.exists()) {
				result.loadAlerts(f.getAbsolutePath());
			}
		}
		return result;
	}
}
