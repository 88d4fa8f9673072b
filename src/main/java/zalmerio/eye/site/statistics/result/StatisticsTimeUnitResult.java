package zalmerio.eye.site.statistics.result;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.site.statistics.admin.TimeFrameKeyCompartor;
import zalmerio.eye.site.statistics.admin.WeightFactorFunction;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * The statistics result of a single time unit. The mean is the weighted mean of the values added
 * to it, the weight is the number of values (or the sum of their weights) and q is the sum of the
 * squared deviations from the mean. The result key is made of "name:value" tokens joined by "*;*",
 * for example "DOW:3*;*H:14*;*m:30".
 */
public class StatisticsTimeUnitResult extends Configurator implements Cloneable
{
	protected static final Logger log = Logger.getLogger(StatisticsTimeUnitResult.class);

	public static final String TIME_UNIT_RESULT_TAG = "TimeUnitResult";
	public static final String ID_ATT = "id";
	public static final String NAME_ATT = "name";
	public static final String RESULT_KEY_ATT = "resultKey";
	public static final String MEAN_ATT = "mean";
	public static final String WEIGHT_ATT = "weight";
	public static final String Q_ATT = "q";
	public static final String STANDARD_DEVIATION_ATT = "standardDeviation";
	public static final String STANDARD_DEVIATION_WEIGHT_ATT = "standardDeviationWeight";

	public static final String KEY_SEPARATOR = "*;*";

	/**
	 * Orders time unit results by their result keys through TimeFrameKeyCompartor.
	 */
	public static final Comparator keyComp = new StatisticsTimeUnitResultKeyComparator();

	protected String id;
	protected String name;
	protected String resultKey;
	protected double mean;
	protected double weight;
	protected double q;
	protected double standardDeviation;
	protected double standardDeviationWeight;

	public StatisticsTimeUnitResult()
	{
	}

	/**
	 * Adds a time unit result to this one and returns the merged result; this object is left as
	 * it is. A multi result is added through its updated result.
	 */
	public StatisticsTimeUnitResult addTimeUnitResult(StatisticsTimeUnitResult tur, WeightFactorFunction func)
	{
		if (tur == null)
			return this;

		if (tur instanceof MultiStatisticsTimeUnitResult || tur instanceof MultiStatisticsContextResult)
		{
			tur = tur.getUpdatedResult();
			if (tur == null)
				return this;
		}

		return addSingleTimeUnitResult(tur, func);
	}

	/**
	 * Merges a single result into a copy of this one: the means are combined as a weighted mean
	 * (weights factored by func when given), q takes both sums of squares plus the spread between
	 * the two means, and the standard deviation is sqrt(q/weight). An empty result (no result key)
	 * takes the id, name and key of the added result.
	 */
	protected StatisticsTimeUnitResult addSingleTimeUnitResult(StatisticsTimeUnitResult tur, WeightFactorFunction func)
	{
		StatisticsTimeUnitResult result = (StatisticsTimeUnitResult) clone();

		if (result.getResultKey() == null)
		{
			result.setResultKey(tur.getResultKey());
			result.setId(tur.getId());
			result.setName(tur.getName());
		}

		double w = (func != null) ? func.getFactoredWeight(weight) : weight;
		double turW = (func != null) ? func.getFactoredWeight(tur.getWeight()) : tur.getWeight();
		double totalW = w + turW;

		double xi = tur.getMean();
		double ai = (totalW != 0) ? (mean * w + xi * turW) / totalW : xi;
		double qi = q + tur.getQ();
		if (totalW != 0)
			qi += w * turW * Math.pow(xi - mean, 2) / totalW;

		double i = weight + tur.getWeight();

		result.setMean(ai);
		result.setQ(qi);
		result.setWeight(i);
		result.setStandardDeviation((i > 0) ? Math.sqrt(qi / i) : 0d);
		result.setStandardDeviationWeight(standardDeviationWeight + tur.getStandardDeviationWeight());

		return result;
	}

	/**
	 * The result as it should be stored; a single result is already up to date.
	 */
	public StatisticsTimeUnitResult getUpdatedResult()
	{
		return this;
	}

	/**
	 * Finds the result of the given map that serves as the base of this one: the one stored under
	 * the same result key.
	 */
	public StatisticsTimeUnitResult getBaseResult(HashMap baseTimeUnitResults)
	{
		if (baseTimeUnitResults == null || resultKey == null)
			return null;
		return (StatisticsTimeUnitResult) baseTimeUnitResults.get(resultKey);
	}

	/**
	 * Copies the identity of the result: id, name and result key.
	 */
	public void updateBasicData(StatisticsTimeUnitResult result)
	{
		if (result == null)
			return;
		setId(result.getId());
		setName(result.getName());
		setResultKey(result.getResultKey());
	}

	/**
	 * Copies the statistic values of the result.
	 */
	protected void updateValues(StatisticsTimeUnitResult result)
	{
		if (result == null)
			return;
		setMean(result.getMean());
		setWeight(result.getWeight());
		setQ(result.getQ());
		setStandardDeviation(result.getStandardDeviation());
		setStandardDeviationWeight(result.getStandardDeviationWeight());
	}

	/**
	 * Copies the statistic values of the result, and its basic data where the result has a key.
	 */
	protected void copy(StatisticsTimeUnitResult result)
	{
		if (result == null)
			return;
		if (result.getResultKey() != null)
			updateBasicData(result);
		updateValues(result);
	}

	public void setConfiguration(Element elem)
	{
		setId(XMLUtil.getAttribute(elem, ID_ATT, (String) null));
		setName(XMLUtil.getAttribute(elem, NAME_ATT, (String) null));
		setResultKey(XMLUtil.getAttribute(elem, RESULT_KEY_ATT, (String) null));
		setMean(XMLUtil.getAttribute(elem, MEAN_ATT, 0d));
		setWeight(XMLUtil.getAttribute(elem, WEIGHT_ATT, 0d));
		setQ(XMLUtil.getAttribute(elem, Q_ATT, 0d));
		setStandardDeviation(XMLUtil.getAttribute(elem, STANDARD_DEVIATION_ATT, 0d));
		setStandardDeviationWeight(XMLUtil.getAttribute(elem, STANDARD_DEVIATION_WEIGHT_ATT, 0d));
	}

	public Element getConfiguration(Document doc)
	{
		// createElement writes the classKey that StatisticsResult uses to rebuild the subclass
		Element elem = createElement(doc);
		if (id != null)
			elem.setAttribute(ID_ATT, id);
		if (name != null)
			elem.setAttribute(NAME_ATT, name);
		if (resultKey != null)
			elem.setAttribute(RESULT_KEY_ATT, resultKey);
		elem.setAttribute(MEAN_ATT, String.valueOf(mean));
		elem.setAttribute(WEIGHT_ATT, String.valueOf(weight));
		elem.setAttribute(Q_ATT, String.valueOf(q));
		elem.setAttribute(STANDARD_DEVIATION_ATT, String.valueOf(standardDeviation));
		elem.setAttribute(STANDARD_DEVIATION_WEIGHT_ATT, String.valueOf(standardDeviationWeight));
		return elem;
	}

	public String getTagName()
	{
		return TIME_UNIT_RESULT_TAG;
	}

	/**
	 * mean:weight:standardDeviation:q
	 */
	public String getStringRepresentation()
	{
		return getMean() + ":" + getWeight() + ":" + getStandardDeviation() + ":" + getQ();
	}

	/**
	 * Writes one line: resultKey&gt;representation.
	 */
	public void writeToFile(PrintWriter pw)
	{
		pw.println(getResultKey() + ">" + getStringRepresentation());
	}

	public Object clone()
	{
		StatisticsTimeUnitResult result = null;
		try
		{
			// Shallow copy
			result = (StatisticsTimeUnitResult) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			log.error("Failed to clone StatisticsTimeUnitResult", e);
		}
		return result;
	}

	public String toString()
	{
		return "key:" + resultKey + ", mean:" + mean + ", weight:" + weight + ", sd:" + standardDeviation;
	}

	/**
	 * Returns the value of the token (for example "m:") in the key, or null when the key has no
	 * such token.
	 */
	public static String getTokenKey(String key, String token)
	{
		if (key == null || token == null)
			return null;
		String[] parts = ZalmerioUtil.split(key, KEY_SEPARATOR);
		for (int i = 0; i < parts.length; i++)
		{
			if (parts[i].startsWith(token))
				return parts[i].substring(token.length());
		}
		return null;
	}

	/**
	 * Keeps only the tokens of the key whose name (with its colon, for example "H:") is in
	 * tokens, in their order in the key.
	 */
	public static String updateKeyByTokens(String key, HashSet tokens)
	{
		if (key == null)
			return null;
		String[] parts = ZalmerioUtil.split(key, KEY_SEPARATOR);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < parts.length; i++)
		{
			int ind = parts[i].indexOf(":");
			if (ind == -1)
				continue;
			if (tokens != null && tokens.contains(parts[i].substring(0, ind + 1)))
			{
				if (sb.length() > 0)
					sb.append(KEY_SEPARATOR);
				sb.append(parts[i]);
			}
		}
		return sb.toString();
	}

	/**
	 * Rebuilds the start time of a key made of year (y), week (W), day of week (DOW, 0 for none),
	 * hour (H) and minute (m) tokens, in the default time zone.
	 */
	public static long getTimeFromKey(String key)
	{
		Calendar cal = Calendar.getInstance();
		cal.clear();
		if (key == null)
			return cal.getTimeInMillis();

		String[] parts = ZalmerioUtil.split(key, KEY_SEPARATOR);
		for (int i = 0; i < parts.length; i++)
		{
			int ind = parts[i].indexOf(":");
			if (ind == -1 || ind == parts[i].length() - 1)
				continue;
			String k = parts[i].substring(0, ind);
			int v;
			try
			{
				v = Integer.parseInt(parts[i].substring(ind + 1));
			}
			catch (NumberFormatException e)
			{
				continue;
			}

			if (k.equals("y"))
				cal.set(Calendar.YEAR, v);
			else if (k.equals("W"))
				cal.set(Calendar.WEEK_OF_YEAR, v);
			else if (k.equals("DOW"))
			{
				if (v > 0)
					cal.set(Calendar.DAY_OF_WEEK, v);
			}
			else if (k.equals("H"))
				cal.set(Calendar.HOUR_OF_DAY, v);
			else if (k.equals("m"))
				cal.set(Calendar.MINUTE, v);
		}
		return cal.getTimeInMillis();
	}

	/**
	 * Orders results by result key; null sorts first.
	 */
	static class StatisticsTimeUnitResultKeyComparator implements Comparator, Serializable
	{
		private static final long serialVersionUID = 1L;

		public int compare(Object o1, Object o2)
		{
			if (o1 == null && o2 == null)
				return 0;
			if (o1 == null)
				return -1;
			if (o2 == null)
				return 1;
			return new TimeFrameKeyCompartor().compare(((StatisticsTimeUnitResult) o1).getResultKey(),
				((StatisticsTimeUnitResult) o2).getResultKey());
		}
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

	public String getResultKey()
	{
		return resultKey;
	}

	public void setResultKey(String resultKey)
	{
		this.resultKey = resultKey;
	}

	public double getMean()
	{
		return mean;
	}

	public void setMean(double mean)
	{
		this.mean = mean;
	}

	public double getWeight()
	{
		return weight;
	}

	public void setWeight(double weight)
	{
		this.weight = weight;
	}

	public double getQ()
	{
		return q;
	}

	public void setQ(double q)
	{
		this.q = q;
	}

	public double getStandardDeviation()
	{
		return standardDeviation;
	}

	public void setStandardDeviation(double standardDeviation)
	{
		this.standardDeviation = standardDeviation;
	}

	public double getStandardDeviationWeight()
	{
		return standardDeviationWeight;
	}

	public void setStandardDeviationWeight(double standardDeviationWeight)
	{
		this.standardDeviationWeight = standardDeviationWeight;
	}
}
