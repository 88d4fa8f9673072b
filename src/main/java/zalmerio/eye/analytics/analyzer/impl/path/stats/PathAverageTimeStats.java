/*
 * Accumulates time totals for one path: a count, a sum of times and a sum of squared times, with
 * add methods to accumulate and set methods to overwrite. It also keeps a standard deviation that
 * is only ever set from outside. toString and loadFromString write and read the four values as one
 * "*;*"-joined record, and the deviation keeps at most two decimals.
 */
package zalmerio.eye.analytics.analyzer.impl.path.stats;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import zalmerio.eye.util.ZalmerioUtil;

public class PathAverageTimeStats extends PathStats
{
	public static final String PATH_AVERAGE_TIME_STATS_TYPE = "pathAverageTimeStats";
	
	/**
	 * Locale.ROOT keeps '.' as the decimal separator, so Double.parseDouble in loadFromString can
	 * read the output back; "#.##" rounds, e.g. 2.8867 becomes 2.89.
	 */
	public static DecimalFormat df = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ROOT));
	
	protected int count;
	protected long totalTime;
	protected long totalTimeSquare; // for calculate variance and STD
	protected double standardDeviation;
	
	public int getCount()
	{
		return count;
	}
	public void setCount(int count)
	{
		this.count = count;
	}
	public void addCount(int count)
	{
		this.count += count;
	}
	public long getTotalTime()
	{
		return totalTime;
	}
	public void setTotalTime(long totalTime)
	{
		this.totalTime = totalTime;
	}
	public void addTotalTime(long totalTime)
	{
		this.totalTime += totalTime;
	}
	public long getTotalTimeSquare()
	{
		return totalTimeSquare;
	}
	public void setTotalTimeSquare(long totalTimeSquare)
	{
		this.totalTimeSquare = totalTimeSquare;
	}
	public void addTotalTimeSquare(long totalTimeSquare)
	{
		this.totalTimeSquare += totalTimeSquare;
	}
	public double getStandardDeviation()
	{
		return standardDeviation;
	}
	public void setStandardDeviation(double standardDeviation)
	{
		this.standardDeviation = standardDeviation;
	}
	public double getAverage()
	{
		// Returns -1 instead of dividing by zero; otherwise e.g. totalTime 30 and count 4 give
		// 7.5.
		if (count == 0)
			return -1;
			
		return ((double)totalTime) / ((double)count);	
	}
	
	/**
	 * Example: count 3, totalTime 30, totalTimeSquare 350 and deviation 2.8867 give
	 * "3*;*30*;*350*;*2.89".
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(count);
		sb.append("*;*");
		sb.append(totalTime);
		sb.append("*;*");
		sb.append(totalTimeSquare);
		sb.append("*;*");
		sb.append(df.format(standardDeviation));
		return sb.toString();
	}
	
	/**
	 * Null or empty text leaves every field unchanged. Pieces are read by position in toString's
	 * order; fewer than four pieces throw ArrayIndexOutOfBoundsException, and a non-numeric piece
	 * throws NumberFormatException.
	 */
	public void loadFromString(String text)
	{
		if ((text == null) || (text.length() == 0))
			return;
		
		String[] strings = ZalmerioUtil.split(text, "*;*");
		
		String countStr = strings[0];
		setCount(Integer.parseInt(countStr));
		
		String totalTimeStr = strings[1];
		setTotalTime(Long.parseLong(totalTimeStr));
		
		String totalTimeSquareStr = strings[2];
		setTotalTimeSquare(Long.parseLong(totalTimeSquareStr));
		
		String standardDeviationStr = strings[3];
		setStandardDeviation(Double.parseDouble(standardDeviationStr));
	}
	
}
