/*
 * Aggregates search hits into a tree of SearchResultElement nodes. Each node holds a total
 * frequency, a time window, a start-time-sorted list of per-interval elements and a list of child
 * elements. addResultElement stores a child, or merges it into an existing child with the same id,
 * and then folds it into the parent through merge. merge sums frequencies, widens the window and
 * combines intervals that share a start time. updateStartTimesBySlots turns the window and step
 * into slot arrays, which getStartTimeAndStepBySlot then searches, so it must run first.
 */
package zalmerio.eye.search.ui;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.eye.search.SearchModelHelper;
import zalmerio.eye.util.DateUtil;

public class SearchResultElement implements Cloneable
{

	private static final Logger log = Logger.getLogger(SearchResultElement.class);
	
	/**
	 * Stateless shared comparators; merge sorts resultsOverTime with the time comparator.
	 */
	public static final SearchResultElementTimeComparator SEARCH_RESULT_ELEMENT_TIME_COMPARATOR = 
													new SearchResultElementTimeComparator();
	public static final SearchResultElementFrequencyComparator SEARCH_RESULT_ELEMENT_FREQUENCY_COMPARATOR = new SearchResultElementFrequencyComparator();
	
	public static final String RESULT_ELEMENT_ID_LOG = "Log";
	public static final String RESULT_ELEMENT_ID_APPLICATION = "MetaData";
	public static final String RESULT_ELEMENT_ID_SERVER = "Host";
	
	public static final String RESULT_ELEMENT_NAME_LOG = "Logs";
	public static final String RESULT_ELEMENT_NAME_APPLICATION = "AppTags";
	public static final String RESULT_ELEMENT_NAME_SERVER = "Servers";
	
	/**
	 * addResultElement compares child types against these values to pick a color counter, and any
	 * other type, RESULT_ELEMENT_TYPE_TOTAL included, gets no color.
	 */
	public static final String RESULT_ELEMENT_TYPE_LOG = "Log";
	public static final String RESULT_ELEMENT_TYPE_APPLICATION = "MetaData";
	public static final String RESULT_ELEMENT_TYPE_SERVER = "Host";
	public static final String RESULT_ELEMENT_TYPE_TOTAL = "total";
	
	public static final String RESULT_ELEMENT_APPLICATION_OTHER_ID = "otherApplication";
	public static final String RESULT_ELEMENT_APPLICATION_OTHER_NAME = "Other";
	
	
	protected String id;
	protected String name;
	protected String type;
	
	  // total over all intervals
	protected long searchTermFrequency = -1;
	/**
	 * -1 marks unset: merge ignores a start time of -1 and takes the larger steps and end time, so
	 * -1 loses to any real value.
	 */
	protected long steps = -1;
	protected long startTime = -1;
	protected long endTime = -1;
	
	/**
	 * Entries outside [startTime, endTime) stay stored but getResultsOverTime filters them out.
	 */
	protected ArrayList resultsOverTime = new ArrayList();
		// map with key startTime
	protected HashMap resultsOverTimeByStartTime = new HashMap();
	/**
	 * Parallel arrays filled by updateStartTimesBySlots: slot i starts at startTimesBySlots[i] and
	 * lasts stepsBySlots[i].
	 */
	protected long[] startTimesBySlots;
	protected long[] stepsBySlots;
	  
	protected ArrayList resultElements = new ArrayList();
	protected HashSet resultElementsIds = new HashSet();
	
	protected String color;
	
	/**
	 * Each type has its own counter, so the first three Log children to be added get color indexes
	 * 0, 1 and 2, whatever the other types have used.
	 */
	protected int colorIndexLogs = 0;
	protected int colorIndexApplications = 0;
	protected int colorIndexServers = 0;
	 
	
	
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
	public String getType()
	{
		return type;
	}
	public void setType(String type)
	{
		this.type = type;
	}
	public long getSearchTermFrequency()
	{
		return searchTermFrequency;
	}
	public void setSearchTermFrequency(long searchTermFrequency)
	{
		this.searchTermFrequency = searchTermFrequency;
	}
	public long getSteps()
	{
		return steps;
	}
	public void setSteps(long steps)
	{
		this.steps = steps;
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
	/**
	 * Uses the half-open window [startTime, endTime), so an interval starting exactly at endTime
	 * is left out, and nothing passes while both bounds are still -1.
	 */
	public SearchResultElement[] getResultsOverTime()
	{
		ArrayList result = new ArrayList();
		SearchResultElement tmp = null;
		for(int i=0; i<resultsOverTime.size(); i++)
		{
			tmp = (SearchResultElement)resultsOverTime.get(i);
			if (tmp.getStartTime()>=startTime && tmp.getStartTime()<endTime)
			{
				result.add(tmp);
			}
		}
		return (SearchResultElement[])result.toArray(new SearchResultElement[result.size()]);
	}
	
	public void setResultsOverTime(ArrayList resultsOverTime)
	{
		this.resultsOverTime = resultsOverTime;
	}
	public void addResultOverTime(SearchResultElement resultElement)
	{
		resultsOverTime.add(resultElement);
	}
	
	public HashMap getResultsOverTimeByStartTime() 
	{
		return resultsOverTimeByStartTime;
	}
	public void setResultsOverTimeByStartTime(HashMap resultsOverTimeByStartTime) 
	{
		this.resultsOverTimeByStartTime = resultsOverTimeByStartTime;
	}
	/**
	 * Applies the same half-open filter with bounds the caller gives and returns deep clones, so
	 * callers can change them without affecting this element.
	 */
	@SuppressWarnings("unchecked")
	public List getResultElementsByTime(long startTime, long endTime)
	{
		List resultElementsByTime = new ArrayList();
		SearchResultElement tmp = null;
		for(int i=0; i<resultsOverTime.size(); i++)
		{
			tmp = (SearchResultElement)resultsOverTime.get(i);
			if (tmp.getStartTime()>=startTime && tmp.getStartTime()<endTime)
			{
				resultElementsByTime.add(tmp.deepClone());

			}
		}
		return resultElementsByTime;
	}
	
	
	
	public ArrayList getResultElements()
	{
		return resultElements;
	}
	public void setResultElements(ArrayList resultElements)
	{
		this.resultElements = resultElements;
	}
	/**
	 * id must be non-null because equals is called on it; the result is null when no child
	 * matches.
	 */
	public SearchResultElement getResultElementById(String id)
	{
		if (resultElements!=null)
		{
			for(int i=0; i<resultElements.size(); i++)
			{
				SearchResultElement resultElement = (SearchResultElement)resultElements.get(i);
				if (id.equals(resultElement.getId()))
				{
					return resultElement;
				}
			}
		}
		return null;
	}
	
	/**
	 * A known id is merged into the stored child, so the list keeps one element per id. A new id
	 * is colored if it has none and then stored. Either way the child is then merged into this
	 * element, so the totals here include every child added.
	 */
	public void addResultElement(SearchResultElement resultElement)
	{
		
		String id = resultElement.getId();
		if (resultElementsIds.contains(id))
		{
			for(int i=0; i<resultElements.size(); i++)
			{
				SearchResultElement tmp = (SearchResultElement)resultElements.get(i);
				if (tmp.getId().equals(id))
				{
					tmp.merge(resultElement);
					break;
				}
				else
					tmp = null;
			}
		}
		else
		{
			if (resultElement.getColor()==null)
			{
				String color = null;
				String type = resultElement.getType();
				if (type!=null)
				{
					if (type.equals(RESULT_ELEMENT_TYPE_LOG))
						color = SearchModelHelper.getColorByIndex(colorIndexLogs++);
					else if (type.equals(RESULT_ELEMENT_TYPE_APPLICATION))
						color = SearchModelHelper.getColorByIndex(colorIndexApplications++);
					else if (type.equals(RESULT_ELEMENT_TYPE_SERVER))
						color = SearchModelHelper.getColorByIndex(colorIndexServers++);
					if (color!=null)
						resultElement.setColor(color);
				}
			}
			
			resultElementsIds.add(id);
			resultElements.add(resultElement);
		}
		merge(resultElement);
	
	}
	
	/**
	 * A frequency of 0 or less here counts as unset and is replaced, not added: -1 then 5 gives 5,
	 * and a further 3 gives 8. An incoming frequency of 0 or less changes nothing. Start time
	 * takes the minimum, ignoring -1.
	 */
	public void merge(SearchResultElement resultElement)
	{
		if (resultElement.getSearchTermFrequency()>0)
		{
			if (getSearchTermFrequency()<=0)
				setSearchTermFrequency(resultElement.getSearchTermFrequency());
			else
				setSearchTermFrequency(getSearchTermFrequency()+resultElement.getSearchTermFrequency());
		}
		if (getSteps()<resultElement.getSteps())
			setSteps(resultElement.getSteps());
		if (getStartTime()==-1 || (resultElement.getStartTime()!=-1 && getStartTime()>resultElement.getStartTime()))
			setStartTime(resultElement.getStartTime());
		if (getEndTime()<resultElement.getEndTime())
			setEndTime(resultElement.getEndTime());
		
			// resultsOverTime
		SearchResultElement overTimeResultElement = null;
		SearchResultElement tmp = null;
		SearchResultElement[] overTimeArr = getResultsOverTime();
		
		for(int i=0; i<overTimeArr.length; i++)
		{
			overTimeResultElement = overTimeArr[i];
			if (overTimeResultElement.getStartTime()!=-1)
				resultsOverTimeByStartTime.put(String.valueOf(overTimeResultElement.getStartTime()), overTimeResultElement);
		}
		// Incoming intervals come from the other element's own window. Each is cloned, so a new
		// bucket stored here is a separate object and later merges into it leave the other element
		// unchanged.
		overTimeArr = resultElement.getResultsOverTime();
		for(int i=0; i<overTimeArr.length; i++)
		{
			overTimeResultElement = overTimeArr[i];
			if (overTimeResultElement.getStartTime()!=-1)
			{
				overTimeResultElement = (SearchResultElement)overTimeResultElement.clone(); 
				tmp = (SearchResultElement)resultsOverTimeByStartTime.get(String.valueOf(overTimeResultElement.getStartTime()));
				if (tmp==null)
				{
					resultsOverTime.add(overTimeResultElement);
					resultsOverTimeByStartTime.put(String.valueOf(overTimeResultElement.getStartTime()), overTimeResultElement);
				}
				else
					tmp.merge(overTimeResultElement);
				
			}
		}
		if (resultsOverTime.size()>1)
		{
			Collections.sort(resultsOverTime, SEARCH_RESULT_ELEMENT_TIME_COMPARATOR);
		}
	}
	
	/**
	 * The first slot runs from startTime to startTimeByStep+steps; later slots run from each start
	 * to the next start DateUtil returns. Example: if getStartTimeByStep gives 1000 for startTime
	 * 1300 and steps 600, the first slot is 1300 with length 300.
	 */
	public void updateStartTimesBySlots()
	{
		
		List<Long> startTimesBySlotsList = new ArrayList<Long>();
		List<Long> stepsBySlotsList = new ArrayList<Long>();
		Calendar calendar = Calendar.getInstance();
		long startTimeByStep = DateUtil.getStartTimeByStep(startTime, steps, calendar);
		long currentStartTime = startTime;
		long currentSteps = startTimeByStep+steps-startTime;
		
		if (log.isDebugEnabled())
			log.debug("SearchResultElement updateStartTimesBySlots, startTimeByStep="+startTimeByStep+", currentStartTime="+currentStartTime+", endTime="+endTime+", steps="+steps);
		
		long nextStartTime = 0;
		boolean isFirst = true;
		while(currentStartTime<endTime)
		{
			startTimesBySlotsList.add(new Long(currentStartTime));
			stepsBySlotsList.add(new Long(currentSteps));
			nextStartTime = DateUtil.getNextTimeByStep(isFirst?startTimeByStep:currentStartTime, steps, calendar);
			currentSteps = nextStartTime-currentStartTime;
			currentStartTime = nextStartTime;
			isFirst = false;
		}
		
		long[] startTimesBySlots = new long[startTimesBySlotsList.size()];
		long[] stepsBySlots = new long[stepsBySlotsList.size()];
		for(int i=0; i<startTimesBySlotsList.size(); i++)
		{
			startTimesBySlots[i] = ((Long)startTimesBySlotsList.get(i)).longValue();
			stepsBySlots[i] = ((Long)stepsBySlotsList.get(i)).longValue();
		}
		
		// Both arrays are swapped in under one lock, so the synchronized lookup never pairs start
		// times from one run with steps from another.
		synchronized(this)
		{
			this.startTimesBySlots = startTimesBySlots;
			this.stepsBySlots = stepsBySlots;
		}
		
		
	}
	
	// returns {slot start time, slot step}, or null if startTime is before the first slot
	public synchronized long[] getStartTimeAndStepBySlot(long startTime)
	{
		// At least one slot must exist, since index 0 is read first.
		long[] result = null;
		if (startTime<startTimesBySlots[0])
			return result;
		
		// Searches for i with starts[i] <= t < starts[i+1]. If none matches, t is at or past the
		// last start, and the fix-up below lands on the last slot. With starts {0,100,200}, t=150
		// gives 1, and t=250 ends the loop at 2, drops to 1, then goes back to 2. Times past
		// endTime are not rejected.
		int index = 0;
		boolean startTimeOk = false;
		for(; index<startTimesBySlots.length-1; index++)
		{
			startTimeOk = (startTime>=startTimesBySlots[index] && startTime<startTimesBySlots[index+1]);
			if (startTimeOk)
				break;
		}
		if (!startTimeOk)
		{
			index = index-1;
			if (startTime>=startTimesBySlots[startTimesBySlots.length-1])
				index = index+1;
		}
		if (index<startTimesBySlots.length)
		{
			result = new long[2];
			result[0] = startTimesBySlots[index];
			result[1] = stepsBySlots[index];
		}
		
		
		return result;
	}
	

	
	public long[] getStartTimesBySlots()
	{
		return startTimesBySlots;
	}
	
	public void setStartTimesBySlots(long[] startTimesBySlots)
	{
		this.startTimesBySlots = startTimesBySlots;
	}
	
	public long[] getStepsBySlots()
	{
		return stepsBySlots;
	}
	public void setStepsBySlots(long[] stepsBySlots)
	{
		this.stepsBySlots = stepsBySlots;
	}
	
	public String getColor()
	{
		return color;
	}
	public void setColor(String color)
	{
		this.color = color;
	}

	
	/**
	 * The lists and map are new containers holding the same element objects. The slot arrays and
	 * the id set are shared outright, and color and the color counters keep this element's values.
	 */
	public void updateFromSearchResultElement(SearchResultElement searchResultElement)
	{
		setId(searchResultElement.getId());
		setName(searchResultElement.getName());
		setType(searchResultElement.getType());
		setSearchTermFrequency(searchResultElement.getSearchTermFrequency());
		setSteps(searchResultElement.getSteps());
		setStartTime(searchResultElement.getStartTime());
		setEndTime(searchResultElement.getEndTime());
		this.resultsOverTime = (ArrayList)searchResultElement.resultsOverTime.clone();
		this.resultsOverTimeByStartTime = (HashMap)searchResultElement.resultsOverTimeByStartTime.clone();
		setStartTimesBySlots(searchResultElement.getStartTimesBySlots());
 		setStepsBySlots(searchResultElement.getStepsBySlots());
 		this.resultElements = (ArrayList)searchResultElement.resultElements.clone();
 		this.resultElementsIds = searchResultElement.resultElementsIds;
	}
	/**
	 * The copy gets its own lists, map and id set, but the elements in them and the slot arrays
	 * are shared. Any exception is logged and null returned.
	 */
	public Object clone()
	{
		SearchResultElement result = null;
		try
		{
			result = (SearchResultElement)super.clone();
			result.resultsOverTime = (ArrayList)resultsOverTime.clone();
			result.resultsOverTimeByStartTime = (HashMap)resultsOverTimeByStartTime.clone();
			result.resultElements = (ArrayList)resultElements.clone();
			result.resultElementsIds = (HashSet)resultElementsIds.clone();
		}
		catch(Exception e)
		{
			log.error("An error occurred during clone", e);
		}
		return result;		
	}
	/**
	 * Replaces intervals, index values and children with recursive deep clones, so no element
	 * objects are shared with the original; the slot arrays still are.
	 */
	public Object deepClone()
	{
		SearchResultElement result = null;
		try
		{
			result = (SearchResultElement)clone();
			
			ArrayList list = new ArrayList();
			for(int i=0; i<resultsOverTime.size(); i++)
				list.add(((SearchResultElement)resultsOverTime.get(i)).deepClone());
			result.resultsOverTime = list;
			
			HashMap map = new HashMap();
			Iterator it = resultsOverTimeByStartTime.keySet().iterator();
			String startTime = null;
			SearchResultElement r = null;
			while(it.hasNext())
			{
				startTime = (String)it.next();
				r = ((SearchResultElement)resultsOverTimeByStartTime.get(startTime));
				r = (SearchResultElement)r.deepClone();
				map.put(startTime, r);
			}
			result.resultsOverTimeByStartTime = map;
			
			list = new ArrayList();
			for(int i=0; i<resultElements.size(); i++)
				list.add(((SearchResultElement)resultElements.get(i)).deepClone());
			result.resultElements = list;
			
			result.resultElementsIds = (HashSet)resultElementsIds.clone();
			
		}
		
		catch(Exception e)
		{
			log.error("An error occurred during deepClone", e);
		}
		return result;		
	}
	/**
	 * An unset time of -1 prints as one millisecond before the epoch.
	 */
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append(new Date(startTime));
		buffer.append("-");
		buffer.append(new Date(endTime));
		buffer.append(" ");
		buffer.append(searchTermFrequency);
		buffer.append(" events");
		return buffer.toString();
	}
	
	static class SearchResultElementTimeComparator implements Comparator
	{

		public int compare(Object arg0, Object arg1)
		{
			SearchResultElement r0 = (SearchResultElement)arg0;
          	SearchResultElement r1 = (SearchResultElement)arg1;
          	// Returns only the sign, so a long difference is never cut short by an int cast.
          	long diff = r0.getStartTime()-r1.getStartTime();
          	return diff<0?-1:(diff>0?1:0);
		}
		
	}
	
	static class SearchResultElementFrequencyComparator implements Comparator
	{

		public int compare(Object arg0, Object arg1)
		{
			SearchResultElement r0 = (SearchResultElement)arg0;
          	SearchResultElement r1 = (SearchResultElement)arg1;
          	// Ascending by frequency, so an unset -1 sorts before any real count.
          	long diff = r0.getSearchTermFrequency()-r1.getSearchTermFrequency();
          	return diff<0?-1:(diff>0?1:0);
		}
		
	}
}
