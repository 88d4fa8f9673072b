package zalmerio.eye.reports.agg.admin;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.JobStatusHandler;
import zalmerio.eye.data.aggregate.AggregationManager;
import zalmerio.eye.data.aggregate.AggregationResultData;
import zalmerio.eye.data.aggregate.ExpressionAggregationResult;
import zalmerio.eye.data.aggregate.TimeFrameAggregatorResult;
import zalmerio.eye.data.aggregate.TimeFramesAggregatorResults;
import zalmerio.eye.data.aggregate.admin.AggregationConf;
import zalmerio.eye.data.aggregate.admin.DataExpressionAggConf;
import zalmerio.eye.data.aggregate.admin.ExpressionAggConf;
import zalmerio.eye.data.aggregate.admin.LogAggregationConf;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.reports.agg.result.AggCaseResult;
import zalmerio.eye.reports.agg.result.AggFunctionResult;
import zalmerio.eye.reports.agg.result.AggTimeFunctionResult;
import zalmerio.eye.reports.agg.result.FunctionResult;
import zalmerio.eye.reports.agg.result.LogFunctionExpressionInfo;
import zalmerio.eye.util.XMLUtil;

/**
 * This class extends logs aggregation result case task.
 */
public class LogFunctionAggCaseTask extends AggCaseTask
{

	/** Default double point format. */
	protected static final DecimalFormat decFormat = new DecimalFormat("##.#####");

	/** Pattern to match function analysis */
	protected static final Pattern funcAggPat = Pattern.compile("f(\\d+)_agg");

	/** Functions parameters configuration. */
	protected HashMap functionsInfo = new HashMap();

	/** {@inheritDoc} */
	public AggCaseDefinition getCaseDefinition()
	{
		return getAggSubReport().getFunctionById(getCaseId());
	}

	/** {@inheritDoc} */
	protected AggCaseResult createDefaultAggCaseResult()
	{
		AggCaseResult aggCaseResult = new AggFunctionResult();
		if (displayRule != null)
		{
			aggCaseResult.setResultsToDisplay(displayRule.getResultsToDisplay());
		}
		return aggCaseResult;
	}

	/** {@inheritDoc} */
	public void run(JobStatus jobStatus)
	{
		// A result that is already present means the case has run before, so it is only registered
		// again and no aggregation runs.
		AggFunctionResult functionResult = (AggFunctionResult) result;

		if (result != null)
		{
			getAggSubReportRuntime().addReportTypeResult(functionResult);
			return;
		}

		LogAggregationConf conf = (LogAggregationConf) getConf();

		String logId = conf.getLogId();
		AggReport aggReport = (AggReport) getAggSubReport().getReport();

		if (logId == null)
		{
			log.error("No log id for merge log agg case task");
			return;
		}
		conf.setLogId(logId);

		LogBrowsingManager lbm = null;
		try
		{
			lbm = LogAggCaseHelper.getLogBrowsingManager(logId, this);
		}
		catch (Exception e)
		{
		}

		if (lbm == null)
		{
			log.info("No log was found for id " + logId);
			return;
		}

		// A date column index of -1 means the log has no dates; per-minute, hour and day
		// breakdowns are then turned off and only the total is kept.
		boolean noDate = lbm.getRecordMask().getDateColumnIndex() == -1;

		updateAggCaseResult();
		functionResult = (AggFunctionResult) result;

		getAggSubReportRuntime().addReportTypeResult(functionResult);
		updateAggregationConf(conf, aggReport);

		if (noDate)
		{
			conf.setMinDis(false);
			conf.setHourDis(false);
			conf.setDayDis(false);
			conf.setTotal(true);
		}
		if (aggReport.getTimeRule() != null)
		{
			// The time rule is cloned so that this run's configuration does not share a filter
			// object with the report.
			conf.setTimeRule((FilterCollection) aggReport.getTimeRule().clone());
		}

		DataExpressionAggConf[] confs = conf.getExpressionConf().getExpressionsConf();
		// Expressions that refer to fN_agg results need staged runs; all others run in a single
		// aggregation.
		if (!isMultiRun(confs))
		{
			JobStatusHandler currHandler = jobStatus == null ? null : jobStatus.getStatuseHandler();
			try
			{
				// run aggregation
				synchronized (this)
				{
					this.mgr = new AggregationManager(conf);
				}
				mgr.init();

				JobStatusHandler handler = createJobStatusHandler("Processing case " + result.getName(), mgr.getTag().getStatus());
				if (jobStatus != null)
				{
					jobStatus.setStatusHandler(handler);
				}
				try
				{
					mgr.aggregate(false, false);
				}
				catch (Exception e)
				{
					log.error("Failed to aggregate " + this.getCaseId(), e);
					return;
				}
				if (isCanceled)
				{
					return;
				}
				// Results are read only after a successful, uncancelled aggregation.
				updateResult(confs, functionResult, mgr, conf);
				if (!isCanceled)
				{
					updateStatus(functionResult);
				}
			}
			finally
			{
				// The log browsing manager is disposed and the caller's status handler restored on
				// every exit path, including early returns.
				if (lbm != null)
				{
					lbm.dispose();
				}
				if (jobStatus != null)
				{
					jobStatus.setStatusHandler(currHandler);
				}
			}
			synchronized (this)
			{
				this.mgr = null;
			}
		}
		else
		{
			try
			{
				runMultiFunctions(jobStatus, confs, conf, functionResult);
				if (!isCanceled)
				{
					updateStatus(functionResult);
				}
			}
			finally
			{
				if (lbm != null)
				{
					lbm.dispose();
				}
			}
		}
	}

	/**
	 * Updates result info with aggregation results.
	 * @param confs the data expression configuration
	 * @param functionResult the current function result
	 * @param mgr the aggregation manager
	 * @param conf the aggregation configuration
	 */
	public void updateResult(DataExpressionAggConf[] confs, AggFunctionResult functionResult, AggregationManager mgr, AggregationConf conf)
	{
		updateResult(confs, functionResult, mgr, conf, null);
	}

	/**
	 * Updates result info with aggregation results.
	 * @param confs the data expression configuration
	 * @param functionResult the current function result
	 * @param mgr the aggregation manager
	 * @param conf the aggregation configuration
	 * @param externalVariables the collection of variables from previous multi-run
	 */
	public void updateResult(DataExpressionAggConf[] confs, AggFunctionResult functionResult, AggregationManager mgr, AggregationConf conf,
			HashMap externalVariables)
	{
		TimeFramesAggregatorResults timeFramesResults = mgr.getTaresult();

		for (int i = 0; i < confs.length; i++)
		{
			// Only the "all" frame feeds the global result; the minute, hour and day frames are
			// added only when those breakdowns are enabled.
			TimeFrameAggregatorResult results[] = timeFramesResults.getTimeFrameResults("all");
			String key = confs[i].getResultKey();
			String infoKey = key;
			// Keys shaped like "case<id>_<function>" are reduced to the part after the first
			// underscore when looking up function info; for example "case2_f1" gives "f1". A key
			// with no underscore is kept whole.
			if (key.startsWith("case"))
			{
				int index = key.indexOf("_");
				if (index > 0)
				{
					infoKey = key.substring(index + 1);
				}
			}
			LogFunctionExpressionInfo info = getFunctionInfo(infoKey);
			if (info != null)
			{
				functionResult.addFunctionInfo(info);
			}

			if (results != null && results.length > 0)
			{
				LogFunctionAggCaseTask.addGlobalTimeFrameResults(functionResult, conf, results, key, infoKey, mgr, externalVariables);
			}
			if (conf.isMinDis())
			{
				results = timeFramesResults.getTimeFrameResults("minute");
				LogFunctionAggCaseTask.addTimeFrameResults(functionResult, conf, "minute", results, key, infoKey, mgr);
			}
			if (conf.isHourDis())
			{
				results = timeFramesResults.getTimeFrameResults("hour");
				LogFunctionAggCaseTask.addTimeFrameResults(functionResult, conf, "hour", results, key, infoKey, mgr);
			}
			if (conf.isDayDis())
			{
				results = timeFramesResults.getTimeFrameResults("day");
				LogFunctionAggCaseTask.addTimeFrameResults(functionResult, conf, "day", results, key, infoKey, mgr);
			}
		}
	}

	/**
	 * Adds the time frame results to global result of function task.
	 * @param result the resulting function result
	 * @param conf the configuration
	 * @param results the time results
	 * @param functionKey the function expression
	 * @param realKey the real function expression
	 * @param mgr the aggregation manager
	 */
	public static void addGlobalTimeFrameResults(AggFunctionResult result, AggregationConf conf, TimeFrameAggregatorResult[] results,
			String functionKey, String realKey, AggregationManager mgr)
	{
		addGlobalTimeFrameResults(result, conf, results, functionKey, realKey, mgr, null);
	}

	/**
	 * Adds the time frame results to global result of function task.
	 * @param result the resulting function result
	 * @param conf the configuration
	 * @param results the time results
	 * @param functionKey the function expression
	 * @param realKey the real function expression
	 * @param mgr the aggregation manager
	 * @param externalVariables the map of external variables to fill if any.
	 */
	public static void addGlobalTimeFrameResults(AggFunctionResult result, AggregationConf conf, TimeFrameAggregatorResult[] results,
			String functionKey, String realKey, AggregationManager mgr, HashMap externalVariables)
	{
		// The caller guarantees that results is non-empty; only the first "all" frame is used for
		// the time range and value.
		result.setStartTime(results[0].getStartTime());
		result.setEndTime(results[0].getEndTime());

		ExpressionAggregationResult cresult = mgr.getExpressionResult(results[0]);
		AggregationResultData data = cresult.getResultData(functionKey);
		Object obj = data.getResultParameter("EXPRESSION_RESULT");
		if (obj != null)
		{
			if (externalVariables != null)
			{
				// The raw value is stored under its function key so that later stages of a
				// multi-run can reference it.
				externalVariables.put(functionKey, obj);
			}
			String str = obj.toString();
			if (obj instanceof Double || obj instanceof BigDecimal)
			{
				double d = Double.valueOf(str).doubleValue();
				// A value equal to Double.MAX_VALUE or Double.MIN_VALUE makes the method return
				// without adding any result.
				if (d == Double.MAX_VALUE || d == Double.MIN_VALUE)
				{
					return;
				}
				// Numbers are formatted with at most five decimals; for example 3.14159265 becomes
				// "3.14159".
				str = decFormat.format(obj);
			}
			result.addFunctionResult(realKey, str);
		}
	}

	/**
	 * Adds the time frame results to case task results.
	 * @param result the resulting function result
	 * @param conf the configuration
	 * @param key the function expression
	 * @param results the time results
	 * @param functionKey the function expression
	 * @param realKey the real function expression
	 * @param mgr the aggregation manager
	 */
	public static void addTimeFrameResults(AggFunctionResult result, AggregationConf conf, String key, TimeFrameAggregatorResult[] results,
			String functionKey, String realKey, AggregationManager mgr)
	{
		AggTimeFunctionResult timeResult;
		if (results != null && results.length > 0)
		{
			for (int i = 0; i < results.length; i++)
			{
				timeResult = new AggTimeFunctionResult(result.getId());
				timeResult.setStartTime(results[i].getStartTime());
				timeResult.setEndTime(results[i].getEndTime());
				ExpressionAggregationResult cresult = mgr.getExpressionResult(results[i]);
				AggregationResultData data = cresult.getResultData(functionKey);
				Object obj = data.getResultParameter("EXPRESSION_RESULT");
				if (obj != null)
				{
					String str = obj.toString();
					if (obj instanceof Double || obj instanceof BigDecimal)
					{
						double d = Double.valueOf(str).doubleValue();
						if (d == Double.MAX_VALUE || d == Double.MIN_VALUE)
						{
							// A frame whose value is MAX_VALUE or MIN_VALUE is skipped entirely,
							// so no time result is added for it.
							continue;
						}
						str = decFormat.format(obj);
					}

					timeResult.addFunctionResult(realKey, str);
				}
				// A frame is still added when its value is null, but it then holds no function
				// result.
				result.addFrameCaseResult(key, timeResult);
			}
			result.setDefaultFrameKey(key);
		}
	}

	/**
	 * Gets the functions info.
	 * @return the functionsInfo
	 */
	public HashMap getFunctionsInfo()
	{
		return functionsInfo;
	}

	/**
	 * Sets the functions info.
	 * @param functionsInfo the functionsInfo to set
	 */
	public void setFunctionsInfo(HashMap functionsInfo)
	{
		this.functionsInfo = functionsInfo;
	}

	/**
	 * Adds the function exp. info to function map.
	 * @param info the function exp. info
	 */
	public void addFunctionInfo(LogFunctionExpressionInfo info)
	{
		if (info != null && info.getFunctionKey() != null && info.getFunctionKey().length() > 0)
		{
			functionsInfo.put(info.getFunctionKey(), info);
		}
	}

	/**
	 * Removes the function exp. info.
	 * @param key the key of function exp. info
	 */
	public void removeFunctionInfo(String key)
	{
		functionsInfo.remove(key);
	}

	/**
	 * Gets the function exp. info by function key or null.
	 * @param key the key of function info
	 */
	public LogFunctionExpressionInfo getFunctionInfo(String key)
	{
		return (LogFunctionExpressionInfo) functionsInfo.get(key);
	}

	/** {@inheritDoc} */
	public Element getConfiguration(Document doc)
	{
		Element elem = super.getConfiguration(doc);
		Iterator iter = functionsInfo.keySet().iterator();
		while (iter.hasNext())
		{
			String key = (String) iter.next();
			LogFunctionExpressionInfo info = (LogFunctionExpressionInfo) functionsInfo.get(key);
			if (info != null)
			{
				Element e = info.getConfiguration(doc);
				if (e != null)
				{
					elem.appendChild(e);
				}
			}
		}
		return elem;
	}

	/** {@inheritDoc} */
	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
		// The map is cleared before loading so that the XML replaces the current entries instead
		// of merging with them.
		functionsInfo.clear();
		List list = XMLUtil.getChildsElementsByTagName(elem, "FunctionExpInfo");
		if (list != null)
		{
			for (int i = 0; i < list.size(); i++)
			{
				Element e = (Element) list.get(i);
				LogFunctionExpressionInfo info = new LogFunctionExpressionInfo();
				info.setConfiguration(e);
				addFunctionInfo(info);
			}
		}
	}

	/** {@inheritDoc} */
	public boolean isUseInMerge()
	{
		// With no configuration set, the task counts as mergeable.
		if (conf != null)
		{
			LogAggregationConf logconf = (LogAggregationConf) getConf();
			DataExpressionAggConf[] confs = logconf.getExpressionConf().getExpressionsConf();
			return !isMultiRun(confs);
		}
		return true;
	}

	/** {@inheritDoc} */
	public String getMergeKey()
	{
		if (isUseInMerge())
		{
			LogAggregationConf conf = (LogAggregationConf) getConf();
			String result = conf == null ? null : conf.getLogId();

			// The merge key is the log id followed by "_<filter>" for each data filter; for
			// example log "L1" with filters a and b gives "L1_a_b". Tasks with equal keys can be
			// merged.
			if (conf != null && conf.getDataFilters() != null)
			{
				String filters[] = conf.getDataFilters();
				StringBuffer filtersKey = new StringBuffer();
				for (int i = 0; i < filters.length; i++)
				{
					filtersKey.append("_" + filters[i]);
				}
				if (filtersKey.length() > 0)
				{
					result += filtersKey;
				}
			}

			return result;
		}
		else
		{
			return null;
		}
	}

	/** {@inheritDoc} */
	public AggCaseTask mergeTasks(AggCaseTask task)
	{
		MergeLogAggCaseTask result = new MergeLogAggCaseTask(this);
		result.appendAggCaseTask(task);
		return result;
	}

	/**
	 * Checks if this is multiple expressions run, which means that some expressions depend on
	 * other expressions results (referenced as fN_agg). This requires running the aggregation
	 * several times along the dependency chain of expressions.
	 * @param confs the data expression configuration
	 * @return true if this is multi-run of data functions.
	 */
	protected boolean isMultiRun(DataExpressionAggConf[] confs)
	{
		if (confs == null)
		{
			return false;
		}
		for (int i = 0; i < confs.length; i++)
		{
			String exp = confs[i].getExpression();
			if (exp != null && exp.length() > 0)
			{
				Matcher matcher = funcAggPat.matcher(exp);
				// One fN_agg reference in any expression is enough to require a multi-run.
				if (matcher.find())
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Runs several independent data functions executions (aggregations) for particular sub-set of
	 * card groups that do not interact with each other and not dependent on other card groups.
	 * @param jobStatus the parent job status
	 * @param confs the data expression configuration
	 * @param conf the current log aggregation instance
	 * @param functionResult the function result
	 */
	public void runMultiFunctions(JobStatus jobStatus, DataExpressionAggConf[] confs, LogAggregationConf conf, AggFunctionResult functionResult)
	{
		ArrayList list = new ArrayList();
		HashSet set = new HashSet();
		boolean allIndexFound;

		ArrayList currList = null;
		// Each pass collects the expressions whose fN_agg references all point to functions
		// finished in earlier passes. Functions are numbered by their 1-based position in confs.
		while (set.size() < confs.length)
		{
			currList = new ArrayList();
			HashSet currSet = new HashSet();
			for (int i = 0; i < confs.length; i++)
			{
				Integer key = new Integer(i + 1);
				if (set.contains(key))
				{
					continue;
				}
				String exp = confs[i].getExpression();
				// Empty expressions are never added to set, so the loop ends only through the
				// empty-pass break; a pass that adds nothing (for example because of a cycle) also
				// ends the staging, and the remaining expressions do not run.
				if (exp == null || exp.length() <= 0)
				{
					continue;
				}
				allIndexFound = true;

				Matcher matcher = funcAggPat.matcher(exp);
				boolean findMatch = false;
				while (matcher.find())
				{
					findMatch = true;
					String str = matcher.group(1);
					if (str == null || str.length() <= 0)
					{
						continue;
					}
					try
					{
						Integer currKey = new Integer(Integer.parseInt(str));
						if (!set.contains(currKey))
						{
							// An expression is held back while any function it references has not
							// yet been completed in a previous pass.
							allIndexFound = false;
						}
					}
					catch (Exception e)
					{
						continue;
					}
				}
				if (allIndexFound)
				{
					DataExpressionAggConf aggConf = (DataExpressionAggConf) confs[i].clone();
					if (aggConf != null)
					{
						if (findMatch)
						{
							// The _agg suffix is removed so that "f2_agg" reads the external
							// variable "f2" filled in by an earlier stage.
							exp = exp.replaceAll("(f\\d+)_agg", "$1");
						}
						// The parsed expression is reset so that it is rebuilt from the rewritten
						// text.
						aggConf.setExp(null);
						aggConf.setExpression(exp);
						currList.add(aggConf);
						currSet.add(key);
					}
				}
			}
			if (currList.size() <= 0)
			{
				break;
			}
			list.add((DataExpressionAggConf[]) currList.toArray(new DataExpressionAggConf[currList.size()]));
			// Completed keys are added only after the pass, so expressions in the same pass never
			// depend on each other.
			set.addAll(currSet);
		}

		JobStatusHandler currHandler = jobStatus == null ? null : jobStatus.getStatuseHandler();
		try
		{
			HashMap externalVariables = new HashMap();
			for (int i = 0; i < list.size(); i++)
			{
				if (isCanceled)
				{
					return;
				}

				DataExpressionAggConf dataConfs[] = (DataExpressionAggConf[]) list.get(i);
				LogAggregationConf logConf = (LogAggregationConf) conf.clone();
				ExpressionAggConf expConf = new ExpressionAggConf();
				for (int j = 0; j < dataConfs.length; j++)
				{
					expConf.addDataExpressionConf(dataConfs[j]);
				}
				// All stages share one map, which collects each stage's values for the stages that
				// follow.
				expConf.setExternalVariables(externalVariables);
				logConf.setExpressionConf(expConf);
				runMultiFunctionsData(jobStatus, dataConfs, logConf, functionResult, externalVariables, (i + 1) + "/" + list.size());
			}
		}
		finally
		{
			if (jobStatus != null)
			{
				jobStatus.setStatusHandler(currHandler);
			}
		}

		// Results are put back in the configured order, because the stages add them in dependency
		// order.
		if (functionResult != null)
		{
			FunctionResult[] functions = functionResult.getFunctionResults();
			HashMap map = new HashMap();
			for (int i = 0; i < functions.length; i++)
			{
				map.put(functions[i].getFunctionKey(), functions[i]);
			}
			ArrayList newFunctions = new ArrayList();
			for (int i = 0; i < confs.length; i++)
			{
				FunctionResult func = (FunctionResult) map.get(confs[i].getResultKey());
				if (func != null)
				{
					newFunctions.add(func);
				}
			}
			functionResult.setFunctions(newFunctions);
		}
	}

	/**
	 * Runs one stage (independent data functions execution) of multi-functions when some functions
	 * depends on each other results.
	 * @param jobStatus the parent job status
	 * @param confs the data expression configuration
	 * @param conf the current log aggregation instance
	 * @param functionResult the function result
	 * @param extraStatus the extra job status info
	 * @param externalVariables the external variables with aggregated data
	 */
	public void runMultiFunctionsData(JobStatus jobStatus, DataExpressionAggConf[] confs, LogAggregationConf conf,
			AggFunctionResult functionResult, HashMap externalVariables, String extraStatus)
	{
		// run aggregation
		synchronized (this)
		{
			this.mgr = new AggregationManager(conf);
		}
		mgr.init();

		// extraStatus shows the stage, for example "2/3".
		JobStatusHandler handler = createJobStatusHandler("Processing case " + result.getName() + " (" + extraStatus + ")", mgr.getTag()
				.getStatus());
		if (jobStatus != null)
		{
			jobStatus.setStatusHandler(handler);
		}
		try
		{
			mgr.aggregate(false, false);
		}
		catch (Exception e)
		{
			log.error("Failed to aggregate " + this.getCaseId(), e);
			return;
		}
		if (isCanceled)
		{
			return;
		}

		updateResult(confs, functionResult, mgr, conf, externalVariables);

		if (!isCanceled)
		{
			updateStatus(functionResult);
		}
		synchronized (this)
		{
			this.mgr = null;
		}
	}
}
