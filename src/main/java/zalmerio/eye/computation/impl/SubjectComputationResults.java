/*
 * Acts as a pass-through container for member results. Writing delegates to each member, and the
 * over-time view is one time-sorted array of every member's slot results, with no merging. The
 * two-argument write outputs nothing, so only the parent-aware overload produces output.
 */
package zalmerio.eye.computation.impl;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.w3c.dom.Document;

import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.MultiComputationResults;

public class SubjectComputationResults extends MultiComputationResults
{
	private static final long serialVersionUID = -8894614334007383195L;

	public static final String SUBJECT_COMPUTATION_RESULTS_CLASS_KEY = "5";			
	
	@Override
	public void write(OutputStream os, Document doc) throws Exception
	{
	}

	/**
	 * Each member is written with the caller's parent id and type, but with isOverTimeResult
	 * forced to false whatever the caller passed.
	 */
	@Override
	public void write(OutputStream os, Document doc, String parentId, String parentType, boolean isOverTimeResult) throws Exception
	{
		ComputationResults[] results = getMembersResults();	
		
		for (int i = 0; (results != null) && (i < results.length); i++)
			results[i].write(os, doc, parentId, parentType, false);
	}			

	/**
	 * Slot results are returned one by one, not combined per slot. When no member has any, the
	 * result is an empty array, never null.
	 */
	@Override
	public ComputationResults[] getSortedResultsOverTime()
	{
		ComputationResults[] results = getMembersResults();
			
		ComputationResults[] timeResults = null;			
		
		ArrayList list = new ArrayList();				
		
		if (results != null)
		{			
			for (int i = 0; i < results.length; i++)
			{
				timeResults = results[i].getResultsOverTime();

				if (timeResults != null)
				{
					for (int j = 0; j < timeResults.length; j++)
						list.add(timeResults[j]);
				}
			}					
		}
	
		timeResults = (ComputationResults [])list.toArray(new ComputationResults [list.size()]);

		if (timeResults.length > 0)			
			Arrays.sort(timeResults, resultsTimeComp);

		return timeResults;
	}			
}
