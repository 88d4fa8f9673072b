/*
 * Holds search results for a paged table as a small window of page groups, each a list of event
 * wrappers with start and end data references, keyed by group number. runUpdate fills the current
 * group from the data model. For most models it does a bounded fetch that resumes from the last
 * stored reference; for streaming and live models it runs a loop that keeps the group ordered by
 * event time until stopped. After each addition, updateCurrentPageEvents recomputes the 1-based
 * row range of the current page inside its group, and getCurrentPageEventWrappers slices that
 * range for the result sets. Asking for a group outside the cached window clears the group at the
 * far end of the window.
 */
package zalmerio.eye.search.ui.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchDataModelMultiRecordEvent;
import zalmerio.eye.search.data.SearchDataModelOperationRequest;
import zalmerio.eye.search.data.SearchDataModelRef;
import zalmerio.eye.search.data.impl.records.SearchDataModelRecordEvent;
import zalmerio.eye.search.data.impl.records.SearchDataRecordsRef;
import zalmerio.eye.search.data.impl.records.SearchResultRecordsModel;
import zalmerio.eye.search.ui.SearchResultRecord;
import zalmerio.eye.search.ui.model.result.UISearchDataResult;
import zalmerio.eye.search.ui.model.result.UISearchTableDataResult;

public class SearchUITableDataModel extends SearchUIDataModel 
{
	/**
	 * Capacity of the page-group window, read from configuration with a default of 3; it sizes
	 * pageGroupNumbers and is the map size at which creating or reaching a group starts shifting
	 * the window.
	 */
	protected final int NUMBER_OF_PAGE_GROUPS_TO_CACHE = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.search.ui.numberOfPageGroupsToCache", 3);

	/**
	 * Group numbers currently in the window, with -1 marking a free slot; slots fill in creation
	 * order, and once full the array shifts by one position when a group below the minimum or
	 * above the maximum is requested.
	 */
	protected int[] pageGroupNumbers = null;
	/**
	 * Maps Integer.toString of a group number to its UISearchResultPageGroupData; an evicted group
	 * has clear() called on it, but its entry stays in this map.
	 */
	protected HashMap pageGroupDatas = new HashMap();
	/**
	 * Group 0 built from the data model's first and last events; it is replaced only when that
	 * call returns at least one event.
	 */
	protected UISearchResultPageGroupData firstLastPageGroup = null;

	/**
	 * Absolute page number; taken modulo the max paging links, it gives the page's position inside
	 * its group.
	 */
	protected int currentRowsPage;
	protected int currentRowsPageGroup;

	protected boolean pagingNext = true;

	/**
	 * 1-based inclusive row bounds of the current page within the group list; both stay -1 until
	 * updateCurrentPageEvents runs with a group present.
	 */
	protected int minRowIndex = -1;
	protected int maxRowIndex = -1;

	public SearchUITableDataModel()
	{
		super();

		// Every slot starts at -1 so createSearchResultPageGroupData can find free slots.
		pageGroupNumbers = new int[NUMBER_OF_PAGE_GROUPS_TO_CACHE];

		for (int i=0;i<pageGroupNumbers.length;i++)
		{
			pageGroupNumbers[i] = -1;
		}
	}

	@Override
	protected void initInformation(SearchUIInformation uiInformation)
	{ 
	}

	protected UISearchDataResult createUIDataResultSet()
	{
		return new UISearchTableDataResult();
	}

	/**
	 * Copies the slice so the result never shares the group's stored list, which
	 * getCurrentPageEventWrappers can return directly.
	 */
	@Override
	protected UISearchDataResult createCurrentResultSet()
	{
		List currentPageEventWrappers = getCurrentPageEventWrappers();

		UISearchDataResult result = createUIDataResultSet();

		currentPageEventWrappers = new ArrayList(currentPageEventWrappers);

		result.setSearchResultEventWrappers(currentPageEventWrappers);

		return result;
	}

	/**
	 * Same as createCurrentResultSet, but takes every wrapper of the current group regardless of
	 * the row range.
	 */
	@Override
	protected UISearchDataResult createFullResultSet()
	{
		List currentPageEventWrappers = getCurrentPageEventWrappers(true);

		UISearchDataResult result = createUIDataResultSet();

		currentPageEventWrappers = new ArrayList(currentPageEventWrappers);

		result.setSearchResultEventWrappers(currentPageEventWrappers);

		return result;
	}

	@Override
	protected UISearchDataResult createFirstLastResultSet()
	{
		List currentPageEventWrappers = getFirstLastPageEventWrappers();

		UISearchDataResult result = createUIDataResultSet();

		currentPageEventWrappers = new ArrayList(currentPageEventWrappers);

		result.setSearchResultEventWrappers(currentPageEventWrappers);

		return result;
	}


	/**
	 * Appends to the current group, creating it if needed, and increments lastUpdate so readers
	 * can see a change.
	 */
	protected void addSearchResultEvent(SearchDataModelEvent event)
	{
		UISearchResultPageGroupData pageGroupData = getPageGroupData(currentRowsPageGroup, true);

		if (pageGroupData != null)
		{
			pageGroupData.addSearchResultEventWrapper(createUISearchDataModelEventWrapper(event));


			lastUpdate++;
		}
	}

	/**
	 * Stores the event's data reference under its log id, skipping events that lack a record, a
	 * log id or a reference; this builds the end references of a streamed group.
	 */
	protected void updateStreamingRecordsRef(SearchDataRecordsRef recordsRef, SearchDataModelRecordEvent event)
	{
		SearchResultRecord recEvent = event.getRecResult();
		if (recEvent != null)
		{
			String logId = recEvent.getLogId();
			if (logId != null)
			{
				DataReference ref = recEvent.getDataReference();
				if (ref != null)
				{
					recordsRef.setRef(logId, ref);
				}
			}
		}
	}

	/**
	 * Inserts the event into the current group in time order (ascending when forward, descending
	 * otherwise), keeping at most maxRecs entries. An event that belongs at the end is appended
	 * while there is room; if there is no room, false is returned and nothing changes. Otherwise
	 * the list is rebuilt with the event placed before the first entry that sorts after it, and
	 * copying stops at maxRecs. Example, forward: times 10, 20, 30 with maxRecs 3 and an event at
	 * 15 give 10, 15, 20, and 30 is dropped.
	 */
	protected boolean addStreamSearchResultEvent(SearchDataModelRecordEvent event, boolean forward, long maxRecs, SearchDataRecordsRef endRef)
	{
		UISearchResultPageGroupData pageGroupData = getPageGroupData(currentRowsPageGroup, true);

		if (pageGroupData != null)
		{
			List<UISearchDataModelEventWrapper> list = pageGroupData.getSearchResultEventWrappers();

			// An empty group takes the event directly, with no limit check.
			if (list.size() > 0)
			{
				UISearchDataModelEventWrapper wrapper;	
				SearchDataModelRecordEvent tmpEvent;

				SearchDataModelEvent lastEvent = list.get(list.size() - 1).getEvent();
				
				if (forward)
				{
					if (event.getTime() >= lastEvent.getTime())
					{
						if (list.size() < maxRecs)
						{
							list.add(createUISearchDataModelEventWrapper(event));

							updateStreamingRecordsRef(endRef, event);

							lastUpdate++;
							return true;
						}
						else
						{
							return false;
						}
					}
					else
					{
						List<UISearchDataModelEventWrapper> tmpList = new ArrayList<UISearchDataModelEventWrapper>();

						// The tmpList.size() bound makes the cap drop entries from the end;
						// setting event to null after insertion marks it as placed, so later
						// entries are copied unchanged.
						for (int i=0;i<list.size() && tmpList.size() < maxRecs;i++)
						{
							wrapper = list.get(i);

							// The cast requires every wrapper stored in a streamed group to hold a
							// SearchDataModelRecordEvent.
							tmpEvent = (SearchDataModelRecordEvent)wrapper.getEvent();

							if ((event != null) && (tmpEvent.getTime() > event.getTime()))
							{
								tmpList.add(createUISearchDataModelEventWrapper(event));

								updateStreamingRecordsRef(endRef, event);

								event = null;

								if (tmpList.size() < maxRecs)
								{
									tmpList.add(wrapper);

									updateStreamingRecordsRef(endRef, tmpEvent);
								}
							}
							else
							{
								tmpList.add(wrapper);

								updateStreamingRecordsRef(endRef, tmpEvent);
							}
						}

						pageGroupData.setSearchResultEventWrappers(tmpList);

						lastUpdate++;
						return true;
					}
				}
				else
				{
					// Backward mode stores newest first, so an event no newer than the last one
					// belongs at the end.
					if (event.getTime() <= lastEvent.getTime())
					{
						if (list.size() < maxRecs)
						{
							list.add(createUISearchDataModelEventWrapper(event));

							updateStreamingRecordsRef(endRef, event);

							lastUpdate++;
							return true;
						}
						else
						{
							return false;
						}
					}
					else
					{
						List<UISearchDataModelEventWrapper> tmpList = new ArrayList<UISearchDataModelEventWrapper>();

						for (int i=0;i<list.size() && tmpList.size() < maxRecs;i++)
						{
							wrapper = list.get(i);

							tmpEvent = (SearchDataModelRecordEvent)wrapper.getEvent();

							if ((event != null) && (tmpEvent.getTime() < event.getTime()))
							{
								tmpList.add(createUISearchDataModelEventWrapper(event));

								updateStreamingRecordsRef(endRef, event);

								event = null;

								if (tmpList.size() < maxRecs)
								{
									tmpList.add(wrapper);

									updateStreamingRecordsRef(endRef, tmpEvent);
								}
							}
							else
							{
								tmpList.add(wrapper);

								updateStreamingRecordsRef(endRef, tmpEvent);
							}
						}

						pageGroupData.setSearchResultEventWrappers(tmpList);

						lastUpdate++;
						return true;
					}
				}
			}
			else
			{
				pageGroupData.addSearchResultEventWrapper(createUISearchDataModelEventWrapper(event));

				lastUpdate++;
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns the current group without creating it, or null if it was never created.
	 */
	protected synchronized UISearchResultPageGroupData getPageGroupData()
	{
		return getPageGroupData(currentRowsPageGroup, false);
	}

	public synchronized UISearchResultPageGroupData getPageGroupData(int pageNumber, boolean createIfNotExists)
	{
		return getPageGroupData(pageNumber, createIfNotExists, true);
	}

	/**
	 * Every lookup passes through this synchronized method. A hit on a full map with handleCaching
	 * may shift the window, and a miss with createIfNotExists makes a new group. Passing
	 * handleCaching false lets runUpdate peek at the previous group without moving the window.
	 */
	protected synchronized UISearchResultPageGroupData getPageGroupData(int pageGroupNumber, boolean createIfNotExists, boolean handleCaching)
	{
		UISearchResultPageGroupData pageGroupData = (UISearchResultPageGroupData)pageGroupDatas.get(Integer.toString(pageGroupNumber));

		if (pageGroupData == null)
		{
			if (createIfNotExists)
			{
				pageGroupData = createSearchResultPageGroupData(pageGroupNumber, handleCaching);
			}
		}
		else
		{
			// A number already between the window's minimum and maximum leaves the window
			// unchanged.
			if ((pageGroupDatas.size() >= NUMBER_OF_PAGE_GROUPS_TO_CACHE) && handleCaching)
			{
				handlePageGroupDatasCaching(pageGroupNumber);		
			}
		}

		return pageGroupData;
	}

	/**
	 * Below capacity, or with handleCaching false, the number takes the first free slot; if no
	 * slot is free, the number is not tracked. At capacity the window shifts instead. The new
	 * group then replaces any map entry under the same key.
	 */
	protected UISearchResultPageGroupData createSearchResultPageGroupData(int pageGroupNumber, boolean handleCaching)
	{
		if ((pageGroupDatas.size() < NUMBER_OF_PAGE_GROUPS_TO_CACHE) || !handleCaching)
		{
			for (int i=0;i<pageGroupNumbers.length;i++)
			{
				if (pageGroupNumbers[i] == -1)
				{
					pageGroupNumbers[i] = pageGroupNumber;

					break;
				}
			}
		}
		else
		{
			handlePageGroupDatasCaching(pageGroupNumber);
		}

		UISearchResultPageGroupData pageGroupData = new UISearchResultPageGroupData(pageGroupNumber);

		pageGroupDatas.put(Integer.toString(pageGroupNumber), pageGroupData);

		return pageGroupData;
	}

	/**
	 * Slides the window toward pageGroupNumber. With slots 1, 2, 3, asking for 4 clears group 1
	 * and leaves 2, 3, 4, while asking for 0 clears group 3 and leaves 0, 1, 2. The cleared group
	 * is the one in the end slot before the shift, which is not necessarily the minimum or
	 * maximum. A number inside the range, or an all-free window, changes nothing.
	 */
	protected void handlePageGroupDatasCaching(int pageGroupNumber)
	{
		int minPageGroupNumber = -1;
		int maxPageGroupNumber = -1;

		for (int i=0;i<pageGroupNumbers.length;i++)
		{
			if (pageGroupNumbers[i] != -1)
			{
				if ((minPageGroupNumber == -1) || (minPageGroupNumber > pageGroupNumbers[i]))
				{
					minPageGroupNumber = pageGroupNumbers[i];
				}

				if ((maxPageGroupNumber == -1) || (maxPageGroupNumber < pageGroupNumbers[i]))
				{
					maxPageGroupNumber = pageGroupNumbers[i];
				}
			}
		}

		int pageGroupNumberToClear = -1;

		if ((minPageGroupNumber != -1) && (maxPageGroupNumber != -1))
		{
			if (pageGroupNumber < minPageGroupNumber)				
			{
				pageGroupNumberToClear = pageGroupNumbers[pageGroupNumbers.length - 1];

				for (int i=pageGroupNumbers.length - 2;i >= 0;i--)
				{
					pageGroupNumbers[i + 1] = pageGroupNumbers[i];
				}

				pageGroupNumbers[0] = pageGroupNumber;
			}

			if (pageGroupNumber > maxPageGroupNumber)				
			{
				pageGroupNumberToClear = pageGroupNumbers[0];

				for (int i=1;i < pageGroupNumbers.length;i++)
				{
					pageGroupNumbers[i - 1] = pageGroupNumbers[i];
				}

				pageGroupNumbers[pageGroupNumbers.length - 1] = pageGroupNumber;
			}
		}

		if (pageGroupNumberToClear != -1)
		{
			UISearchResultPageGroupData pageGroupData = (UISearchResultPageGroupData)pageGroupDatas.get(Integer.toString(pageGroupNumberToClear));
			if (pageGroupData != null)
			{
				pageGroupData.clear();
			}
		}
	}

	/**
	 * Returns the stored list itself rather than a copy, or null when the current group does not
	 * exist.
	 */
	public List<UISearchDataModelEventWrapper> getSearchResultEventWrappers()
	{
		List searchResultRecords = null;

		UISearchResultPageGroupData pageGroupData = getPageGroupData();
		if (pageGroupData != null)
		{
			searchResultRecords = pageGroupData.getSearchResultEventWrappers();
		}

		return searchResultRecords;
	}

	/**
	 * Stores the paging position, applies the collapsed flag to every record event in the current
	 * group, then derives the row range. Example: with 20 records per page, 10 paging links and
	 * page 13, 13 % 10 = 3 gives rows 61 to 80. With 70 records the maximum becomes 70; with 50
	 * records the minimum falls back to 1 and the maximum to 50. maxPagingLinks must not be zero,
	 * or the modulo throws ArithmeticException.
	 */
	public void updateCurrentPageEvents(int recordsPerPage, int maxPagingLinks, int currentRecordsPage, int currentRecordsPageGroup, boolean pagingNext, boolean isEventsCollapsed)
	{
		// Without uiInformation nothing is stored, not even the new page numbers.
		if (uiInformation == null)
			return;

		uiInformation.setRecordsPerPage(recordsPerPage);

		this.currentRowsPage = currentRecordsPage;
		this.currentRowsPageGroup = currentRecordsPageGroup;
		this.pagingNext = pagingNext;

		UISearchResultPageGroupData pageGroupData = getPageGroupData();
		if (pageGroupData != null)
		{
			UISearchDataModelEventWrapper eventWrapper = null;
			SearchDataModelEvent event = null;

			List<UISearchDataModelEventWrapper> eventWrappers = pageGroupData.getSearchResultEventWrappers();

			for (int i=0;i<eventWrappers.size();i++)
			{
				eventWrapper = eventWrappers.get(i);
				event = eventWrapper.getEvent();

				if (event instanceof SearchDataModelRecordEvent)
				{
					((SearchDataModelRecordEvent) event).getRecResult().getUiData().setCollapsed(isEventsCollapsed);
				}
			}

			int numberOfRecords = eventWrappers.size();

			minRowIndex = (uiInformation.getRecordsPerPage() * (currentRecordsPage % maxPagingLinks)) + 1;
			if (minRowIndex > numberOfRecords)
				minRowIndex = 1;

			maxRowIndex = recordsPerPage * ((currentRecordsPage % maxPagingLinks) + 1);
			if (maxRowIndex > numberOfRecords)
				maxRowIndex = numberOfRecords;
		}
	}

	/**
	 * Recomputes the row range from the stored page and from uiInformation; runUpdate calls it
	 * after each added event so the range follows the growing list.
	 */
	public void updateCurrentPageEvents()
	{
		if (uiInformation == null)
			return;

		UISearchResultPageGroupData pageGroupData = getPageGroupData();
		if (pageGroupData != null)
		{
			List<UISearchDataModelEventWrapper> eventsWrappers = pageGroupData.getSearchResultEventWrappers();

			int numberOfRecords = eventsWrappers.size();

			minRowIndex = (uiInformation.getRecordsPerPage() * (currentRowsPage % uiInformation.getMaxPagingLinks()))+1;
			if (minRowIndex > numberOfRecords)
				minRowIndex = 1;

			maxRowIndex = uiInformation.getRecordsPerPage() * ((currentRowsPage % uiInformation.getMaxPagingLinks()) + 1);
			if (maxRowIndex > numberOfRecords)
				maxRowIndex = numberOfRecords;
		}
	}

	public List<UISearchDataModelEventWrapper> getCurrentPageEventWrappers()
	{
		return getCurrentPageEventWrappers(false);
	}

	/**
	 * If the range starts below 1, ends past the list, or returnAllEventWrappers is set, the
	 * group's stored list itself is returned. Otherwise a new list holds rows minRowIndex to
	 * maxRowIndex. A missing group gives an empty list.
	 */
	public List<UISearchDataModelEventWrapper> getCurrentPageEventWrappers(boolean returnAllEventWrappers)
	{

		List<UISearchDataModelEventWrapper> currentPageEventWrappers = new ArrayList<UISearchDataModelEventWrapper>();
		List<UISearchDataModelEventWrapper> searchResultEventWrappers = getSearchResultEventWrappers();

		if (searchResultEventWrappers != null)
		{
			if ((minRowIndex < 1) || (maxRowIndex > searchResultEventWrappers.size()) || returnAllEventWrappers)
			{
				return searchResultEventWrappers;
			}

			UISearchDataModelEventWrapper searchResultEventWrapper = null;

			for (int i=minRowIndex - 1;i < maxRowIndex;i++)
			{
				searchResultEventWrapper = searchResultEventWrappers.get(i);

				currentPageEventWrappers.add(searchResultEventWrapper);
			}
		}

		return currentPageEventWrappers;
	}

	public List<UISearchDataModelEventWrapper> getFirstLastPageEventWrappers()
	{
		return firstLastPageGroup == null ? new ArrayList() : firstLastPageGroup.getSearchResultEventWrappers();
	}

	/**
	 * Fills the current page group from dataModel and stops early once isStop() is true.
	 */
	@Override
	protected void runUpdate(SearchUIQuery query)
	{
		if ((uiInformation == null) || (dataModel == null))
		{
			return;
		}

		int count = 0;

		// Example: 10 paging links times 20 rows gives 200. A positive max records to fetch of 50
		// lowers it to 50, while 0 leaves it at 200.
		int maxRecordsToFetch = uiInformation.getMaxPagingLinks() * uiInformation.getRecordsPerPage();

		boolean forward = !uiInformation.isSortFromNewestToOldest();

		long maxRecs = ((long)maxRecordsToFetch);
		
		if ((uiInformation.getMaxRecordsToFetch() > 0) && (uiInformation.getMaxRecordsToFetch() < maxRecs))
		{
			maxRecs = uiInformation.getMaxRecordsToFetch();
		}

		UISearchResultPageGroupData pageGroupData = getPageGroupData(currentRowsPageGroup, true);

		SearchDataModelRef endRef;
		boolean eventAdded;
		String logId;
		DataReference ref;
		SearchDataModelEvent event;
		SearchDataModelRecordEvent recordEvent;
		List events;

		SearchDataRecordsRef recordsStartRef, recordsEndRef;
		
		SearchResultRecordsModel recordsModel = null;

		if (dataModel instanceof SearchResultRecordsModel)
		{
			recordsModel = (SearchResultRecordsModel)dataModel;
		}

		SearchDataModelOperationRequest reuseRequest = new SearchDataModelOperationRequest();

		// Streaming and live models are read in a loop until stopped, instead of in one bounded
		// pass.
		if ((recordsModel != null) && (recordsModel.isStreaming() || recordsModel.isLive()))
		{
			boolean isLive = recordsModel.isLive();
			SearchResultRecord recEvent;
			
			// The start reference keeps the first reference seen for each log id;
			// addStreamSearchResultEvent fills the end reference.
			recordsStartRef = new SearchDataRecordsRef();
			recordsStartRef.setForward(forward);
			
			recordsEndRef = new SearchDataRecordsRef();
			recordsEndRef.setForward(forward);
			
			if (forward || isLive)
			{
				event = dataModel.nextEvent(reuseRequest);
			}
			else
			{
				event = dataModel.prevEvent(reuseRequest);
			}

			// isStream lets a paused or non-streaming model read once more after the first pass,
			// even if nothing was added.
			boolean isStream = true;

			while (!isStop())
			{
				eventAdded = false;

				if (event != null)
				{
					// count is capped at maxRecs here, so it only signals that the group has
					// filled.
					if (count < maxRecs)
					{
						count++;
					}

					recordEvent = (SearchDataModelRecordEvent)event;

					recEvent = recordEvent.getRecResult();
					if (recEvent != null)
					{
						logId = recEvent.getLogId();
						if (logId != null)
						{
							ref = recEvent.getDataReference();
							if (ref != null)
							{
								if (recordsStartRef.getRef(logId) == null)
								{
									recordsStartRef.setRef(logId, ref);
								}
							}
						}
					}
					
					// For a multi-record event each inner event is added, and the decrement undoes
					// the increment above so each inner event is counted once.
					if (event instanceof SearchDataModelMultiRecordEvent)
					{
						count--;
						
						events = ((SearchDataModelMultiRecordEvent)event).getEvents();					

						for (int i=0;i<events.size();i++)
						{
							count++;

							eventAdded = addStreamSearchResultEvent((SearchDataModelRecordEvent)events.get(i), forward, maxRecs, recordsEndRef);

							updateCurrentPageEvents();
						}
					}
					else
					{
						eventAdded = addStreamSearchResultEvent(recordEvent, forward, maxRecs, recordsEndRef);

						updateCurrentPageEvents();
					}
				}
				
				// While streaming and not paused, an empty read sleeps 100 ms; an interrupt
				// returns without storing the references.
				if (recordsModel.isStreaming() && !recordsModel.isPause())
				{
					if (event == null)
					{
						try
						{
							Thread.sleep(100);
						}
						catch (InterruptedException e)
						{
							return;
						}
					}

					if (recordsModel.isStreaming())
					{
						// Once the group is full and the last event did not fit, the request asks
						// for new streaming events only.
						if ((count >= maxRecs) && (maxRecs != -1) && !eventAdded)
						{
							reuseRequest.setNewStreamingOnly(true);
						}
						else
						{
							reuseRequest.setNewStreamingOnly(false);
						}
						
						if (forward || isLive)
						{
							event = dataModel.nextEvent(reuseRequest);
						}
						else
						{
							event = dataModel.prevEvent(reuseRequest);
						}
					}			
				}
				else if (eventAdded || isStream || (isLive && !recordsModel.isPause()))	
				{
					// Reached when paused or not streaming, but only after an added event, on the
					// first pass, or while live and not paused; otherwise the loop breaks. Live
					// reads sleep 100 ms when empty.
					if (isLive)
					{
						if (event == null)
						{
							try
							{
								Thread.sleep(100);
							}
							catch (InterruptedException e)
							{
								return;
							}
						}
					}
					
					isStream = false;
					
					if (forward || isLive)
					{
						event = dataModel.nextEvent(reuseRequest);
					}
					else
					{
						event = dataModel.prevEvent(reuseRequest);
					}
				}
				else
				{
					break;
				}
			}

			// References are stored only when the loop ended by break rather than by stop.
			if (!isStop())
			{
				pageGroupData.setStartPageRef(recordsStartRef);
				pageGroupData.setEndPageRef(recordsEndRef);
			}
			
			return;
		}
		
		// Paging resumes after the group's end reference if the group has rows, otherwise from its
		// start reference, otherwise from the previous group's end reference.
		int size = pageGroupData.getSearchResultEventWrappers().size();

		if (size > 0)
		{
			endRef = pageGroupData.getEndPageRef();
		}
		else
		{
			endRef = pageGroupData.getStartPageRef();
		}

		if ((currentRowsPageGroup > 0) && (endRef == null))
		{
			// Peeks without creating and without caching, so the window does not move.
			UISearchResultPageGroupData prevGroupData = getPageGroupData(currentRowsPageGroup - 1, false, false);
			if (prevGroupData != null)
			{
				endRef = prevGroupData.getEndPageRef();
			}
		}

		if (forward)
		{
			// Positioning at the start or end first means that with no reference, reading begins
			// at that end in the sort direction.
			dataModel.goStart();
		}
		else
		{
			dataModel.goEnd();
		}

		if (endRef != null)
		{
			dataModel.goToRef(endRef);
		}

		// Saved so that a later run on an empty group restarts from the same point.
		pageGroupData.setStartPageRef(dataModel.getRef());

		if (forward)
		{
			event = dataModel.nextEvent();
		}
		else
		{
			event = dataModel.prevEvent();
		}

		// The post-increment stops after exactly maxRecs single events. With maxRecs 3 the checks
		// see 0, 1 and 2, and the guard below skips a fourth read whose event would be lost. A
		// multi-record event adds all its inner events, so count can pass maxRecs. A maxRecs of -1
		// means no limit.
		while ((event != null) && ((count++ < maxRecs) || (maxRecs == -1)) && !isStop())
		{
			if (event instanceof SearchDataModelMultiRecordEvent)
			{
				count--;
				
				events = ((SearchDataModelMultiRecordEvent)event).getEvents();
				
				for (int i=0;i<events.size();i++)
				{			
					count++;

					addSearchResultEvent((SearchDataModelEvent)events.get(i));

					updateCurrentPageEvents();
				}
			}
			else
			{
				addSearchResultEvent(event);

				updateCurrentPageEvents();
			}

			if (!isStop() && ((count < maxRecs) || (maxRecs == -1)))
			{
				if (forward)
				{
					event = dataModel.nextEvent();
				}
				else
				{
					event = dataModel.prevEvent();
				}
			}
		}

		// Saved so the next run resumes after the last event read.
		pageGroupData.setEndPageRef(dataModel.getRef());

		// The data model's first and last events for an argument of 10, wrapped into a fresh group
		// 0 for createFirstLastResultSet.
		SearchDataModelEvent[] firstLastEvents = dataModel.getFirstLastEvents(10);
		if ((firstLastEvents != null) && (firstLastEvents.length > 0))
		{
			UISearchResultPageGroupData firstLastPageGroupData = new UISearchResultPageGroupData(0);

			for (int i=0;i<firstLastEvents.length;i++)
			{
				SearchDataModelEvent searchDataModelEvent = firstLastEvents[i];

				firstLastPageGroupData.addSearchResultEventWrapper(createUISearchDataModelEventWrapper(searchDataModelEvent));
			}

			firstLastPageGroup = firstLastPageGroupData;
		}
	}

	public int getCurrentRowsPage()
	{
		return currentRowsPage;
	}

	public void setCurrentRowsPage(int currentRowsPage)
	{
		this.currentRowsPage = currentRowsPage;
	}

	public int getCurrentRowsPageGroup()
	{
		return currentRowsPageGroup;
	}

	public void setCurrentRowsPageGroup(int currentRowsPageGroup)
	{
		this.currentRowsPageGroup = currentRowsPageGroup;
	}

	public boolean isPagingNext()
	{
		return pagingNext;
	}

	public void setPagingNext(boolean pagingNext)
	{
		this.pagingNext = pagingNext;
	}

	public int getMinRowIndex()
	{
		return minRowIndex;
	}

	/**
	 * A value under 1, or past the group size for the maximum, makes getCurrentPageEventWrappers
	 * return the whole group.
	 */
	public void setMinRowIndex(int minRowIndex)
	{
		this.minRowIndex = minRowIndex;
	}

	public int getMaxRowIndex()
	{
		return maxRowIndex;
	}

	public void setMaxRowIndex(int maxRowIndex)
	{
		this.maxRowIndex = maxRowIndex;
	}
}
