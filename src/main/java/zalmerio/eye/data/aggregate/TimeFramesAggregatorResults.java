/*
 * Groups time-frame results by unit name, each unit keeping its frames in insertion order inside a
 * UnitFrameAggregatorResults. Callers add frames with addTimeFrameAggregatorResult, then read them
 * back as array copies or live lists, look one up by start time, or filter by a half-open time
 * window. Drill-down goes from a frame to the frames of the next finer unit that has data,
 * following unitsOrder. A string key built from unit, start and end lets a frame be found again
 * through getResultFromKey.
 */
package zalmerio.eye.data.aggregate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class TimeFramesAggregatorResults extends FilterAggregationResult
{
	private static final long serialVersionUID = 8750762097695687223L;
	protected static final transient Logger log = Logger.getLogger(TimeFramesAggregatorResults.class);
	
	public static final String MINUTE_UNIT = "minute", HOUR_UNIT = "hour", DAY_UNIT = "day", ALL_UNIT = "all";
	/**
	 * Ordered from coarsest to finest; drill-down walks this array, so a new unit must sit at its
	 * granularity position.
	 */
	public static final String[] unitsOrder = {ALL_UNIT, DAY_UNIT, HOUR_UNIT, MINUTE_UNIT};
	
	/**
	 * Maps unit name to UnitFrameAggregatorResults; an entry is created the first time a frame is
	 * added for that unit.
	 */
	protected HashMap framesUnitsMap = new HashMap();

	public TimeFramesAggregatorResults() {
		super();
	}

	public TimeFramesAggregatorResults(String type) {
		super(type);
	}

	/**
	 * Returns a fresh array, or null (not an empty array) when nothing was added for the unit.
	 */
	public TimeFrameAggregatorResult[] getTimeFrameResults(String timeUnit)
	{
		UnitFrameAggregatorResults res = (UnitFrameAggregatorResults)framesUnitsMap.get(timeUnit);
		if(res != null)
			return (TimeFrameAggregatorResult[])res.framesResults.toArray(new TimeFrameAggregatorResult[res.framesResults.size()]);
		return null;
	}
	
	/**
	 * Returns the stored list itself, so a caller's changes alter this object's frames.
	 */
	public ArrayList getTimeFrameResultsList(String timeUnit)
	{
		UnitFrameAggregatorResults res = (UnitFrameAggregatorResults)framesUnitsMap.get(timeUnit);
		if(res != null)
			return res.framesResults;
		return null;
	}
	 
	/**
	 * Frames are appended without checking for an existing start time, so with duplicates
	 * getTimeFrameResult finds the one added first.
	 */
	public void addTimeFrameAggregatorResult(String timeUnit, TimeFrameAggregatorResult result){
		UnitFrameAggregatorResults res = (UnitFrameAggregatorResults)framesUnitsMap.get(timeUnit);
		if(res == null)
		{
			res = new UnitFrameAggregatorResults();
			res.unit = timeUnit;
			framesUnitsMap.put(timeUnit, res);
		}
		res.framesResults.add(result);
	}
	
	/**
	 * Linear scan matching the exact start time; null when the unit or the time is absent.
	 */
	public TimeFrameAggregatorResult getTimeFrameResult(String timeUnit, long startTime) {
		UnitFrameAggregatorResults res = (UnitFrameAggregatorResults)framesUnitsMap.get(timeUnit);
		if(res == null) return null;
		
		for(int i=0; i<res.framesResults.size(); i++)
		{
			TimeFrameAggregatorResult f_res = (TimeFrameAggregatorResult)res.framesResults.get(i);
			if(f_res.startTime == startTime) return f_res;
		}
		return null;
	}
	
	/**
	 * Only the first frame stored under the all unit is returned.
	 */
	public TimeFrameAggregatorResult getAllTimeFrameResult()
	{
		TimeFrameAggregatorResult[] result = getTimeFrameResults(ALL_UNIT);
		if(result != null && result.length > 0) return result[0];
		return null;
	}
	
	public TimeFrameAggregatorResult[] getDayTimeFrameResults(){
		return getTimeFrameResults(DAY_UNIT);
	}
	
	public TimeFrameAggregatorResult[] getHourTimeFrameResults(){
		return getTimeFrameResults(HOUR_UNIT);
	}
	
	public TimeFrameAggregatorResult[] getMinuteTimeFrameResults(){
		return getTimeFrameResults(MINUTE_UNIT);
	}
	
	public ArrayList getDayTimeFrameResultsList(){
		return getTimeFrameResultsList(DAY_UNIT);
	}
	
	public ArrayList getHourTimeFrameResultsList(){
		return getTimeFrameResultsList(HOUR_UNIT);
	}
	
	public ArrayList getMinuteTimeFrameResultsList() {
		return getTimeFrameResultsList(MINUTE_UNIT);
	}
	
	
	/**
	 * Finds the index of the frame's unit, then tries each finer unit in order until one has
	 * frames, and keeps those whose start lies in the frame's window. Example: for a day frame,
	 * hour is tried first and minute only if hour has none. An unknown or finest unit, or no finer
	 * data, gives an empty array.
	 */
	public TimeFrameAggregatorResult[] getDrillDownFramesResults(TimeFrameAggregatorResult result)
	{
		String timeUnit = result.getTimeUnit();
		if(timeUnit == null) return new TimeFrameAggregatorResult[0];
		
		int timeUnitIndex = -1;
		TimeFrameAggregatorResult[] results = null;
		
		for(int i=0; i<unitsOrder.length; i++)
		{
			if(timeUnitIndex < 0)
			{
				if(unitsOrder[i].equals(timeUnit))
					timeUnitIndex = i;
			}
			else //get next one with data
			{
				results = getTimeFrameResults(unitsOrder[i]);
				if(results != null && results.length > 0)
				{
					results = getDrillDownFramesResults(result, results);
					break;
				}
			}
		}
		
		return results == null ? new TimeFrameAggregatorResult[0] : results;
	}
	
	protected TimeFrameAggregatorResult[] getDrillDownFramesResults(TimeFrameAggregatorResult result, TimeFrameAggregatorResult[] selectedResults)
	{
		long startTime = result.getStartTime();
		long endTime = result.getEndTime();
		
		return getTimeFrameResults(startTime, endTime, selectedResults);
	}
	
	public TimeFrameAggregatorResult[] getTimeFrameResults(long startTime, long endTime, String timeUnit)
	{
		TimeFrameAggregatorResult[] selectedResults = getTimeFrameResults(timeUnit);
		return getTimeFrameResults(startTime, endTime, selectedResults);
	}
	
	/**
	 * Keeps frames whose start lies in [startTime, endTime); a frame starting exactly at endTime
	 * is left out, so adjacent windows never share a frame.
	 */
	protected TimeFrameAggregatorResult[] getTimeFrameResults(long startTime, long endTime, TimeFrameAggregatorResult[] selectedResults)
	{
		if(selectedResults == null) return new TimeFrameAggregatorResult[0];
		
		ArrayList list = new ArrayList();
		
		for(int i=0; i<selectedResults.length; i++)
		{
			if(selectedResults[i].getStartTime() >= startTime && selectedResults[i].getStartTime() < endTime)
				list.add(selectedResults[i]);
		}
		
		return (TimeFrameAggregatorResult[])list.toArray(new TimeFrameAggregatorResult[list.size()]);
	}
	
	/**
	 * For example, unit hour, start 3600000 and end 7200000 give "hour_3600000_7200000".
	 */
	public String createKeyForResult(TimeFrameAggregatorResult result){
		return result.getTimeUnit()+"_"+result.getStartTime()+"_"+result.getEndTime();
	}
	
	/**
	 * Reads the parts by position, so it relies on the unit name having no underscore. It returns
	 * the first frame of that unit whose start falls in the key's window. Number parse errors are
	 * logged and give null.
	 */
	public TimeFrameAggregatorResult getResultFromKey(String key) {
		String[] expl = key.split("_");
		if(expl==null || expl.length < 3) return null;
		
		try{
			TimeFrameAggregatorResult[] results = getTimeFrameResults(Long.parseLong(expl[1]), Long.parseLong(expl[2]), expl[0]);
			if(results == null || results.length <= 0) return null;
			return results[0];
		}catch(Exception e)
		{
			log.error("Failed to get result from key", e);
		}
		return null;
	}
	
	
	
	/**
	 * Per-unit holder; framesResults keeps insertion order and is not sorted.
	 */
	public static class UnitFrameAggregatorResults implements Serializable
	{
		private static final long serialVersionUID = -5400082841675718602L;
		public String unit;
		public ArrayList framesResults = new ArrayList();
		public HashMap resultsTimeMap = new HashMap();
	}
}
