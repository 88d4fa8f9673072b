/*
 * Mutable holder of the settings used to view and filter detection results: a view mode, an
 * optional date filter, a chosen result and permutation, and min/max bounds for time distance,
 * time and percentage. Apart from the start and end time readers, which turn the filter's bounds
 * into epoch millis, every member only reads or stores a field. No field is checked against
 * another, so a min bound above its max is stored as given.
 */
package zalmerio.logic.detect;

import zalmerio.eye.data.filters.DateFilter;

/**
 * Holds the parameters used to view and filter detection results.
 */
public class TransactionDetectionResultQuery
{
	public static final String RESULT_QUERY = "resultQuery";
	/**
	 * View mode in which results are shown per log.
	 */
	public static final int LOGS_VIEW_MODE = 0;
	/**
	 * View mode in which results are shown per host.
	 */
	public static final int HOSTS_VIEW_MODE = 1;
	/**
	 * Starts in the per-log mode; the setter below stores any int, not only the two mode
	 * constants.
	 */
	private int viewMode = LOGS_VIEW_MODE;
	/**
	 * Null means no time bounds, and then both time readers return 0.
	 */
	private DateFilter timeFilter = null;
	private int percentage = 0;
	private String resultId = null;
	/**
	 * Both indexes start at -1, which is not a valid list position, while the matching ids start
	 * as null.
	 */
	private int resultIndex = -1;
	private String permutationId = null;
	private int permutationIndex = -1;
	/**
	 * The distance bounds start at 0 and 100, the same as the percentage bounds.
	 */
	private int minTimeDistanceThreshold = 0;
	private int maxTimeDistanceThreshold = 100;
	/**
	 * Unlike the other bound pairs, the time bounds start at -1.
	 */
	private int minTimeThreshold = -1;
	private int maxTimeThreshold = -1;
	private int minPercentageThreshold = 0;
	private int maxPercentageThreshold = 100;
	private String idfilter;

	public TransactionDetectionResultQuery()
	{
	}

	public int getViewMode()
	{
		return viewMode;
	}

	public void setViewMode(int viewMode)
	{
		this.viewMode = viewMode;
	}

	public DateFilter getTimeFilter()
	{
		return timeFilter;
	}

	/**
	 * Returns the start time in millis, or 0 if none is set.
	 * 
	 * @return The start time in millis.
	 */
	public long getStartTime()
	{
		// Both the filter and its min date must be present; for example, a filter with no min date
		// yields 0. A min date at the epoch also yields 0, so it reads the same as no start.
		if (timeFilter != null && timeFilter.getMinDate() != null)
		{
			return timeFilter.getMinDate().getTime();
		}
		return 0;
	}

	/**
	 * Returns the end time in millis, or 0 if none is set.
	 * 
	 * @return The end time in millis.
	 */
	public long getEndTime()
	{
		// Mirrors the start time check on the max date, so an open end or a missing filter reads
		// as 0.
		if (timeFilter != null && timeFilter.getMaxDate() != null)
		{
			return timeFilter.getMaxDate().getTime();
		}
		return 0;
	}

	public void setTimeFilter(DateFilter timeFilter)
	{
		this.timeFilter = timeFilter;
	}

	public int getPercentage()
	{
		return percentage;
	}

	public void setPercentage(int percentage)
	{
		this.percentage = percentage;
	}

	public String getResultId()
	{
		return resultId;
	}

	public void setResultId(String resultId)
	{
		this.resultId = resultId;
	}

	public int getResultIndex()
	{
		return resultIndex;
	}

	public void setResultIndex(int resultIndex)
	{
		this.resultIndex = resultIndex;
	}

	public String getPermutationId()
	{
		return permutationId;
	}

	public void setPermutationId(String permutationId)
	{
		this.permutationId = permutationId;
	}

	public int getPermutationIndex()
	{
		return permutationIndex;
	}

	public void setPermutationIndex(int permutationIndex)
	{
		this.permutationIndex = permutationIndex;
	}

	public int getMinTimeDistanceThreshold()
	{
		return minTimeDistanceThreshold;
	}

	public void setMinTimeDistanceThreshold(int minTimeDistanceThreshold)
	{
		this.minTimeDistanceThreshold = minTimeDistanceThreshold;
	}

	public int getMaxTimeDistanceThreshold()
	{
		return maxTimeDistanceThreshold;
	}

	public void setMaxTimeDistanceThreshold(int maxTimeDistanceThreshold)
	{
		this.maxTimeDistanceThreshold = maxTimeDistanceThreshold;
	}

	public int getMinTimeThreshold()
	{
		return minTimeThreshold;
	}

	public void setMinTimeThreshold(int minTimeThreshold)
	{
		this.minTimeThreshold = minTimeThreshold;
	}

	public int getMaxTimeThreshold()
	{
		return maxTimeThreshold;
	}

	public void setMaxTimeThreshold(int maxTimeThreshold)
	{
		this.maxTimeThreshold = maxTimeThreshold;
	}

	public int getMinPercentageThreshold()
	{
		return minPercentageThreshold;
	}

	public void setMinPercentageThreshold(int minPercentageThreshold)
	{
		this.minPercentageThreshold = minPercentageThreshold;
	}

	public int getMaxPercentageThreshold()
	{
		return maxPercentageThreshold;
	}

	public void setMaxPercentageThreshold(int maxPercentageThreshold)
	{
		this.maxPercentageThreshold = maxPercentageThreshold;
	}

	public String getIdfilter()
	{
		return idfilter;
	}

	public void setIdfilter(String idfilter)
	{
		this.idfilter = idfilter;
	}
}
