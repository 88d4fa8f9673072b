/*
 * Orders ComputationResults for display. Null results sort first. When both results are
 * KnowledgeComputationResults, the one whose all-result has the higher weight sorts first.
 * Otherwise, or on equal weight, results are ordered by name: null names come first, a name of
 * "other" is pushed after the rest, and remaining names follow String.compareTo.
 */
package zalmerio.eye.reports.health.ui;

import java.util.Comparator;

import zalmerio.eye.computation.ComputationResult;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.impl.KnowledgeComputationResults;

public class CompuationResultsComparator implements Comparator
{
	public CompuationResultsComparator()
	{

	}
	public int compare(Object o1,Object o2)
	{

		ComputationResults r1 = (ComputationResults)o1;
		ComputationResults r2 = (ComputationResults)o2;

		if(r1 == null && r2 == null)
			return 0;
		else if (r1 == null)
			return -1;
		else if (r2 == null)
			return 1;
		
		if(r1 instanceof KnowledgeComputationResults && r2 instanceof KnowledgeComputationResults)
		{
			
			KnowledgeComputationResults k1 = (KnowledgeComputationResults)o1;
			KnowledgeComputationResults k2 = (KnowledgeComputationResults)o2;
			
			ComputationResult a1 = k1 != null ? k1.getAllResult() : null;
			ComputationResult a2 = k2 != null ? k2.getAllResult() : null;
			
			// Subtracting a1 from a2 gives a descending order. With weights a1=5 and a2=3 the
			// difference is -2, so -1 is returned and r1 sorts first. A missing all-result counts
			// as weight 0.
			double diffLevel = (a2 != null ? a2.getWeight() : 0) - (a1 != null ? a1.getWeight() : 0);
			if(diffLevel != 0)
			{
				// Any negative difference returns -1; any positive
				// difference returns 1.
				return diffLevel < 0 ? -1 : 1;
			}
		}

		String n1 = r1.getName();
		String n2 = r2.getName();

		if(n1 == null && n2 == null)
			return 0;
		else if (n1 == null)
			return -1;
		else if (n2 == null)
			return 1;

		// This check runs before compareTo, so "other" lands after names that would sort later
		// alphabetically, such as "zeta".
		if(n1.equals("other"))
			return 1;

		else if(n2.equals("other"))
			return -1;
		
		return n1.compareTo(n2);
	}
}
