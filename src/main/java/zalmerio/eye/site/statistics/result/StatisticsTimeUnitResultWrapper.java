/*
 * Pairs one time unit result with a start time and an end time, and stores them as a
 * TimeUnitResultWrapper element that carries a classKey, the two times and the nested result
 * element. The static comparator orders wrappers by start time. getLastWrapper and getLastResult
 * return this wrapper and its own result.
 */
package zalmerio.eye.site.statistics.result;

import java.io.Serializable;
import java.util.Comparator;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class StatisticsTimeUnitResultWrapper extends Configurator implements Cloneable
{
	public static final String TIME_UNIT_RESULT_WRAPPER_TAG = "TimeUnitResultWrapper";
	public static final String START_TIME_ATT = "startTime";
	public static final String END_TIME_ATT = "endTime";
	StatisticsTimeUnitResult result;
	long startTime;
	long endTime;
	public static final StatisticsWrappersComparator statisticsWrappersComp = new StatisticsWrappersComparator();
	protected static final Logger log = Logger.getLogger(StatisticsTimeUnitResultWrapper.class);
	
	public StatisticsTimeUnitResultWrapper()
	{
	}
	
	public StatisticsTimeUnitResultWrapper(StatisticsTimeUnitResult result, long startTime, long endTime)
	{
		this.result = result;
		this.startTime = startTime;
		this.endTime = endTime;
	}
	
	/**
	 * Times default to 0; the result is set only when the first TimeUnitResult element yields a
	 * StatisticsTimeUnitResult, and otherwise the current result is kept.
	 */
	public void setConfiguration(Element elem)
	{
		setStartTime(XMLUtil.getAttribute(elem, START_TIME_ATT, 0L));
		setEndTime(XMLUtil.getAttribute(elem, END_TIME_ATT, 0L));
		Element resultElem = XMLUtil.getFirstElementByTagName(elem, "TimeUnitResult");
		if (resultElem != null)
		{
			StatisticsTimeUnitResult tur = null;
			Object obj = Configurator.createInstance(resultElem);
			if (obj instanceof StatisticsTimeUnitResult)
			{
				tur = (StatisticsTimeUnitResult)obj;
				tur.setConfiguration(resultElem);
				setResult(tur);
			}
		}
	}
	
	public Element getConfiguration(Document doc)
	{
		Element elem = doc.createElement(TIME_UNIT_RESULT_WRAPPER_TAG);
		// classKey comes from the inherited getInstanceKey, so Configurator can recreate the
		// matching class.
		elem.setAttribute("classKey", getInstanceKey());
		elem.setAttribute(START_TIME_ATT, String.valueOf(startTime));
		elem.setAttribute(END_TIME_ATT, String.valueOf(endTime));	
		if (result != null)
		{
			Element resultElem = result.getConfiguration(doc);
			if (resultElem != null)
				elem.appendChild(resultElem);
		}
		return elem;
	}

	/**
	 * A single wrapper is its own last wrapper.
	 */
	public StatisticsTimeUnitResultWrapper getLastWrapper()
	{
		return this;
	}

	/**
	 * super.clone copies field references, so the clone shares its result object with this
	 * wrapper; a clone failure is logged and null is returned.
	 */
	public Object clone()
	{
		StatisticsTimeUnitResultWrapper wrapper = null;
		try
		{
			wrapper = (StatisticsTimeUnitResultWrapper) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			log.error("Failed to clone StatisticsTimeUnitResultWrapper", e);
		}
		return wrapper;
	}

	/**
	 * Orders wrappers by ascending start time, for example 1000 before 2000; end times are
	 * ignored, so equal starts compare as 0. A null first argument gives -1, and a null second
	 * argument gives 1.
	 */
	static class StatisticsWrappersComparator implements Comparator, Serializable
	{
		private static final long serialVersionUID = -4557134220084822900L;

		public int compare(Object o1, Object o2)
		{
			if (o1 == null)
				return -1;
			if (o2 == null)
				return 1;
			StatisticsTimeUnitResultWrapper e1 = (StatisticsTimeUnitResultWrapper)o1;
			StatisticsTimeUnitResultWrapper e2 = (StatisticsTimeUnitResultWrapper)o2;
			long st1 = e1.getStartTime();
			long st2 = e2.getStartTime();
			if (st1 < st2) 
				return -1;
			if (st1 > st2) 
				return 1;
			return 0;
		}
	}

	public StatisticsTimeUnitResult getLastResult()
	{
		return result;
	}

	public StatisticsTimeUnitResult getResult()
	{
		return result;
	}
	
	public void setResult(StatisticsTimeUnitResult result)
	{
		this.result = result;
	}
	
	public long getStartTime()
	{
		return startTime;
	}
	
	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public long getEndTime()
	{
		return endTime;
	}
	
	public void setEndTime(long endTime)
	{
		this.endTime = endTime;
	}

	public String getTagName()
	{
		return TIME_UNIT_RESULT_WRAPPER_TAG;
	}
}
