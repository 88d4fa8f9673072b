package zalmerio.eye.search.query.parser;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.data.filters.query.inputs.InputQueryInfoRequest;
import zalmerio.eye.data.filters.query.inputs.InputQueryInfoResponse;
import zalmerio.eye.search.query.ComplexSearchQuery;
import zalmerio.eye.search.query.ComputationComplexQuery;
import zalmerio.eye.search.query.DataSearchQuery;
import zalmerio.eye.search.query.operation.FunctionSearchComputationOperation;
import zalmerio.eye.search.query.operation.SearchComputationOperation;
import zalmerio.eye.site.UserContext;

/**
 * Base of the complex query parsers. Splits a piped query into its blocks, turns each computation
 * block into an operation through the operation parsers, and groups the operations into
 * computation queries: a function operation starts a new group.
 */
public abstract class AbstractComplexQueryParser
{
	protected static final Logger log = Logger.getLogger(AbstractComplexQueryParser.class);

	public static final char BLOCK_SEPARATOR = '|';

	/**
	 * Operations: constant (lower case, as typed after the pipe) and class key.
	 */
	protected static final String[][] DEFAULT_OPERATIONS = {
		{ "as", "zalmerio.eye.search.query.operation.AsSearchComputationOperation" },
		{ "where", "zalmerio.eye.search.query.operation.WhereSearchComputationOperation" },
		{ "group by", "zalmerio.eye.search.query.operation.GroupBySearchComputationOperation" },
		{ "interval", "zalmerio.eye.search.query.operation.OverTimeSearchComputationOperation" },
		{ "sort by", "zalmerio.eye.search.query.operation.OrderBySearchComputationOperation" },
		{ "order by", "zalmerio.eye.search.query.operation.OrderBySearchComputationOperation" },
		{ "first", "zalmerio.eye.search.query.operation.FirstSearchComputationOperation" },
		{ "last", "zalmerio.eye.search.query.operation.LastSearchComputationOperation" },
		{ "percentile", "zalmerio.eye.search.query.operation.PercentileSearchComputationOperation" },
		{ "show", "zalmerio.eye.search.query.operation.ShowSearchComputationOperation" },
		{ "display", "zalmerio.eye.search.query.operation.ShowOnlySearchComputationOperation" },
		{ "format", "zalmerio.eye.search.query.operation.FormatSearchComputationOperation" },
		{ "zoom", "zalmerio.eye.search.query.operation.ZoomSearchComputationOperation" },
		{ "set", "zalmerio.eye.search.query.operation.SetSearchComputationOperation" },
		{ "linkto", "zalmerio.eye.search.query.operation.linkto.LinkToSearchComputationOperation" },
		{ "trend", "zalmerio.eye.search.query.operation.statistics.TrendSearchComputationOperation" },
		{ "restructure", "zalmerio.eye.search.query.operation.restructure.RestructureSearchComputationOperation" },
		{ "anomaly", "zalmerio.eye.search.query.operation.anomaly.AnomalyStatisticsSearchComputationOperation" },
		{ "forecast", "zalmerio.eye.search.query.operation.anomaly.ForecastStatisticsSearchComputationOperation" },
		{ "timeframes", "zalmerio.eye.search.query.operation.timeframes.TimeframesSearchComputationOperation" },
		{ "uniquemessages", "zalmerio.eye.search.query.operation.UniqueMessagesSearchComputationOperation" },
	};

	/**
	 * Functions, parsed through one multi parser so that "count, sum x" gives one multi-function.
	 */
	protected static final String[][] DEFAULT_FUNCTIONS = {
		{ "count", "zalmerio.eye.search.query.operation.predefined.CountFunctionSearchComputationOperation" },
		{ "countif", "zalmerio.eye.search.query.operation.predefined.CountIfFunctionSearchComputationOperation" },
		{ "sum", "zalmerio.eye.search.query.operation.predefined.SumFunctionSearchComputationOperation" },
		{ "sumif", "zalmerio.eye.search.query.operation.predefined.SumIfFunctionSearchComputationOperation" },
		{ "avg", "zalmerio.eye.search.query.operation.predefined.AvgFunctionSearchComputationOperation" },
		{ "avgif", "zalmerio.eye.search.query.operation.predefined.AvgIfFunctionSearchComputationOperation" },
		{ "min", "zalmerio.eye.search.query.operation.predefined.MinFunctionSearchComputationOperation" },
		{ "minif", "zalmerio.eye.search.query.operation.predefined.MinIfFunctionSearchComputationOperation" },
		{ "max", "zalmerio.eye.search.query.operation.predefined.MaxFunctionSearchComputationOperation" },
		{ "maxif", "zalmerio.eye.search.query.operation.predefined.MaxIfFunctionSearchComputationOperation" },
		{ "stdev", "zalmerio.eye.search.query.operation.predefined.StdevFunctionSearchComputationOperation" },
		{ "listuniquevalues", "zalmerio.eye.search.query.operation.predefined.ListUniqueValuesFunctionSearchComputationOperation" },
		{ "time", "zalmerio.eye.search.query.operation.predefined.TimeFunctionSearchComputationOperation" },
		{ "start time", "zalmerio.eye.search.query.operation.predefined.StartTimeFunctionSearchComputationOperation" },
		{ "end time", "zalmerio.eye.search.query.operation.predefined.EndTimeFunctionSearchComputationOperation" },
		{ "events", "zalmerio.eye.search.query.operation.predefined.EventsFunctionSearchComputationOperation" },
		{ "datavolume", "zalmerio.eye.search.query.operation.predefined.DataVolumeFunctionSearchComputationOperation" },
		{ "transaction", "zalmerio.eye.search.query.operation.predefined.TransactionFunctionSearchComputationOperation" },
		{ "trix", "zalmerio.eye.search.query.operation.predefined.TrixFunctionSearchComputationOperation" },
		{ "trixsummary", "zalmerio.eye.search.query.operation.predefined.TrixSummaryFunctionSearchComputationOperation" },
		{ "monitors", "zalmerio.eye.search.query.operation.predefined.MonitorsFunctionSearchComputationOperation" },
		{ "alerts", "zalmerio.eye.search.query.operation.predefined.AlertsFunctionSearchComputationOperation" },
		{ "triggers", "zalmerio.eye.search.query.operation.predefined.TriggersFunctionSearchComputationOperation" },
		{ "compare", "zalmerio.eye.search.query.operation.predefined.CompareFunctionSearchComputationOperation" },
		{ "percent", "zalmerio.eye.search.query.operation.predefined.PercentSearchComputationOperation" },
		{ "city", "zalmerio.eye.search.query.operation.predefined.geoip.CityFunctionSearchComputationOperation" },
		{ "country", "zalmerio.eye.search.query.operation.predefined.geoip.CountryFunctionSearchComputationOperation" },
		{ "countrycode", "zalmerio.eye.search.query.operation.predefined.geoip.CountryCodeFunctionSearchComputationOperation" },
		{ "region", "zalmerio.eye.search.query.operation.predefined.geoip.RegionFunctionSearchComputationOperation" },
		{ "latitude", "zalmerio.eye.search.query.operation.predefined.geoip.LatitudeFunctionSearchComputationOperation" },
		{ "longitude", "zalmerio.eye.search.query.operation.predefined.geoip.LongitudeFunctionSearchComputationOperation" },
		{ "list", "zalmerio.eye.search.query.operation.ListSearchComputationOperation" },
		{ "distribution", "zalmerio.eye.search.query.operation.DistSearchComputationOperation" },
		{ "audit", "zalmerio.eye.search.query.operation.AuditSearchComputationOperation" },
		{ "graph", "zalmerio.eye.search.query.operation.GraphSearchComputationOperation" },
		{ "transform", "zalmerio.eye.search.query.operation.TransformSearchComputationOperation" },
		{ "expression", "zalmerio.eye.search.query.operation.ExpressionFunctionSearchComputationOperation" },
		{ "datainfo", "zalmerio.eye.search.query.operation.system.DataInfoSearchComputationOperation" },
		{ "cluster", "zalmerio.eye.search.query.operation.cluster.ClusterSearchComputationOperation" },
		{ "analytics", "zalmerio.eye.search.query.operation.analytics.AnalyticsSearchComputationOperation" },
	};

	private static ComplexQueryOperationParser[] defaultOperationParsers = null;

	protected UserContext userContext = null;

	protected InputQueryInfoRequest inputsRequest = null;

	protected InputQueryInfoResponse inputsResponse = null;

	protected ComplexQueryOperationParser[] operationParsers = getDefaultOperationParsers();

	protected ParseOperationRequest parseOperationRequest = new ParseOperationRequest();

	/**
	 * Joins the error parts of the search and of the computations.
	 */
	protected String lineBreak = "\n";

	protected boolean addSourcesFolders = false;

	protected boolean ignoreMissingSources = false;

	protected boolean ignoreValidation = false;

	protected boolean inoreWriteError = false;

	/**
	 * Built once: the operations first, then the functions inside one multi parser, then the
	 * custom operations of "complexQuery.parser.customOperations" ("constant=classKey" entries,
	 * comma separated), which are created through the external function class loader.
	 */
	public static synchronized ComplexQueryOperationParser[] getDefaultOperationParsers()
	{
		if (defaultOperationParsers == null)
		{
			List<ComplexQueryOperationParser> parsers = new ArrayList<ComplexQueryOperationParser>();
			for (int i = 0; i < DEFAULT_OPERATIONS.length; i++)
			{
				parsers.add(new DefaultComplexQueryOperationParser(DEFAULT_OPERATIONS[i][0], DEFAULT_OPERATIONS[i][1]));
			}

			ComplexQueryOperationParser[] functions = new ComplexQueryOperationParser[DEFAULT_FUNCTIONS.length];
			for (int i = 0; i < DEFAULT_FUNCTIONS.length; i++)
			{
				functions[i] = new DefaultComplexQueryOperationParser(DEFAULT_FUNCTIONS[i][0], DEFAULT_FUNCTIONS[i][1]);
			}
			parsers.add(new MultiComplexQueryOperationParser(functions));

			String ops = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.parser.customOperations", "");
			if (ops != null && ops.length() > 0)
			{
				String[] entries = ops.split(",");
				for (int i = 0; i < entries.length; i++)
				{
					String entry = entries[i].trim();
					int index = entry.indexOf('=');
					if (index <= 0 || index == entry.length() - 1)
					{
						log.error("Invalid custom complex query operation " + entry);
						continue;
					}
					parsers.add(new ExternalComplexQueryOperationParser(entry.substring(0, index).trim().toLowerCase(), entry.substring(index + 1).trim()));
				}
			}

			defaultOperationParsers = parsers.toArray(new ComplexQueryOperationParser[parsers.size()]);
		}
		return defaultOperationParsers;
	}

	/**
	 * Parses a query holding computation blocks only; a syntax error is thrown.
	 */
	public List<ComputationComplexQuery> parseComputationsQueries(String query) throws Exception
	{
		if (query == null || query.length() == 0)
			return null;

		List<String> list = parseComplexQueryToBlocks(query);
		if (list.size() == 0)
			return null;

		return createComputationsQueries(list);
	}

	protected List<String> parseComplexQueryToBlocks(String query) throws ComplexQueryFilterParseException
	{
		return parseComplexQueryToBlocks(query, true);
	}

	/**
	 * Splits the query on the pipes that stand outside double quotes (a backslash escapes the next
	 * character inside quotes). Each separator found is passed to markComplexSep. When strict, an
	 * unclosed quote or an empty computation block is a syntax error; otherwise the text is kept as
	 * it is typed, so a half-written query still gives its blocks.
	 */
	protected List<String> parseComplexQueryToBlocks(String query, boolean strict) throws ComplexQueryFilterParseException
	{
		List<String> result = new ArrayList<String>();
		if (query == null)
			return result;

		boolean inQuotes = false;
		int start = 0;
		for (int i = 0; i < query.length(); i++)
		{
			char c = query.charAt(i);
			if (inQuotes)
			{
				if (c == '\\')
					i++;
				else if (c == '"')
					inQuotes = false;
			}
			else if (c == '"')
			{
				inQuotes = true;
			}
			else if (c == BLOCK_SEPARATOR)
			{
				result.add(query.substring(start, i));
				markComplexSep(query, i);
				start = i + 1;
			}
		}

		if (inQuotes && strict)
			throw new ComplexQueryFilterParseException("Missing closing quote", query);

		result.add(query.substring(start));

		if (strict)
		{
			for (int i = 1; i < result.size(); i++)
			{
				if (result.get(i).trim().length() == 0)
					throw new ComplexQueryFilterParseException("Missing operation after '" + BLOCK_SEPARATOR + "'", query);
			}
		}

		return result;
	}

	/**
	 * Called for each block separator found at index of query; nothing to mark here.
	 */
	protected void markComplexSep(String query, int index)
	{
	}

	/**
	 * Turns the blocks into operations and groups them: a function operation closes the current
	 * computation query and opens a new one.
	 */
	protected List<ComputationComplexQuery> createComputationsQueries(List<String> strings) throws Exception
	{
		List<ComputationComplexQuery> list = new ArrayList<ComputationComplexQuery>();
		ComputationComplexQuery computationQuery = null;

		for (int i = 0; i < strings.size(); i++)
		{
			SearchComputationOperation operation = createOperation(strings.get(i), i);
			if (operation == null)
				continue;

			if (computationQuery == null || operation instanceof FunctionSearchComputationOperation)
			{
				if (computationQuery != null)
					list.add(computationQuery);

				computationQuery = new ComputationComplexQuery();
			}
			computationQuery.addSearchComputationOperation(operation);
		}

		if (computationQuery != null)
			list.add(computationQuery);

		return list;
	}

	/**
	 * For callers outside the parser, such as configured computation terms: each string is one
	 * computation block.
	 */
	public List<ComputationComplexQuery> createComputationsQueriesExternal(List<String> strings) throws Exception
	{
		if (strings == null)
			return null;

		return createComputationsQueries(strings);
	}

	/**
	 * The computation part of a query ("count | group by x"), split into its blocks.
	 */
	public List<ComputationComplexQuery> createComputationsQueriesExternal(String query) throws Exception
	{
		if (query == null || query.trim().length() == 0)
			return null;

		return createComputationsQueries(parseComplexQueryToBlocks(query));
	}

	/**
	 * The first parser that recognises the block wins; an unknown block is a syntax error.
	 */
	protected SearchComputationOperation createOperation(String query, int position) throws Exception
	{
		if (query == null)
			return null;

		String term = query.trim();
		String lowerTerm = term.toLowerCase();

		SearchComputationOperation result = null;
		for (int i = 0; result == null && i < operationParsers.length; i++)
		{
			result = operationParsers[i].parseOperation(userContext, term, lowerTerm, null, parseOperationRequest);
		}

		if (result == null)
			throw new ComplexQueryFilterParseException("Unknown operation " + term, term);

		result.setPosition(position);
		return result;
	}

	/**
	 * Gives the complex query the errors of its parts when it has none of its own: the search
	 * error first, then the computation errors, joined by the line break.
	 */
	protected void updateComplexErrors(ComplexSearchQuery complexQuery)
	{
		if (complexQuery == null || complexQuery.getErrorTitle() != null)
			return;

		DataSearchQuery searchQuery = complexQuery.getSearchQuery();
		if (searchQuery != null && searchQuery.getErrorTitle() != null)
		{
			complexQuery.setErrorTitle(searchQuery.getErrorTitle());
			complexQuery.setErrorMessage(searchQuery.getErrorMessage());
			complexQuery.setErrorQuery(searchQuery.getErrorQuery());
			return;
		}

		List<ComputationComplexQuery> computations = complexQuery.getComputationQueries();
		if (computations == null)
			return;

		StringBuilder messages = null;
		StringBuilder queries = null;
		for (ComputationComplexQuery computation : computations)
		{
			if (computation.getErrorTitle() == null)
				continue;

			if (messages == null)
			{
				complexQuery.setErrorTitle(computation.getErrorTitle());
				messages = new StringBuilder();
				queries = new StringBuilder();
			}
			else
			{
				messages.append(lineBreak);
				queries.append(lineBreak);
			}
			messages.append(computation.getErrorMessage() == null ? "" : computation.getErrorMessage());
			queries.append(computation.getErrorQuery() == null ? computation.getComputationTerm() : computation.getErrorQuery());
		}

		if (messages != null)
		{
			complexQuery.setErrorMessage(messages.toString());
			complexQuery.setErrorQuery(queries.toString());
		}
	}

	/**
	 * Events when there is no function, over time when a computation has an interval, and a
	 * table otherwise. A query with errors keeps the unknown type.
	 */
	protected void updateComplexResultType(ComplexSearchQuery complexQuery)
	{
		if (complexQuery == null)
			return;

		if (complexQuery.getErrorTitle() != null)
		{
			complexQuery.setResultType(ComplexSearchQuery.UNKNOWN);
			return;
		}

		int resultType = ComplexSearchQuery.COMPLEX_RECORDS_RESULT_TYPE;
		List<ComputationComplexQuery> computations = complexQuery.getComputationQueries();
		if (computations != null)
		{
			for (ComputationComplexQuery computation : computations)
			{
				if (computation.getOperationByType("overTime") != null)
				{
					resultType = ComplexSearchQuery.COMPLEX_OVERTIME_RESULT_TYPE;
					break;
				}
				if (computation.getFunctionOperation() != null)
					resultType = ComplexSearchQuery.COMPLEX_TABLE_RESULT_TYPE;
			}
		}
		complexQuery.setResultType(resultType);
	}

	public UserContext getUserContext()
	{
		return userContext;
	}

	public void setUserContext(UserContext userContext)
	{
		this.userContext = userContext;
	}

	public InputQueryInfoRequest getInputsRequest()
	{
		return inputsRequest;
	}

	public void setInputsRequest(InputQueryInfoRequest inputsRequest)
	{
		this.inputsRequest = inputsRequest;
	}

	public InputQueryInfoResponse getInputsResponse()
	{
		return inputsResponse;
	}

	public void setInputsResponse(InputQueryInfoResponse inputsResponse)
	{
		this.inputsResponse = inputsResponse;
	}

	public ComplexQueryOperationParser[] getOperationParsers()
	{
		return operationParsers;
	}

	public void setOperationParsers(ComplexQueryOperationParser[] operationParsers)
	{
		this.operationParsers = operationParsers;
	}

	public ParseOperationRequest getParseOperationRequest()
	{
		return parseOperationRequest;
	}

	public void setParseOperationRequest(ParseOperationRequest parseOperationRequest)
	{
		this.parseOperationRequest = parseOperationRequest;
	}

	public String getLineBreak()
	{
		return lineBreak;
	}

	public void setLineBreak(String lineBreak)
	{
		this.lineBreak = lineBreak;
	}

	public boolean isAddSourcesFolders()
	{
		return addSourcesFolders;
	}

	public void setAddSourcesFolders(boolean addSourcesFolders)
	{
		this.addSourcesFolders = addSourcesFolders;
	}

	public boolean isIgnoreMissingSources()
	{
		return ignoreMissingSources;
	}

	public void setIgnoreMissingSources(boolean ignoreMissingSources)
	{
		this.ignoreMissingSources = ignoreMissingSources;
	}

	public boolean isIgnoreValidation()
	{
		return ignoreValidation;
	}

	public void setIgnoreValidation(boolean ignoreValidation)
	{
		this.ignoreValidation = ignoreValidation;
	}

	public boolean isInoreWriteError()
	{
		return inoreWriteError;
	}

	public void setInoreWriteError(boolean inoreWriteError)
	{
		this.inoreWriteError = inoreWriteError;
	}
}
