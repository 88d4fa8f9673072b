/*
 * Holds one time frame's results: its id, name, type, key and start and end times, plus the time
 * unit results inside it, keyed by result key. setConfiguration reads these from an element's
 * attributes and its TimeUnitResults children. getConfiguration writes them back, with the time
 * unit results sorted by StatisticsTimeUnitResult.keyComp.
 */
package zalmerio.eye.site.statistics.result;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class StatisticsTimeFrameResult
{
	public static final String ANOMALY_TIME_FRAME_RESULT_TAG = "AnomalyTimeFrameResult";
	public static final String TIME_FRAME_TYPE_ATT = "timeFrameType";

	public static final String TIME_UNIT_RESULTS_TAG = "TimeUnitResults";
	public static final String ID_ATT = "id";
	public static final String NAME_ATT = "name";
	public static final String RESULT_KEY_ATT = "resultKey";

	public static final String START_TIME_ATT = "startTime";
	public static final String END_TIME_ATT = "endTime";

	protected String id;
	protected String name;
	protected String resultKey;
	protected String timeFrameType;
	/**
	 * Keyed by each time unit result's result key; a second result with the same key replaces the
	 * first.
	 */
	protected HashMap timeUnitResults = new HashMap();
	protected long startTime;
	protected long endTime;

	public void addStatisticsTimeUnitResult(StatisticsTimeUnitResult result)
	{
		timeUnitResults.put(result.getResultKey(), result);
	}

	/**
	 * Missing string attributes become null and missing times become 0; time unit results are
	 * added to the existing map, which is not cleared first.
	 */
	public void setConfiguration(Element elem)
	{
		setId(XMLUtil.getAttribute(elem, ID_ATT, (String) null));
		setName(XMLUtil.getAttribute(elem, NAME_ATT, (String) null));
		setTimeFrameType(XMLUtil.getAttribute(elem, TIME_FRAME_TYPE_ATT, (String) null));
		setResultKey(XMLUtil.getAttribute(elem, RESULT_KEY_ATT, (String) null));
		setStartTime(XMLUtil.getAttribute(elem, START_TIME_ATT, 0L));
		setEndTime(XMLUtil.getAttribute(elem, END_TIME_ATT, 0L));
		Element timeUnitsElement = XMLUtil.getFirstElementByTagName(elem, TIME_UNIT_RESULTS_TAG);
		List list = XMLUtil.getChildsElementsByTagName(timeUnitsElement,
			"TimeUnitResult");
		Element e;
		StatisticsTimeUnitResult tur;
		for (int i = 0; i < list.size(); i++)
		{
			e = (Element) list.get(i);
			tur = new StatisticsTimeUnitResult();
			tur.setConfiguration(e);
			addStatisticsTimeUnitResult(tur);
		}
	}

	/**
	 * Start and end times are always written, as 0 when unset, while string attributes are written
	 * only when they are non-null.
	 */
	public Element getBasicConfiguration(Document doc)
	{
		Element elem = doc.createElement(getTagName());
		if (id != null)
			elem.setAttribute(ID_ATT, id);
		if (name != null)
			elem.setAttribute(NAME_ATT, name);
		if (timeFrameType != null)
			elem.setAttribute(TIME_FRAME_TYPE_ATT, timeFrameType);
		if (resultKey != null)
			elem.setAttribute(RESULT_KEY_ATT, resultKey);
		elem.setAttribute(START_TIME_ATT, String.valueOf(getStartTime()));
		elem.setAttribute(END_TIME_ATT, String.valueOf(getEndTime()));
		return elem;
	}

	public Element getConfiguration(Document doc)
	{
		Element elem = getBasicConfiguration(doc);
		Element timeUnitsElement = doc.createElement(TIME_UNIT_RESULTS_TAG);
		// Sorting a copy leaves the map untouched and gives the output a fixed order, which
		// HashMap iteration would not.
		List list = new LinkedList(timeUnitResults.values());
		Collections.sort(list, StatisticsTimeUnitResult.keyComp);
		StatisticsTimeUnitResult tur;
		Element e;
		for (int i = 0; i < list.size(); i++)
		{
			tur = (StatisticsTimeUnitResult) list.get(i);
			// Null entries are skipped rather than written.
			if (tur == null)
				continue;
			e = tur.getConfiguration(doc);
			if (e != null)
				timeUnitsElement.appendChild(e);
		}
		// The TimeUnitResults element is appended even with no time unit results, so
		// setConfiguration finds it when reading.
		elem.appendChild(timeUnitsElement);
		return elem;
	}

	/**
	 * The element name is AnomalyTimeFrameResult, and subclasses can override this method to
	 * change it.
	 */
	protected String getTagName()
	{
		return ANOMALY_TIME_FRAME_RESULT_TAG;
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getTimeFrameType()
	{
		return timeFrameType;
	}

	public void setTimeFrameType(String timeFrameType)
	{
		this.timeFrameType = timeFrameType;
	}

	public String getResultKey()
	{
		return resultKey;
	}

	public void setResultKey(String resultKey)
	{
		this.resultKey = resultKey;
	}

	public HashMap getTimeUnitResults()
	{
		return timeUnitResults;
	}

	public void setTimeUnitResults(HashMap timeUnitResults)
	{
		this.timeUnitResults = timeUnitResults;
	}

	public long getEndTime()
	{
		return endTime;
	}

	public void setEndTime(long endTime)
	{
		this.endTime = endTime;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

}
