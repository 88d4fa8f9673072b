/*
 * Exposes autocomplete over JAX-RS under /search/autocomplete for secured callers. The /search
 * sub-path takes a JSON body and hands it straight to an AutoCompleteBEExecuter. GET and POST on
 * the root path read the same query parameters and both delegate to autoComplete. That method
 * decodes the query, converts the flag and position strings, copies every value onto a fresh
 * SearchAutoCompleteBEExecuter and runs it through the inherited createRequest and proccessRequest
 * pair. Executers are built per call, and the class holds no fields, so requests share no state
 * here.
 */
package zalmerio.middleware.rest.resources.search;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.net.URLDecoder;

import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.search.executers.AutoCompleteBEExecuter;
import zalmerio.middleware.bl.search.executers.SearchAutoCompleteBEExecuter;
import zalmerio.middleware.bl.search.pojo.AutoCompleteParams;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

@Secured
@Path("/search/autocomplete")
public class AutoCompleteSearchResource extends ZalmeRioRestResource {

	/**
	 * Body-based variant: the whole AutoCompleteParams object goes to the executer, so nothing is
	 * decoded or parsed in this class.
	 */
	@POST
	@Path("/search")
	@Produces(MediaType.APPLICATION_JSON)
	public Response autoCompleteNew(@Context HttpServletRequest request, AutoCompleteParams params) {
		AutoCompleteBEExecuter executer = new AutoCompleteBEExecuter(request,params);
		BERequest beRequest = createRequest(request, "search auto complete", null);
		return proccessRequest(executer, beRequest);
	}
	
	/**
	 * POST on the bare resource path reads the same query parameters as the GET below, so both
	 * verbs behave identically.
	 */
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	public Response postAutoComplete(@Context HttpServletRequest request,
			@QueryParam("type") String type,
			@QueryParam("source") String source,
			@QueryParam("query") String query,
			@QueryParam("term") String term,
			@QueryParam("doMarkQuery") String doMarkQueryStr,
			@QueryParam("isSelectItem") String isSelectItemStr,
			@QueryParam("searchContext") String searchContext,
			@QueryParam("queryPrefix") String queryPrefix,
			@QueryParam("currentPosition") String currentPositionStr,
			@QueryParam("timestamp") String timestamp,
			@QueryParam("searchModel") String searchModel) {
		return autoComplete(request, type, source, query, term, doMarkQueryStr, isSelectItemStr, searchContext, queryPrefix, currentPositionStr, timestamp, searchModel);
	}
	
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getAutoComplete(@Context HttpServletRequest request,
			@QueryParam("type") String type,
			@QueryParam("source") String source,
			@QueryParam("query") String query,
			@QueryParam("term") String term,
			@QueryParam("doMarkQuery") String doMarkQueryStr,
			@QueryParam("isSelectItem") String isSelectItemStr,
			@QueryParam("searchContext") String searchContext,
			@QueryParam("queryPrefix") String queryPrefix,
			@QueryParam("currentPosition") String currentPositionStr,
			@QueryParam("timestamp") String timestamp,
			@QueryParam("searchModel") String searchModel) {
		return autoComplete(request, type, source, query, term, doMarkQueryStr, isSelectItemStr, searchContext, queryPrefix, currentPositionStr, timestamp, searchModel);
	}
			

	public Response autoComplete(@Context HttpServletRequest request, String type, String source, String query, String term, String doMarkQueryStr, String isSelectItemStr, String searchContext, String queryPrefix, String currentPositionStr, String timestamp, String searchModel) {
		SearchAutoCompleteBEExecuter executer = new SearchAutoCompleteBEExecuter();
		// When query is absent, term is used as is, without URL decoding; if both are null the
		// executer receives null.
		if(query == null) {
			query = term;
			executer.setQuery(query);
		} else {
			try {
				// URLDecoder turns '+' into a space, so each literal '+' is first escaped to %2B
				// and decodes back to '+'; e.g. "a+b%20c" becomes "a%2Bb%20c", then "a+b c".
				String decodedQuery = URLDecoder.decode(query.replaceAll("\\+", "%2B"), "UTF-8");
				// the string to decode must be encoded as follows: to convert the + to %2B
				decodedQuery = decodedQuery.replace("%2B", "+");
				executer.setQuery(decodedQuery);
			} catch (Exception e) {
				// A malformed escape such as "%G1" makes decode throw; after logging, the raw
				// undecoded query is used instead.
				log.error("couldn't decode pattern: " + query, e);
				executer.setQuery(query);
			}
		}
		// Only the exact lowercase string "true" sets a flag; "TRUE", "1" or a missing parameter
		// all give false.
		boolean doMarkQuery = doMarkQueryStr != null && doMarkQueryStr.equals("true") ? true : false;
		boolean isSelectItem = isSelectItemStr != null && isSelectItemStr.equals("true") ? true : false;
		// currentPosition has no default: a missing or non-numeric value makes parseInt throw
		// NumberFormatException before any executer setup or processing happens.
		int currentPosition = Integer.parseInt(currentPositionStr);
		
		executer.setSearchModel(searchModel);
		executer.setSource(source);
		executer.setType(type);
		executer.setSearchContext(searchContext);
		executer.setQueryPrefix(queryPrefix);
		executer.setTimestamp(timestamp);
		executer.setDoMarkQuery(doMarkQuery);
		executer.setSelectItem(isSelectItem);
		executer.setCurrentPosition(currentPosition);
		// getSession() creates an HTTP session if the caller has none, so every call here ends up
		// with one.
		executer.setSession(request.getSession());
		executer.setRequest(request);
		
		BERequest beRequest = createRequest(request, "AutoCompleteSearchResource", null);
		return proccessRequest(executer, beRequest);
	}
	
}
