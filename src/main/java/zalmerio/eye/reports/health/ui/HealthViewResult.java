/*
 * Holds the computed health view: the root of the node tree, two root-level result elements, the
 * per-element results shown as rows, a separate list for the host perspective, and the time window
 * and paging state of the current page. computeActualTimes and getMaxWeight scan resultElements to
 * derive the real time span and the largest overall weight. updateCurrentPageResults sets the page
 * bounds and assigns colors, and getCurrentPageResultElements reads those bounds, so it should run
 * after it. addResultElement either appends a row or merges it into an existing one and folds it
 * into the root's results, and clone copies the tree and both element lists.
 */
package zalmerio.eye.reports.health.ui;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.computation.ComputationResult;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.MultiComputationResults;

/**
 * The complete result of the health view model computation.
 * Consists of the node tree and its results.
 *
 */
public class HealthViewResult implements Cloneable
{
	/**
	 * The ID and TYPE constants share the same strings for logs, applications and servers, while
	 * the NAME constants hold separate names; only TYPE has a total entry.
	 */
	public static final String RESULT_ID_LOG = "Log";
	public static final String RESULT_ID_APPLICATION = "MetaData";
	public static final String RESULT_ID_SERVER = "Host";
	
	public static final String RESULT_NAME_LOG = "Logs";
	public static final String RESULT_NAME_APPLICATION = "AppTags"; 
	public static final String RESULT_NAME_SERVER = "Servers";
	
	public static final String RESULT_TYPE_LOG = "Log";
	public static final String RESULT_TYPE_APPLICATION = "MetaData";
	public static final String RESULT_TYPE_SERVER = "Host";
	public static final String RESULT_TYPE_TOTAL = "total";
	
	protected HealthViewNode rootNode;
	protected HealthViewResultElement rootNodeResultElement;
	protected HealthViewResultElement rootHostResultElement;
	
	/*
	 * Results at the level of the root node.
	 */
	protected List resultElements = new ArrayList();
	
	/*
	 * Results at the level of the root node,
	 * to be used with different perspective.
	 */
	protected List hostsResultElements = new ArrayList();
	
	/*
	 * Details about the current page.
	 */
	protected long startTime;
	protected long endTime;
	protected long steps;
	/**
	 * 0 means not yet computed; computeActualTimes treats a zero start as unset and only ever
	 * widens both values.
	 */
	protected long actualStartTime = 0;
	protected long actualEndTime = 0;
	protected int resultsPerPage;
	protected int currentResultsPage;
	/**
	 * One-based, inclusive bounds of the current page within resultElements; the initial -1 makes
	 * getCurrentPageResultElements return the whole list until updateCurrentPageResults runs.
	 */
	protected int minResultIndex = -1;
	protected int maxResultIndex = -1;
	protected HealthViewResultMissingExecutions missingLogsExecutions;
	protected HealthViewResultMissingExecutions missingHostsExecutions;
	protected long modelUpdateTime;
	protected String searchTerm=null;
	
	/**
	 * Widens actualStartTime and actualEndTime to cover every over-time slice of every result
	 * element. The fields are not reset first, so repeated calls keep the earliest start and
	 * latest end seen. Example: slices 100-200 and 50-150 with both fields at 0 give start 50,
	 * because the zero start counts as unset, and end 200.
	 */
	public void computeActualTimes()
	{
		if(resultElements == null)
		{
			return;
		}
		HealthViewResultElement resultElement = null;
		for(int i = 0; i < resultElements.size(); i++)
		{
			resultElement = (HealthViewResultElement)resultElements.get(i);
			ComputationResults[] crs = resultElement.getComputationResults().getResultsOverTime();
			for(int j = 0; j < crs.length; j++)
			{
				ComputationResults cr = crs[j];
				long st = cr.getStartTime();
				long et = cr.getEndTime();
				
				if(actualStartTime == 0 || st < actualStartTime)
				{
					actualStartTime = st;
				}
				if(et > actualEndTime)
				{
					actualEndTime = et;
				}
			}
		}
	}
	
	/**
	 * Returns the largest weight among the elements' all-time results, skipping elements whose
	 * all-time result is null; gives 0 for a null or empty list or when no weight is positive.
	 */
	public double getMaxWeight()
	{
		double result = 0;
		if(resultElements == null)
		{
			return result;
		}
		
		HealthViewResultElement resultElement = null;
		for(int i = 0; i < resultElements.size(); i++)
		{
			resultElement = (HealthViewResultElement)resultElements.get(i);
			ComputationResult cr = resultElement.getComputationResults().getAllResult();
			if(cr != null && cr.getWeight() > result)
			{
				result = cr.getWeight();
			}
		}
		return result;
	}
	
	/**
	 * Starts from a shallow Object.clone, then replaces the root node, both root result elements
	 * and both element lists with clones, while the primitive time and paging fields keep their
	 * copied values. Any exception is caught and dropped: the method returns null if super.clone
	 * failed, otherwise the copy as far as it got.
	 */
	public Object clone()
	{
		HealthViewResult result = null;
		
		try
		{
			result = (HealthViewResult)super.clone();
			
			if(rootNode != null)
			{
				result.setRootNode((HealthViewNode)rootNode.clone());
			}
			
			if(rootNodeResultElement != null)
			{
				result.setRootNodeResultElement((HealthViewResultElement)rootNodeResultElement.clone());
			}
			
			if(rootHostResultElement != null)
			{
				result.setRootHostResultElement((HealthViewResultElement)rootHostResultElement.clone());
			}
			
			// A null list keeps the null reference copied by super.clone; cloned elements are
			// appended with updateRoot false, so they are not merged into the cloned root results
			// again.
			if(resultElements != null)
			{
				result.resultElements = new ArrayList();
				HealthViewResultElement clonedResultElement = null;
				for(int i = 0; i < resultElements.size(); i++) 
				{
					clonedResultElement = (HealthViewResultElement)(((HealthViewResultElement)resultElements.get(i)).clone());
					result.addResultElement(clonedResultElement, false);
				}
			}
			
			
			if(hostsResultElements != null)
			{
				result.hostsResultElements = new ArrayList();
				HealthViewResultElement clonedResultElement = null;
				for(int i = 0; i < hostsResultElements.size(); i++) 
				{
					clonedResultElement = (HealthViewResultElement)(((HealthViewResultElement)hostsResultElements.get(i)).clone());
					result.addHostResultElement(clonedResultElement);
				}
			}
			
			
		}catch(Exception e){}
			
		return result;
	}

	public HealthViewNode getRootNode() {
		return rootNode;
	}

	public void setRootNode(HealthViewNode rootNode) {
		this.rootNode = rootNode;
	}

	public HealthViewResultElement getRootNodeResultElement() {
		return rootNodeResultElement;
	}

	public void setRootNodeResultElement(
			HealthViewResultElement rootNodeResultElement) {
		this.rootNodeResultElement = rootNodeResultElement;
	}

	
	public HealthViewResultElement getRootHostResultElement() {
		return rootHostResultElement;
	}

	public void setRootHostResultElement(
			HealthViewResultElement rootHostResultElement) {
		this.rootHostResultElement = rootHostResultElement;
	}

	public List getResultElements() {
		return resultElements;
	}
	
	/**
	 * Linear search returning the first element whose id equals id, or null when id is null, the
	 * list is null or nothing matches.
	 */
	public HealthViewResultElement getResultElementById(String id)
	{
		if(id == null || resultElements == null)
		{
			return null;
		}
		
		for(int i = 0; i < resultElements.size(); i++)
		{
			HealthViewResultElement current = 
				(HealthViewResultElement)resultElements.get(i);
			
			String currentId = current.getId();
			if(currentId != null && currentId.equals(id))
			{
				return current;
			}
		}
		
		return null;
	}

	public void setResultElements(List resultElements) {
		this.resultElements = resultElements;
	}

	public void addResultElement(HealthViewResultElement resultElement)
	{
		addResultElement(resultElement, false);
	}
	
	/**
	 * With updateRoot false the element is simply appended, even if its id already exists. With
	 * updateRoot true, an element whose id matches an existing one is merged into that element's
	 * results instead of being added, and is dropped when those results are null; its results are
	 * then added to the root element's results when those are MultiComputationResults, and the
	 * root's over-time data is refreshed. rootNodeResultElement must be set before calling with
	 * updateRoot true.
	 */
	public void addResultElement(HealthViewResultElement resultElement, boolean updateRoot)
	{	
		if(updateRoot)
		{
			HealthViewResultElement current = getResultElementById(resultElement.getId());
			if(current == null)
			{
				resultElements.add(resultElement);	
			}
			else
			{
				ComputationResults currentComputationResults = current.getComputationResults();
				if(currentComputationResults != null)
				{
					ComputationResults[] tmp = {resultElement.getComputationResults()};
					currentComputationResults.mergeResults(tmp, true, true);
				}
			}
			
			ComputationResults rootComputationResults = rootNodeResultElement.getComputationResults();
			if(rootComputationResults instanceof MultiComputationResults)
			{
				((MultiComputationResults)rootComputationResults).addMemeberResult(resultElement.getComputationResults(), true, true);
				((MultiComputationResults)rootComputationResults).updateDateOverTime();
			}
		}
		else
		{
			resultElements.add(resultElement);
		}
	}
	
	public List getHostsResultElements() {
		return hostsResultElements;
	}

	public void setHostsResultElements(List hostsResultElements) {
		this.hostsResultElements = hostsResultElements;
	}
	/**
	 * hostsResultElements must be non-null for this and clearHostsResultElements.
	 */
	public void addHostResultElement(HealthViewResultElement hostResultElement)
	{
		hostsResultElements.add(hostResultElement);
	}
	public void clearHostsResultElements()
	{
		hostsResultElements.clear();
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

	public long getActualEndTime() {
		return actualEndTime;
	}

	public void setActualEndTime(long actualEndTime) {
		this.actualEndTime = actualEndTime;
	}

	public long getActualStartTime() {
		return actualStartTime;
	}

	public void setActualStartTime(long actualStartTime) {
		this.actualStartTime = actualStartTime;
	}

	public int getResultsPerPage() {
		return resultsPerPage;
	}

	public void setResultsPerPage(int resultsPerPage) {
		this.resultsPerPage = resultsPerPage;
	}

	public int getCurrentResultsPage() {
		return currentResultsPage;
	}

	public void setCurrentResultsPage(int currentResultsPage) {
		this.currentResultsPage = currentResultsPage;
	}

	public int getMinResultIndex() {
		return minResultIndex;
	}

	public void setMinResultIndex(int minResultIndex) {
		this.minResultIndex = minResultIndex;
	}

	public int getMaxResultIndex() {
		return maxResultIndex;
	}

	public void setMaxResultIndex(int maxResultIndex) {
		this.maxResultIndex = maxResultIndex;
	}
	
	/**
	 * Stores the paging settings, computes one-based inclusive page bounds, then colors the page's
	 * elements by position starting at index 0. Example with 25 elements and 10 per page: page 2
	 * (zero-based) gives min 21 and max 30, clamped to 25; page 3 gives min 31, which exceeds 25
	 * and becomes 0, so the whole list is treated as the page and every element is colored.
	 */
	public void updateCurrentPageResults(int resultsPerPage, int currentResultsPage)
	{
		this.resultsPerPage = resultsPerPage;
		this.currentResultsPage = currentResultsPage;
		
		int numberOfResults = getResultElements().size();
		minResultIndex = (resultsPerPage * currentResultsPage) + 1;
		if(minResultIndex > numberOfResults)
		{
			minResultIndex = 0;
		}
		maxResultIndex = resultsPerPage * (currentResultsPage + 1);
		if(maxResultIndex > numberOfResults)
		{
			maxResultIndex = numberOfResults;
		}
		List currentPageResultElements = getCurrentPageResultElements();
		HealthViewResultElement resultElement = null;
		
		int colorIndex = 0;
		for(int i = 0; i < currentPageResultElements.size(); i++)
		{
			resultElement = (HealthViewResultElement)currentPageResultElements.get(i);
			resultElement.setColor(HealthViewModelHelper.getColorByIndex(colorIndex++));
		}
	}
	
	public List getCurrentPageVisibleResultElements()
	{
		return getCurrentPageResultElements(true);
	}
	
	public List getCurrentPageResultElements()
	{
		return getCurrentPageResultElements(false);
	}
	
	/**
	 * Returns the elements from minResultIndex to maxResultIndex, one-based and inclusive, keeping
	 * only visible ones when onlyVisible is set. When the bounds are unset or out of range it
	 * returns resultElements itself, not a copy, and skips the visibility filter.
	 */
	public List getCurrentPageResultElements(boolean onlyVisible)
	{
		List currentPageResultElements = new ArrayList();
		
		if(minResultIndex < 1 || maxResultIndex > resultElements.size())
		{
			return resultElements;
		}
		HealthViewResultElement resultElement = null;
		for(int i = minResultIndex - 1; i < maxResultIndex; i++)
		{
			resultElement = (HealthViewResultElement)resultElements.get(i);
			
			if(!onlyVisible || resultElement.isVisible())
			{
				currentPageResultElements.add(resultElement);
			}
		}
		
		return currentPageResultElements;
	}

	public HealthViewResultMissingExecutions getMissingLogsExecutions() {
		return missingLogsExecutions;
	}

	public void setMissingLogsExecutions(
			HealthViewResultMissingExecutions missingLogsExecutions) {
		this.missingLogsExecutions = missingLogsExecutions;
	}

	public long getModelUpdateTime() {
		return modelUpdateTime;
	}

	public void setModelUpdateTime(long modelUpdateTime) {
		this.modelUpdateTime = modelUpdateTime;
	}

	public String getSearchTerm() {
		return searchTerm;
	}

	public void setSearchTerm(String searchTerm) {
		this.searchTerm = searchTerm;
	}

	public HealthViewResultMissingExecutions getMissingHostsExecutions() {
		return missingHostsExecutions;
	}

	public void setMissingHostsExecutions(
			HealthViewResultMissingExecutions missingHostsExecutions) {
		this.missingHostsExecutions = missingHostsExecutions;
	}
}
