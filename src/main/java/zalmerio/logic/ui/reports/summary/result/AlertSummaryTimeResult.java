/*
 * Holds one time frame's alert count with its start and end times, and writes or reads them as a
 * TimeAlertSummaryResult element nested under AlertSummaryResult's FramesResult.
 */
package zalmerio.logic.ui.reports.summary.result;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class AlertSummaryTimeResult {
	public static final String TIME_ALERT_SUMMARY_RESULT_TAG = "TimeAlertSummaryResult";
	public static final String TOTAL_ATT = "total";
	public static final String START_TIME_ATT = "startTime";
	public static final String END_TIME_ATT = "endTime";

	protected long startTime;

	protected long endTime;

	protected long total;

	public long getEndTime() {
		return endTime;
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

	public long getTotal() {
		return total;
	}

	public void setTotal(long total) {
		this.total = total;
	}

	/**
	 * A null element leaves the frame unchanged, and missing attributes load as 0.
	 */
	public void setConfiguration(Element elem) {
		if (elem == null) {
			return;
		}
		setTotal(XMLUtil.getAttribute(elem, TOTAL_ATT, 0L));
		setStartTime(XMLUtil.getAttribute(elem, START_TIME_ATT, 0L));
		setEndTime(XMLUtil.getAttribute(elem, END_TIME_ATT, 0L));
	}

	/**
	 * Writes the three values as decimal strings under the same attribute names that
	 * setConfiguration reads back.
	 */
	public Element getConfiguration(Document doc) {
		Element e = doc.createElement(TIME_ALERT_SUMMARY_RESULT_TAG);
		e.setAttribute(TOTAL_ATT, String.valueOf(getTotal()));
		e.setAttribute(START_TIME_ATT, String.valueOf(getStartTime()));
		e.setAttribute(END_TIME_ATT, String.valueOf(getEndTime()));
		return e;
	}
}
