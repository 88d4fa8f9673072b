/*
 * A time unit result for one context key, whose mean holds a total. Each result added through the
 * three-argument addTimeUnitResult is first merged by the superclass. This class then counts how
 * many consecutive added results had exactly the same mean, and once that count reaches a minimum
 * it replaces its own mean with that value. readFromString parses a text line into a map from
 * result key to result, and getStringRepresentation writes the value fields in the order the
 * parser reads them.
 */
package zalmerio.eye.site.statistics.result;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.site.statistics.admin.WeightFactorFunction;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * A StatisticsContextResult is a result of a statistics metric applied 
 * on context.
 * The mean is the total sum of all the time unit sums 
 * */
public class StatisticsContextResult extends StatisticsTimeUnitResult
{
	public static final String STATISTICS_CONTEXT_RESULT_TAG = "StatisticsContextResult";

	protected String contextKey;
	protected double lastValue;
	protected long lastValueWeight;
	
	public StatisticsContextResult()
	{
		super();
	}
	
	public StatisticsContextResult(String contextKey, double total)
	{
		super();
		this.contextKey = contextKey;
		// The total is stored directly as the mean.
		mean = total;
	}

	public StatisticsTimeUnitResult addTimeUnitResult(StatisticsTimeUnitResult tur, WeightFactorFunction func, long minLastValueWeight)
	{
		StatisticsTimeUnitResult contextResult = super.addTimeUnitResult(tur, func);
		// A minimum of -1 turns the last-value tracking off. With a minimum of 3 and added means
		// 5, 5, 5, the count goes 1, 2, 3, and the mean becomes 5 on the third call; the means are
		// compared with exact double equality.
		if(minLastValueWeight != -1)
		{
			if(getLastValue() == tur.getMean())
			{
				lastValueWeight++;
				if(lastValueWeight >= minLastValueWeight)
				{
					setMean(getLastValue());
				}
			}
			else
			{
				// A different value starts the count again at 1 and becomes the new last value.
				setLastValue(tur.getMean());
				lastValueWeight = 1;
			}
		}
		return contextResult;
	}
	
	public String getContextKey()
	{
		return contextKey;
	}
	
	public void setContextKey(String contextKey)
	{
		this.contextKey = contextKey;
	}

	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
		setContextKey(XMLUtil.getElementData(elem, true));
	}
	
	public Element getConfiguration(Document doc)
	{
		Element elem = super.getConfiguration(doc);
		
		if(contextKey != null)
		{
			elem.appendChild(doc.createCDATASection(contextKey));
		}
		return elem;
	}
	
	public String getTagName()
	{
		return StatisticsContextResult.STATISTICS_CONTEXT_RESULT_TAG;
	}
	
	/**
	 * @return hashmap<String, StatisticsContextResult>
	 * */
	public static HashMap readFromString(String timeFrameType, String line)
	{
		// Expected form is contextKey::key>mean:weight:sd:q[:lastValue:lastValueWeight]|... . For
		// example, "c::a>10.0:2.0:0.5:1.0|b>NA:1:1:1" yields only a, with mean 10 and weight 2,
		// under context c.
		if(line == null)
		{
			return null;
		}
		int ind = line.indexOf("::");
		// A line without the :: separator yields null.
		if(ind == -1 || ind==line.length()-1)
		{
			return null;
		}
		String contextKey = line.substring(0, ind);
		line = line.substring(ind+"::".length());
		
		//split to the result entries
		String[] values = ZalmerioUtil.split(line, "|");
		HashMap map = new HashMap();
		
		for(int i = 0; i < values.length; i++)
		{
			StatisticsContextResult r = new StatisticsContextResult();
			ind = values[i].indexOf(">");
			// One entry without > makes the whole call return null, dropping the entries already
			// parsed.
			if(ind == -1 || ind == line.length()-1)
			{
				return null;
			}
			
			String key = values[i].substring(0, ind);
			String result = values[i].substring(ind+1);
			String[] varr = result.split(":");
			// Entries with fewer than four fields are skipped without notice.
			if(varr.length < 4)
			{
				continue;
			}
			else
			{	
				r.setContextKey(contextKey);
				r.setResultKey(key);
				String t = varr[0];
				String w = varr[1];
				String d = varr[2];
				String q = varr[3];
				// NA in the mean, weight or deviation field skips the entry.
				if(t.equals("NA") || w.equals("NA") || d.equals("NA"))
				{
					continue;
				}
				r.setMean(Double.parseDouble(t));
				r.setWeight(Double.parseDouble(w));
				r.setStandardDeviation(Double.parseDouble(d));
				r.setQ(Double.parseDouble(q));
				
				//try to read last value
				if(varr.length == 6)
				{
					String lv = varr[4];
					String lvw = varr[5];
					if(lv != null && lv.length() > 0 && Character.isDigit(lv.charAt(0)))
					{
						try
						{
							r.setLastValue(Double.parseDouble(lv));
						}
						catch(Throwable e)
						{
							log.error("Failed to parse last value " + lv, e);
						}
					}
					
					if(lvw != null && lvw.length() > 0 && Character.isDigit(lvw.charAt(0)))
					{
						try
						{
							r.setLastValueWeight(Long.parseLong(lvw));
						}
						catch(Throwable e)
						{
							log.error("Failed to parse last value weight " + lvw, e);
						}
					}
				}
			}
			
			// A repeated key replaces the earlier entry for that key.
			map.put(key, r);
		}
		
		return map;
	}
	
	public String getStringRepresentation()
	{
		// Fields are written in the order readFromString reads them after key>, so a line built as
		// contextKey::key> plus this string parses back.
		return getMean() + ":" + getWeight() + ":" + getStandardDeviation() + ":" + getQ() + ":" + getLastValue() + ":" + getLastValueWeight();
	}

	public double getLastValue()
	{
		return lastValue;
	}

	public void setLastValue(double lastValue)
	{
		this.lastValue = lastValue;
	}

	public long getLastValueWeight()
	{
		return lastValueWeight;
	}

	public void setLastValueWeight(long lastValueWeight)
	{
		this.lastValueWeight = lastValueWeight;
	}
	
	
}
