/*
 * Works out what the search results view must change between two renderings and builds the HTML
 * each changed row and the paging bar need. getDataDiff takes one of four paths: it re-sends one
 * record in full text; it opens a transaction's member events with its own paging when the view is
 * embedded; it sends a first page outright; or it compares previous and current wrappers to add
 * new rows and remove stale ones. It then passes the filled SearchViewUIDataStateDiff to
 * prepareDataDiff, which renders HTML onto the wrappers for records, table rows or transactions.
 * Rendered text is stored on the wrappers and is normally reused on later calls. Record rows get
 * four HTML variants, built column by column in appendColumnValue.
 */
package zalmerio.eye.search.ui.helper;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.CustomizationManager;
import zalmerio.eye.SearchManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.knowledge.KnowledgeResponse;
import zalmerio.eye.knowledge.common.KnowledgeDataProcessing;
import zalmerio.eye.knowledge.common.KnowledgeDataRequest;
import zalmerio.eye.knowledge.helpers.KnowledgeLogHelper;
import zalmerio.eye.reports.health.ui.HealthViewRiskModel;
import zalmerio.eye.search.SearchColorMarking;
import zalmerio.eye.search.SearchModel;
import zalmerio.eye.search.SearchResult;
import zalmerio.eye.search.SearchResultLogInfo;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.search.computation.core.SearchNumberFormatter;
import zalmerio.eye.search.computation.function.complexevent.ComplexEventKey;
import zalmerio.eye.search.computation.function.complexevent.ComplexEventRepositoryWrapper;
import zalmerio.eye.search.computation.function.complexevent.enrichment.impl.GroupsEnrichment;
import zalmerio.eye.search.computation.function.complexevent.enrichment.impl.LogInfoBasedEnrichment;
import zalmerio.eye.search.computation.function.complexevent.enrichment.impl.NameEnrichment;
import zalmerio.eye.search.computation.function.complexevent.enrichment.impl.TypeEnrichment;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;
import zalmerio.eye.search.data.impl.overtime.SearchDataModelSlotEvent;
import zalmerio.eye.search.data.impl.records.SearchDataModelRecordEvent;
import zalmerio.eye.search.data.impl.records.SearchDataModelRecordEventHelper;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelNodeMeta;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelRoutineEvent;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelTransactionEvent;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelTransactionsMeta;
import zalmerio.eye.search.ui.SearchResultRecord;
import zalmerio.eye.search.ui.SearchViewHelper;
import zalmerio.eye.search.ui.model.UISearchDataModelCEPEventWrapper;
import zalmerio.eye.search.ui.model.UISearchDataModelEventWrapper;
import zalmerio.eye.search.ui.model.UISearchDataModelRecordEventWrapper;
import zalmerio.eye.search.ui.model.UISearchDataModelSlotEventWrapper;
import zalmerio.eye.search.ui.model.UISearchDataModelTableRowEventWrapper;
import zalmerio.eye.search.ui.model.UISearchDataModelTransactionEventWrapper;
import zalmerio.eye.search.ui.model.result.AnalyticsLink;
import zalmerio.eye.search.ui.model.result.LogViewLink;
import zalmerio.eye.search.ui.model.result.TransactionEventLink;
import zalmerio.eye.search.ui.state.RecordEventDataDiffRequest;
import zalmerio.eye.search.ui.state.SearchViewUIDataPagingStateDiff;
import zalmerio.eye.search.ui.state.SearchViewUIDataResponseContent;
import zalmerio.eye.search.ui.state.SearchViewUIDataStateDiff;
import zalmerio.eye.search.ui.state.SearchViewUIDataStateDiffRequest;
import zalmerio.eye.search.ui.state.TableRowEventDataDiffRequest;
import zalmerio.eye.search.ui.state.TransactionDataDiffRequest;
import zalmerio.eye.search.ui.transaction.SearchTransactionRequest;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.WebUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.text.TextFormatter;
import zalmerio.logic.ui.graph.JGraphImageDescriptor;
import zalmerio.middleware.bl.search.pojo.eventtable.TransactionDisplay;

public class SearchDataDiffHelper {

	/**
	 * Receives knowledge-processing errors from prepareRecordEventDataDiff, formatting warnings
	 * from appendColumnValue, and date-format failures from getDateStr when the debug property is
	 * on.
	 */
	protected static final Logger log = Logger.getLogger(SearchDataDiffHelper.class);
	/**
	 * Matches opening span tags, closing span tags and newlines; getWrappedColumnValue splits on
	 * it and expects these delimiters to come back as tokens of their own, so markup passes
	 * through and only the text between it is wrapped.
	 */
	private static final Pattern HIGHLIGHT_EVENTS_PATTERN = Pattern.compile("(<span[^>]*>|</span[^>]*>|\n)");
	
	/**
	 * Colour names given to the transaction duration-versus-average text: RED when slower than
	 * average, GREEN otherwise or when the difference rounds to 0%.
	 */
	public static final String RED = "red";
	public static final String GREEN = "green";
	
	/**
	 * Builds the diff for one refresh of the search view from the request's previous and current
	 * response contents, then renders its HTML through prepareDataDiff. A null previous content
	 * means a first rendering; a non-null one means an incremental diff against the current
	 * content. The returned diff records the operation type, the wrappers to send, any row ids to
	 * remove and the paging state.
	 */
	public static SearchViewUIDataStateDiff getDataDiff(SearchViewUIDataStateDiffRequest dataDiffRequest) {
		boolean embeded = dataDiffRequest.isEmbeded();
		SearchModel model = dataDiffRequest.getModel();
		String baseDirectory = dataDiffRequest.getBaseDirectory();
		String windowWidthStr = dataDiffRequest.getWindowWidthStr();
		int dataType = dataDiffRequest.getDataType();
		SearchViewUIDataResponseContent previousDataResponseContent = dataDiffRequest.getPreviousDataResponseContent();
		SearchViewUIDataResponseContent currentDataResponseContent = dataDiffRequest.getCurrentDataResponseContent();
		boolean isExport = dataDiffRequest.isExport();
		
		// The data type, dashboard flag and collapsed flag are copied in every path, because
		// prepareDataDiff switches on the data type and the client gets the flags even when no
		// rows change.
		SearchViewUIDataStateDiff dataDiff = new SearchViewUIDataStateDiff();
		dataDiff.setDataType(dataType);
		dataDiff.setDashboardAnalysisActive(model.isDashboardAnalysisActive());
		dataDiff.setAllEventsCollapsed(model.isEventsCollapsed());
		
		// Stays "none" unless a path below sets "replace", meaning the row list is sent whole, or
		// "update", meaning rows are added to an existing list.
		String responseOperationType = "none";
		// Full-text path: only the record wrapper whose event id matches the source index is sent
		// back, flagged so prepareRecordEventDataDiff re-renders it without the full-text cap.
		if (dataDiffRequest.isShowEventFullText()) {
			
			//set data to indicate that we have show event full text request
			dataDiff.setShowEventFullText(true);
			responseOperationType = "update";
			
			int sourceIndex = dataDiffRequest.getSourceIndex();
			if (currentDataResponseContent != null) {
				List<UISearchDataModelEventWrapper> currentDataEventWrappers = currentDataResponseContent.getDataEventsWrappers();
				if (currentDataEventWrappers != null) {
					for (int i = 0; i < currentDataEventWrappers.size(); i++) {
						UISearchDataModelEventWrapper currentDataEventWrapper = currentDataEventWrappers.get(i);
						//-1 matches any event
						if (sourceIndex == -1 || currentDataEventWrapper.getEventId() == sourceIndex) {
							dataDiff.setSourceIndex(sourceIndex);
							// Only record wrappers can show full text; a matching wrapper of
							// another kind is passed over and the search goes on, so with -1 the
							// first record wrapper in the list is the one sent.
							if (currentDataEventWrapper instanceof UISearchDataModelRecordEventWrapper) {
								((UISearchDataModelRecordEventWrapper)currentDataEventWrapper).setShowEventFullText(true);
								dataDiff.addDataEventsWrapper(currentDataEventWrapper);
								break;
							}
						}
					}
				}
			}
		} else {
			boolean update = false;
			// First rendering: there is nothing to compare against, so everything produced here is
			// sent with operation type "replace".
			if (previousDataResponseContent == null) {
				SearchViewUIDataPagingStateDiff pagingDiff  = new SearchViewUIDataPagingStateDiff();
				
				// Embedded path: the current list holds transactions, and their member events are
				// turned into new record wrappers with paging of their own, instead of the
				// transaction rows being sent.
				if (embeded) {
					dataDiff.setEmbeded(embeded);
					dataDiff.setSourceNames(dataDiffRequest.getSourceNames());
					dataDiff.setSourcesColorsMap(dataDiffRequest.getSourcesColorsMap());
					
					responseOperationType = "replace";
					
					int sourceIndex = dataDiffRequest.getSourceIndex();
					HashSet sourceNames = dataDiffRequest.getSourceNames();
					int currentRecordsPage = dataDiffRequest.getCurrentRecordsPage();
					
					// Both limits default to 10 for ordinary transactions. When the source names
					// include the paradigm id they default to 100 instead, and a positive per-page
					// value in the request sets both limits to that same value.
					int maxPagingLinks = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.search.ui.transaction.events.maxPagingLinks", 10);
					int recordsPerPage = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.search.ui.transaction.events.recordsPerPage", 10);
						
					if (sourceNames != null && sourceNames.contains(ComplexEventRepositoryWrapper.PARADIGM_ID)) {
						maxPagingLinks = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.search.ui.trix.events.maxPagingLinks", 100);
						recordsPerPage = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.search.ui.trix.events.recordsPerPage", 100);
						int recordsPerPageFromReq  = dataDiffRequest.getRecordsPerPage();
						if (recordsPerPageFromReq > 0) {
							maxPagingLinks =recordsPerPageFromReq;
							recordsPerPage =recordsPerPageFromReq;
						}
					}
					
					// Unlike the branch below, this one reads the current content without a null
					// check, so the embedded request must carry current content.
					List<UISearchDataModelEventWrapper> currentDataEventWrappers = currentDataResponseContent.getDataEventsWrappers();
					if (currentDataEventWrappers != null) {
						
						// The helper converts basic events to record events for the whole loop and
						// is disposed in the finally block below even if the loop throws.
						SearchDataModelRecordEventHelper recordHelper = SearchDataModelRecordEventHelper.getSearchDataModelRecordEventHelper();
						try {
							for (int i = 0; i < currentDataEventWrappers.size(); i++) {
								UISearchDataModelEventWrapper currentDataEventWrapper = currentDataEventWrappers.get(i);
								
								//-1 matches any event
								if (sourceIndex == -1 || i == sourceIndex) {
									if (currentDataEventWrapper instanceof UISearchDataModelTransactionEventWrapper) {
										// Wrappers of other kinds, and transactions without an
										// event, are skipped; this path only renders transaction
										// member events.
										SearchDataModelTransactionEvent tranEvent = (SearchDataModelTransactionEvent) currentDataEventWrapper.getEvent();
										if (tranEvent == null) {
											continue;
										}
										dataDiff.setEventsCount(tranEvent.getEventsCount());
										ArrayList list = null;
										// With no source names every node of the transaction is
										// used; otherwise only the nodes of the named sources.
										if (sourceNames == null || sourceNames.isEmpty()) {
											list = tranEvent.getNodes();
										} else {
											list = tranEvent.getNodesByNames(sourceNames);
										}
										
										if (list != null && list.size() > 0) {
											// Every node is cast to a routine event while it is
											// copied, so a node of any other type ends the loop
											// with a ClassCastException.
											List eventsList = new ArrayList();
											for (int j = 0; j < list.size(); j++) {
												SearchDataModelRoutineEvent routineEvent = (SearchDataModelRoutineEvent) list.get(j);
												eventsList.add(routineEvent);
											}
											
											if (eventsList.size() > 0) {
												int minRecordsPage = 0;
												int maxRecordsPage = 0;
												int minRecordIndex = -1;
												int maxRecordIndex = -1;
												// Live results keep page 1 as both bounds and leave
												// both record indices at -1. The paging filter below
												// is then off, so all member events are sent.
												if (model.isLive()) {
													minRecordsPage = 1;
													maxRecordsPage = 1;
												} else {
													//calculate page information
													int numberOfRecords = eventsList.size();
													// Worked example: 25 events at 10 per page give
													// ceil(2.5) = 3 pages. Paging is needed, so a
													// current page of -1 becomes 0, which covers events
													// 0 to 9.
													int numberOfPages = (int) Math.ceil(numberOfRecords / (double)recordsPerPage);
													boolean needPaging = numberOfRecords > recordsPerPage;
													// When everything fits on one page and no page was
													// requested, the current page stays -1. The indices
													// then stay -1 and the page bounds stay 0, so every
													// event is sent.
													if (needPaging && currentRecordsPage == -1) {
														currentRecordsPage = 0;
													}
													if (currentRecordsPage >= 0) {
														// The first page link is the start of the group of
														// maxPagingLinks pages holding the current page:
														// page 13 with 10 links gives 13 - 3 = 10. The last
														// is that start plus the group size, capped at the
														// page count.
														minRecordsPage = currentRecordsPage - (currentRecordsPage % maxPagingLinks);
														maxRecordsPage = Math.min(minRecordsPage + maxPagingLinks, numberOfPages);
														// When the events cannot fill the whole group, the
														// upper bound is recomputed as the group start plus
														// the pages the events need. With start 0, 25 events
														// and 10 per page it is ceil(0 + 2.5) = 3.
														if (eventsList.size() < (maxRecordsPage - minRecordsPage) * recordsPerPage) {
															maxRecordsPage = (int) Math.ceil(minRecordsPage + (eventsList.size() / (double)recordsPerPage));
														}

														// The half-open range of events shown on the current
														// page. On page 2 with 10 per page it is 20 to 30,
														// cut back to 25 when only 25 events exist.
														minRecordIndex = currentRecordsPage * recordsPerPage;
														maxRecordIndex = minRecordIndex + recordsPerPage;
														
														if (maxRecordIndex > eventsList.size()) {
															maxRecordIndex = eventsList.size();
														} 
													}
												}
												
												// Every transaction that yields events overwrites
												// the paging diff, so the last one processed decides
												// the paging shown.
												pagingDiff.setNeedToUpdatePagingSection(true);
												pagingDiff.setPagingString(getPagingString(minRecordIndex, maxRecordIndex));
												pagingDiff.setMinRecordsPage(minRecordsPage);
												pagingDiff.setMaxRecordsPage(maxRecordsPage);
												pagingDiff.setCurrentRecordsPage(currentRecordsPage);
												dataDiff.setPagingDiff(pagingDiff);
												
												//add records to data diff
												int eventId = 0;
												String previousEventRowId = null;
												for (int j = 0; j < eventsList.size(); j++) {
													Object currEvent = eventsList.get(j);
													
													if (currEvent instanceof SearchDataModelRoutineEvent) {
														//to support paging
														if (minRecordIndex != -1 && maxRecordIndex != -1 && !(j >= minRecordIndex && j < maxRecordIndex)) {
															continue;
														}
														
														String sourceName = null;
														SearchDataModelRoutineEvent routineNode = (SearchDataModelRoutineEvent) currEvent;
														SearchDataModelNodeMeta nodeMeta = (SearchDataModelNodeMeta) routineNode.getMeta();
														if (nodeMeta != null && nodeMeta.getNodeName() != null) {
															sourceName = nodeMeta.getNodeName();
														}
														
														SearchDataModelEvent sourceEvent = routineNode.getSourceEvent();
														// Only sources that come out as record events with a
														// non-null record result become wrappers; all others
														// are skipped without using an event id.
														sourceEvent = recordHelper.fromBasicEvent(sourceEvent);
														
														if (sourceEvent instanceof SearchDataModelRecordEvent) {
															SearchResultRecord searchResultRecord = ((SearchDataModelRecordEvent)sourceEvent).getRecResult();
															if (searchResultRecord != null) {
																UISearchDataModelRecordEventWrapper eventWrapper = new UISearchDataModelRecordEventWrapper();
																eventWrapper.setEvent((SearchDataModelRecordEvent) sourceEvent);
																eventWrapper.setEventId(eventId++);
																eventWrapper.setLogId(searchResultRecord.getLogId());
																eventWrapper.setEmbeded(embeded);
																eventWrapper.setSourceName(sourceName);
																// The parent row id ties each child row to its
																// transaction row. prepareRecordEventDataDiff builds
																// the child's row id from it for embedded rows.
																eventWrapper.setParentRowId(currentDataEventWrapper.getRowId());
	
																// Each row after the first is told which row to
																// follow, so the client can insert rows in order;
																// exports get no insertion hints.
																if (j > 0 && !isExport) {
																	eventWrapper.setInsertAfter(previousEventRowId);
																}
																
																dataDiff.addDataEventsWrapper(eventWrapper);
																// This is the same id prepareRecordEventDataDiff
																// gives an embedded row (parent row id, "_mtr_",
																// event id), so the next wrapper's insert-after
																// names a row that will exist.
																previousEventRowId = eventWrapper.getParentRowId() +"_mtr_"+eventWrapper.getEventId();
															}
														}
													}
												}
												
											}
										}
									}
								}
							}
						} finally {
							// Errors from dispose are swallowed so they cannot replace an
							// exception from the loop or discard the finished diff.
							try {
								recordHelper.dispose();
							} catch (Throwable th) {
								//just ignore
							}
						}
						
					}
				} else if (currentDataResponseContent != null) {
					// Plain first rendering: every current wrapper is sent in order, each chained
					// after the previous one by "mtr_" plus event id, the row id the prepare
					// methods give non-embedded rows.
					List<UISearchDataModelEventWrapper> currentDataEventWrappers = currentDataResponseContent.getDataEventsWrappers();
					if (currentDataEventWrappers != null) {
						String previousEventRowId = null;
						for (int i = 0; i < currentDataEventWrappers.size(); i++) {
							UISearchDataModelEventWrapper currentDataEventWrapper = currentDataEventWrappers.get(i);
							if (i > 0 && !isExport) {
								currentDataEventWrapper.setInsertAfter(previousEventRowId);
							}
							dataDiff.addDataEventsWrapper(currentDataEventWrapper);
							previousEventRowId = "mtr_" + currentDataEventWrapper.getEventId();
						}
					}
				
					// The operation is "replace" even when the current list is null. The paging
					// diff is then still attached, but with its update flag unset, so
					// prepareDataPagingDiff renders nothing for it.
					responseOperationType = "replace";
					
					if (currentDataEventWrappers != null) {
						// The paging values come straight from the current content, which already
						// computed them for this page.
						pagingDiff.setNeedToUpdatePagingSection(true);
						pagingDiff.setPagingString(getPagingString(currentDataResponseContent.getMinRecordIndex(), currentDataResponseContent.getMaxRecordIndex()));
						pagingDiff.setMinRecordsPage(currentDataResponseContent.getMinRecordsPage());
						pagingDiff.setMaxRecordsPage(currentDataResponseContent.getMaxRecordsPage());
						pagingDiff.setCurrentRecordsPage(currentDataResponseContent.getCurrentRecordsPage());
						pagingDiff.setShowPrevGroupIcon(currentDataResponseContent.isShowPrevGroupIcon());
						pagingDiff.setShowNextGroupIcon(currentDataResponseContent.isShowNextGroupIcon());
					}
					dataDiff.setPagingDiff(pagingDiff);
				}
			} else if (currentDataResponseContent != null) {
				
				// Incremental path: wrappers are matched by their equals and hashCode, so a
				// wrapper counts as unchanged only when it is equal to one sent before.
				List<UISearchDataModelEventWrapper> previousDataEventWrappers = previousDataResponseContent.getDataEventsWrappers();
				List<UISearchDataModelEventWrapper> currentDataEventWrappers = currentDataResponseContent.getDataEventsWrappers();
				
				//prepare set of previous data event wrappers
				HashSet<UISearchDataModelEventWrapper> previousDataEventWrappersSet = new HashSet<UISearchDataModelEventWrapper>();
				if (previousDataEventWrappers != null) {
					for (int i = 0; i < previousDataEventWrappers.size(); i++) {
						previousDataEventWrappersSet.add(previousDataEventWrappers.get(i));
					}
				}
				
				if (currentDataEventWrappers != null) {
					boolean hasPrevious = false;
					// When nothing was shown before and rows now exist, the list is replaced. In
					// every other case, including both lists being empty, any added row makes the
					// operation "update".
					if (previousDataEventWrappersSet.size() == 0 && currentDataEventWrappers.size() > 0) {
						responseOperationType = "replace";
					} else { 
						hasPrevious = true;
					}
					
					String previousEventRowId = null;
					for (int i = 0; i < currentDataEventWrappers.size(); i++) {
						UISearchDataModelEventWrapper currentDataEventWrapper = currentDataEventWrappers.get(i);
						// An export re-sends every current wrapper; otherwise only wrappers not
						// sent before are added. Matched wrappers are taken out of the set, so
						// what remains are stale rows.
						if (isExport || !previousDataEventWrappersSet.contains(currentDataEventWrapper)) {
							if (i > 0 && !isExport) {
								currentDataEventWrapper.setInsertAfter(previousEventRowId);
							}
							dataDiff.addDataEventsWrapper(currentDataEventWrapper);
							if (hasPrevious) {
								update = true;
							}
						} else {
							previousDataEventWrappersSet.remove(currentDataEventWrapper);
						}
						// The insert-after anchor advances over every current wrapper, kept or
						// new, so a new row lands right after its predecessor in the current
						// order.
						previousEventRowId = "mtr_" + currentDataEventWrapper.getEventId();
					}
				}
				
				// Stale rows are removed by row id. Removals alone do not change the operation
				// type, which stays "none" unless rows were also added.
				if (previousDataEventWrappersSet.size() > 0) {
					List<String> dataEventIdsToRemove = new ArrayList<String>();
									
					// For table rows (data type 1) the header row id goes first and the footer row
					// id last, so the whole table block is taken down along with the stale rows.
					if (dataType == 1) {
						dataEventIdsToRemove.add("dataTableRowEventHeaderRow");
					}
					
					Iterator<UISearchDataModelEventWrapper> it = previousDataEventWrappersSet.iterator();
					while(it.hasNext()) {
						UISearchDataModelEventWrapper previousDataEventWrapper = it.next();
						dataEventIdsToRemove.add(previousDataEventWrapper.getRowId());
					}
					
					if (dataType == 1) {
						dataEventIdsToRemove.add("dataTableRowEventFooterRow");
					}
					
					//set data to indicate that we have removed items
					dataDiff.setDataEventIdsToRemove(dataEventIdsToRemove);
				}
				
				if (update) {
					responseOperationType = "update";
				}

				//check if data paging section has been changed and it is needed to update it
				boolean needToUpdatePagingSection = false;
				// An export always redraws the paging section when there are rows, since its rows
				// were all re-sent.
				if (isExport) {
					if (currentDataEventWrappers != null && currentDataEventWrappers.size() > 0) {
						//check if current result is not empty
						needToUpdatePagingSection = true;
					}
				}
				
				// Any change in the record count, the shown record range, the current page, the
				// group arrows or the page-link range below means the paging bar must be redrawn.
				if (previousDataResponseContent.getNumberOfRecords() != currentDataResponseContent.getNumberOfRecords()) {
					needToUpdatePagingSection = true;
				}

				int previousMinRecordIndex = previousDataResponseContent.getMinRecordIndex();
				int previousMaxRecordIndex = previousDataResponseContent.getMaxRecordIndex();
				int currentMinRecordIndex = currentDataResponseContent.getMinRecordIndex();
				int currentMaxRecordIndex = currentDataResponseContent.getMaxRecordIndex();
				if (previousMinRecordIndex != currentMinRecordIndex || previousMaxRecordIndex != currentMaxRecordIndex) {
					needToUpdatePagingSection = true;
				}
				if (previousDataResponseContent.getCurrentRecordsPage() != currentDataResponseContent.getCurrentRecordsPage()) {
					needToUpdatePagingSection = true;
				}
				
				if (previousDataResponseContent.isShowPrevGroupIcon() != currentDataResponseContent.isShowPrevGroupIcon()) {
					needToUpdatePagingSection = true;
				}
				if (previousDataResponseContent.isShowNextGroupIcon() != currentDataResponseContent.isShowNextGroupIcon()) {
					needToUpdatePagingSection = true;
				}
				
				int previousMinRecordsPage = previousDataResponseContent.getMinRecordsPage();
				int previousMaxRecordsPage = previousDataResponseContent.getMaxRecordsPage();
				int currentMinRecordsPage = currentDataResponseContent.getMinRecordsPage();
				int currentMaxRecordsPage = currentDataResponseContent.getMaxRecordsPage();
				if (previousMinRecordsPage != currentMinRecordsPage || previousMaxRecordsPage != currentMaxRecordsPage) {
					needToUpdatePagingSection = true;
				}
				
				// The new paging diff copies every value from the current content, not only the
				// ones that changed.
				if (needToUpdatePagingSection) {
					SearchViewUIDataPagingStateDiff pagingDiff  = new SearchViewUIDataPagingStateDiff();
					pagingDiff.setNeedToUpdatePagingSection(true);
					pagingDiff.setPagingString(getPagingString(currentDataResponseContent.getMinRecordIndex(), currentDataResponseContent.getMaxRecordIndex()));
					pagingDiff.setMinRecordsPage(currentDataResponseContent.getMinRecordsPage());
					pagingDiff.setMaxRecordsPage(currentDataResponseContent.getMaxRecordsPage());
					pagingDiff.setCurrentRecordsPage(currentDataResponseContent.getCurrentRecordsPage());
					pagingDiff.setShowPrevGroupIcon(currentDataResponseContent.isShowPrevGroupIcon());
					pagingDiff.setShowNextGroupIcon(currentDataResponseContent.isShowNextGroupIcon());
					dataDiff.setPagingDiff(pagingDiff);
				}
				
			}
		}
		// Set after all paths, so the value chosen by the last matching rule above is the one
		// sent.
		dataDiff.setResponseOperationType(responseOperationType);
		dataDiff.setExport(isExport);
		
		dataDiff.setLive(model.isLive());

		// Rendering happens after the diff is complete, because the render methods read the
		// wrappers, flags and paging diff set above.
		prepareDataDiff(model, baseDirectory, windowWidthStr, dataDiff);
		return dataDiff;
	}

	/**
	 * Returns, for example, "Viewing 20 - 25" for the range 20 to 25, and an empty string when the
	 * upper index is below the lower one.
	 */
	private static String getPagingString(int minRecordIndex, int maxRecordIndex) {
		if (maxRecordIndex >= minRecordIndex) {
			return "Viewing "+minRecordIndex+" - "+maxRecordIndex;
		}
		
		return "";
	}

	/**
	 * Nothing is rendered when the model or its current result is null. Otherwise the paging bar
	 * is rendered first, then the rows for data type 0, 1 or 2; any other type gets the paging bar
	 * only.
	 */
	private static void prepareDataDiff(SearchModel model, String baseDirectory,
			String windowWidthStr, SearchViewUIDataStateDiff dataDiff) {
		if (model != null && model.getCurrentResult() != null) {
			//prepare data paging html content
			prepareDataPagingDiff(baseDirectory, dataDiff);
			
			//prepare events data html content: 0 - records, 1 - table rows, 2 - transactions
			int dataType = dataDiff.getDataType();
			if (dataType == 0) {
				prepareRecordEventsDataDiff(model, baseDirectory, dataDiff);
			} else if (dataType == 1) {
				prepareTableRowEventsDataDiff(model, baseDirectory, dataDiff);
			} else if (dataType == 2) {
				prepareTransactionEventsDataDiff(model, baseDirectory, windowWidthStr, dataDiff);
			} 
		}
	}

	/**
	 * Builds transaction row HTML with image settings shared by every row. The first wrapper's PDF
	 * flag decides the vertices per line (defaults 7, or 4 for PDF). The image is 700 by 75 by
	 * default; a parseable window width sets the width to the window width minus 260, so "1260"
	 * gives 1000.
	 */
	private static void prepareTransactionEventsDataDiff(SearchModel model, String baseDirectory, String windowWidthStr, SearchViewUIDataStateDiff dataDiff) {
		SearchResult currentResult = model.getCurrentResult();
		if (currentResult == null) {
			return;
		}
		
		List<UISearchDataModelEventWrapper> dataEventsWrappers = dataDiff.getDataEventsWrappers();
		if (dataEventsWrappers != null && dataEventsWrappers.size() > 0) {
			// Every wrapper of data type 2 is cast to a transaction wrapper, here and in the loop
			// below.
			UISearchDataModelTransactionEventWrapper dataTransactionEventWrapper = (UISearchDataModelTransactionEventWrapper) dataEventsWrappers.get(0);
			int maxVertexPerLine = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.search.ui.transaction.maxVertexPerLine", 7);
			if (dataTransactionEventWrapper.isExportToPdf()) {
				maxVertexPerLine = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.search.ui.transaction.maxVertexPerLineExportToPdf", 4);
			}
			
			int windowWidth = -1;
			int transactionImageWidth = 700;
			int transactionImageHeight = 75;
			if (windowWidthStr != null) {
				try {
					windowWidth = Integer.parseInt(windowWidthStr);
					transactionImageWidth = windowWidth - 260;
				} catch (Exception ex) {
					//ignore
				}
			}
			
			for (int i = 0; i < dataEventsWrappers.size(); i++) {
				dataTransactionEventWrapper = (UISearchDataModelTransactionEventWrapper) dataEventsWrappers.get(i);
				
				TransactionDataDiffRequest dataDiffRequest = new TransactionDataDiffRequest();
				dataDiffRequest.setEventWrapper(dataTransactionEventWrapper);
				dataDiffRequest.setBaseDirectory(baseDirectory);
				dataDiffRequest.setIndex(i);
				dataDiffRequest.setTotalSize(dataEventsWrappers.size());
				dataDiffRequest.setMaxVertexPerLine(maxVertexPerLine);
				dataDiffRequest.setTransactionImageWidth(transactionImageWidth);
				dataDiffRequest.setTransactionImageHeight(transactionImageHeight);
				
				prepareTransactionEventDataDiff(dataDiffRequest);
			}
		}
	}

	/**
	 * The row HTML, links, durations and image are built only while the wrapper has no transaction
	 * HTML, so later diffs reuse them. The complex-event fields at the end are refreshed on every
	 * call.
	 */
	private static void prepareTransactionEventDataDiff(TransactionDataDiffRequest dataDiffRequest) {
		UISearchDataModelTransactionEventWrapper transactionEventWrapper = (UISearchDataModelTransactionEventWrapper) dataDiffRequest.getEventWrapper();
		SearchDataModelTransactionEvent transactionEvent = (SearchDataModelTransactionEvent) transactionEventWrapper.getEvent();
		if (transactionEvent == null) {
			//invalid transaction data
			return;
		}
		
		if (transactionEventWrapper.getTransactionDisplayHtml() == null) {
			StringBuffer transactionDisplayHtmlBuffer = new StringBuffer();
			
			String rowId = "mtr_" + transactionEventWrapper.getEventId();
			transactionEventWrapper.setRowId(rowId);
			
			// Row classes alternate by index: even rows get "sah", odd rows "sai".
			String rowClassName = (dataDiffRequest.getIndex() % 2 == 0)?"sah":"sai";
			transactionEventWrapper.setRowClassName(rowClassName);
			
			SearchDataModelTransactionsMeta meta = (SearchDataModelTransactionsMeta) transactionEvent.getMeta();
			HashMap nodeNamesColorsMap = JGraphHelper.createNodeNamesColorsMap(meta);
			
			String transactionNodeName = "";
			// Node names are sorted before joining, so the same set of nodes always yields the
			// same string whatever the map's order. Each name is followed by ";XPLG;", the last
			// one included: {b, a} gives "a;XPLG;b;XPLG;".
			Iterator it = transactionEvent.getNodesNamesMap().keySet().iterator();
			List nodeNamesList = new ArrayList();
			String nodeName = null;
			while(it.hasNext()) {
				nodeName = (String) it.next();
				nodeNamesList.add(nodeName);
			}
			Collections.sort(nodeNamesList);
			for (int l = 0; l < nodeNamesList.size(); l++) {
				nodeName = (String) nodeNamesList.get(l);
				transactionNodeName += nodeName+";XPLG;";
			}
			transactionEventWrapper.setTransactionNodeName(transactionNodeName);
			
			String viewEventsLink = null;
			String viewEventsMouseActionsStringMessage = null;
			String viewEventsMouseActionsString = null;
			String hideEventsLink = null;
			String hideEventsMouseActionsStringMessage = null;
			String hideEventsMouseActionsString = null;
			
			// The javascript link carries the base directory, row id, index and joined node names.
			// The TransactionEventLink keeps the index and names for the wrapper.
			viewEventsLink = "javascript:viewTransactionEvents('"+dataDiffRequest.getBaseDirectory()+"', '"+rowId+"', "+dataDiffRequest.getIndex()+", '"+transactionNodeName+"')";
			transactionEventWrapper.setTransactionEventLink(new TransactionEventLink(dataDiffRequest.getIndex(), transactionNodeName));
			viewEventsMouseActionsStringMessage = "searchTooltips['showTransactionEvents']";
			// The tooltip attribute text is built and then replaced by an empty string, so the
			// wrapper is handed an empty mouse-action attribute and only the message key.
			viewEventsMouseActionsString = "onMouseOver=\"javascript:showTooltip("+viewEventsMouseActionsStringMessage+")\" onMouseOut=\"javascript:hideTooltip()\"";
			viewEventsMouseActionsString = "";
			
			// As with the view link, the hide link's attribute ends up empty. Only the message key
			// set here reaches the wrapper.
			hideEventsLink = "javascript:hideTransactionEvents('"+dataDiffRequest.getBaseDirectory()+"', '"+rowId+"', "+dataDiffRequest.getIndex()+")";
			hideEventsMouseActionsStringMessage = "searchTooltips['hideTransactionEvents']";
			hideEventsMouseActionsString = "onMouseOver=\"javascript:showTooltip("+viewEventsMouseActionsStringMessage+")\" onMouseOut=\"javascript:hideTooltip()\"";
			hideEventsMouseActionsString = "";
					
			transactionEventWrapper.setViewEventsLink(viewEventsLink);
			transactionEventWrapper.setViewEventsMouseActionsStringMessage(viewEventsMouseActionsStringMessage);
			transactionEventWrapper.setViewEventsMouseActionsString(viewEventsMouseActionsString);
			
			transactionEventWrapper.setHideEventsLink(hideEventsLink);
			transactionEventWrapper.setHideEventsMouseActionsStringMessage(hideEventsMouseActionsStringMessage);
			transactionEventWrapper.setHideEventsMouseActionsString(hideEventsMouseActionsString);
			
			// The start time is formatted as a date and passed through replaceBinaryChars before
			// it is stored.
			String dateStr = DateUtil.transformDateToString(new Date(transactionEvent.getStartTime()));
			dateStr = SearchViewHelper.replaceBinaryChars(dateStr);
			transactionEventWrapper.setTransactionDateStr(dateStr);
			
			long duration = transactionEvent.getTransactionTime();
			String durationStr = "";
			// A duration of -1 is shown as "N/A"; any other value is formatted by
			// DateUtil.formatTime.
			if (duration == -1) {
				durationStr = "N/A";
			} else {
				durationStr = DateUtil.formatTime(duration);
			}
			transactionEventWrapper.setDurationStr(durationStr);
			
			// The percentage is the gap to the rounded average, truncated toward zero. A 1500
			// duration against a 1000 average gives "+50%" in red, 990 against 1000 gives "-1%" in
			// green, and a 0% gap shows "0%" in green with no sign.
			double averageTime = meta.getAverageTime();
			long roundedAverage = Math.round(averageTime);
			
			long delta = Math.abs(duration - roundedAverage);
			// When the rounded average is 0, the double division gives infinity or NaN. The int
			// cast then yields Integer.MAX_VALUE or 0.
			int percentage = (int) ((delta / (double)roundedAverage) * 100);
			// The sign and colour compare against the unrounded average, while the percentage uses
			// the rounded one.
			String symbol = duration > averageTime ? "+" : "-";
			if (percentage == 0) {
				symbol = "";
			}
			String durationAverageStr = DateUtil.formatTime(roundedAverage);
			String durationAverageDeltaStr = symbol + percentage + "%";
			String durationAverageDeltaColor = duration > averageTime ? RED : GREEN;
			if (percentage == 0) {
				durationAverageDeltaColor = GREEN;
			}
			
			transactionEventWrapper.setDurationAverageStr(durationAverageStr);
			transactionEventWrapper.setDurationAverageDeltaStr(durationAverageDeltaStr);
			transactionEventWrapper.setDurationAverageDeltaColor(durationAverageDeltaColor);

			SearchTransactionRequest searchTransactionRequest = new SearchTransactionRequest(transactionEvent, nodeNamesColorsMap); 
			// The graph URL is made relative by dropping one leading slash, so it can be appended
			// to the site root below.
			JGraphImageDescriptor imageDescriptor = JGraphHelper.getJGraphImageDescriptor(searchTransactionRequest, false, dataDiffRequest.getTransactionImageWidth(), 
																							dataDiffRequest.getTransactionImageHeight(), "#FFFFFF", 
																							dataDiffRequest.getMaxVertexPerLine());
			String imageSrc = "";
			
			if (imageDescriptor.getImageGraphURL().startsWith("/")) {
				imageSrc = imageDescriptor.getImageGraphURL().substring(1);
			} else {
				imageSrc = imageDescriptor.getImageGraphURL();
			}
			
			String transactionImagePath = imageSrc;
			transactionEventWrapper.setTransactionImagePath(transactionImagePath);
			
			// If no image file exists at that path under the site root, the descriptor is
			// requested again through SearchViewHelper and its path is stored instead. Because
			// imageDescriptor is reassigned, the image map below is built from the new descriptor.
			if (transactionImagePath != null && transactionImagePath.length() > 0) {
				File transactionImageFile = new File(Configuration.ZALMERIO_SITE_ROOT+transactionImagePath).getAbsoluteFile();
				if (!transactionImageFile.exists()) {
					searchTransactionRequest = new SearchTransactionRequest(transactionEvent, nodeNamesColorsMap); 
					imageDescriptor = SearchViewHelper.getJGraphImageDescriptor(searchTransactionRequest, false, dataDiffRequest.getTransactionImageWidth(), 
																							dataDiffRequest.getTransactionImageHeight(), "#FFFFFF", 
																							dataDiffRequest.getMaxVertexPerLine());
					imageSrc = "";
					if (imageDescriptor.getImageGraphURL().startsWith("/")) {
						imageSrc = imageDescriptor.getImageGraphURL().substring(1);
					} else {
						imageSrc = imageDescriptor.getImageGraphURL();
					}
					
					transactionImagePath = imageSrc;
					transactionEventWrapper.setTransactionImagePath(transactionImagePath);
				}
			}
			
			TransactionDisplay transactionDisplay = new TransactionDisplay();
			
			// The clickable image map is built only when not exporting to PDF. Its id and name
			// "transactionMap_" plus index match the usemap attribute on the image tag.
			if (!transactionEventWrapper.isExportToPdf()) {
				String imageMap = JGraphHelper.createTransactionGraphMappingString(imageDescriptor.getJgraphImage(), dataDiffRequest.getBaseDirectory(), true, rowId, dataDiffRequest.getIndex(), transactionDisplay);
				transactionDisplayHtmlBuffer.append("<map id=\"transactionMap_").append(dataDiffRequest.getIndex()).append("\" name=\"transactionMap_").append(dataDiffRequest.getIndex()).append("\">")
				.append(imageMap).append("</map>");
				
				String id = "transactionMap_" + dataDiffRequest.getIndex();
				transactionDisplay.setId(id);
				transactionDisplay.setName(id);
			}
			
			
			transactionEventWrapper.setTransactionDisplay(transactionDisplay);
			
			// The image src is the literal placeholder TRANSACTION_IMAGE_PATH; the real path is
			// stored separately on the wrapper with setTransactionImagePath.
			transactionDisplayHtmlBuffer.append("<img src=\"TRANSACTION_IMAGE_PATH\" usemap=\"#transactionMap_").append(dataDiffRequest.getIndex()).append("\" ")
			.append("border=\"0\"></img>");
			
			transactionEventWrapper.setTransactionDisplayHtml(transactionDisplayHtmlBuffer.toString());
		}
		
		// Only complex events shown through CEP wrappers get the extra fields: end date, log ids,
		// hosts, groups, key, events count, name and type.
		if ((transactionEvent instanceof SearchDataModelComplexEvent) && (transactionEventWrapper instanceof UISearchDataModelCEPEventWrapper)) {
			SearchDataModelComplexEvent complexEvent = (SearchDataModelComplexEvent) transactionEvent;
			UISearchDataModelCEPEventWrapper uiTrixEventWrapper = (UISearchDataModelCEPEventWrapper)transactionEventWrapper;
			
			uiTrixEventWrapper.setTransactionEndDateStr(transactionEvent.getEndTime());
			
			Object logs = complexEvent.getDataByMeta(LogInfoBasedEnrichment.getEnrichmentMetaQuery("log"));
			// a transaction of one log has one merged wrapper, not a collection of them
			logs = logs == null || logs instanceof Collection ? logs : Collections.singletonList(logs);
			if (logs instanceof Collection && !((Collection)logs).isEmpty()) {
				uiTrixEventWrapper.setLogIds((Collection) logs);
			}
			
			Object hosts = complexEvent.getDataByMeta(LogInfoBasedEnrichment.getEnrichmentMetaQuery("hosts"));
			// Same normalisation as for logs: one value becomes a one-element list, and a null or
			// empty result leaves the hosts unset.
			hosts = hosts == null || hosts instanceof Collection ? hosts : Collections.singletonList(hosts);
			if (hosts instanceof Collection && !((Collection)hosts).isEmpty()) {
				uiTrixEventWrapper.setHosts((Collection) hosts);
			}
			
			Object groups = complexEvent.getDataByMeta(GroupsEnrichment.GROUPS_ENRICHMENT_META_QUERY);
			// Groups are taken only when the enrichment value is a non-empty Set, each element
			// cast to String. In every other case the wrapper gets an empty set, never null.
			Set<String> setGroups = new HashSet<>();
			if (groups instanceof Set && !((Set)groups).isEmpty()) {
				((Set)groups).forEach(g -> setGroups.add((String)g));
			}
			uiTrixEventWrapper.setGroupIds(setGroups);
			
			ComplexEventKey key = new ComplexEventKey(complexEvent.getKey());
			uiTrixEventWrapper.setKey(key);
			
			uiTrixEventWrapper.setEventsCount(complexEvent.getEventsCount());
			uiTrixEventWrapper.setName(getNameFromComplexEvent(complexEvent));
			
			// the type and name enrichments keep their value in a wrapper, whose text is the value
			String type = Objects.toString(complexEvent.getDataByMeta(TypeEnrichment.TYPE_ENRICHMENT_META_QUERY), null);
			// An empty type or the marker "noType" is shown as "N/A".
			uiTrixEventWrapper.setType(StringUtil.isNotEmpty(type) && !type.equals("noType") ? type : "N/A");
			
		}
	}

	/**
	 * The name enrichment of the complex event; without one, the printed key; "N/A" when neither
	 * gives a name.
	 */
	public static String getNameFromComplexEvent(SearchDataModelComplexEvent complexEvent) {
		Object name = complexEvent.getDataByMeta(NameEnrichment.NAME_ENRICHMENT_META_QUERY);
		if (name == null) {
			name = new ComplexEventKey(complexEvent.getKey()).prettyPrint(false);
		}
		return name != null ? name.toString() : "N/A";
	}

	/**
	 * Renders table rows using the column metadata of the current result's table model. The
	 * per-row method reads the columns from this metadata, so it must be non-null whenever rows
	 * are present. Complex-result links are filled in first.
	 */
	private static void prepareTableRowEventsDataDiff(SearchModel model, String baseDirectory, SearchViewUIDataStateDiff dataDiff) {
		SearchResult currentResult = model.getCurrentResult();
		if (currentResult == null) {
			return;
		}
		
		List<UISearchDataModelEventWrapper> dataEventsWrappers = dataDiff.getDataEventsWrappers();
		if (dataEventsWrappers != null && dataEventsWrappers.size() > 0) {
			SearchDataModelMeta meta = null;
			if (currentResult.getTableDataModel() != null && currentResult.getTableDataModel().getDataModel() != null) {
				meta = currentResult.getTableDataModel().getDataModel().getMetaData();
			}
			
			//populate complex result links within dataEventsWrappers
			SearchLinkHelper.populateComplexResultLinks(model, dataEventsWrappers, meta);
			
			// One number format is shared by all rows: at most two fraction digits in the default
			// locale, so 3.14159 prints as "3.14".
			NumberFormat numberFormat = NumberFormat.getNumberInstance();
			numberFormat.setMaximumFractionDigits(2);
			
			for (int i = 0; i < dataEventsWrappers.size(); i++) {
				UISearchDataModelTableRowEventWrapper dataTableRowEventWrapper = (UISearchDataModelTableRowEventWrapper) dataEventsWrappers.get(i);
				
				TableRowEventDataDiffRequest dataDiffRequest = new TableRowEventDataDiffRequest();
				dataDiffRequest.setEventWrapper(dataTableRowEventWrapper);
				dataDiffRequest.setBaseDirectory(baseDirectory);
				dataDiffRequest.setIndex(i);
				dataDiffRequest.setTotalSize(dataEventsWrappers.size());
				dataDiffRequest.setMeta(meta);
				dataDiffRequest.setNumberFormat(numberFormat);
				
				prepareTableRowEventDataDiff(dataDiffRequest);
			}
		}
	}
	
	/**
	 * Fills a row's column names and HTML-safe cell texts once, while the wrapper has none. A slot
	 * row gets an extra leading "Time" column from its start time, so meta column i goes to array
	 * slot i + 1; three meta columns then give arrays of length four.
	 */
	private static void prepareTableRowEventDataDiff(TableRowEventDataDiffRequest dataDiffRequest) {
		UISearchDataModelTableRowEventWrapper tableRowEventWrapper = (UISearchDataModelTableRowEventWrapper) dataDiffRequest.getEventWrapper();
		
		if (tableRowEventWrapper.getColumnStrs() == null) {
			String rowId = "mtr_" + tableRowEventWrapper.getEventId();
			tableRowEventWrapper.setRowId(rowId);
			
			// Row classes alternate by index: "sbl" for even rows, "sbm" for odd ones.
			String rowClassName = (dataDiffRequest.getIndex() % 2 == 0)?"sbl":"sbm";
			tableRowEventWrapper.setRowClassName(rowClassName);
					
			SearchDataMetaColumnInfo[] columns = dataDiffRequest.getMeta().getColumns();
			if (columns != null) {
				boolean isSlot = tableRowEventWrapper instanceof UISearchDataModelSlotEventWrapper;
				int numberOfColumns = columns.length;
				int index = 0;
				if (isSlot) {
					numberOfColumns++;
					index++;
				}
				
				SearchResultTableDataRow tableRowEvent = null;
				SearchDataModelSlotEvent slotEvent = null;
				String[] columnNames = new String[numberOfColumns];
				String[] columnStrs = new String[numberOfColumns];
				
				if (isSlot) {
					//add time
					columnNames[0] = "Time";
					
					// The slot's start time is formatted with DateUtil.sdf; its other cells come
					// from the same columns as table rows.
					slotEvent = (SearchDataModelSlotEvent) tableRowEventWrapper.getEvent();
					Date startDate = new Date(slotEvent.getStartTime());
					String startDateStr = DateUtil.sdf.format(startDate);
					
					columnStrs[0] = startDateStr;
				} else {
					tableRowEvent = (SearchResultTableDataRow) tableRowEventWrapper.getEvent();
				}
				
				//fill columns with data
				for (int i= 0; i < columns.length; i++, index++) {
					columnNames[index] = columns[i].getColumnName();
					String columnStr = "";
					if (tableRowEvent != null) {
						Object obj = tableRowEvent.getValueAt(i);
						
						// Plain numbers go through the shared two-digit format. Values that are
						// SearchNumberFormatter instances keep their own toString text.
						if (obj instanceof Number && !(obj instanceof SearchNumberFormatter)) {
							obj = dataDiffRequest.getNumberFormat().format(((Number)obj).doubleValue());
						}
						
						columnStr = obj == null ? "" : obj.toString();
					} else if (slotEvent != null) {
						Object obj = slotEvent.getValueAt(i);
						
						if (obj instanceof Number && !(obj instanceof SearchNumberFormatter)) {
							obj = dataDiffRequest.getNumberFormat().format(((Number)obj).doubleValue());
						}
						
						// Unlike table rows, a null slot value is not mapped to empty text here.
						columnStr = obj.toString();						
					}
					
					// An empty cell gets a non-breaking space. Other text is HTML-encoded before
					// newlines become <br/>, so the inserted tags are not themselves encoded.
					if (columnStr.length() == 0) { 
			    		columnStr = "&nbsp;";
			    	} else {
			    		columnStr = WebUtil.doHTMLEncoding(columnStr);
			    		columnStr = ZalmerioUtil.replaceAll(columnStr, "\n", "<br/>");
			    	}
					columnStrs[index] = columnStr;
				}
				
				tableRowEventWrapper.setColumnNames(columnNames);
				tableRowEventWrapper.setColumnStrs(columnStrs);
			}
		}
	}

	/**
	 * Renders the paging bar only when the diff says it changed. A padded first cell is used when
	 * the results are not live and either this is an export or the page-link range is not empty.
	 * Arrows and page links are added only when neither exporting nor live.
	 */
	private static void prepareDataPagingDiff(String baseDirectory, SearchViewUIDataStateDiff dataDiff) {
		SearchViewUIDataPagingStateDiff pagingDiff = dataDiff.getPagingDiff();
		if (pagingDiff != null && pagingDiff.isNeedToUpdatePagingSection()) {
			StringBuffer buffer = new StringBuffer();
			boolean addPadding = false;
			if (!dataDiff.isLive()) {
				if (dataDiff.isExport()) {
					addPadding = true;
				} else if (pagingDiff.getMinRecordsPage() != pagingDiff.getMaxRecordsPage()) {
					addPadding = true;
				}
			}
			
			buffer.append("<td class=\"saa\" ").append(addPadding ? "style=\"padding-right:10px;\"" : "").append(">");
			
			buffer.append(pagingDiff.getPagingString());
			
			buffer.append("</td>");
			
			if (!dataDiff.isExport() && !dataDiff.isLive()) {
				//need to check if we need to show previous groups icon
				if (pagingDiff.isShowPrevGroupIcon()) {
					buffer.append("<td class=\"sab sac\">");
					buffer.append("<a href=\"javascript:showPrevResultsGroup()\" onMouseOver=\"javascript:showTooltip(searchTooltips['previousResults'])\" onMouseOut=\"javascript:hideTooltip()\"><img style=\"vertical-align: middle\" src=\"")
						.append(baseDirectory).append("images/search/mainTable/buttonPagingLeftArrow.png\" border=\"0\" onMouseOver=\"javascript:")
						.append("setImageSource(this, 'mainTable/buttonPagingLeftArrowOver.png')\" onMouseOut=\"javascript:setImageSource(this, 'mainTable/buttonPagingLeftArrow.png')\"></a>");
					buffer.append("</td>");
				}
				
				int minRecordsPage = pagingDiff.getMinRecordsPage();
				int maxRecordsPage = pagingDiff.getMaxRecordsPage();
				int currentRecordsPage = pagingDiff.getCurrentRecordsPage();
				
				// Page numbers are shown one-based. With pages 0 to 3 and current page 1, the bar
				// shows a "1" link, a plain "2" and a "3" link, and each link passes the
				// zero-based page to showPageResults.
				for (int i = minRecordsPage; i < maxRecordsPage; i++) {
					if (i == currentRecordsPage) {
						buffer.append("<td class=\"sae\">").append(i+1).append("</td>");
					} else {
						buffer.append("<td class=\"saf\">");
						buffer.append("<a href=\"javascript:showPageResults(").append(i).append(")\" class=\"sag\">").append(i+1).append("</a>");
						buffer.append("</td>");
					} 
				}
				
				//need to check if we need to show next groups icon
				if (pagingDiff.isShowNextGroupIcon()) {
					buffer.append("<td class=\"sab sac\">");
					buffer.append("<a href=\"javascript:showNextResultsGroup()\" onMouseOver=\"javascript:showTooltip(searchTooltips['nextResults'])\" onMouseOut=\"javascript:hideTooltip()\"><img style=\"vertical-align: middle\" src=\"")
						.append(baseDirectory).append("images/search/mainTable/buttonPagingRightArrow.png\" border=\"0\" onMouseOver=\"javascript:")
						.append("setImageSource(this, 'mainTable/buttonPagingRightArrowOver.png')\" onMouseOut=\"javascript:setImageSource(this, 'mainTable/buttonPagingRightArrow.png')\"></a>");
					buffer.append("</td>");
				}
			}
			
			pagingDiff.setPagingSectionHtml(buffer.toString());
		}
	}

	/**
	 * Gathers the settings shared by all record rows once: dashboard validity, date range,
	 * character limits (defaults 500 per event, 100 per column, 100000 for full text), colour
	 * marking and time zone. It then renders each record through its own request.
	 */
	private static void prepareRecordEventsDataDiff(SearchModel model, String baseDirectory, SearchViewUIDataStateDiff dataDiff) {
		SearchResult currentResult = model.getCurrentResult();
		if (currentResult == null) {
			return;
		}
		
		List<UISearchDataModelEventWrapper> dataEventsWrappers = dataDiff.getDataEventsWrappers();
		if (dataEventsWrappers != null && dataEventsWrappers.size() > 0) {
			//check if dashboard view is valid
			boolean isDashboardValid = SiteManagment.getInstance().getZalmerioManagment().isDashboardValidAndComponentExists();
			boolean dashboardAnalysisActiveInModel = model.isDashboardAnalysisActive();
			
			String analyticsH = Configuration.getInstance().getString("analyticsHeaderDisplayName");
			
			String minDateString = "";
			String maxDateString = "";
			DateFilter dateFilter = model.getTimeFilter();
			if (dateFilter != null) {
				Date minDate = dateFilter.getMinDate();
				Date maxDate = dateFilter.getMaxDate();
				minDateString = DateUtil.transformDateToString(minDate);
				maxDateString = DateUtil.transformDateToString(maxDate);
			}
			
			int maxCharsPerEvent = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.search.ui.maxCharsPerEvent", 500);
			int maxCharsPerColumn = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.search.ui.maxCharsPerColumn", 100);
			int maxCharsPerColumnFullText = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.search.ui.maxCharsPerColumnFullText", 100000);
			
			boolean allEventsCollapsed = model.isEventsCollapsed();
			boolean embeded = dataDiff.isEmbeded();
			HashMap sourcesColorsMap = null;
			if (embeded) {
				sourcesColorsMap = dataDiff.getSourcesColorsMap();
			}
			
			SearchColorMarking searchColorMarking = model.getColorMarking();
			HashMap<String, FilterCollection> colorMarkingFilters = null;
			int colorMarkingCounter = -1;
			if (searchColorMarking != null) {
				colorMarkingFilters = searchColorMarking.getColorMarkingFilters();
				colorMarkingCounter = searchColorMarking.getCounter();
			}
			
			// An empty or null time zone id leaves the zone null, and getDateStr then formats
			// dates without converting them.
			String timeZoneId = model.getContext().getTimeZoneId();
			TimeZone timeZone = null;
			if (timeZoneId != null && timeZoneId.length() > 0) {
				timeZone = TimeZone.getTimeZone(timeZoneId);
			}
			
			// When results are prepared in advance, missing log info is created and added to the
			// result, so later records of the same log find it there.
			boolean preparedInAdvance = SearchViewHelper.isPreparedInAdvance(model);
			
			for (int i = 0; i < dataEventsWrappers.size(); i++) {
				UISearchDataModelRecordEventWrapper dataRecordEventWrapper = (UISearchDataModelRecordEventWrapper) dataEventsWrappers.get(i);
				
				RecordEventDataDiffRequest dataDiffRequest = new RecordEventDataDiffRequest();
				dataDiffRequest.setEventWrapper(dataRecordEventWrapper);
				dataDiffRequest.setBaseDirectory(baseDirectory);
				// In full-text mode the row index is the requested source index, not the list
				// position, so the row keeps the class parity it had when first shown.
				if (dataDiff.isShowEventFullText()) {
					dataDiffRequest.setAllowDisplayFullText(true);
					dataDiffRequest.setIndex(dataDiff.getSourceIndex());
				} else {
					dataDiffRequest.setIndex(i);
				}
				dataDiffRequest.setTotalSize(dataEventsWrappers.size());
				
			    // Every wrapper here is cast to a record event wrapper holding a record event with
			    // a non-null record result; the log id selects the log info.
			    String logId = ((SearchDataModelRecordEvent)dataRecordEventWrapper.getEvent()).getRecResult().getLogId();
				SearchResultLogInfo searchResultLogInfo = currentResult.getSearchResultLogInfo(logId);
				if (searchResultLogInfo == null && preparedInAdvance) {
					searchResultLogInfo = SearchUtil.createSearchResultLogInfo(logId, null, false);
					
					currentResult.addSearchResultLogInfo(searchResultLogInfo);
				}
				dataDiffRequest.setLogInfo(searchResultLogInfo);
				
				dataDiffRequest.setStartTime(currentResult.getStartTime());
				dataDiffRequest.setEndTime(currentResult.getEndTime());
				
				dataDiffRequest.setProcessKnowledge(currentResult.isProcessKnowledge());
				dataDiffRequest.setDashboardValid(isDashboardValid);
				dataDiffRequest.setDashboardAnalysisActiveInModel(dashboardAnalysisActiveInModel);
				
				dataDiffRequest.setAnalyticsH(analyticsH);
				
				dataDiffRequest.setMinDateString(minDateString);
				dataDiffRequest.setMaxDateString(maxDateString);
				
				dataDiffRequest.setMaxCharsPerEvent(maxCharsPerEvent);
				dataDiffRequest.setMaxCharsPerColumn(maxCharsPerColumn);
				dataDiffRequest.setMaxCharsPerColumnFullText(maxCharsPerColumnFullText);
				dataDiffRequest.setAllEventsCollapsed(allEventsCollapsed);
				dataDiffRequest.setEmbeded(embeded);
				dataDiffRequest.setSourceName(dataRecordEventWrapper.getSourceName());
				dataDiffRequest.setSourcesColorsMap(sourcesColorsMap);
				dataDiffRequest.setColorMarkingFilters(colorMarkingFilters);
				// Colour marking is reapplied only to wrappers whose ui id is below the marking
				// counter. The ui id is then raised to the counter, so the wrapper is not
				// reformatted again until the counter grows.
				int uiId = dataRecordEventWrapper.getUiId();
				if (uiId < colorMarkingCounter) {
					dataDiffRequest.setUseColorMarkingForFormatting(true);
					//update uiId
					dataRecordEventWrapper.setUiId(colorMarkingCounter);
				}
				dataDiffRequest.setTimeZone(timeZone);
				
				prepareRecordEventDataDiff(dataDiffRequest);
			}
		}
	}
	
	
	
	/**
	 * Renders one record row into four HTML variants (full or short, with or without analytics)
	 * plus links, risk styling and the date text. The work is skipped when HTML already exists,
	 * unless dashboard analysis is newly needed, colour marking must be reapplied, or full text
	 * was requested. A record-less result is left untouched.
	 */
	public static void prepareRecordEventDataDiff(RecordEventDataDiffRequest dataDiffRequest) {
		UISearchDataModelRecordEventWrapper recordEventWrapper = (UISearchDataModelRecordEventWrapper) dataDiffRequest.getEventWrapper();
		
		SearchResultRecord searchResultRecord = ((SearchDataModelRecordEvent)recordEventWrapper.getEvent()).getRecResult();
		String logId = searchResultRecord.getLogId();
		
		zalmerio.eye.data.Record record = searchResultRecord.getRecord();
		if (record == null) {
			//invalid record
			return; 
		}
		
		boolean embeded = dataDiffRequest.isEmbeded();
		// The property (default true) can turn dashboard analysis off even when the model has it
		// active.
		boolean includeDashboardAnalysisInSearch = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.search.ui.includeDashboardAnalysisInSearch", true);
		boolean dashboardAnalysisActive = dataDiffRequest.isDashboardAnalysisActiveInModel() && includeDashboardAnalysisInSearch;
		// Analysis is rerun only for wrappers that lack it. The flag is set on the wrapper below,
		// so the next call can reuse its HTML.
		boolean shouldRunDashboardAnalysis = dashboardAnalysisActive && !recordEventWrapper.isContainsDashboardAnalysis();
		HashMap<String, FilterCollection> colorMarkingFilters = dataDiffRequest.getColorMarkingFilters();
		boolean useColorMarking = dataDiffRequest.isUseColorMarkingForFormatting();
		
		if (recordEventWrapper.getRecordDisplayHtml() == null
				|| shouldRunDashboardAnalysis
				|| useColorMarking 
				|| dataDiffRequest.isAllowDisplayFullText()
				) {
			
			StringBuffer recordDisplayHtmlBuffer = new StringBuffer();
			StringBuffer recordDisplayHtmlWithoutAnalyticsBuffer = new StringBuffer();
			
			StringBuffer recordDisplayHtmlShortBuffer = new StringBuffer();
			StringBuffer recordDisplayHtmlShortWithoutAnalyticsBuffer = new StringBuffer();
			
			if (dashboardAnalysisActive) {
				recordEventWrapper.setContainsDashboardAnalysis(true);
			}
			
			SearchManager searchManager = null;
			FilterManager filterManager = null;
			KnowledgeDataProcessing knowledgeProcess = null;
			KnowledgeDataRequest knowledgeRequest = null;
			FilterCollection[] riskFilters = null;
			HealthViewRiskModel riskModel = null;
			
			boolean recordIsLong = false;
							
			// Embedded rows are prefixed with their parent row id, so parent "mtr_3" and event 5
			// give "mtr_3_mtr_5". This matches the insert-after ids built in getDataDiff.
			String rowId = (embeded ? recordEventWrapper.getParentRowId() + "_" : "") +"mtr_" + recordEventWrapper.getEventId();
			recordEventWrapper.setRowId(rowId);
			
			// Row classes alternate by index: "sah" for even rows, "sai" for odd ones.
			String rowClassName = (dataDiffRequest.getIndex() % 2 == 0) ? "sah" : "sai"; 
			recordEventWrapper.setRowClassName(rowClassName);
			
			SearchResultLogInfo logInfo = dataDiffRequest.getLogInfo();
			
			String logName = "";
			String hostName = "";
			String applications = "";
			String riskText = "";
			List applicationNames = null;
			RecordMask recordMask = null;
			CustomizationManager customizationManager = null;
			String searchString = "";
			int numberOfColumns = -1;
			
			// Without log info every manager stays null and the column count stays -1. No columns
			// are rendered then, and the four HTML variants come out empty. With log info, the
			// record mask must be non-null, since its column count is read unconditionally.
			if (logInfo != null) {
				logName = logInfo.getLogName();
				if (logName == null) {
					logName = "";
				}
				
				hostName = logInfo.getAccountHostName();
				if (hostName == null) {
					hostName = "";
				}
				
				applications = logInfo.getApplicationNamesStr(); 
				// An empty application list is shown as "None", and the list of names is then left
				// null.
				if (applications == null || applications.length() == 0) {
					applications = "None";
				} else {
					applicationNames = logInfo.getApplicationNames();
				}
				
				searchManager = logInfo.getSearchManager();
				filterManager = logInfo.getFilterManager();
				knowledgeProcess = logInfo.getKnowledgeProcess();
				knowledgeRequest = logInfo.getKnowledgeRequest();
				riskFilters = logInfo.getRiskFilters();
				recordMask = logInfo.getRecordMask();
				customizationManager = logInfo.getCustomizationManager();
				searchString = logInfo.getSearchString();
				numberOfColumns = recordMask.getCulomnsNumber();
			}
			
			//set log name
			recordEventWrapper.setLogName(logName);

			//set host name
			recordEventWrapper.setHostName(hostName);

			//set applications
			recordEventWrapper.setApplications(applications);
			recordEventWrapper.setApplicationNames(applicationNames);
			
			// The links are not built for PDF export, where they cannot be followed.
			if (!recordEventWrapper.isExportToPdf()) {
				String searchStringForJavaScript = ZalmerioUtil.updateAsHtmlString(searchString);
				if (searchStringForJavaScript == null) {
					searchStringForJavaScript = "";
				}

				//backslash must be escaped before single quote
				searchStringForJavaScript = ZalmerioUtil.replaceAll(searchStringForJavaScript, "\\", "\\\\");
				searchStringForJavaScript = ZalmerioUtil.replaceAll(searchStringForJavaScript, "'", "\\'");
				
				DataReference dataReference = searchResultRecord.getDataReference();
				String dataReferenceKey = dataReference == null ? "" : dataReference.getKey();
				// The data reference key is escaped in the same order as the search string.
				// Doubling backslashes first matters: "it's" becomes "it\'s", whereas escaping the
				// quote first would turn "it's" into "it\\'s" and end the string early.
				dataReferenceKey = ZalmerioUtil.replaceAll(dataReferenceKey, "\\", "\\\\");
				dataReferenceKey = ZalmerioUtil.replaceAll(dataReferenceKey, "'", "\\'");
				
				// The link passes base directory, log id, escaped search string, the row element,
				// data reference key and the time filter's date range, all as single-quoted
				// JavaScript arguments.
				String zoomIntoDashboardLink = "javascript:openLogFromSearch('"+dataDiffRequest.getBaseDirectory()+"','"+logId+"', '"+searchStringForJavaScript+"', 'true', document.getElementById('"+rowId+"'), false, '"+dataReferenceKey+"', '"+dataDiffRequest.getMinDateString()+"', '"+dataDiffRequest.getMaxDateString()+"')";
				String zoomIntoDashboardMouseActionsStringMessage = "searchTooltips['showLog']";
				String zoomIntoDashboardMouseActionsString = null;
				
				// As in the transaction rows, the tooltip attribute is built and then set empty;
				// only the message key reaches the wrapper.
				zoomIntoDashboardMouseActionsString = "onMouseOver=\"javascript:showTooltip("+zoomIntoDashboardMouseActionsStringMessage+")\" onMouseOut=\"javascript:hideTooltip()\"";
				zoomIntoDashboardMouseActionsString = "";
				
				LogViewLink logViewLink = new LogViewLink();
				logViewLink.setSearchStringForJavaScript(searchStringForJavaScript);
				logViewLink.setDataReferenceKey(dataReferenceKey);
				logViewLink.setStartTime(dataDiffRequest.getMinDateString());
				logViewLink.setEndTime(dataDiffRequest.getMaxDateString());
				
				recordEventWrapper.setZoomIntoDashboardLink(zoomIntoDashboardLink);
				recordEventWrapper.setZoomIntoDashboardMouseActionsStringMessage(zoomIntoDashboardMouseActionsStringMessage);
				recordEventWrapper.setZoomIntoDashboardMouseActionsString(zoomIntoDashboardMouseActionsString);
				
				long startTime = dataDiffRequest.getStartTime();
				long endTime = dataDiffRequest.getEndTime();
				
				
				// This link opens the dashboard for the log over the current result's start and
				// end times, the same range the AnalyticsLink below keeps.
				String zoomIntoLogLink = "javascript:openDashboardFromSearch('" + dataDiffRequest.getBaseDirectory()+"','Log', '" 
											+ logId + "', '" + startTime +"', '" + endTime + "')";
				String zoomIntoLogMouseActionsStringMessage = "searchTooltips['showDashboard']";
				
				String zoomIntoLogMouseActionsString = null;
				zoomIntoLogMouseActionsString = "onMouseOver=\"javascript:showTooltip("+zoomIntoLogMouseActionsStringMessage+")\" onMouseOut=\"javascript:hideTooltip()\"";
				zoomIntoLogMouseActionsString = "";
				
				
				AnalyticsLink analyticsLink = new AnalyticsLink(startTime, endTime);
				recordEventWrapper.setLogViewLink(logViewLink);
				recordEventWrapper.setAnalyticsLink(analyticsLink);
				
				recordEventWrapper.setZoomIntoLogLink(zoomIntoLogLink);
				recordEventWrapper.setZoomIntoLogMouseActionsStringMessage(zoomIntoLogMouseActionsStringMessage);
				recordEventWrapper.setZoomIntoLogMouseActionsString(zoomIntoLogMouseActionsString);
			}
			
			
			KnowledgeResponse knowledgeResponse = null;
			
			if (dashboardAnalysisActive) {
				// Knowledge is processed only when the result allows it and the log info supplies
				// both a request and a processor. The request object comes from the log info, so
				// it is cleared and refilled with this record before each use.
				if (dataDiffRequest.isProcessKnowledge() && knowledgeRequest != null && knowledgeProcess != null) {
					try {
						JobStatus status = new JobStatus();
																		
						//clear previous request data
						knowledgeRequest.clearData();
						KnowledgeLogHelper.upadteRequestData(knowledgeRequest, null, searchResultRecord.getRecord());
						
						//process record
						knowledgeResponse = knowledgeProcess.processRequest(knowledgeRequest, status);
						
					} catch (Exception ex) {
						// A failure is logged and leaves the response null, so the row is
						// formatted without knowledge terms.
						log.error("Failed to get event knowledge ", ex);
					}
				}
			}
			
			// Collects the log's risk filters that accept this record, for the risk formatter in
			// appendColumnValue. The list stays empty when analysis or knowledge processing is
			// off.
			ArrayList eventRiskFiltersList = new ArrayList();
			if (dashboardAnalysisActive && dataDiffRequest.isProcessKnowledge() && riskFilters != null) {
				for (int r = 0; r < riskFilters.length; r++) {
					if (riskFilters[r].accept(record)) {
						eventRiskFiltersList.add(riskFilters[r]);
					}
				}
			}
			
			TimeZone timeZone = dataDiffRequest.getTimeZone();
			String dateStr = "";
		
			// Columns are rendered only when a record mask supplied a column count.
			if (numberOfColumns > -1) {
				//handle unparsed records (special type mask 2)
				if (record.getSpecialTypeMask() == 2) {
					int dateColumnIndex = -1;
					if (recordMask != null) {
						dateColumnIndex = recordMask.getDateColumnIndex();
						dateStr = getDateStr(new Date(record.getRecordDate()), recordMask, dateColumnIndex, searchManager, filterManager, timeZone);
					}
					
					boolean shouldTruncateEvent = false;
					String columnValue = "";
					int charsInColumn = 0;
					{
						int numberOfCharsInEvent = 0;
						int numberOfCharsInColumn = 0;
						Object[] fields = record.getAllFields();
						for (int j = 0; j < fields.length; j++) {
							Object obj = fields[j];							
							String value = "";
							if (obj != null) {
								try {
									if (obj instanceof Date) {
										value = SearchUtil.getColumnValue(recordMask, dateColumnIndex, obj);
									} else {
										value = SearchUtil.getColumnValue(recordMask, j, obj);
									}
								} catch (Exception ex) {
									value = obj.toString();
								}
							}
							
				    		if (value != null) {
				    			columnValue += value;
				    		}
						}
						
						String valueForCharsCount = columnValue;
						int indexOfSpace = -1;
						
						// Counting by space-separated chunks consumes each chunk plus its space,
						// then adds the remainder, so the total equals the string length: "ab cd"
						// counts 3 + 2 = 5.
						while((indexOfSpace = valueForCharsCount.indexOf(" ")) != -1) {
							numberOfCharsInColumn += indexOfSpace + 1;
							numberOfCharsInEvent += indexOfSpace + 1;
							valueForCharsCount = valueForCharsCount.substring(indexOfSpace+1);
						}
						
						if (valueForCharsCount.length() > 0) {
							numberOfCharsInColumn += valueForCharsCount.length();
							numberOfCharsInEvent += valueForCharsCount.length();
						}
						
						charsInColumn = numberOfCharsInColumn;
						// A limit of -1 turns truncation off. Otherwise an event longer than the
						// limit (default 500) is marked long, and its short HTML variants get
						// truncated columns.
						if (dataDiffRequest.getMaxCharsPerEvent() > -1 && numberOfCharsInEvent > dataDiffRequest.getMaxCharsPerEvent()) {
							shouldTruncateEvent = true;
						}
					}
					
					recordIsLong = shouldTruncateEvent;
					
					String name = "Unparsed Record";
					recordEventWrapper.setUnparsed(true);
					
					// The single column is given index 0, so it gets no "|" separator and its span
					// id ends in "_0".
					appendColumnValue(recordEventWrapper.getEventId(), rowId, columnValue, name, recordMask, 0, 0, recordDisplayHtmlBuffer, recordDisplayHtmlWithoutAnalyticsBuffer, 
							recordDisplayHtmlShortBuffer, recordDisplayHtmlShortWithoutAnalyticsBuffer, searchManager, filterManager, knowledgeResponse, eventRiskFiltersList, shouldTruncateEvent, charsInColumn, 
							dataDiffRequest.getMaxCharsPerColumn(), dataDiffRequest.getMaxCharsPerColumnFullText(), dataDiffRequest.isAllowDisplayFullText(), 
							searchResultRecord, recordEventWrapper, colorMarkingFilters);
				} else {
					int dateColumnIndex = -1;
					if (recordMask != null) {
						dateColumnIndex = recordMask.getDateColumnIndex();
						dateStr = getDateStr(new Date(record.getRecordDate()), recordMask, dateColumnIndex, searchManager, filterManager, timeZone);
					}
					
					boolean shouldTruncateEvent = false;
					String[] columnValues = new String[numberOfColumns];  
					int[] charsInColumn = new int[numberOfColumns];
					{
						int numberOfCharsInEvent = 0;
						
						for (int j = 0; j < numberOfColumns; j++) {
							int columnIndex = 0;
							// Without a customization manager every column is used. With one,
							// columns it maps to -1 are not read or counted.
							if (customizationManager == null || (columnIndex = customizationManager.getCustomizedColFromIndex(j)) != -1) {
								
								int numberOfCharsInColumn = 0;
								Object obj = record.getFieldAt(j);
								
								String value = "";
								if (obj != null) {
									try {
										value = SearchUtil.getColumnValue(recordMask, j, obj);
									} catch (Exception ex) {
										value = obj.toString();
									}
								}
								
								// An empty value is stored as "" and still rendered as an empty
								// column. A Date in the date column is left null and skipped,
								// because the date is shown separately from dateStr.
								if (value.equals("")) {
									columnValues[j] = "";
								} else if (obj instanceof Date && (j == dateColumnIndex)) {
									continue;
								} else {									
									columnValues[j] = value;
	
									int indexOfSpace = -1;
									
									while((indexOfSpace = value.indexOf(" ")) != -1) {
										numberOfCharsInColumn += indexOfSpace + 1;
										numberOfCharsInEvent += indexOfSpace + 1;
										value = value.substring(indexOfSpace+1);
									}
									
									if (value.length() > 0) {
										numberOfCharsInColumn += value.length();
										numberOfCharsInEvent += value.length();
									}
									
									charsInColumn[j] = numberOfCharsInColumn;
								}
							}
						}
					
						// The per-event limit applies to the sum over all counted columns, so
						// several modest columns can together make an event long.
						if (dataDiffRequest.getMaxCharsPerEvent() > -1 && numberOfCharsInEvent > dataDiffRequest.getMaxCharsPerEvent()) {
							shouldTruncateEvent = true;
						}
					}
					
					recordIsLong = shouldTruncateEvent;
					
					// The second pass stores each column's customized placement on the wrapper,
					// records hidden columns to skip, and renders every non-date column that got a
					// value.
					for (int j = 0; j < numberOfColumns; j++) {
						if (customizationManager != null) {
							int columnIndex = customizationManager.getCustomizedColFromIndex(j);
							recordEventWrapper.getIndexToPlace().put(j, columnIndex); 
							if (columnIndex == -1) { //check whether to display or not
								recordEventWrapper.getIndicesToSkip().add(j);
								continue; 
							}
						}
		        		
						if (j != dateColumnIndex && columnValues[j] != null) {
							String name = "";
							if (recordMask != null) {
								name = SearchUtil.getColumnName(recordMask, j);
							}

							// The column position is used both for the span ids and as the column
							// index the formatters match terms against.
							appendColumnValue(recordEventWrapper.getEventId(), rowId, columnValues[j], name, recordMask, j, j, recordDisplayHtmlBuffer, 
									recordDisplayHtmlWithoutAnalyticsBuffer, recordDisplayHtmlShortBuffer, recordDisplayHtmlShortWithoutAnalyticsBuffer, 
									searchManager, filterManager, knowledgeResponse, eventRiskFiltersList, shouldTruncateEvent, charsInColumn[j], 
									dataDiffRequest.getMaxCharsPerColumn(), dataDiffRequest.getMaxCharsPerColumnFullText(), dataDiffRequest.isAllowDisplayFullText(),
									searchResultRecord, recordEventWrapper, colorMarkingFilters);
						}
					}
				}
			}
			
			// The risk classes get the risk model's suffix when it is non-negative: suffix 2 gives
			// "sak_2", "sal_2" and "SEARCH_MAIN_TABLE_RISK_IMAGE_2". A negative risk level on the
			// wrapper leaves the risk fields unset.
			String riskTextClass = "sak_";
			String riskBorderClass = "sal_";
			String riskImageClass = "SEARCH_MAIN_TABLE_RISK_IMAGE_";
			if (dataDiffRequest.isDashboardValid() && dataDiffRequest.isProcessKnowledge()) {
				recordEventWrapper.setDashboardValid(true);
				
				if (dataDiffRequest.getLogInfo() != null) {
					recordEventWrapper.setLogDashboardEnabled(dataDiffRequest.getLogInfo().isDashboardEnabled());
				}

				if (riskModel == null) {
					riskModel = HealthViewRiskModel.getInstance();
				}
				
				double riskLevel = recordEventWrapper.getRiskLevel();
				if (riskLevel >= 0.0) {
					riskText = riskModel.getRiskName(riskLevel);

					int bgSuffix = riskModel.getRiskClassNameSuffix(riskLevel);
					if (bgSuffix >= 0) {
						riskTextClass += String.valueOf(bgSuffix);
						riskBorderClass += String.valueOf(bgSuffix);
						riskImageClass += String.valueOf(bgSuffix);
					}
					
					recordEventWrapper.setRiskLevel(riskLevel);
					recordEventWrapper.setRiskBgSuffix(bgSuffix);
					recordEventWrapper.setRiskText(riskText);
					recordEventWrapper.setRiskTextClass(riskTextClass);
					recordEventWrapper.setRiskBorderClass(riskBorderClass);
					recordEventWrapper.setRiskImageClass(riskImageClass);
				}
				
				recordEventWrapper.setAnalyticsH(dataDiffRequest.getAnalyticsH());
			}
			
			// Non-embedded rows get the extra "sap" class on both the general and actions parts.
			String generalClassStr = "san";
			String actionsClassStr = "sao";
			
			if (!embeded) {
				generalClassStr += " sap";
				actionsClassStr += " sap";
			} 
			
			recordEventWrapper.setGeneralClass(generalClassStr);
			recordEventWrapper.setActionsClass(actionsClassStr);
			
			// All four variants are stored even when no column was appended, in which case they
			// are empty strings.
			recordEventWrapper.setRecordDisplayHtml(recordDisplayHtmlBuffer.toString());
			recordEventWrapper.setRecordDisplayHtmlWithoutAnalytics(recordDisplayHtmlWithoutAnalyticsBuffer.toString());
			
			recordEventWrapper.setRecordDisplayHtmlShort(recordDisplayHtmlShortBuffer.toString());
			recordEventWrapper.setRecordDisplayHtmlShortWithoutAnalytics(recordDisplayHtmlShortWithoutAnalyticsBuffer.toString());
			
			recordEventWrapper.setRecordDateStr(dateStr);
			
			recordEventWrapper.setLongRecord(recordIsLong);
			
			// Embedded rows show their source in its configured colour: a colour "#f00" gives
			// "color:#f00; font-weight:bold". A source without a colour gets an empty style.
			if (embeded && dataDiffRequest.getSourceName() != null && dataDiffRequest.getSourcesColorsMap() != null) {
				String sourceName = dataDiffRequest.getSourceName();
				String sourceColor = (String) dataDiffRequest.getSourcesColorsMap().get(sourceName);				
				String sourceStyle = "";
				if (sourceColor != null) {
					sourceStyle = "color:" + sourceColor + "; font-weight:bold";
				}
				recordEventWrapper.setSourceName(sourceName);
				recordEventWrapper.setSourceStyle(sourceStyle);
			}
		}
	}


	/**
	 * Returns the date text of a record, or "" when the value is not a Date. With a date column,
	 * the date is moved into the time zone and formatted through the mask; without one, the zone's
	 * offset is added to the millisecond time before formatting. Filter-term markup is then
	 * applied when both managers exist.
	 */
	private static String getDateStr(Object obj,
			RecordMask recordMask, int dateColumnIndex, SearchManager searchManager, FilterManager filterManager, TimeZone timeZone) {
		String dateStr = "";
		if (obj instanceof Date) {
			String value = "";
			if (obj != null) {
				if (dateColumnIndex != -1) {
					try {
						if (obj instanceof Date) {
							obj = SearchViewHelper.getTimeZoneDate((Date)obj, timeZone);
						}
						value = SearchUtil.getColumnValue(recordMask, dateColumnIndex, obj);
					} catch (Exception ex) {
						// Formatting failures fall back to the date's toString and are logged only
						// when this debug property is on (default false).
						if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.search.debugDateFormatProblems", false)) {
							log.error("An error occured while getting the date string of " + obj + " (" + obj.getClass() + 
									"), dateColumnIndex=" + dateColumnIndex + ", numberOfColumns=" + (recordMask == null ? "N/A" : recordMask.getCulomnsNumber()));
						}
						value = obj.toString();
					}
				} else {
					long time = ((Date) obj).getTime();
					// A time of -1 or a missing zone skips the zone adjustment.
					if (time != -1 && timeZone != null) {
						//calculate date in timezone
						time += DateUtil.getTimeDiff(timeZone, time);
					}
					value = DateUtil.formatDate(time);
				}
			}

			value = SearchViewHelper.replaceBinaryChars(value);
			dateStr = value;
			
			if (searchManager != null && filterManager != null) {
				// Matching filter terms in the date text are marked the same way as in the
				// columns, and extra spaces from the added markup are then removed.
				dateStr = searchManager.updateFilterTermStr(filterManager, searchManager, dateStr, dateColumnIndex);
				if (dateStr != null) {
					dateStr = searchManager.removeExtraSpaces(dateStr);
				}
			}
		}
		return dateStr;
	}

	/**
	 * Appends one column to the four record buffers. The full variant gets all formatters, and the
	 * without-analytics variant only filter-term marking. The short variants are cut to the
	 * per-column limit when the event is long. Each value is wrapped in a span with id "d_" plus
	 * row id, "_" and column index.
	 */
	private static void appendColumnValue(int rowIndex, String rowId, String columnValue, String columnName, RecordMask recordMask, 
											int columnIndex, int columnIndexForKnowledge, StringBuffer recordDisplayHtmlBuffer, StringBuffer recordDisplayHtmlWithoutAnalyticsBuffer, 
											StringBuffer recordDisplayHtmlShortBuffer, StringBuffer recordDisplayHtmlShortWithoutAnalyticsBuffer, 
											SearchManager searchManager, FilterManager filterManager, KnowledgeResponse knowledgeResponse, ArrayList eventRiskFiltersList, 
											boolean shouldTruncateEvent, int charsInColumn, int maxCharsInColumn, int maxCharsInColumnFullText, boolean allowDisplayFullText,
											SearchResultRecord searchResultRecord, UISearchDataModelRecordEventWrapper recordEventWrapper,
											HashMap<String, FilterCollection> colorMarkingFilters) {
		String value = columnValue;
		
		value = SearchViewHelper.replaceBinaryChars(value);
		// The column data is stored on the wrapper as raw text, after binary-character replacement
		// but before HTML encoding.
		recordEventWrapper.addColumnData(columnName, value);
		
		String valueWithoutAnalytics = null;
		String shortValue = null;
		String shortValueWithoutAnalytics = null;

		// Columns after the first are separated by a space in each buffer.
		if (recordDisplayHtmlBuffer.length() > 0) {
			recordDisplayHtmlBuffer.append(" ");
		}
		
		if (recordDisplayHtmlWithoutAnalyticsBuffer.length() > 0) {
			recordDisplayHtmlWithoutAnalyticsBuffer.append(" ");
		}
		
		if (recordDisplayHtmlShortBuffer.length() > 0) {
			recordDisplayHtmlShortBuffer.append(" ");
		}
		
		if (recordDisplayHtmlShortWithoutAnalyticsBuffer.length() > 0) {
			recordDisplayHtmlShortWithoutAnalyticsBuffer.append(" ");
		}
		
		if (columnName != null && columnName.length() > 0) {
			// The header is shown only for named columns, with a "|" separator only for column
			// indices above 1. Its refCellId matches the value span appended below: row "mtr_4",
			// column 3 gives "d_mtr_4_3".
			String columnNameClause = (columnIndex > 1 ? "<span>|</span> " : "") 
										+ "<span class=\"saq\" refRowId=\"" + rowId + "\" refCellId=\"" + "d_" + rowId +"_"+ columnIndex + "\"><nobr>["+WebUtil.doHTMLEncoding(columnName)+"]</nobr></span>";

			recordDisplayHtmlBuffer.append(columnNameClause);
			recordDisplayHtmlWithoutAnalyticsBuffer.append(columnNameClause);
			recordDisplayHtmlShortBuffer.append(columnNameClause);
			recordDisplayHtmlShortWithoutAnalyticsBuffer.append(columnNameClause);
		}
		
		// A cap of -1 or a full-text request shows the whole value. Otherwise, with the default
		// cap of 100000, a 100005-character value keeps its first 100000 characters plus "..." and
		// gets a View Full Text link below.
		boolean canDisplayFullText = (maxCharsInColumnFullText == -1 || value.length() <= maxCharsInColumnFullText) || allowDisplayFullText;
		if (!canDisplayFullText) {
			value = value.substring(0, maxCharsInColumnFullText)+"...";
		}
		// Encoding comes before formatting, so the formatters work on encoded text and their tags
		// stay intact. originalValue keeps that encoded, unformatted text for every formatter.
		value = WebUtil.doHTMLEncoding(value);
		String originalValue = value;
		
		valueWithoutAnalytics = value;
		
		TextFormatter coloredTermFormatter = null;
		TextFormatter filterTermFormatter = null;
		TextFormatter knowledgeTermFormatter = null;
		TextFormatter filterRiskTermFormatter = null;
		
		// Formatters are collected in order: filter terms, colour marking, knowledge terms and
		// then risk terms. A single one is used as it is; several are merged into one.
		List<TextFormatter> formatters = new ArrayList<>();
		
		if (searchManager != null && filterManager != null) {
			try {
				filterTermFormatter = searchManager.getFilterTermStrTextFormatter(filterManager, searchManager, originalValue, columnIndexForKnowledge);
				if(filterTermFormatter != null) {
					formatters.add(filterTermFormatter);
				}
				
				coloredTermFormatter = searchManager.getColoredTermStrFormatter(colorMarkingFilters, searchManager, originalValue, columnIndexForKnowledge, searchResultRecord, recordEventWrapper);
				if(coloredTermFormatter != null) {
					formatters.add(coloredTermFormatter);
				}
				if (searchManager != null) {
					//avoid extra spaces caused by adding tags, call to clear previous settings
					searchManager.setAddTagsSpaces(false);
				}
				if (knowledgeResponse != null) {
					knowledgeTermFormatter = searchManager.getKnowledgeTermStrFormatter(knowledgeResponse, searchManager, originalValue, columnIndexForKnowledge, searchResultRecord, recordEventWrapper);
					if(knowledgeTermFormatter != null) {
						formatters.add(knowledgeTermFormatter);
					}
				}
				
				if (eventRiskFiltersList != null) {
					filterRiskTermFormatter = searchManager.getFilterRiskTermStrFormater(searchManager, originalValue, columnIndexForKnowledge, recordEventWrapper, filterManager, eventRiskFiltersList);
					if(filterRiskTermFormatter != null) {
						formatters.add(filterRiskTermFormatter);
					}
				}
				
				if (searchManager != null) {
					//avoid extra spaces caused by adding tags, call to clear previous settings
					searchManager.setAddTagsSpaces(false);
				}
			} catch (Exception ex) {
				log.warn("An error occured in appeandColumnValue", ex);
			}
		}
		
		TextFormatter textFormatter = null;
		if (formatters.size() == 1) {
			textFormatter = formatters.get(0);
		} else if (formatters.size() > 1) {
			TextFormatter[] formattersArr = formatters.toArray(new TextFormatter[formatters.size()]);
			textFormatter = TextFormatter.merge(formattersArr);
		}
		
		if (textFormatter != null) {
			value = textFormatter.format(originalValue);
		}
		
		shortValue = value;
		
		// The without-analytics variant shows only filter-term marking, or the plain encoded text
		// when there is none.
		if (filterTermFormatter != null) { 
			valueWithoutAnalytics = filterTermFormatter.format(originalValue); 
		}
		shortValueWithoutAnalytics = valueWithoutAnalytics;
		
		// Short variants are cut only when the whole event is long and this column alone exceeds
		// the per-column limit, for example 150 characters against 100. Formatter-aware truncation
		// is used when a formatter exists; otherwise the text is cut and given "...".
		if (shouldTruncateEvent) {
			int numberOfCharsInColumn = charsInColumn;
			if (numberOfCharsInColumn > maxCharsInColumn) {
				try {
					if(textFormatter != null) {
						shortValue = textFormatter.format(originalValue, maxCharsInColumn);
					} else {
						shortValue = shortValue.substring(0, maxCharsInColumn)+"...";						
					}
					
					if(filterTermFormatter != null) {
						shortValueWithoutAnalytics = filterTermFormatter.format(originalValue, maxCharsInColumn);
					} else {
						shortValueWithoutAnalytics = shortValueWithoutAnalytics.substring(0, maxCharsInColumn) +"...";						
					}
				} catch (Exception ex) {
					log.warn("An error occured in appeandColumnValue", ex);
				}
			}
		}
		
		// The merged formatter, which may be null, is kept on the wrapper under the column name.
		recordEventWrapper.addTextFormatter(columnName, textFormatter);
		// Wrapping comes before newlines become <br/>, because the split recognises only span tags
		// and newlines; a <br/> added first would end up inside a wrapped token.
		value = getWrappedColumnValue(value);
		valueWithoutAnalytics = getWrappedColumnValue(valueWithoutAnalytics);
		shortValue = getWrappedColumnValue(shortValue);
		shortValueWithoutAnalytics = getWrappedColumnValue(shortValueWithoutAnalytics);
		
		value = ZalmerioUtil.replaceAll(value, "\n", "<br/>");
		shortValue = ZalmerioUtil.replaceAll(shortValue, "\n", "<br/>");
		valueWithoutAnalytics = ZalmerioUtil.replaceAll(valueWithoutAnalytics, "\n", "<br/>");
		shortValueWithoutAnalytics = ZalmerioUtil.replaceAll(shortValueWithoutAnalytics, "\n", "<br/>");
		// Extra spaces are removed only when a search manager exists.
		if(searchManager != null) {
			value = (value != null) ? searchManager.removeExtraSpaces(value) : null;
			shortValue = (shortValue != null) ? searchManager.removeExtraSpaces(shortValue) : null;
			valueWithoutAnalytics = (valueWithoutAnalytics != null) ? searchManager.removeExtraSpaces(valueWithoutAnalytics) : null;
			shortValueWithoutAnalytics = (shortValueWithoutAnalytics != null) ? searchManager.removeExtraSpaces(shortValueWithoutAnalytics) : null;
		}
		
		String viewFullTextLinkClause = "";
		// The View Full Text link appears only for values cut by the full-text cap and not in PDF
		// export. It passes the row id and the event id, the same value the full-text path of
		// getDataDiff compares with getEventId.
		if(!canDisplayFullText) {
			if (!recordEventWrapper.isExportToPdf()) {
				viewFullTextLinkClause = "&nbsp;<a href=\"javascript:showEventFullText('" +rowId+ "', '" + rowIndex + "')\"" +
						" class=\"sbx\">View Full Text</a>&nbsp;";
			}
		}
				
		recordDisplayHtmlBuffer.append(" <span id=\"d_" + rowId + "_" + columnIndex + "\">").append(value).append(viewFullTextLinkClause).append("</span>");
		recordDisplayHtmlWithoutAnalyticsBuffer.append(" <span id=\"d_" + rowId + "_" + columnIndex + "\">").append(valueWithoutAnalytics).append(viewFullTextLinkClause).append("</span>");
		// The short variants never carry the View Full Text link.
		recordDisplayHtmlShortBuffer.append(" <span id=\"d_" + rowId + "_" + columnIndex + "\">").append(shortValue).append("</span>");
		recordDisplayHtmlShortWithoutAnalyticsBuffer.append(" <span id=\"d_" + rowId + "_" + columnIndex + "\">").append(shortValueWithoutAnalytics).append("</span>");	
	}

	
	/**
	 * When highlighting is on (the property defaults to true) and the text is not blank, each
	 * token that is neither a span tag, a newline nor only whitespace is enclosed between two
	 * "<c>" markers: "foo" becomes "<c>foo<c>". Everything else is copied unchanged.
	 */
	private static String getWrappedColumnValue(String str) {
		
		// The property is read on every call, that is, four times per appended column.
		boolean enableTermsHighlight = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.search.ui.enableTermsHighlight", true);
		if (str.trim().length() != 0 && enableTermsHighlight) {			
			StringBuffer result = new StringBuffer();

			String[] tokens = ZalmerioUtil.splitByRegExp(HIGHLIGHT_EVENTS_PATTERN, str);

			for (int i = 0; i < tokens.length; i++) {
				String token = tokens[i];

				if (token.startsWith("<span") || token.startsWith("</span") || token.equals("\n")) {
					result.append(token);
				} else if (token.trim().length() == 0) {
					result.append(token);
				} else {
					result.append("<c>");
					result.append(token);
					result.append("<c>");
				}
			}
			return result.toString();
		}
		return str;
	}
}
