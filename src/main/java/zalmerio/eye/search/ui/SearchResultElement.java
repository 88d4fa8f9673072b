/*
 * Aggregates search hit counts into a tree of elements of this one class: a total holds child
 * elements by id, and each element holds a time series of per-interval elements. addResultElement
 * either merges a child into the stored child with the same id or stores it with a colour from a
 * per-type counter, then merges it into the parent so the parent's totals grow. merge sums
 * frequencies, widens the time range, keeps the larger step and folds the other element's series
 * into this one by start time, keeping the series sorted. updateStartTimesBySlots must run after
 * start, end and steps are set and before getStartTimeAndStepBySlot, which reads the slot arrays
 * it builds.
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

public class SearchResultElement implements Cloneable {
	private static final Logger log = Logger.getLogger(SearchResultElement.class);
	
	/**
	 * The comparators hold no state, so one shared instance of each is enough.
	 */
	public final static SearchResultElementTimeComparator SEARCH_RESULT_ELEMENT_TIME_COMPARATOR = new SearchResultElementTimeComparator();
	public final static SearchResultElementFrequencyComparator SEARCH_RESULT_ELEMENT_FREQUENCY_COMPARATOR = new SearchResultElementFrequencyComparator();
	
	/**
	 * For each of the three kinds, the id string and the type string have the same value.
	 */
	public final static String RESULT_ELEMENT_ID_LOG = "Log";
	public final static String RESULT_ELEMENT_ID_APPLICATION = "MetaData";
	public final static String RESULT_ELEMENT_ID_SERVER = "Host";
			
	public final static String RESULT_ELEMENT_NAME_LOG = "Logs";
	public final static String RESULT_ELEMENT_NAME_APPLICATION = "AppTags";
	public final static String RESULT_ELEMENT_NAME_SERVER = "Servers";
	
	public final static String RESULT_ELEMENT_TYPE_LOG = "Log";
	public final static String RESULT_ELEMENT_TYPE_APPLICATION = "MetaData";
	public final static String RESULT_ELEMENT_TYPE_SERVER = "Host";
    public final static String RESULT_ELEMENT_TYPE_TOTAL = "total";
    
	public final static String RESULT_ELEMENT_APPLICATION_OTHER_ID = "otherApplication";
	public final static String RESULT_ELEMENT_APPLICATION_OTHER_NAME = "Other";
			
	protected String id;
	protected String name;
	protected String type;
	/**
	 * -1 marks an unset count; merge treats any value of zero or less as unset and replaces it
	 * instead of adding to it.
	 */
	protected long searchTermFrequency = -1;
	/**
	 * Step length in the same milliseconds as the times; merge keeps the larger of two steps.
	 */
	protected long steps = -1;
	/**
	 * Epoch milliseconds, since toString passes them to Date; -1 marks an unset time.
	 */
	protected long startTime = -1;
	protected long endTime = -1;
	/**
	 * Per-interval elements, kept sorted by start time by merge; entries outside
	 * startTime..endTime stay stored but getResultsOverTime hides them.
	 */
	protected ArrayList resultsOverTime = new ArrayList();
	/**
	 * Index over resultsOverTime keyed by String.valueOf of each entry's start time; entries with
	 * start -1 never enter it.
	 */
	protected HashMap resultsOverTimeByStartTime = new HashMap();
	/**
	 * Parallel arrays built by updateStartTimesBySlots: slot i starts at startTimesBySlots[i] and
	 * lasts stepsBySlots[i] milliseconds.
	 */
	protected long[] startTimesBySlots;
	protected long[] stepsBySlots;
	protected ArrayList resultElements = new ArrayList();
    /**
     * Mirrors the ids in resultElements so addResultElement can tell a repeated id before scanning
     * the list.
     */
    protected HashSet resultElementsIds = new HashSet();
	protected String color;
    /**
     * Next palette index per type; each type counts from 0 on its own, so the first log and the
     * first server both get index 0.
     */
    protected int colorIndexLogs = 0;
    protected int colorIndexApplications = 0;
    protected int colorIndexServers = 0;
		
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
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public long getSearchTermFrequency() {
		return searchTermFrequency;
	}
	public void setSearchTermFrequency(long searchTermFrequency) {
		this.searchTermFrequency = searchTermFrequency;
	}
	public long getSteps() {
		return steps;
	}
	public void setSteps(long steps) {
		this.steps = steps;
	}
	public long getStartTime() {
		return startTime;
	}
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	public long getEndTime() {
		return endTime;
	}
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
    
    /**
     * Only entries whose start lies in [startTime, endTime) of this element are returned; with
     * both times still -1 nothing passes.
     */
    public SearchResultElement[] getResultsOverTime() {
        ArrayList result = new ArrayList();
        
        SearchResultElement tmp = null;
        
        for(int i=0; i<resultsOverTime.size(); i++) {
            tmp = (SearchResultElement)resultsOverTime.get(i);
            if(tmp.getStartTime() >= startTime && tmp.getStartTime() < endTime) {
                result.add(tmp);
            }
        }
        
        return (SearchResultElement[])result.toArray(new SearchResultElement[result.size()]);
    }

	public void setResultsOverTime(ArrayList resultsOverTime) {
		this.resultsOverTime = resultsOverTime;
	}
    
    public void addResultOverTime(SearchResultElement resultElement) {
        resultsOverTime.add(resultElement);
    }

		
	public HashMap getResultsOverTimeByStartTime() {
		return resultsOverTimeByStartTime;
	}	
	public void setResultsOverTimeByStartTime(HashMap resultsOverTimeByStartTime) {
		this.resultsOverTimeByStartTime = resultsOverTimeByStartTime;
	}

	/**
	 * Unlike getResultsOverTime, the window comes from the arguments, and each match is
	 * deep-cloned so callers can change the copies without touching this series.
	 */
	public List getResultElementsByTime(long startTime, long endTime) {
		List resultElementsByTime = new ArrayList();
		SearchResultElement tmp = null;
		
		for(int i=0; i<resultsOverTime.size(); i++) {
			tmp = (SearchResultElement)resultsOverTime.get(i);
			if(tmp.getStartTime() >= startTime && tmp.getStartTime() < endTime) {
				resultElementsByTime.add(tmp.deepClone());
			}
		}
		
		return resultElementsByTime;
	}
	
	public ArrayList getResultElements() {
		return resultElements;
	}
	public void setResultElements(ArrayList resultElements) {
		this.resultElements = resultElements;
	}

	/**
	 * Linear scan returning the first child with an equal id, or null when none matches.
	 */
	public SearchResultElement getResultElementById(String id) {
		if(resultElements != null) {
			for(int i=0; i<resultElements.size(); i++) {
				SearchResultElement resultElement = (SearchResultElement)resultElements.get(i);
				if(id.equals(resultElement.getId())) {
					return resultElement;
				}
			}
		}
		return null;
	}

	public void addResultElement(SearchResultElement resultElement){
        String id = resultElement.getId();
		// A repeated id is merged into the stored child, so adding a "Host" child with frequency 3
		// twice leaves one child with frequency 6.
		if(resultElementsIds.contains(id)){
            for (int i = 0; i < resultElements.size(); i++) {
                SearchResultElement tmp = (SearchResultElement) resultElements.get(i);
                if (tmp.getId().equals(id)){
                    tmp.merge(resultElement);
                    break;
                }
                tmp = null;
            }
		}
        else {
			// set color
        	if(resultElement.getColor() == null) {
	            String color = null;
	            String type = resultElement.getType();
	            if(type != null){
	                if(type.equals(RESULT_ELEMENT_TYPE_LOG)){
	                    color = SearchModelHelper.getColorByIndex(colorIndexLogs++);
	                }
	                else if(type.equals(RESULT_ELEMENT_TYPE_APPLICATION)){
	                    color = SearchModelHelper.getColorByIndex(colorIndexApplications++);
	                }
	                else if(type.equals(RESULT_ELEMENT_TYPE_SERVER)){
	                    color = SearchModelHelper.getColorByIndex(colorIndexServers++);
	                }
	                if(color != null){
	                    resultElement.setColor(color);
	                }
	            }
        	}
            
			resultElementsIds.add(id);
			resultElements.add(resultElement);
		}
		// Runs for new and repeated children alike, so the parent's totals grow by each added
		// element exactly once.
		merge(resultElement);	// update the total
	}

	/**
	 * Folds another element into this one in place; the other element's own fields are only read,
	 * and its series entries are cloned before use.
	 */
	public void merge(SearchResultElement resultElement){
		// With this frequency at -1 and the other at 5 the result is 5; a later 3 makes it 8; a
		// zero or negative incoming value changes nothing.
		if(resultElement.getSearchTermFrequency() > 0){
		    if(getSearchTermFrequency() <= 0){
				setSearchTermFrequency(resultElement.getSearchTermFrequency());
			}
			else{
				setSearchTermFrequency(getSearchTermFrequency() + resultElement.getSearchTermFrequency());
			}
		}
		if(getSteps() < resultElement.getSteps()){
			setSteps(resultElement.getSteps());
		}
		// Keeps the earliest set start: own -1 takes the other's, own 100 with other -1 stays 100,
		// own 100 with other 50 becomes 50.
		if (getStartTime() == -1 || (resultElement.getStartTime() != -1 && getStartTime() > resultElement.getStartTime())) {
			setStartTime(resultElement.getStartTime());
		}
		if(getEndTime() < resultElement.getEndTime()){
			setEndTime(resultElement.getEndTime());
		}

        SearchResultElement overTimeResultElement = null;
        SearchResultElement tmp = null;
        
        // The range was widened above, so this reads the widened window; reindexing from the list
        // makes the map values the list's own objects, so merging into a found entry below updates
        // the list entry too.
        SearchResultElement[] overTimeArr = getResultsOverTime();
        for(int i=0; i<overTimeArr.length; i++) {
            overTimeResultElement = overTimeArr[i];
            if(overTimeResultElement.getStartTime() != -1) {
                resultsOverTimeByStartTime.put(String.valueOf(overTimeResultElement.getStartTime()), overTimeResultElement);
            }
        }
        
        overTimeArr = resultElement.getResultsOverTime();
        for(int i=0; i<overTimeArr.length; i++) {
            overTimeResultElement = overTimeArr[i];
            if(overTimeResultElement.getStartTime() != -1) {
                // Cloned so that later merges into this series leave the other element's entries
                // unchanged.
                overTimeResultElement = (SearchResultElement)overTimeResultElement.clone();
                tmp = (SearchResultElement)resultsOverTimeByStartTime.get(String.valueOf(overTimeResultElement.getStartTime()));
                if(tmp == null) {
                    resultsOverTime.add(overTimeResultElement);
                    resultsOverTimeByStartTime.put(String.valueOf(overTimeResultElement.getStartTime()), overTimeResultElement);
                }
                else {
                    // Same start time: counts add up through the nested merge instead of producing
                    // a second entry.
                    tmp.merge(overTimeResultElement);                        
                }
            }
        }

        // Newly appended entries can land out of order, so the series is re-sorted by start time.
        if (resultsOverTime.size() > 1) {
            Collections.sort(resultsOverTime, SearchResultElement.SEARCH_RESULT_ELEMENT_TIME_COMPARATOR);
        }
	}
    
    /**
     * Splits startTime..endTime into slots along step boundaries from DateUtil; if startTimeByStep
     * is 1000, steps 600 and startTime 1200, the first slot is 1200 with length 1000+600-1200 =
     * 400, and later slots last until the next boundary.
     */
    public void updateStartTimesBySlots() {
        List startTimesBySlotsList = new ArrayList();
        List stepsBySlotsList = new ArrayList();
        
        Calendar calendar = Calendar.getInstance();
        long startTimeByStep = DateUtil.getStartTimeByStep(startTime, steps, calendar);
        long currentStartTime = startTime;
        // the first slot only runs from startTime to the end of its step
        long currentSteps = (startTimeByStep + steps - startTime);
        
        if(log.isDebugEnabled()) {
            log.debug("SearchResultElement updateStartTimesBySlots, startTimeByStep="+startTimeByStep+", currentStartTime="+currentStartTime+", endTime="+endTime+", steps="+steps);
        }
        
        boolean isFirst = true;
        
        while(currentStartTime < endTime) {
            startTimesBySlotsList.add(currentStartTime);
            stepsBySlotsList.add(currentSteps);
            
            // The first step is taken from the aligned boundary, not from startTime, so the second
            // slot begins at the first boundary after startTime.
            long nextStartTime = DateUtil.getNextTimeByStep(isFirst ? startTimeByStep : currentStartTime, steps, calendar);
            
            currentSteps = nextStartTime - currentStartTime;
            currentStartTime = nextStartTime;
            
            isFirst = false;
        }
        
        long[] startTimesBySlots = new long[startTimesBySlotsList.size()];
        long[] stepsBySlots = new long[stepsBySlotsList.size()];
        
        for(int i=0; i<startTimesBySlotsList.size(); i++) {
            startTimesBySlots[i] = ((Long)startTimesBySlotsList.get(i)).longValue();
            stepsBySlots[i] = ((Long)stepsBySlotsList.get(i)).longValue();
        }
        
        // Both arrays are built first and swapped together under the lock, so the synchronized
        // lookup never pairs new starts with old steps.
        synchronized(this) {
            this.startTimesBySlots = startTimesBySlots;
            this.stepsBySlots = stepsBySlots;
        }
    }
    
    /**
     * Returns {slot start, slot length} for the slot containing startTime, or null when startTime
     * is before the first slot; times past the last start fall in the last slot.
     */
    public synchronized long[] getStartTimeAndStepBySlot(long startTime) {
        long[] result = null;
        
        if(startTime < startTimesBySlots[0]) {
            return result;
        }
        
        int index = 0;
        boolean startTimeOk = false;
        for(; index<startTimesBySlots.length-1; index++) {
            startTimeOk = (startTime >= startTimesBySlots[index] && startTime < startTimesBySlots[index+1]);
            if(startTimeOk) {
                break;
            }
        }
        // When no pair matched, index ends at length-1; the decrement and re-increment bring it
        // back there for times at or past the last start, e.g. starts {0,100,250} and time 300
        // give slot 250, and a single slot gives index 0.
        if(!startTimeOk) {
            index--;
            if(startTime >= startTimesBySlots[startTimesBySlots.length-1]) {
                index++;
            }
        }
        
        if(index < startTimesBySlots.length) {
            result = new long[2]; 
            result[0] = startTimesBySlots[index];
            result[1] = stepsBySlots[index];
        }
        
        return result;
    }
    
    public long[] getStartTimesBySlots() {
        return startTimesBySlots;
    }
    
    public void setStartTimesBySlots(long[] startTimesBySlots) {
        this.startTimesBySlots = startTimesBySlots;
    }
    
    public long[] getStepsBySlots() {
        return stepsBySlots;
    }
    
    public void setStepsBySlots(long[] startTimesBySlots) {
        this.stepsBySlots = startTimesBySlots;
    }

	public String getColor() {
		return color;
	}
	public void setColor(String color) {
		this.color = color;
	}

	/**
	 * The list, map and id set are shallow copies that share their elements with the source.
	 * The slot arrays are shared outright.
	 */
	public void updateFromSearchResultElement(SearchResultElement searchResultElement){
		setId(searchResultElement.getId());
		setName(searchResultElement.getName());
		setType(searchResultElement.getType());
		setSearchTermFrequency(searchResultElement.getSearchTermFrequency());
		setSteps(searchResultElement.getSteps());
		setStartTime(searchResultElement.getStartTime());
		setEndTime(searchResultElement.getEndTime());
	    resultsOverTime = (ArrayList)searchResultElement.resultsOverTime.clone();
        resultsOverTimeByStartTime = (HashMap)searchResultElement.resultsOverTimeByStartTime.clone();
        setStartTimesBySlots(searchResultElement.getStartTimesBySlots());
        setStepsBySlots(searchResultElement.getStepsBySlots());
		resultElements = (ArrayList)searchResultElement.resultElements.clone();
	    resultElementsIds = (HashSet)searchResultElement.resultElementsIds.clone();
	}

	/**
	 * Scalar fields and the slot arrays are shared with the source; the four collections are new
	 * containers holding the same elements, so adding or removing in the copy leaves the source
	 * alone. Errors are logged, not thrown.
	 */
	public Object clone() {
		SearchResultElement result = null;
		
		try {
			result = (SearchResultElement)super.clone();
            result.resultsOverTime = (ArrayList)resultsOverTime.clone();
            result.resultsOverTimeByStartTime = (HashMap)resultsOverTimeByStartTime.clone();
            result.resultElements = (ArrayList)resultElements.clone();
            result.resultElementsIds = (HashSet)resultElementsIds.clone();
        } catch (Exception e) {
            log.error("An error occurred during clone", e);
        }
		
		return result;
	}	
    
    /**
     * The list entries, the map values and the children are each cloned recursively, so the map
     * values in the copy are separate objects from its list entries until a merge reindexes them;
     * the id set holds strings and is copied shallowly.
     */
    public Object deepClone() {
        SearchResultElement result = null;
        
        try {
            result = (SearchResultElement)clone();
            
            ArrayList list = new ArrayList();
            for(int i=0; i<resultsOverTime.size(); i++){
                list.add(((SearchResultElement)resultsOverTime.get(i)).deepClone());
            }
            result.resultsOverTime = list;
            
            HashMap map = new HashMap();
            for(Iterator it = resultsOverTimeByStartTime.keySet().iterator(); it.hasNext(); ) {
                String startTime = (String)it.next();
                SearchResultElement r = (SearchResultElement)((SearchResultElement)resultsOverTimeByStartTime.get(startTime)).deepClone();
                map.put(startTime, r);
            }
            result.resultsOverTimeByStartTime = map;
            
            list = new ArrayList();
            for(int i=0; i<resultElements.size(); i++){
                list.add(((SearchResultElement)resultElements.get(i)).deepClone());
            }
            result.resultElements = list;

            result.resultElementsIds = (HashSet)resultElementsIds.clone();
        } catch (Exception e) {
            log.error("An error occurred during deepClone", e);
        }
        
        return result;
    }
    
	/**
	 * Gives the start date, a dash, the end date and the count, e.g. "<start>-<end> 12 events";
	 * unset times print as the date for -1.
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		
		buffer.append(new Date(startTime));
		buffer.append("-");
		buffer.append(new Date(endTime));
		buffer.append(" ");
		buffer.append(searchTermFrequency);
		buffer.append(" events");
		
		return buffer.toString();
	}
    
    /**
     * Orders by ascending start time, returning only the sign of the difference.
     */
    static class SearchResultElementTimeComparator implements Comparator {
        public int compare(Object arg0, Object arg1) {
            SearchResultElement r0 = (SearchResultElement)arg0;
            SearchResultElement r1 = (SearchResultElement)arg1;
            
            long diff = r0.getStartTime() - r1.getStartTime();
            return (diff < 0 ? -1 : (diff > 0 ? 1 : 0));
        }
    }
    
    /**
     * Orders by ascending search term frequency, returning only the sign of the difference.
     */
    static class SearchResultElementFrequencyComparator implements Comparator {
        public int compare(Object arg0, Object arg1) {
            SearchResultElement r0 = (SearchResultElement)arg0;
            SearchResultElement r1 = (SearchResultElement)arg1;
            
            long diff = r0.getSearchTermFrequency() - r1.getSearchTermFrequency();
            return (diff < 0 ? -1 : (diff > 0 ? 1 : 0));
        }
    }
	
}
