package zalmerio.logic.detect;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.util.DateUtil;

/**
 * Holds the results of a detection result query together with the paging
 * state of each view.
 */
public class TransactionDetectionResultQueryResult
{
	/**
	 * The number of results shown in a single page.
	 */
	public static int RESULTS_PER_PAGE = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsInt("logic.detection.resultsPerPage", 10);
	/**
	 * The number of page links shown.
	 */
	public final static int NUMBER_OF_PAGE_LINKS = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsInt("logic.detection.numberOfPageLinks", 5);
	public final static String QUERY_RESULT = "queryResult";
	/**
	 * View of the top level results.
	 */
	public static final int RESULTS_VIEW = 0;
	/**
	 * View of the child results of the first result.
	 */
	public static final int PERMUTATIONS_VIEW = 1;
	/**
	 * View of the result meta data of the first result.
	 */
	public static final int INSTANCES_VIEW = 2;
	/**
	 * Totals as set by the caller; getAverageTimeString does not use these and adds up the
	 * per-result values instead.
	 */
	private int numberOfInstances;
	private int numberOfEvents;
	/**
	 * Null until setResults is called; the paging and averaging methods dereference it without a
	 * check.
	 */
	private ArrayList results;
	private int currentView = RESULTS_VIEW;
	/**
	 * Each view keeps its own page number, starting at 1, so switching views keeps the position in
	 * each one.
	 */
	private int resultsPageNumber = 1;
	private int permutationsPageNumber = 1;
	private int instancesPageNumber = 1;

	public int getNumberOfInstances()
	{
		return numberOfInstances;
	}

	public void setNumberOfInstances(int numberOfInstances)
	{
		this.numberOfInstances = numberOfInstances;
	}

	public int getNumberOfEvents()
	{
		return numberOfEvents;
	}

	public void setNumberOfEvents(int numberOfEvents)
	{
		this.numberOfEvents = numberOfEvents;
	}

	public ArrayList getResults()
	{
		return results;
	}

	public void setResults(ArrayList results)
	{
		this.results = results;
	}

	public int getCurrentView()
	{
		return currentView;
	}

	public void setCurrentView(int currentView)
	{
		this.currentView = currentView;
	}

	/**
	 * Returns the page number of the current view.
	 * 
	 * @return The page number of the current view.
	 */
	public int getCurrentPageNumber()
	{
		// Any unknown view value falls back to the results page number.
		int currentPageNumber = resultsPageNumber;
		if (currentView == PERMUTATIONS_VIEW)
		{
			currentPageNumber = permutationsPageNumber;
		}
		else if (currentView == INSTANCES_VIEW)
		{
			currentPageNumber = instancesPageNumber;
		}
		return currentPageNumber;
	}

	/**
	 * Sets the page number of the current view.
	 * 
	 * @param currentPageNumber
	 *            The page number of the current view.
	 */
	public void setCurrentPageNumber(int currentPageNumber)
	{
		// An unknown view value changes nothing here, while the getter would fall back to the
		// results page.
		if (currentView == RESULTS_VIEW)
		{
			this.resultsPageNumber = currentPageNumber;
		}
		else if (currentView == PERMUTATIONS_VIEW)
		{
			this.permutationsPageNumber = currentPageNumber;
		}
		else if (currentView == INSTANCES_VIEW)
		{
			this.instancesPageNumber = currentPageNumber;
		}
	}

	public int getResultsPageNumber()
	{
		return resultsPageNumber;
	}

	public void setResultsPageNumber(int resultsPageNumber)
	{
		this.resultsPageNumber = resultsPageNumber;
	}

	public int getPermutationsPageNumber()
	{
		return permutationsPageNumber;
	}

	public void setPermutationsPageNumber(int permutationsPageNumber)
	{
		this.permutationsPageNumber = permutationsPageNumber;
	}

	public int getInstancesPageNumber()
	{
		return instancesPageNumber;
	}

	public void setInstancesPageNumber(int instancesPageNumber)
	{
		this.instancesPageNumber = instancesPageNumber;
	}

	/**
	 * Returns the items of the current page of the current view.
	 * 
	 * @return The items of the current page.
	 */
	public ArrayList getPageResults()
	{
		int currentPageNumber = getCurrentPageNumber();
		ArrayList results = null;
		ArrayList pageResults = new ArrayList();
		TransactionDetectionResult result = null;
		if (currentView == RESULTS_VIEW)
		{
			results = this.results;
			// Pages start at 1: with 10 per page, page 3 covers indexes 20 to 29, clipped to the
			// list size. If the first index is past the end, subList throws.
			int firstResult = (currentPageNumber - 1) * RESULTS_PER_PAGE;
			int lastResult = Math.min(firstResult + RESULTS_PER_PAGE, results.size());
			pageResults.addAll(results.subList(firstResult, lastResult));
		}
		else if (currentView == PERMUTATIONS_VIEW)
		{
			// The permutation and instance views always look at the first top-level result, so
			// results must not be empty.
			result = (TransactionDetectionResult) this.results.get(0);
			results = result.getChildResults();
			int firstResult = (currentPageNumber - 1) * RESULTS_PER_PAGE;
			int lastResult = Math.min(firstResult + RESULTS_PER_PAGE, results.size());
			pageResults.addAll(results.subList(firstResult, lastResult));
		}
		else if (currentView == INSTANCES_VIEW)
		{
			result = (TransactionDetectionResult) this.results.get(0);
			results = result.getResultMetaDatas();
			int firstResult = (currentPageNumber - 1) * RESULTS_PER_PAGE;
			int lastResult = Math.min(firstResult + RESULTS_PER_PAGE, results.size());
			pageResults.addAll(results.subList(firstResult, lastResult));
		}
		return pageResults;
	}

	/**
	 * Returns the page numbers of the current view as strings.
	 * 
	 * @return The page numbers, or null if the page size is not positive.
	 */
	public String[] getPagesList()
	{
		if (RESULTS_PER_PAGE <= 0)
		{
			return null;
		}
		int pageNumber = 1;
		List list = new LinkedList();
		int numberOfResults = 0;
		// An empty result list gives no pages, and so an empty array.
		if (getResults().size() > 0)
		{
			if (currentView == RESULTS_VIEW)
			{
				numberOfResults = getResults().size();
			}
			else if (currentView == PERMUTATIONS_VIEW)
			{
				numberOfResults = ((TransactionDetectionResult) getResults().get(0)).getChildResults().size();
			}
			else if (currentView == INSTANCES_VIEW)
			{
				numberOfResults = ((TransactionDetectionResult) getResults().get(0)).getResultMetaDatas().size();
			}
		}
		// Gives the page count rounded up: 23 results at 10 per page make pages 1, 2 and 3.
		for (int i = 0; i < numberOfResults; i += RESULTS_PER_PAGE)
		{
			list.add(String.valueOf(pageNumber));
			pageNumber++;
		}
		return (String[]) list.toArray(new String[list.size()]);
	}

	/**
	 * Returns the formatted average time per instance over all results.
	 * 
	 * @return The formatted average time, or "N/A" if there are no results.
	 */
	public String getAverageTimeString()
	{
		TransactionDetectionResult result = null;
		int totalOccurences = 0;
		// -1 marks that no result was seen, which is how an empty list is told apart from a real
		// total of 0.
		long totalTime = -1;
		for (int i = 0; i < results.size(); i++)
		{
			if (totalTime == -1)
			{
				totalTime = 0;
			}
			result = (TransactionDetectionResult) results.get(i);
			totalOccurences += result.getNumberOfInstances();
			totalTime += result.getTotalTime();
		}
		if (totalTime == -1)
		{
			return "N/A";
		}
		// Integer division: 1000 ms over 3 instances gives 333. If the results have zero instances
		// in total, this throws.
		return DateUtil.formatTime(totalTime / totalOccurences);
	}
}
