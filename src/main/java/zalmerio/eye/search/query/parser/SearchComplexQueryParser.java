/*
 * Turns a query string of the form "search | computation | ..." into a ComplexSearchQuery: the
 * text before the first pipe is parsed as a data search that resolves sources and saved searches,
 * and each later pipe block becomes a ComputationComplexQuery. parseComplexQuery is the entry
 * point; it substitutes environment variables, may prefix "* in ", then hands the query to
 * parseSearchQuery when there is no pipe or to parseAllQuery when there is one. Input placeholders
 * are resolved twice: inside QueryFilterParser for the search part, and through InputsQueryParser
 * for the computation part, after which the blocks are split again. Validation passes a column set
 * through the computations in order, each block's output columns becoming the next block's input.
 * Parse and source errors are stored as title, message and query on the result objects instead of
 * being thrown.
 */
package zalmerio.eye.search.query.parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;

import zalmerio.config.Configuration;
import zalmerio.eye.data.filters.query.AbstractQueryFilter;
import zalmerio.eye.data.filters.query.QueryFilterParseException;
import zalmerio.eye.data.filters.query.QueryFilterParser;
import zalmerio.eye.data.filters.query.QueryFilterSourcesRequest;
import zalmerio.eye.data.filters.query.QueryFilterSourcesResponse;
import zalmerio.eye.data.filters.query.SourceQueryFilter;
import zalmerio.eye.data.filters.query.inputs.InputQueryInfoRequest;
import zalmerio.eye.data.filters.query.inputs.InputQueryInfoResponse;
import zalmerio.eye.data.filters.query.inputs.InputQueryValue;
import zalmerio.eye.data.filters.query.inputs.InputsQueryParser;
import zalmerio.eye.search.LogColumnNamesCache;
import zalmerio.eye.search.query.ComplexSearchQuery;
import zalmerio.eye.search.query.ComputationComplexQuery;
import zalmerio.eye.search.query.DataSearchQuery;
import zalmerio.eye.search.savedsearch.core.SavedSearchCoreHelper;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.ModuleMembersUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.WebUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class SearchComplexQueryParser extends AbstractComplexQueryParser
{
	/**
	 * Read once when the class loads; when true, a query that starts with "search." in any letter
	 * case gets "* in " put in front of it before parsing.
	 */
	public static boolean ADD_STAR_IN_TO_SAVED_SEARCH_QUERIES = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.parser.savedSearch.addStarInAsPrefixIfNeeded", true);
	/**
	 * When false, hasSavedSearches always returns false, so a search with inputs never resolves
	 * its sources.
	 */
	private static boolean PARSE_SOURCES_TO_QUERIES_FOR_INPUTS = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.parser.savedSearch.parseSourceToQueriesForInputs", true);

	/**
	 * Returns null for an empty query; otherwise always returns an object, and any errors are
	 * recorded on it.
	 */
	public ComplexSearchQuery parseComplexQuery(String query) throws Exception
	{
		if(StringUtil.isEmpty(query))
			return null;
		query = ZalmerioUtil.replaceWithEnvVariables(query, true);
		// The length check keeps the bare text "search." from being prefixed; for example
		// "search.errors" becomes "* in search.errors".
		if (ADD_STAR_IN_TO_SAVED_SEARCH_QUERIES
				&&
				query.length() > "search.".length()
				&&
				query.substring(0, "search.".length()).equalsIgnoreCase("search.")
		)
		{
			query = "* in " + query;
		}
		ComplexSearchQuery complexQuery = new ComplexSearchQuery();
		complexQuery.setQueryString(query);
		complexQuery.setOrigString(query);
		complexQuery.setInputsResponse(getInputsResponse());
		// The presence of a pipe is the only thing that decides the path; a query with no pipe is
		// treated entirely as a search.
		int index = query.indexOf("|");
		if(index == -1)
		{
			parseSearchQuery(query, complexQuery);
			// A non-empty original search string means inputs were substituted, so the stored
			// query string is switched to the substituted search text.
			if(complexQuery.getSearchQuery() != null && complexQuery.getSearchQuery().getSearchOrigString() != null && complexQuery.getSearchQuery().getSearchOrigString().length() > 0)
            {
                complexQuery.setQueryString(complexQuery.getSearchQuery().getSearchString());
            }
		}
		else
		{
			parseAllQuery(query, complexQuery);
		}

		// Runs after both branches, including the branches that returned early with an error.
		updateComplexErrors(complexQuery);
		updateComplexResultType(complexQuery);

		return complexQuery;
	}

	public List<ComputationComplexQuery> parseComplexOnlyQuery(String query) throws Exception
	{
		return parseComplexOnlyQuery(query, false);
	}

	/**
	 * With includeSearch true the first block is taken as the search part and dropped; with false
	 * every block is parsed as a computation. Returns null on an empty query or a block syntax
	 * error, and an empty list when no blocks remain.
	 */
	public List<ComputationComplexQuery> parseComplexOnlyQuery(String query, boolean includeSearch) throws Exception
	{
		if(StringUtil.isEmpty(query))
			return null;

		List<ComputationComplexQuery> result = new ArrayList<>();

		List<String> list = null;

		try
		{
			list = parseComplexQueryToBlocks(query);
		}
		catch (ComplexQueryFilterParseException e)
		{
			log.error("parseComplexQueryToBlocks syntax error " + query, e);
			return null;
		}

		if(includeSearch && list.size() > 0)
			list = list.subList(1, list.size());

		if(list.size() > 0)
			result = createComputationsQueries(list);

		return result;
	}

	/**
	 * Always sets a DataSearchQuery on complexQuery, carrying either an error or the resolved
	 * sources. Only QueryFilterParseException is caught, so other failures propagate to the
	 * caller.
	 */
	protected void parseSearchQuery(String query, ComplexSearchQuery complexQuery) throws Exception
	{
		DataSearchQuery searchQuery = new DataSearchQuery();
		searchQuery.setSearchString(query);
		try
		{
			QueryFilterParser parser = new QueryFilterParser();
			parser.setUserContext(userContext);
			parser.setInputsRequest(getInputsRequest());
			parser.setInputsResponse(getInputsResponse());
			parser.setAddSourcesFolders(isAddSourcesFolders());
			final AbstractQueryFilter queryFilter = parser.parseQuery(query);
			final boolean haveInputs = parser.isHaveInputs();
			// Inputs were found and substituted: the parser's updated text replaces the search
			// string and the typed text is kept as the original.
			if(haveInputs && parser.getUpdatedQuery() != null)
			{
				// Missing mandatory inputs stop the method before any source resolution takes
				// place.
				if(getInputsResponse() != null && getInputsResponse().hasMissingKeys())
				{
					searchQuery.setErrorTitle("[Syntax Error]");
					searchQuery.setErrorMessage("Missing inputs are mandatory");
					searchQuery.setErrorQuery(parser.getUpdatedQuery());
					complexQuery.setSearchQuery(searchQuery);
					return;
				}
				else
				{
					searchQuery.setSearchOrigString(searchQuery.getSearchString());
					searchQuery.setSearchString(parser.getUpdatedQuery());
				}
			}

			final boolean hasSavedSearches = hasSavedSearches(query, queryFilter, haveInputs);

			// Sources are resolved when the query has no inputs, or when it has inputs and refers
			// to a saved search; a query with inputs but no saved-search source leaves
			// sourcesToQueries unset.
			if(queryFilter != null && (hasSavedSearches || !haveInputs))
			{
				QueryFilterSourcesResponse res = queryFilter.getSourcesQueries(new QueryFilterSourcesRequest());
				if(res != null)
				{
					// Ignored sources take priority over empty sources, so at most one source
					// error is recorded, and isIgnoreMissingSources suppresses both. With ignored
					// sources a and b the error query reads "a, b either not exist or access
					// denied".
					if(res.getIgnoreSources() != null && res.getIgnoreSources().size() > 0 && !isIgnoreMissingSources())
					{
						String errorTitle = "[Sources Error]";
						String errorMessage = "Sources";
						String errorQuery = "";
						List ignoreSourcesList = new ArrayList<>();
						ignoreSourcesList.addAll(res.getIgnoreSources());
						for (int i = 0; i < ignoreSourcesList.size(); i++)
						{
							if(i > 0)
								errorQuery += ", ";
							errorQuery += ignoreSourcesList.get(i);
						}
						errorQuery += " either not exist or access denied";

						searchQuery.setErrorTitle(errorTitle);
						searchQuery.setErrorMessage(errorMessage);
						searchQuery.setErrorQuery(errorQuery);
					}
					else if(res.getEmptySources() != null && res.getEmptySources().size() > 0 && !isIgnoreMissingSources())
					{
						String errorTitle = "[Sources Error]";
						String errorMessage = "Sources";
						String errorQuery = "";
						List<String> emptySourcesList = new ArrayList<>(res.getEmptySources());
						for (int i = 0; i < emptySourcesList.size(); i++)
						{
							if(i > 0)
								errorQuery += ", ";
							errorQuery += emptySourcesList.get(i);
						}
						errorQuery += " either not exist or access denied";

						searchQuery.setErrorTitle(errorTitle);
						searchQuery.setErrorMessage(errorMessage);
						searchQuery.setErrorQuery(errorQuery);
					}

					// The resolved data is copied even when a source error was recorded above.
					searchQuery.setAllQuery(res.getAllQuery());
					searchQuery.setSourcesToQueries(res.getSourcesToQueries());
					searchQuery.setIgnoreSources(res.getIgnoreSources());
					searchQuery.setSavedSearches(res.getSavedSearches());
					searchQuery.setEmptySources(res.getEmptySources());
					searchQuery.setUsingSources(res.isUsingSources());
				}
			}
		}
		catch (QueryFilterParseException qfpe)
		{
			// The error query comes from the exception, so it can point at the failing part of the
			// query.
			searchQuery.setErrorTitle("[Syntax Error]");
			searchQuery.setErrorMessage(qfpe.getMessage());
			searchQuery.setErrorQuery(qfpe.getErrorQuery());
		}

		complexQuery.setSearchQuery(searchQuery);
	}

	/**
	 * True only when the flag is set, inputs are present, the text contains "search."
	 * (case-sensitive) and the filter is a SourceQueryFilter with at least one source name
	 * starting with "search.".
	 */
	private boolean hasSavedSearches(String query, AbstractQueryFilter queryFilter, boolean haveInputs)
	{
		return PARSE_SOURCES_TO_QUERIES_FOR_INPUTS
				&&
				haveInputs
				&&
				query.contains("search.")
				&&
				queryFilter instanceof SourceQueryFilter sourceQueryFilter
				&&
				(
						ArrayUtils.isNotEmpty(sourceQueryFilter.getSourceNames())
						&&
						Arrays.stream(sourceQueryFilter.getSourceNames())
								.anyMatch(
										sourceName -> sourceName != null && sourceName.startsWith("search.")
								)
				);
	}

	/**
	 * Only entries whose extra data has a "sourcesQuery" key are changed; each value loses
	 * everything up to and including its first dot, so "search.myErrors" becomes "myErrors".
	 * Changes are made on the object returned by clone(). Returns the same map when nothing
	 * changed, otherwise a new map.
	 */
	protected Map<String, InputQueryValue> updateComplexInputValues(Map<String, InputQueryValue> values)
	{
		if(values == null || values.isEmpty())
			return values;

		Map<String, InputQueryValue> updatedMap = new HashMap<String, InputQueryValue>();
		Set<String> set = values.keySet();
		for (String key : set)
		{
			InputQueryValue value = values.get(key);
			HashMap<String, Object> extraData = value.getExtraData();
			if(extraData == null || !extraData.containsKey("sourcesQuery"))
				continue;
			try
			{
				value = (InputQueryValue) value.clone();
				if(value == null)
					continue;
				Object obj = value.getValue();
				if(obj instanceof String)
				{
					String str = obj.toString();
					if(str != null)
					{
						int index = str.indexOf(".");
						// No dot, a leading dot, or a trailing dot leaves that value unchanged and
						// out of the updated map.
						if(index <= 0)
							continue;
						str = str.substring(index + 1);
						if(str.length() <= 0)
							continue;

						value.setValue(str);
						updatedMap.put(key, value);
					}
				}
				else if(obj instanceof String[])
				{
					// Each element is handled separately, and elements without a usable dot are
					// kept as they are. The key is added to the updated map even if no element
					// changed.
					String[] list = (String[]) obj;
					String[] result = new String[list.length];
					for (int i = 0; i < list.length; i++)
					{
						String str = list[i];
						result[i] = str;
						int index = str.indexOf(".");
						if(index <= 0)
							continue;
						str = str.substring(index + 1);
						if(str.length() <= 0)
							continue;
						result[i] = str;
					}
					value.setValue(result);
					updatedMap.put(key, value);
				}
			}
			catch (Exception e)
			{
				// A failure skips only this key; the other keys are still processed.
				log.error("Failed to update input value " + value.getKey() + " , " + value.getValue());
			}
		}
		if(!updatedMap.isEmpty())
		{
			// The updated entries are laid over a copy of the original map, so keys that were not
			// processed keep their values.
			Map<String, InputQueryValue> result = new HashMap<String, InputQueryValue>(values);
			result.putAll(updatedMap);
			return result;
		}
		return values;
	}

	/**
	 * Splits the query into blocks, substitutes inputs in the computation part, parses the first
	 * block as the search, then builds the computations from the remaining blocks and validates
	 * them.
	 */
	public void parseAllQuery(String query, ComplexSearchQuery complexQuery) throws Exception
	{
		List<String> stringBlocks = null;
		boolean hasInputs = false;
		try
		{
			stringBlocks = parseComplexQueryToBlocks(query);
			// The first check only decides whether inputs might be present; the inputs parser
			// confirms it.
			if(stringBlocks.size() > 0 && InputsQueryParser.isQueryMightHaveInputs(query))
			{
				final String searchQuery = stringBlocks.get(0);
				// The computation text starts after the first pipe at or beyond the length of the
				// search block.
				int index = query.indexOf("|", searchQuery.length());
				if(index > 0)
				{
					String complexNewQuery = query.substring(index + 1);
					if(StringUtil.isTrimmedNotEmpty(complexNewQuery))
					{
						InputsQueryParser inputsParser = new InputsQueryParser();
						inputsParser.setUserContext(getUserContext());
						InputQueryInfoRequest req = new InputQueryInfoRequest(complexNewQuery);
						// The saved-search prefixes are stripped from the values before they are
						// matched against the computation text.
						if(inputsRequest != null)
							req.setInputsValues(updateComplexInputValues(inputsRequest.getInputsValues()));
						InputQueryInfoResponse res = inputsParser.parseQuery(req);
						if(inputsResponse != null && res != null)
							inputsResponse.updateKeysFromResponse(res);
						// The query is rebuilt and split again only when the inputs parser changed
						// the text; otherwise hasInputs stays false.
						if(res != null && res.getUpdatedQuery() != null && !res.getUpdatedQuery().equals(complexNewQuery))
						{
							complexQuery.setOrigString(query);
							query = query.substring(0,index + 1) + res.getUpdatedQuery();
							complexQuery.setQueryString(query);
							stringBlocks = parseComplexQueryToBlocks(query);
							hasInputs = res.haveInputs();
						}
					}
				}
			}
		}
		catch (ComplexQueryFilterParseException e)
		{
			log.error("parseComplexQueryToBlocks syntax error " + query, e);
			complexQuery.setErrorTitle("[Syntax Error]");
			if(e.getMessage() != null)
				complexQuery.setErrorMessage(e.getMessage());
			else
				complexQuery.setErrorMessage("");
			// The error query is HTML-encoded here but not in the computation error branch below.
			complexQuery.setErrorQuery(WebUtil.doHTMLEncoding(query));
			return;
		}

		if(stringBlocks.size() > 0)
		{
			final String searchQuery = stringBlocks.get(0);
			parseSearchQuery(searchQuery, complexQuery);
			if(complexQuery.getSearchQuery() != null && StringUtil.isNotEmpty(complexQuery.getSearchQuery().getSearchOrigString()))
			{
				String searchUpdatedQuery = complexQuery.getSearchQuery().getSearchString();
				// Puts the substituted search text in front of the unchanged rest of the query,
				// starting where the original search block ended.
				String updatedQuery = searchUpdatedQuery + query.substring(searchQuery.length());
				query = updatedQuery;
				complexQuery.setQueryString(query);
			}

			// Computations are parsed only when the search part has no error; otherwise the search
			// error is left to updateComplexErrors.
			if(complexQuery.getSearchQuery() != null && complexQuery.getSearchQuery().getErrorTitle() == null)
			{
				stringBlocks = stringBlocks.subList(1, stringBlocks.size());
				try
				{
					DataSearchQueryParsingInfo parsingInfo = complexQuery.getSearchQuery().getParsingInfo();
					// The search's parsing info is stored in the shared parseOperationRequest
					// before createComputationsQueries reads it.
					parseOperationRequest.setParsingInfo(parsingInfo);
					List<ComputationComplexQuery> computationsList = createComputationsQueries(stringBlocks);
					if(!isIgnoreValidation())
						validateComputationsQueries(complexQuery, computationsList);
					complexQuery.setComputationQueries(computationsList);
				}
				catch (ComplexQueryFilterParseException e)
				{
					if (query != complexQuery.getOrigString())
					{
						// If inputs were used and the response has no missing keys, missing keys
						// are updated with optional values and the method returns without
						// recording an error.
						if (hasInputs && getInputsResponse() != null)
						{
							if (complexQuery.getInputsResponse() != null && !complexQuery.getInputsResponse().hasMissingKeys())
							{
								complexQuery.getInputsResponse().updateMissingKeysWithOptional();

								return;
							}
						}
						else if (!isInoreWriteError())
						{
							log.error("complex syntax error for query " + query + " and original query " + complexQuery.getOrigString(), e);
						}
					}
					else if (!isInoreWriteError())
					{
						log.error("complex syntax error for query " + query, e);
					}
					complexQuery.setErrorTitle("[Syntax Error]");
					if (e.getMessage() != null)
					{
						complexQuery.setErrorMessage(e.getMessage());
					}
					else
					{
						complexQuery.setErrorMessage("");
					}
					// Falls back to the whole query when the exception gives no error query of its
					// own.
					complexQuery.setErrorQuery(StringUtil.isEmpty(e.getErrorQuery()) ? query : e.getErrorQuery());
				}
			}
		}
	}

	/**
	 * Returns the source columns for the given filters plus the five searchSummary columns.
	 */
	public static Set<String> getSourcesColumn(Set<String> filters, UserContext userContext)
	{
		Set<String> set = ModuleMembersUtil.getSourcesColumns(userContext, filters, true);
		updateComplexSourcesColumn(set);

		return set;
	}

	public static void updateComplexSourcesColumn(Set<String> set)
	{
		if(set != null)
		{
			// All names are lower-cased, for example "searchsummary.log id".
			String prefix = "searchSummary".toLowerCase() + ".";
			set.add(prefix + "Total".toLowerCase());
			set.add(prefix + "Host".toLowerCase());
			set.add(prefix + "Apps".toLowerCase());
			set.add(prefix + "Log".toLowerCase());
			set.add(prefix + "Log ID".toLowerCase());
		}
	}

	protected Set<String> getSourcesColumn(Set<String> filters)
	{
		return getSourcesColumn(filters, getUserContext());
	}

	/**
	 * Works out the starting column set (from the cache, the saved searches, or the source
	 * columns) and then checks each computation in order. The first invalid computation throws
	 * ComplexQueryFilterParseException.
	 */
	protected void validateComputationsQueries(ComplexSearchQuery complexQuery, List<ComputationComplexQuery> computationsList) throws Exception
	{
		HashSet<String> filters = null;
		Set<String> sourcesColumns = null;
		String key = null;
		LogColumnNamesCache columnsCache = LogColumnNamesCache.getIntsance();
		DataSearchQuery searchQuery = complexQuery.getSearchQuery();
		if(searchQuery != null)
		{
			if(columnsCache.isQueriesToColumnsEnabled())
			{
				key = searchQuery.getSearchString();
				if (getUserContext() != null)
				{
					String name = getUserContext().getUserName();
					if (StringUtil.isNotEmpty(name))
					{
						// The cache key is the search string, followed by "#;#" and the user name
						// when one is known, for example "x in y#;#<user>".
						key += "#;#" + name;
					}
				}
				sourcesColumns = columnsCache.getColumnsForQuery(key);
			}

			// filters stays null on a cache hit, for saved searches, or when there are no source
			// mappings; getSourcesColumn then receives null.
			if (sourcesColumns == null && !searchQuery.hasSavedSearches())
			{
				HashMap<String, String> sourcesToQueries = searchQuery.getSourcesToQueries();
				if (sourcesToQueries != null && !sourcesToQueries.isEmpty())
				{
					filters = new HashSet<>(sourcesToQueries.keySet());
				}
			}
		}

		// An empty cached set counts as a miss, so it is computed again and overwrites the cache
		// entry.
		if (CollectionUtils.isEmpty(sourcesColumns))
		{
			if(searchQuery != null && CollectionUtils.isNotEmpty(searchQuery.getSavedSearches()))
			{
				sourcesColumns = getSavedSearchColumns(searchQuery.getSavedSearches());
			}
			else
			{
				sourcesColumns = getSourcesColumn(filters);
			}

			// key is non-null only when query-to-columns caching is enabled.
			if (key != null)
			{
				columnsCache.putColumnsForQuery(key, sourcesColumns);
			}
		}

		Set<String> inputSet = sourcesColumns;
		boolean findOperation = false;
		for (int i = 0; i < computationsList.size(); i++)
		{
			ComputationComplexQuery computationComplexQuery = computationsList.get(i);
			// A computation without a function cannot group, bucket over time or detect anomalies.
			if(computationComplexQuery.getFunctionOperation() == null)
			{
				if(
						(
								computationComplexQuery.getOperationByType("groupBy") != null
								||
								computationComplexQuery.getOperationByType("overTime") != null
						)
				)
				{
					throw new ComplexQueryFilterParseException("Group by and Interval operations cannot be used without a function execution", computationComplexQuery.getComputationTerm());
				}
				else if(
						(
								computationComplexQuery.getOperationByType("anomaly") != null
						)
				)
				{
					throw new ComplexQueryFilterParseException("Anomaly operations cannot be used without a function execution", computationComplexQuery.getComputationTerm());
				}
			}
			else
			{
				// A computation that works on function input is rejected unless some earlier
				// computation had a function; any computation with a function sets findOperation.
				if(!findOperation && computationComplexQuery.isWorkingOnInputFunction())
				{
					throw new ComplexQueryFilterParseException("One of the operations cannot be used without a function execution", computationComplexQuery.getComputationTerm());
				}
				findOperation = true;
			}
			// The output columns of this block become the input columns of the next block.
			Set<String> outputSet = new HashSet<String>();
			computationComplexQuery.validateQuery(inputSet, outputSet);
			inputSet = outputSet;
		}
	}

	/**
	 * Delegates to SavedSearchCoreHelper using the current user context.
	 */
	private Set<String> getSavedSearchColumns(Set<String> savedSearchIds)
	{
		return SavedSearchCoreHelper.getSavedSearchColumns(savedSearchIds, getUserContext());
	}
}
