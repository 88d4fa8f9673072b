/*
 * Combines the results of several member host results into one aggregate. Per-type data results
 * are merged under a max-weight logic, and numeric and measurement totals are summed. Time-slot
 * results from all members are sorted and grouped into one combined result per slot. Members come
 * from getMembersResults(), and updateDataResults calls updateData on each member before reading
 * its data results, so member state is refreshed first. The group-type queries walk the member
 * tree, descending into nested instances of this class and matching leaf host results by id
 * suffix.
 */
package zalmerio.eye.computation.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import zalmerio.eye.computation.ComputationResult;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.LogicDefData;
import zalmerio.eye.computation.MultiComputationResult;
import zalmerio.eye.computation.MultiComputationResults;
import zalmerio.eye.util.hosts.measurements.computation.HostMeasurementTotals;

public class MultiHostComputationResults extends HostComputationResults
{
	static final long serialVersionUID = -6877953892761796113L;
	
	/**
	 * Returned by isEmpty() and changed only through setEmpty; it is never derived from the
	 * members.
	 */
	protected boolean isEmpty = false;

	/**
	 * Rebuilds the time-slot results in two phases. First it gathers every member's over-time
	 * results into one list, sorts them with resultsTimeComp, and opens a new combined result
	 * whenever the comparator sees a slot different from the previous element. For example, member
	 * slots A@10, B@10 and A@20 give two combined results, the first holding A and B. Each
	 * combined result copies this object's type, id, steps and name, and takes the start and end
	 * time of the first member in its slot.
	 */
	@Override
	public void updateDateOverTime()
	{
		long start = System.currentTimeMillis();
		
		// Slots from a previous run are dropped before new ones are added.
		if (resultsOverTime != null)
			resultsOverTime.clear();
		
		ComputationResults[] results = getMembersResults();
		
		ArrayList list = new ArrayList();				
		
		if (results != null)
		{	
			for (int i = 0; i < results.length; i++)
			{
				ComputationResults[] timeResults = results[i].getResultsOverTime();
				
				if (timeResults != null)
				{
					for (int j = 0; j < timeResults.length; j++)
						list.add(timeResults[j]);
				}
			}
					
			ComputationResults [] timeResults = (ComputationResults [])list.toArray(new ComputationResults [list.size()]);
			
			if (timeResults.length > 0)
			{		
				// Sorting makes the grouping work, because only adjacent results with an equal
				// slot are merged. Unsorted, one slot could yield several combined results.
				Arrays.sort(timeResults, resultsTimeComp);
				
				MultiComputationResults result = null;
				ComputationResults lastResult = null;
				
				// members' results sharing the same time slot are grouped into one combined result
				for (int i = 0; i < timeResults.length; i++)
				{								
					// A change of slot ends the current group, and the next step creates a fresh
					// combined result.
					if ((lastResult != null) && (resultsTimeComp.compare(lastResult, timeResults[i]) != 0))
						result = null;
						
					if (result == null)
					{
						result = createEmptyResults();
						result.setType(getType());
						result.setId(getId());
						result.setSteps(getSteps());
						result.setName(getName());											
						result.setStartTime(timeResults[i].getStartTime());
						result.setEndTime(timeResults[i].getEndTime());						
						// Registers a global logic definition under "maxWeight", the same key that
						// MaxWeightComputationLogic reports.
						LogicDefData logicDef = new LogicDefData("global", "maxWeight");						
						result.setLogicDef("global", logicDef);						
						addComutationResultsOverTime(result);					
					}
					
					result.addMemeberResult(timeResults[i]);
					lastResult = timeResults[i];
				}
			}
		}	

		// Timing is printed only when doPrint is set and the step took at least one millisecond.
		if (doPrint)
		{					
			if (System.currentTimeMillis() - start > 0)
				System.out.println("finished update data over time  1 for "  + getId() + " in " + (System.currentTimeMillis() - start) + " , " + this);
			
			start = System.currentTimeMillis();
		}		
		
		// In the second phase, each stored slot result recomputes its own data from the members
		// just added to it.
		ComputationResults[] overtime = getResultsOverTime();
		
		if (overtime != null)
		{
			for (int i = 0; i < overtime.length; i++)
				overtime[i].updateData();
		}

		if (doPrint && (System.currentTimeMillis() - start) > 0)
			System.out.println("finished update data over time 2 for "  + getId() + " in " + (System.currentTimeMillis() - start) + " , " + this);		
	}	
	
	/**
	 * Sums the seven counters over all members and writes them back, so with no members every
	 * counter is set to zero. Measurement totals are cleared and re-accumulated only when at least
	 * one member exists. Every member must be a HostComputationResults, because each one is cast
	 * to that type.
	 */
	@Override
	protected void updateTotal()
	{
		long total = 0;
		long dataVolume = 0;
		long totalFiltered = 0;
		long totalKnowledgeEvents = 0;
		long totalAnalyticsEvents = 0;
		long totalAnomalyEvents = 0;
		long totalProblems = 0;

		ComputationResults[] results = getMembersResults();		
		
		if ((results != null) && (results.length > 0))
		{
			// Cleared once, up front, so every member's measurement totals are folded into a fresh
			// set.
			clearMeasurements();
			
			for (int i = 0; i < results.length; i++)
			{ 
				HostComputationResults overTime = (HostComputationResults)results[i]; 				
				HostMeasurementTotals[] overTimeHostMeasurementTotals = overTime.getHostMeasurementTotals();
		
				if (overTimeHostMeasurementTotals != null)				
					updateMeasurementTotals(overTimeHostMeasurementTotals);
								
				total += results[i].getTotal();
				dataVolume += results[i].getDataVolume();
				totalFiltered += results[i].getTotalFiltered();
				totalKnowledgeEvents += results[i].getTotalKnowledgeEvents();
				totalAnalyticsEvents += results[i].getTotalAnalyticsEvents();
				totalAnomalyEvents += results[i].getTotalAnomalyEvents();
				totalProblems += results[i].getTotalProblems();
			} 
		}
		
		setTotal(total);
		setDataVolume(dataVolume);
		setTotalFiltered(totalFiltered);
		setTotalKnowledgeEvents(totalKnowledgeEvents);
		setTotalAnalyticsEvents(totalAnalyticsEvents);
		setTotalAnomalyEvents(totalAnomalyEvents);
		setTotalProblems(totalProblems);
	}	
	
	@Override
	protected MultiComputationResults createEmptyResults()
	{
		return new MultiHostComputationResults();
	}

	/**
	 * Empties this object's own data results but keeps the over-time slots, asking each slot to
	 * clear its own results instead. Member results are left untouched.
	 */
	@Override
	public void clearResults()
	{
		if (results != null)
			results.clear();
		
		if (resultsOverTime != null)
		{			
			for (int i = 0; i < resultsOverTime.size(); i++)
				((ComputationResults)resultsOverTime.get(i)).clearResults();
		}		
	}	
	
	/**
	 * Refreshes every member, passing the flag through, and then merges their data results by
	 * type. One MultiComputationResult per distinct type, with logic "maxWeight" and this object's
	 * id, collects all member results of that type. For example, data results of types cpu, mem
	 * and cpu yield two merged results, with cpu holding two entries. Each merged result is
	 * updated before it is added.
	 */
	@Override
	protected void updateDataResults(boolean updateDataOverTime)
	{
		if (results != null)
			results.clear();
		
		// This local array shadows the results field that was cleared just above.
		ComputationResults[] results = this.getMembersResults();
		
		HashMap map = new HashMap();
		
		if (results != null)
		{
			for (int i = 0; i < results.length; i++)
			{ 				
				results[i].updateData(updateDataOverTime);
				
				ComputationResult[] dataResult = results[i].getResults();
				
				if (dataResult != null)
				{
					for (int j = 0; j < dataResult.length; j++)
					{
						MultiComputationResult result = ((MultiComputationResult)map.get(dataResult[j].getType()));
				
						if (result == null)
						{							 
							result = new MultiComputationResult();
							result.setComputationLogicType("maxWeight");
							result.setType(dataResult[j].getType());
							result.setId(getId());
							map.put(result.getType(), result);							
						}
																					
						result.addResult(dataResult[j]);
					}
				}
			}
		}
		
		// HashMap order is unspecified, so the merged results are added in no fixed type order.
		Collection col = map.values();
		
		for (Iterator iter = col.iterator(); iter.hasNext();)
		{
			ComputationResult r = (ComputationResult)iter.next();
			r.updateData();
			addComputationResult(r);
		}
	}
	
	/**
	 * Returns the highest weight among leaf members whose id ends with "_" plus the type,
	 * recursing into nested instances; -1 means nothing matched. Nested instances must be tested
	 * first because they also pass the HostComputationResults test, and a nested instance's own id
	 * is never matched.
	 */
	public double getWeightByGroupType(String type)
	{		
		double maxWeight = -1;
		
		ComputationResults[] members = getMembersResults();		
		
		for (int i = 0; i < members.length; i++)
		{
			ComputationResults computationResults = members[i];		

			if (computationResults instanceof MultiHostComputationResults)
			{		
				double w = ((MultiHostComputationResults)computationResults).getWeightByGroupType(type);				
				
				if (w > maxWeight)
					maxWeight = w;				
			}
			else if (computationResults instanceof HostComputationResults)
			{				
				// the group type is carried as the suffix of the member id
				if ((computationResults.getId() != null) && computationResults.getId().endsWith("_" + type))
				{					
					if (computationResults.getWeight() > maxWeight)
						maxWeight = computationResults.getWeight();	
				}
			}			
		}
		
		return maxWeight;
	}
	
	/**
	 * Sums total problems over matching leaf members, recursing into nested instances. It returns
	 * 0 when nothing matches.
	 */
	public long getProblemsByGroupType(String type)
	{		
		long problems = 0;
		
		ComputationResults[] members = getMembersResults();		
		
		for (int i = 0; i < members.length; i++)
		{
			ComputationResults computationResults = members[i];		

			if (computationResults instanceof MultiHostComputationResults)			
				problems += ((MultiHostComputationResults)computationResults).getProblemsByGroupType(type);							
			else if (computationResults instanceof HostComputationResults)
			{				
				if (computationResults.getId().endsWith("_" + type))						
					problems += computationResults.getTotalProblems();					
			}			
		}
		
		return problems;
	}	
	
	/**
	 * Follows the same walk as getProblemsByGroupType but sums getTotal instead. For example,
	 * leaves host_web with 5 and db_web with 3 give 8 for type web.
	 */
	public long getTotalByGroupType(String type)
	{		
		long total = 0;
		
		ComputationResults[] members = getMembersResults();		
		
		for (int i = 0; i < members.length; i++)
		{
			ComputationResults computationResults = members[i];		

			if (computationResults instanceof MultiHostComputationResults)			
				total += ((MultiHostComputationResults)computationResults).getTotalByGroupType(type);							
			else if (computationResults instanceof HostComputationResults)
			{				
				if (computationResults.getId().endsWith("_" + type))						
					total += computationResults.getTotal();					
			}			
		}
		
		return total;
	}	
	
	/**
	 * Before delegating to the superclass, replaces each member's stored over-time results with
	 * the ones it computes for this step, updating each one first. Members therefore hold
	 * step-specific slots when the superclass method runs, and they keep them after the call.
	 */
	@Override
	public ComputationResults[] getResultsOverTime(long step)
	{		
		ComputationResults[] resArr = getMembersResults();
			
		for (int i = 0; i < resArr.length; i++)
		{			
			ComputationResults [] overTimeResults = resArr[i].getResultsOverTime(step);
			// The list is cleared only after fetching, since the fetched array is re-added to it.
			resArr[i].clearOverTimeResults();
			
			for (int j = 0; j < overTimeResults.length; j++)
			{
				overTimeResults[j].updateData();
				resArr[i].addComutationResultsOverTime(overTimeResults[j]);			
			}			
		}
		
		return super.getResultsOverTime(step);
	}

	@Override
	public boolean isEmpty()
	{
		return isEmpty;
	}

	public void setEmpty(boolean isEmpty)
	{
		this.isEmpty = isEmpty;
	}
}
