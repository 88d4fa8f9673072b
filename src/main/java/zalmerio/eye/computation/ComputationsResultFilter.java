/*
 * Mutable holder of settings for filtering computation results: member keys, thresholds, types,
 * properties, a time range with its step, a confidence level, a string filter and time frames.
 * Every field is set and read through plain accessors. The one piece of logic is haveMember, where
 * a null member set matches every key. clone makes a shallow copy, so the sets, map, list and
 * filter objects are shared between the copy and the original.
 */
package zalmerio.eye.computation;

import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import zalmerio.eye.data.filters.StringFilter;

public class ComputationsResultFilter implements Cloneable
{
	protected Set members;
	protected HashMap thresholds;
	protected Set types;
	protected Properties props;
	protected long startTime,endTime,steps;
	/**
	 * Starts at -1 rather than 0 until a level is set.
	 */
	protected int confidenceLevel = -1;
	protected StringFilter stringFilter;
	protected List timeFrames;
	
	/**
	 * super.clone copies each field by reference; any exception is swallowed and null is returned.
	 */
	public Object clone()
	{
		ComputationsResultFilter result = null;
		try
		{
			result = (ComputationsResultFilter)super.clone();
		}
		catch(Exception e){}
		return result;
	}
	
	public Set getMembers()
	{
		return members;
	}

	public void setMembers(Set members)
	{
		this.members = members;
	}
	
	/**
	 * A null set means no restriction: with members null, haveMember("a") is true; with members
	 * {"b"}, it is false.
	 */
	public boolean haveMember(String key)
	{
		return members == null || members.contains(key);
	}

	public HashMap getThresholds()
	{
		return thresholds;
	}

	public void setThresholds(HashMap thresholds)
	{
		this.thresholds = thresholds;
	}

	public Set getTypes()
	{
		return types;
	}

	public void setTypes(Set types)
	{
		this.types = types;
	}

	public Properties getProps()
	{
		return props;
	}

	public void setProps(Properties props)
	{
		this.props = props;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getSteps() {
		return steps;
	}

	public void setSteps(long steps) {
		this.steps = steps;
	}

	public int getConfidenceLevel() {
		return confidenceLevel;
	}

	public void setConfidenceLevel(int confidenceLevel) {
		this.confidenceLevel = confidenceLevel;
	}

	public List getTimeFrames()
	{
		return timeFrames;
	}

	public void setTimeFrames(List timeFrames) 
	{
		this.timeFrames = timeFrames;
	}

	public StringFilter getStringFilter() 
	{
		return stringFilter;
	}

	public void setStringFilter(StringFilter stringFilter) 
	{
		this.stringFilter = stringFilter;
	}
}
