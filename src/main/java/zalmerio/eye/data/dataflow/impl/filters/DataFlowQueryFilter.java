package zalmerio.eye.data.dataflow.impl.filters;

import com.zalmerio.plugins.common.interfaces.dataflow.FilterDataFlowComponent;
import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.context.DataFlowContext;
import com.zalmerio.plugins.common.interfaces.dataflow.context.DataFlowEventDataExtractor;
import com.zalmerio.plugins.common.interfaces.dataflow.context.sandbox.DataFlowSandBoxContext;
import com.zalmerio.plugins.common.interfaces.dataflow.context.sandbox.SandBoxContextDataInfo;
import com.zalmerio.plugins.common.interfaces.dataflow.event.DataFlowEvent;
import com.zalmerio.plugins.common.interfaces.dataflow.init.DataFlowComponentInitRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.init.DataFlowComponentInitResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.json.simple.JSONObject;

import zalmerio.config.Configuration;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.dataflow.exceptions.DataFlowConfigSyntaxException;
import zalmerio.eye.data.dataflow.util.RecordDataFlowEvent;
import zalmerio.eye.data.filters.QueryFilter;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.search.SearchQueryParseResponse;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.shredder.impl.optimize.cache.AlwaysAcceptQueryFilter;
import zalmerio.eye.util.StringUtil;

/**
 * Filters data flow events by a search query. Per-source filters are built lazily per event and
 * cached in the sandbox under the query text and the event's log id.
 */
public class DataFlowQueryFilter extends FilterDataFlowComponent {

	/**
	 * Shared filter for the query "*", so getQueryFilter can return it instead of building a new
	 * QueryFilter.
	 */
	public static QueryFilter ALWAYS_ACCEPTING = new AlwaysAcceptQueryFilter("*",null);
	
	public static final String QUERY_JSON_KEY = "query";
	protected String query = null;
	/**
	 * Read once per instance when it is constructed. When true, init parses the query and rejects
	 * syntax errors up front.
	 */
	protected boolean verifyQuery = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("dataflow.queryFilter.verify", true);

	@Override
	public DataFlowComponentInitResponse init(DataFlowComponentInitRequest initRequest) {
		DataFlowComponentInitResponse initResponse = super.init(initRequest);
		boolean ok = initResponse.isOK();
		if (!ok) {
			return initResponse;
		}
		JSONObject conf = initRequest.getConf();
		Object queryObj = conf.get(QUERY_JSON_KEY);
		// A missing or non-string "query" entry fails init, and so does one that is blank after
		// trimming.
		if (!(queryObj instanceof String)) {
			return DataFlowComponentInitResponse.notOk();
		} else {
			String query = ((String) queryObj).trim();
			if (StringUtil.isEmpty(query)) {
				return DataFlowComponentInitResponse.notOk();
			}
			this.query = query;
		}

		if (verifyQuery) {
			// A parse error here throws instead of returning notOk, so the caller sees the
			// parser's error description.
			SearchQueryParseResponse searchQueryParseResponse = SearchUtil.getSearchQueryParseResponse(null, query);
			if (searchQueryParseResponse != null && StringUtil.isNotEmpty(searchQueryParseResponse.getErrorQuery())) {
				throw new DataFlowConfigSyntaxException(searchQueryParseResponse.getErrorDescriptionString());
			}
		}
		return initResponse;
	}

	/**
	 * The sandbox cache key is the trimmed query text with the event's log id, so components with the
	 * same query share one info object per log. Without a sandbox, a new info is built for every event.
	 */
	protected DataFlowQueryFilterInfo getOrCreateDataFlowQueryInfo(DataFlowEvent event, DataFlowContext context) {
		DataFlowSandBoxContext sandBox = context.getSandBox();
		if (sandBox != null) {
			String key = query + "\u0000" + context.getDataExtractor().getLbmId(event);
			DataFlowQueryFilterInfo info = (DataFlowQueryFilterInfo) sandBox.getData(SandBoxContextDataInfo.DEFAULT, key);
			if (info == null) {
				info = createDataFlowQueryInfo(event, context);
				sandBox.addData(SandBoxContextDataInfo.DEFAULT, key, info);
			}
			return info;
		} else {
			return createDataFlowQueryInfo(event, context);
		}
	}

	/**
	 * Never returns null and swallows every exception. If building fails, the info has no filters
	 * and the Default behavior, so accept rejects every event.
	 */
	protected DataFlowQueryFilterInfo createDataFlowQueryInfo(DataFlowEvent event, DataFlowContext context) {
		DataFlowQueryFilterInfo info = new DataFlowQueryFilterInfo();
		try {
			RecordMask recordMask = getRecordMask(event, context);

			SearchQueryParseResponse searchQueryParseResponse = SearchUtil.getSearchQueryParseResponse(null, query);
			if (searchQueryParseResponse != null) {
				if (searchQueryParseResponse.getErrorMessage() != null) {
					// A "Sources" parse error always rejects everything, whatever the configured
					// default.
					if ("Sources".equalsIgnoreCase(searchQueryParseResponse.getErrorMessage())) {
						info.setErrorBehavior(DataFlowQueryFilterInfo.QueryErrorBehavior.AcceptNone);
					} else {
						// An unrecognized property value leaves the Default behavior, so the later
						// lookup by log id finds no filter and the event is rejected.
						String defaultErrorQueryBehavior = Configuration.getInstance().getPropertiesManager().getProperty("dataflow.defaultErrorQueryBehavior", "acceptNone");
						if (defaultErrorQueryBehavior != null) {
							switch (defaultErrorQueryBehavior) {
								case "acceptAll":
									info.setErrorBehavior(DataFlowQueryFilterInfo.QueryErrorBehavior.AcceptALl);
									break;
								case "acceptNone":
									info.setErrorBehavior(DataFlowQueryFilterInfo.QueryErrorBehavior.AcceptNone);
									break;
								// accept none
								default:
									break;
							}
						}
					}
				} else {
					// A query that names sources gives one filter per log id. Events from other
					// logs find no filter and are rejected.
					HashMap<String, String> sourcesToQueries = searchQueryParseResponse.getSourcesToQueries();
					if (MapUtils.isNotEmpty(sourcesToQueries)) {
						for (Map.Entry<String, String> logIdToQuery : sourcesToQueries.entrySet()) {
							String logId = logIdToQuery.getKey();
							String query = logIdToQuery.getValue();
	
							QueryFilter currQueryFilter = getQueryFilter(recordMask, query);
							info.addQueryFilterToLogId(logId, currQueryFilter);
						}
					} else {
						// With no sources in the query, the whole query is bound only to the log
						// id of the event that built the info. The cache is keyed by log id, so
						// events from other logs build their own info.
						QueryFilter queryFilter = getQueryFilter(recordMask, this.query);
						String lbmId = context.getDataExtractor().getLbmId(event);
						info.addQueryFilterToLogId(lbmId,queryFilter);
					}
				}
			}
		} catch (Exception e) {
		}
		return info;
	}

	@Override
	public boolean accept(DataFlowApplyRequest request) {
		// Any exception while filtering counts as rejection, never acceptance.
		try {
			DataFlowEvent event = request.getEvent();
			DataFlowContext context = request.getContext();

			DataFlowQueryFilterInfo info = getOrCreateDataFlowQueryInfo(event, context);
			if (info == null) {
				return false;
			} else {
				// The error behavior decides before any per-log lookup, so AcceptALl accepts even
				// events whose log has no filter.
				if (info.isAcceptNone()) {
					return false;
				} else if (info.isAcceptAll()) {
					return true;
				}
			}

			String lbmId = context.getDataExtractor().getLbmId(event);
			QueryFilter queryFilter = info.getQueryFilter(lbmId);
			if (queryFilter == null) {
				return false;
			}
			
			zalmerio.eye.data.Record record = getRecord(event, context);
			return queryFilter.accept(record);
		} catch (Exception e) {
			return false;
		}
	}

	private static QueryFilter getQueryFilter(RecordMask recordMask, String query) {
		// Only an exact "*" reuses the shared filter. Sub-queries with extra whitespace still get
		// their own QueryFilter.
		if (ALWAYS_ACCEPTING.getQuery().equals(query)) {
			return ALWAYS_ACCEPTING;
		}

		QueryFilter queryFilter = new QueryFilter();
		queryFilter.setIndexing(recordMask);
		queryFilter.setQuery(query);
		queryFilter.updateFilter();
		
		return queryFilter;
	}

	private RecordMask getRecordMask(DataFlowEvent event, DataFlowContext context) {
		RecordMask recordMask = null;
		// Record events use their own mask and get null when the meta is missing. Other events get
		// a mask of bare column names, in extractor order.
		if (event instanceof RecordDataFlowEvent) {
			RecordDataFlowEvent recEvent = (RecordDataFlowEvent) event;
			if (recEvent.getRecordMeta() != null) {
				recordMask = recEvent.getRecordMeta().getRecordMask();
			}
		} else {
			DataFlowEventDataExtractor dataExtractor = context.getDataExtractor();
			List<String> allColumnNames = dataExtractor.getAllColumnNames(event);
			MaskColumn[] maskColumns = new MaskColumn[allColumnNames.size()];
			for (int i = 0; i < allColumnNames.size(); i++) {
				String columnName = allColumnNames.get(i);
				maskColumns[i] = new MaskColumn();
				maskColumns[i].setName(columnName);
			}
			recordMask = new RecordMask();
			recordMask.setColumns(maskColumns);
		}
		return recordMask;
	}

	private zalmerio.eye.data.Record getRecord(DataFlowEvent event, DataFlowContext context) {
		zalmerio.eye.data.Record record = null;
		if (event instanceof RecordDataFlowEvent) {
			RecordDataFlowEvent recEvent = (RecordDataFlowEvent) event;
			record = recEvent.getLogRecord();
		} else {
			DataFlowEventDataExtractor dataExtractor = context.getDataExtractor();
			List<String> allColumnNames = dataExtractor.getAllColumnNames(event);
			// The values must follow the same column order as the mask built in getRecordMask, or
			// the query would match the wrong fields.
			List<Object> dataList = new ArrayList<>();
			for (String columnName : allColumnNames) {
				Object dataByColumnName = dataExtractor.getDataByColumnName(event, columnName);
				dataList.add(dataByColumnName);
			}
			Object[] data = dataList.toArray();
			record = new zalmerio.eye.data.Record(data);
		}
		return record;
	}

	@Override
	public String getName() {
		return QUERY_JSON_KEY;
	}

}
