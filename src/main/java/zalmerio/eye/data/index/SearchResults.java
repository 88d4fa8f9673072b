/*
 * Holds an ordered list of SearchResult objects with indexing and timing metadata, and pages
 * through that list with a moving window. The window is shared state: firstResultPosition
 * (inclusive), lastResultPosition (exclusive) and lastNumOfResultsPerPage, which each paging
 * method reads and updates, so first, next, previous, last and page-number calls continue from one
 * another. Every page comes back as a new SearchResults built by getResults, which clamps the
 * range to the list. The list can be written to and read from XML as a SearchResults element with
 * SearchResult children.
 */
package zalmerio.eye.data.index;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.index.adapters.defaultadapter.impl.SearchState;
import zalmerio.eye.util.XMLUtil;

public class SearchResults implements Comparator, Serializable, Cloneable {

	private static final long serialVersionUID = 8810013894192635788L;

	public static final String SEARCH_RESULTS_TAG = "SearchResults";

	protected long lastIndexed = -1;
	protected long createdIndexed = -1;
	protected ArrayList list;
	protected int firstResultPosition;
	protected int lastResultPosition;
	protected int lastNumOfResultsPerPage;
	/**
	 * Default page size for the paging methods that take no size, read from the search engine
	 * configuration when each instance is created.
	 */
	protected int resultsPerPage = SearchEngineManager.getInstance()
			.getConfiguration().getResultsPerPage();
	protected boolean isError = false;
	protected SearchState searchState;
	protected long startTime = -1;
	protected long endTime = -1;

	public SearchResults(List list) {
		this();
		add(list);
	}

	public SearchResults() {
		list = new ArrayList();
	}

	public void add(SearchResult result) {
		list.add(result);
	}

	public void add(Collection col) {
		list.addAll(col);
	}

	public void setList(List list) {
		this.list.clear();
		add(list);
	}

	public List getAllResults() {
		return list;
	}

	public boolean isEmpty() {
		return list == null || list.size() == 0;
	}

	public SearchResult getResult(int i) {
		if (i < list.size())
			return (SearchResult) list.get(i);
		return null;
	}

	/**
	 * Copies the entries in [from, to) into a new SearchResults after clamping to to the list
	 * length and from to 0; when from is not below to after clamping, the result is empty, e.g.
	 * from 30 and to 40 on 25 entries gives 0 entries.
	 */
	public SearchResults getResults(int from, int to) {
		SearchResults results = new SearchResults();
		if (to > length())
			to = length();
		if (from < 0)
			from = 0;
		for (int i = from; i < to; i++) {
			results.add((SearchResult) list.get(i));
		}
		return results;
	}

	public int length() {
		return list.size();
	}

	public SearchResults getCurrentResults() {
		return this.getCurrentResults(resultsPerPage);
	}

	public SearchResults getCurrentResults(int numOfResultsPerPage) {
		// A page size different from the last one used resets the window to the start, so one
		// window is never built from two sizes; lastNumOfResultsPerPage starts at 0, so the first
		// call with a positive size always resets.
		if (numOfResultsPerPage != lastNumOfResultsPerPage) {
			getFirstResults(numOfResultsPerPage);
		}
		SearchResults results = getResults(firstResultPosition,
				firstResultPosition + numOfResultsPerPage);
		lastResultPosition = firstResultPosition + results.length();
		lastNumOfResultsPerPage = numOfResultsPerPage;
		return results;
	}

	public SearchResults getNextResults() {
		return this.getNextResults(resultsPerPage);
	}

	public SearchResults getNextResults(int numOfResultsPerPage) {
		if (numOfResultsPerPage != lastNumOfResultsPerPage) {
			getFirstResults(numOfResultsPerPage);
		}
		// Starts where the window ended: with 25 entries and a page size of 10, a window of 10 to
		// 20 moves to 20 to 25 with 5 entries, and a further call returns nothing and leaves both
		// positions at 25. After a page-size reset on a longer list, this returns the second page
		// of the new size.
		SearchResults results = getResults(lastResultPosition,
				lastResultPosition + numOfResultsPerPage);
		firstResultPosition = lastResultPosition;
		lastResultPosition += results.length();
		lastNumOfResultsPerPage = numOfResultsPerPage;
		return results;
	}

	public SearchResults getPrevResults() {
		return this.getPrevResults(resultsPerPage);
	}

	public SearchResults getPrevResults(int numOfResultsPerPage) {
		if (numOfResultsPerPage != lastNumOfResultsPerPage) {
			getFirstResults(numOfResultsPerPage);
		}
		// Reads the page just before the window, with the start clamped to 0: with
		// firstResultPosition 5 and a page size of 10, this returns entries 0 to 5 and moves the
		// window to 0 to 5.
		SearchResults results = getResults(firstResultPosition
				- numOfResultsPerPage, firstResultPosition);
		lastResultPosition = firstResultPosition;
		firstResultPosition -= results.length();
		lastNumOfResultsPerPage = numOfResultsPerPage;
		return results;
	}

	public SearchResults getLastResults() {
		return this.getLastResults(resultsPerPage);
	}

	public SearchResults getLastResults(int numOfResultsPerPage) {
		if (numOfResultsPerPage != lastNumOfResultsPerPage) {
			getFirstResults(numOfResultsPerPage);
		}
		int len = length();
		// With 25 entries and a page size of 10 this reads 15 to 25; when the list is shorter than
		// a page, the start clamps to 0 and firstResultPosition becomes 0.
		SearchResults results = getResults(len - numOfResultsPerPage, len);
		firstResultPosition = len - results.length();
		lastResultPosition = len;
		lastNumOfResultsPerPage = numOfResultsPerPage;
		return results;
	}

	public SearchResults getFirstResults() {
		return this.getFirstResults(resultsPerPage);
	}

	public SearchResults getFirstResults(int numOfResultsPerPage) {
		SearchResults results = getResults(0, numOfResultsPerPage);
		firstResultPosition = 0;
		lastResultPosition = results.length();
		lastNumOfResultsPerPage = numOfResultsPerPage;
		return results;
	}

	public SearchResults getResultsAtPage(int page) {
		return getResultsAtPage(page, resultsPerPage);
	}

	public SearchResults getResultsAtPage(int page, int numOfResultsPerPage) {
		SearchResults results;
		if (numOfResultsPerPage != lastNumOfResultsPerPage) {
			getFirstResults(numOfResultsPerPage);
		}
		lastNumOfResultsPerPage = numOfResultsPerPage;
		// A page below 1 returns an empty result and leaves the window where it was, apart from
		// any page-size reset above.
		if (page < 1)
			return new SearchResults();
		// Pages are numbered from 1, so page 3 of size 10 starts at 20; a page past the end yields
		// an empty result but still moves firstResultPosition there.
		firstResultPosition = numOfResultsPerPage * (page - 1);
		results = getResults(firstResultPosition, firstResultPosition
				+ numOfResultsPerPage);
		lastResultPosition = firstResultPosition + results.length();
		lastNumOfResultsPerPage = numOfResultsPerPage;
		return results;
	}

	public String[] getPagesList(int numOfResultsPerPage) {
		int pageNumber = 1;
		// One label per started page, counting from 1: 25 entries at 10 per page give 1, 2 and 3;
		// an empty list gives an empty array, and a size of 0 or less gives null.
		if (numOfResultsPerPage <= 0)
			return null;
		List list = new LinkedList();
		for (int i = 0; i < length(); i += numOfResultsPerPage) {
			list.add(String.valueOf(pageNumber));
			pageNumber++;
		}
		return (String[]) list.toArray(new String[list.size()]);
	}

	public int getCurrentPage(int numOfResultsPerPage) {
		if (numOfResultsPerPage != 0)
			return (int) Math.ceil((double) firstResultPosition / numOfResultsPerPage);
		return -1;
	}

	/**
	 * @return the firstResultPosition
	 */
	public int getFirstResultPosition() {
		return firstResultPosition;
	}

	/**
	 * @param firstResultPosition
	 *            the firstResultPosition to set
	 */
	public void setFirstResultPosition(int firstResultPosition) {
		this.firstResultPosition = firstResultPosition;
	}

	/**
	 * @return the lastResultPosition
	 */
	public int getLastResultPosition() {
		return lastResultPosition;
	}

	/**
	 * @param lastResultPosition
	 *            the lastResultPosition to set
	 */
	public void setLastResultPosition(int lastResultPosition) {
		this.lastResultPosition = lastResultPosition;
	}

	public boolean containsResults(SearchResult result) {
		int len = length();
		for (int i = 0; i < len; i++) {
			// Matching goes through compare, so any entry with the same indexing timestamp counts
			// as contained, not only the same object.
			if (compare(getResult(i), result) == 0) {
				return true;
			}
		}
		return false;
	}

	public int compare(Object o1, Object o2) {
		// Identical references, including two nulls, are equal; otherwise a null sorts before any
		// result, and two results are ordered by indexing timestamp.
		if (o1 == o2)
			return 0;
		if (o2 == null)
			return 1;
		else if (o1 == null)
			return -1;
		SearchResult sr1 = (SearchResult) o1;
		SearchResult sr2 = (SearchResult) o2;
		return sr1.compareTo(sr2);
	}

	public void addResults(SearchResults results) {
		add(results.getAllResults());
	}

	public void sort(Comparator comparator) {
		Collections.sort(getAllResults(), comparator);
	}

	// --------------------------------------------------------------------------
	// XML
	// --------------------------------------------------------------------------

	public Element toXml(Document doc) {
		Element e = doc.createElement(SearchResults.SEARCH_RESULTS_TAG);
		
		for (int i = 0; i < list.size(); i++) {
			SearchResult result = (SearchResult) list.get(i);
			if (result != null) {
				e.appendChild(result.toXml(doc));
			}
		}
		return e;
	}

	public void fromXml(Element e) {
		List list = XMLUtil.getChildsElementsByTagName(e,
				SearchResult.SEARCH_RESULT_TAG);
		// Parsed entries are appended to whatever the list already holds; nothing is cleared
		// first.
		for (int i = 0; i < list.size(); i++) {
			Element elem = (Element) list.get(i);
			SearchResult result = createSearchResult();
			result.fromXml(elem);
			add(result);
		}
	}

	/**
	 * Factory that fromXml calls for each child element; a subclass can override it to build its
	 * own SearchResult type.
	 */
	protected SearchResult createSearchResult() {
		return new SearchResult();
	}

	public String toXmlString() {
		try {
			Document doc = XMLUtil.buildXml();
			Element e = toXml(doc);
			if (e == null)
				return "";
			return XMLUtil.getXml(e, true);
		} catch (Exception e) {
		}
		return "";
	}

	public void fromXml(String xml) {
		Element e = XMLUtil.parseString(xml);
		if (e != null) {
			e = XMLUtil.getElementByTagName(e, SearchResults.SEARCH_RESULTS_TAG);
			if (e != null) {
				fromXml(e);
			}
		}
	}

	public boolean isError() {
		return isError;
	}

	public void setError(boolean isError) {
		this.isError = isError;
	}

	public long getLastIndexed() {
		return lastIndexed;
	}

	public void setLastIndexed(long lastIndexed) {
		this.lastIndexed = lastIndexed;
	}

	/**
	 * @return the createdIndexed
	 */
	public long getCreatedIndexed() {
		return createdIndexed;
	}

	/**
	 * @param createdIndexed
	 *            the createdIndexed to set
	 */
	public void setCreatedIndexed(long createdIndexed) {
		this.createdIndexed = createdIndexed;
	}

	/**
	 * @return the searchState
	 */
	public SearchState getSearchState() {
		return searchState;
	}

	/**
	 * @param searchState
	 *            the searchState to set
	 */
	public void setSearchState(SearchState searchState) {
		this.searchState = searchState;
	}

	/**
	 * @return the startTime
	 */
	public long getStartTime() {
		return startTime;
	}

	/**
	 * @param startTime
	 *            the startTime to set
	 */
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	/**
	 * @return the endTime
	 */
	public long getEndTime() {
		return endTime;
	}

	/**
	 * @param endTime
	 *            the endTime to set
	 */
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public Object clone() throws CloneNotSupportedException {
		// Object.clone makes a shallow copy, so the clone shares this instance's result list and
		// SearchState.
		return super.clone();
	}

	public SearchResults simpleClone() {
		try {
			return (SearchResults) this.clone();
		} catch (Exception e) {
		}
		return this;
	}

}
