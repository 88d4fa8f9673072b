/*
 * Groups time unit results into one result and carries them through XML configuration. Added
 * members are kept in insertion order, and their means can be added into this object's mean.
 * getConfiguration nests each member's own element under a Results element. setConfiguration
 * rebuilds members from the classKey of each TimeUnitResult child. Loaded members are added
 * without touching the mean, so loading leaves the mean as super.setConfiguration set it. Base
 * results are taken from the first member alone.
 */
package zalmerio.eye.site.statistics.result;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

/**
 * The is a logical delegator wrapper that summ a list of individual objects
 * */
public class MultiStatisticsTimeUnitResult extends StatisticsTimeUnitResult
{
	public static final String RESULTS_TAG = "Results";
	/**
	 * Raw list holding StatisticsTimeUnitResult members in the order they were added.
	 */
	protected List members = new LinkedList();
	
	public void addResult(StatisticsTimeUnitResult result)
	{
		addResult(result, true);
	}
	
	/**
	 * With updateMean false the member is stored but the mean stays as it is.
	 */
	public void addResult(StatisticsTimeUnitResult result, boolean updateMean)
	{
		if(result != null)
		{
			members.add(result);
			if(updateMean)
			{
				setMean(getMean() + result.getMean());
			}
		}
	}
	
	
	public StatisticsTimeUnitResult[] getAllResults()
	{
		return (StatisticsTimeUnitResult[]) members.toArray(new StatisticsTimeUnitResult[members.size()]);
	}
	
	public StatisticsTimeUnitResult getFirstResult()
	{
		if(members.isEmpty())
		{
			return null;
		}
		return (StatisticsTimeUnitResult) members.get(0);
	}
	
	public StatisticsTimeUnitResult getLastResult()
	{
		if(members.isEmpty())
		{
			return null;
		}
		return (StatisticsTimeUnitResult) members.get(members.size()-1);
	}
	
	public StatisticsTimeUnitResult getUpdatedResult()
	{
		StatisticsTimeUnitResult[] turs = getAllResults();
		StatisticsTimeUnitResult tur = null;
		// The first member's updated result seeds the merge, and each later one is folded in with
		// a null weight function; with no members the result is null.
		for(int i = 0; i < turs.length; i++)
		{
			if(tur == null)
			{
				tur = turs[i].getUpdatedResult();
			}
			else
			{
				tur = tur.addTimeUnitResult(turs[i].getUpdatedResult(), null);
			}
			
		}
		return tur;
	}

	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
		
		// Without a Results element the members are left unchanged; members already present are
		// never cleared, only appended to.
		Element resultsElem = XMLUtil.getFirstElementByTagName(elem, RESULTS_TAG);
		if(resultsElem != null)
		{
			List list = XMLUtil.getChildsElementsByTagName(resultsElem, "TimeUnitResult");
			if(list != null)
			{
				for(int i = 0; i < list.size(); i++)
				{
					Element e = (Element) list.get(i);
					// Children without a classKey, or whose created instance is not a
					// StatisticsTimeUnitResult, are skipped silently.
					if(e.hasAttribute("classKey"))
					{
						Object o = Configurator.createInstance(e);
						if(o instanceof StatisticsTimeUnitResult)
						{
							StatisticsTimeUnitResult r = (StatisticsTimeUnitResult) o;
							r.setConfiguration(e);
							addResult(r, false);
						}
					}
				}
			}
		}
	}

	public Element getConfiguration(Document doc)
	{
		Element elem = super.getConfiguration(doc);
		
		StatisticsTimeUnitResult[] results = getAllResults();
		if(results != null && results.length > 0)
		{
			Element resultsElem = doc.createElement(RESULTS_TAG);
			// Results is attached only if at least one member produced an element, so an empty
			// Results element is never written.
			boolean appendResultsElem = false;
			for(int i = 0; i < results.length; i++)
			{
				Element e = results[i].getConfiguration(doc);
				if(e != null)
				{
					resultsElem.appendChild(e);
					appendResultsElem = true;
				}
			}
			
			if(appendResultsElem)
			{
				elem.appendChild(resultsElem);
			}
		}
		
		return elem;
	}
	
	@Override
	public StatisticsTimeUnitResult getBaseResult(HashMap baseTimeUnitResults)
	{
		// Only the first member is asked for a base result; with no members the result is null.
		StatisticsTimeUnitResult result = getFirstResult();
		if(result == null)
		{
			return null;
		}
		else
		{
			return result.getBaseResult(baseTimeUnitResults);
		}
	}
	
}
