/*
 * Aggregates index search results over time: each result covers a time range with a step, a hit
 * count and first and last data references, and child results added per time slice widen and sum
 * into the parent. A transient map from start time to child lets a repeated slice merge into the
 * existing child instead of being added twice; the map is rebuilt from the list when needed and
 * dropped on cleanup. clone is shallow, while deepClone copies the tree of children.
 */
package zalmerio.eye.shredder.impl.handler.models.index;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchResult;
import zalmerio.eye.data.log.store.StoreDataSourceComparator;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.StringUtil;

/**
 *
 * This class is wrapper object for log index result
 *
 *
 */
public class ShredderDataIndexResult implements Serializable, Cloneable
{
	private static final long serialVersionUID = -3529506542453832567L;

	/**
	 * Transient, so it is not carried through Java serialization.
	 */
	protected transient LogSearchResult logSearchResult;

	/**
	 * Summed across merged results by updateWithResult.
	 */
	protected long searchTermFrequency;

	/**
	 * Index search start date time
	 */
	protected long startTime;

	/**
	 * Index search end date time
	 */
	protected long endTime;

	/**
	 * Frequency step
	 */
	protected long step;

	/**
	 * First datetime position reference of search term in logs database
	 */
	protected DataReference startRef;

	/**
	 * Last datetime position reference of search term in logs database
	 */
	protected DataReference endRef;

	/**
	 * Child results in insertion order; null until the first add, and serialized, unlike the time
	 * map.
	 */
	protected List<ShredderDataIndexResult> overtimesResults = null;

	/**
	 * Transient lookup from a child's start time to the child, used by the checked add; null after
	 * deserialization or clearing, and then rebuilt from the list.
	 */
	protected transient Map<Long, ShredderDataIndexResult> timesToIndexResults = null;

	public long getSearchTermFrequency()
	{
		return searchTermFrequency;
	}

	public void setSearchTermFrequency(long searchTermFrequency)
	{
		this.searchTermFrequency = searchTermFrequency;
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

	public long getStep()
	{
		return step;
	}

	public void setStep(long step)
	{
		this.step = step;
	}

	public DataReference getStartRef()
	{
		return startRef;
	}

	public void setStartRef(DataReference startRef)
	{
		this.startRef = startRef;
	}

	public DataReference getEndRef()
	{
		return endRef;
	}

	public void setEndRef(DataReference endRef)
	{
		this.endRef = endRef;
	}

	public List<ShredderDataIndexResult> getOvertimesResults()
	{
		return overtimesResults;
	}

	public void setOvertimesResults(List<ShredderDataIndexResult> overtimesResults)
	{
		this.overtimesResults = overtimesResults;
	}

	public void addOvertimeResult(ShredderDataIndexResult result)
	{
	}

	/**
	 * Adds a child and folds it into this result's totals. With checkExists, a child whose start
	 * time is already known is merged into the existing child instead of being appended; e.g.
	 * adding two slices starting at 1000 with frequencies 4 and 6 leaves one child with 10, and
	 * this result's frequency also rises by 10 in all.
	 */
	public void addOvertimeResult(ShredderDataIndexResult result, boolean checkExists)
	{
		if (this.overtimesResults == null)
		{
			this.overtimesResults = new ArrayList<ShredderDataIndexResult>();
		}

		if (checkExists)
		{
			// Builds the map from the current list on first use, so children added earlier without
			// checking are still found.
			if (timesToIndexResults == null)
			{
				timesToIndexResults = new HashMap<>();

				List<ShredderDataIndexResult> overtimesResults = getOvertimesResults();
				if (overtimesResults != null && !overtimesResults.isEmpty())
				{
					for (ShredderDataIndexResult overtimesResult : overtimesResults)
					{
						timesToIndexResults.put(overtimesResult.getStartTime(), overtimesResult);
					}
				}
			}

			ShredderDataIndexResult prev = timesToIndexResults.get(result.getStartTime());
			if (prev == null)
			{
				timesToIndexResults.put(result.getStartTime(), result);
			}
			else
			{
				// Both the existing child and this parent absorb the result, but the list is left
				// unchanged so no duplicate slice appears.
				prev.updateWithResult(result);
				this.updateWithResult(result);

				return;
			}
		}

		this.overtimesResults.add(result);
		this.updateWithResult(result);
	}

	/**
	 * Widens this range to cover the result, keeps the smallest positive step, adds its frequency
	 * and widens the references. A start time of 0 counts as unset, so the first result sets it;
	 * e.g. a range 0..0 updated with 100..200 step 10 becomes 100..200 step 10, then with 50..150
	 * step 5 becomes 50..200 step 5.
	 */
	public void updateWithResult(ShredderDataIndexResult result)
	{
		if (getStartTime() == 0 || result.getStartTime() < getStartTime())
		{
			setStartTime(result.getStartTime());
		}

		if (result.getEndTime() > getEndTime())
		{
			setEndTime(result.getEndTime());
		}

		// An unset step of 0 takes the result's step even if that is also 0; otherwise a result
		// step of 0 or below is ignored.
		if (step == 0 || (result.getStep() > 0 && step > result.getStep()))
		{
			setStep(result.getStep());
		}

		setSearchTermFrequency(getSearchTermFrequency() + result.getSearchTermFrequency());

		updateRefs(result.getStartRef(), result.getEndRef());
	}

	/**
	 * Turns the key strings into references, skipping keys that StringUtil.isNotEmpty rejects,
	 * then widens through the reference overload.
	 */
	public void updateRefs(String starttRefKey, String endRefKey)
	{
		DataReference startRef = null;
		DataReference endRef = null;
		if (StringUtil.isNotEmpty(starttRefKey))
		{
			startRef = DataReference.createInstanceFromKey(starttRefKey);
		}
		if (StringUtil.isNotEmpty(endRefKey))
		{
			endRef = DataReference.createInstanceFromKey(endRefKey);
		}


		updateRefs(startRef, endRef);
	}

	/**
	 * Keeps the earliest start reference and the latest end reference by the store's default
	 * comparator; a null argument leaves the current value, and a null current value is simply
	 * replaced.
	 */
	public void updateRefs(DataReference startRef, DataReference endRef)
	{
		if (startRef != null)
		{
			if (getStartRef() == null)
			{
				setStartRef(startRef);
			}
			else
			{
				int compare = StoreDataSourceComparator.DEFAULT_COMP.compare(startRef, getStartRef());
				if (compare < 0)
				{
					setStartRef(startRef);
				}
			}
		}

		if (endRef != null)
		{
			if (getEndRef() == null)
			{
				setEndRef(endRef);
			}
			else
			{
				int compare = StoreDataSourceComparator.DEFAULT_COMP.compare(endRef, getEndRef());
				if (compare > 0)
				{
					setEndRef(endRef);
				}
			}
		}
	}

	/**
	 * Negative times give null; zero and above are formatted by DateUtil.
	 */
	public String getStartTimeFormat()
	{
		if (getStartTime() >= 0)
		{
			return DateUtil.formatDate(getStartTime());
		}

		return null;
	}

	public String getEndTimeFormat()
	{
		if (getEndTime() >= 0)
		{
			return DateUtil.formatDate(getEndTime());
		}

		return null;
	}

	/**
	 * Drops only the transient map; the child list stays, so the map can be rebuilt from it on the
	 * next checked add.
	 */
	public void clearTimesIndexResults()
	{
		if (timesToIndexResults != null)
		{
			timesToIndexResults = null;
		}
	}

	@JsonIgnore
	public Map<Long, ShredderDataIndexResult> getTimesToIndexResults()
	{
		return timesToIndexResults;
	}

	public void setTimesToIndexResults(Map<Long, ShredderDataIndexResult> timesToIndexResults)
	{
		this.timesToIndexResults = timesToIndexResults;
	}

	@JsonIgnore
	public ShredderDataIndexResult getTimeIndexResult(long time)
	{
		return timesToIndexResults == null ? null : timesToIndexResults.get(time);
	}

	/**
	 * Writes only the map, replacing any entry at that time, and touches neither the child list
	 * nor the totals.
	 */
	public void addToTimeIndexResult(long time, ShredderDataIndexResult result)
	{
		if (timesToIndexResults == null)
		{
			timesToIndexResults = new HashMap<>();
		}

		timesToIndexResults.put(time, result);
	}

	/**
	 * Returns the child mapped to this time, creating an empty result and registering it in the
	 * map when absent; the new result is not added to the child list.
	 */
	@JsonIgnore
	public ShredderDataIndexResult getOrCreateTimeIndexResult(long time)
	{
		if (timesToIndexResults == null)
		{
			timesToIndexResults = new HashMap<>();
		}

		ShredderDataIndexResult result = timesToIndexResults.get(time);
		if (result == null)
		{
			result = new ShredderDataIndexResult();
			timesToIndexResults.put(time, result);
		}

		return result;
	}

	/**
	 * Shallow: the clone shares the child list, the time map and the references with this object.
	 */
	@Override
	public ShredderDataIndexResult clone() throws CloneNotSupportedException
	{
		return (ShredderDataIndexResult) super.clone();
	}

	/**
	 * Recursively copies the overtime list and points the time map at the copies, but references are
	 * still shared.
	 */
	public ShredderDataIndexResult deepClone() throws CloneNotSupportedException
	{
		ShredderDataIndexResult result = (ShredderDataIndexResult) super.clone();
		// With no child list, the clone keeps sharing this object's time map, if there is one.
		if (overtimesResults != null)
		{
			List<ShredderDataIndexResult> overtimes = new ArrayList<>();
			// The map copy starts out sharing children; only entries that point at a child being
			// copied are redirected below.
			Map<Long, ShredderDataIndexResult> timesMap = timesToIndexResults == null ? null : new HashMap<>(timesToIndexResults);

			for (ShredderDataIndexResult overtimesResult : overtimesResults)
			{
				ShredderDataIndexResult copy = overtimesResult.deepClone();
				overtimes.add(copy);
				// Identity check, so a map entry holding a different result with the same start
				// time keeps that result.
				if (timesMap != null && timesMap.get(overtimesResult.getStartTime()) == overtimesResult)
				{
					timesMap.put(overtimesResult.getStartTime(), copy);
				}
			}

			result.setOvertimesResults(overtimes);
			result.setTimesToIndexResults(timesMap);
		}

		return result;
	}

	/**
	 * Removes both the map and the list; the totals, range and references already merged from
	 * children are kept.
	 */
	public void clearOverTimes()
	{
		clearTimesIndexResults();

		this.overtimesResults = null;
	}
}
