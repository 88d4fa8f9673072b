package zalmerio.eye.reports.anomaly.result;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.reports.ReportRuntimeQuery;
import zalmerio.eye.reports.SubReportRuntime;
import zalmerio.eye.util.XMLUtil;

/**
 * Runtime of an anomaly sub-report; besides the common runtime data it keeps the time span the
 * anomalies were computed over (0 when unknown), which the report runtime takes when the report
 * has no time rule.
 */
public class AnomalySubReportRuntime extends SubReportRuntime {

	public static final String START_TIME_ATT = "startTime";
	public static final String END_TIME_ATT = "endTime";

	protected long startTime = 0;
	protected long endTime = 0;

	public AnomalySubReportRuntime() {
		super();
	}

	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		if (startTime > 0)
			elem.setAttribute(START_TIME_ATT, String.valueOf(startTime));
		if (endTime > 0)
			elem.setAttribute(END_TIME_ATT, String.valueOf(endTime));
		return elem;
	}

	public void setConfiguration(Element elem, ReportRuntimeQuery query) {
		super.setConfiguration(elem, query);
		if (elem == null)
			return;
		setStartTime(XMLUtil.getAttribute(elem, START_TIME_ATT, 0L));
		setEndTime(XMLUtil.getAttribute(elem, END_TIME_ATT, 0L));
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
}
