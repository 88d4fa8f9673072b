/*
 * Holds one transaction's alert summary: its window, total, status, identity, default frame key
 * and a list of per-frame AlertSummaryTimeResult entries. It converts this to and from an XML
 * element. getConfiguration writes the attributes and a FramesResult child with one element per
 * frame, and setConfiguration reads the same layout back. The attribute and tag constants are
 * therefore the contract both sides share.
 */
package zalmerio.logic.ui.reports.summary.result;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class AlertSummaryResult {
	public static final String ALERT_SUMMARY_RESULT_TAG = "AlertSummaryResult";
	public static final String TOTAL_ATT = "total";
	public static final String START_TIME_ATT = "startTime";
	public static final String END_TIME_ATT = "endTime";
	public static final String STATUS_ATT = "status";
	public static final String ID_ATT = "id";
	public static final String NAME_ATT = "name";
	public static final String DEFAULT_FRAME_KEY_ATT = "defaultFrameKey";

	public static final String FRAMES_RESULT_TAG = "FramesResult";

	protected long startTime;

	protected long endTime;

	protected long total;

	protected int status;
	protected String id = "";
	protected String name = "";
	/**
	 * Starts empty and grows through addFrameResult and setConfiguration; setFramesList swaps in
	 * the caller's list object itself.
	 */
	protected List framesList = new ArrayList();
	protected String defaultFrameKey = "";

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
	 * A null element is ignored and leaves every field as it was.
	 */
	public void setConfiguration(Element elem) {
		if (elem == null) {
			return;
		}
		// Absent attributes fall back to 0 or the empty string, so a partial element still loads.
		setTotal(XMLUtil.getAttribute(elem, TOTAL_ATT, 0L));
		setStartTime(XMLUtil.getAttribute(elem, START_TIME_ATT, 0L));
		setEndTime(XMLUtil.getAttribute(elem, END_TIME_ATT, 0L));
		setStatus(XMLUtil.getAttribute(elem, STATUS_ATT, 0));
		setId(XMLUtil.getAttribute(elem, ID_ATT, ""));
		setName(XMLUtil.getAttribute(elem, NAME_ATT, ""));
		setDefaultFrameKey(XMLUtil.getAttribute(elem, DEFAULT_FRAME_KEY_ATT, ""));

		// Parsed frames are appended to the current list rather than replacing it, so loading
		// twice into one result keeps both sets.
		Element framesElem = XMLUtil.getFirstElementByTagName(elem, FRAMES_RESULT_TAG);
		if (framesElem != null) {
			List elemList = XMLUtil.getChildsElementsByTagName(framesElem,
					AlertSummaryTimeResult.TIME_ALERT_SUMMARY_RESULT_TAG);
			for (int j = 0; j < elemList.size(); j++) {
				Element e = (Element) elemList.get(j);
				AlertSummaryTimeResult result = new AlertSummaryTimeResult();
				result.setConfiguration(e);
				addFrameResult(result);
			}
		}
	}

	public Element getConfiguration(Document doc) {
		Element e = doc.createElement(ALERT_SUMMARY_RESULT_TAG);
		e.setAttribute(TOTAL_ATT, String.valueOf(getTotal()));
		e.setAttribute(START_TIME_ATT, String.valueOf(getStartTime()));
		e.setAttribute(END_TIME_ATT, String.valueOf(getEndTime()));
		e.setAttribute(STATUS_ATT, String.valueOf(getStatus()));
		e.setAttribute(ID_ATT, getId());
		e.setAttribute(NAME_ATT, getName());
		e.setAttribute(DEFAULT_FRAME_KEY_ATT, getDefaultFrameKey());

		// The FramesResult child is always written, empty when there are no frames.
		Element elem = doc.createElement(FRAMES_RESULT_TAG);
		for (int i = 0; i < framesList.size(); i++) {
			AlertSummaryTimeResult result = (AlertSummaryTimeResult) framesList.get(i);
			elem.appendChild(result.getConfiguration(doc));
		}

		e.appendChild(elem);

		return e;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getDefaultFrameKey() {
		return defaultFrameKey;
	}

	public void setDefaultFrameKey(String defaultFrameKey) {
		this.defaultFrameKey = defaultFrameKey;
	}

	public List getFramesList() {
		return framesList;
	}

	public void setFramesList(List framesList) {
		this.framesList = framesList;
	}

	public void addFrameResult(AlertSummaryTimeResult data) {
		framesList.add(data);
	}
}
