/*
 * At init, wraps the configured query as a "* in ..." search, parses it, and keeps the log ids of
 * the sources it names. Accept then passes an event only if its log id is among them. When parsing
 * reports an error or the query is empty, sourceLogIds stays null and init still returns OK, so
 * every event is rejected. Init returns notOk only when an exception is thrown, for example a
 * ClassCastException from a non-string "query" value.
 */
package zalmerio.eye.data.dataflow.impl.filters;

import com.zalmerio.plugins.common.interfaces.dataflow.FilterDataFlowComponent;
import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.context.DataFlowContext;
import com.zalmerio.plugins.common.interfaces.dataflow.context.logging.LoggingLevel;
import com.zalmerio.plugins.common.interfaces.dataflow.init.DataFlowComponentInitRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.init.DataFlowComponentInitResponse;

import java.util.Map;
import java.util.Set;

import org.json.simple.JSONObject;

import zalmerio.eye.search.SearchQueryParseRequest;
import zalmerio.eye.search.SearchQueryParseResponse;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.util.StringUtil;

@Deprecated
public class DataFlowSourceQueryFilter extends FilterDataFlowComponent {

	//Log ids matched by the source query
	protected Set<String> sourceLogIds = null;

	@Override
	public DataFlowComponentInitResponse init(DataFlowComponentInitRequest initRequest) {
		DataFlowComponentInitResponse initResponse = super.init(initRequest);
		if (!initResponse.isOK()) {
			return initResponse;
		}
		JSONObject conf = initRequest.getConf();
		try {
			String sourceQuery = (String) conf.getOrDefault("query", "*");
			if (StringUtil.isNotEmpty(sourceQuery)) {
				// The prefix check runs before trimming. For example, "web" becomes "* in web",
				// while "* in web" is kept unchanged.
				if (!sourceQuery.startsWith("* ")) {
					sourceQuery = "* in " + sourceQuery.trim();
				}
				SearchQueryParseRequest req = new SearchQueryParseRequest(null, sourceQuery);
				req.setAddSourcesFolders(false);

				SearchQueryParseResponse response = SearchUtil.getSearchQueryParseResponse(req);
				// A parse error is only logged. Init still succeeds with no source ids.
				if (StringUtil.isNotEmpty(response.getErrorMessage())) {
					log("Could not parse source query, [" + sourceQuery + "], error=" + response.getErrorMessage(),
							LoggingLevel.ERROR, null, initRequest.getContext());
				} else {
					Map<String, String> sourcesToQueries = response.getSourcesToQueries();
					if (sourcesToQueries != null) {
						sourceLogIds = sourcesToQueries.keySet();
					}
				}
			}
			return initResponse;
		} catch (Exception e) {
			log("Could not parse source query", LoggingLevel.ERROR, e, initRequest.getContext());
			return DataFlowComponentInitResponse.notOk();
		}
	}

	@Override
	public boolean accept(DataFlowApplyRequest request) {
		// With no parsed source ids or no request, every event is rejected.
		if (sourceLogIds == null || request == null) {
			return false;
		}
		DataFlowContext context = request.getContext();
		if (context == null || context.getDataExtractor() == null) {
			return false;
		}
		String lbmId = null;
		try {
			lbmId = context.getDataExtractor().getLbmId(request.getEvent());
			// This is an exact, case-sensitive match against the log id the extractor reports.
			return sourceLogIds.contains(lbmId);
		} catch (Exception e) {
			// If getLbmId itself threw, lbmId is still null in this message.
			log("Could not check if log with id = " + lbmId + " should be accepted", LoggingLevel.ERROR, e, request.getContext());
			return false;
		}
	}

	@Override
	public String getName() {
		return "sourceQuery";
	}
}
