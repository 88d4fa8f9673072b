/*
 * Aggregates log records by running configured data expressions over each record and counting, per
 * result key, how often an expression produced a value. One global result and its evaluator array
 * are kept next to optional per-unit results ("hour", "day", "all"), each with its own evaluator
 * array, held in two maps keyed by unit name. The expected order is init(conf), createResult(),
 * then aggregateResult for each record. mergeResults combines partial results by appending their
 * stored expressions, and resetToOldResult and resetToOldUnitResult rebuild evaluators from a
 * saved result so evaluation can continue from it.
 */
package zalmerio.eye.data.aggregate;

import java.util.HashMap;
import java.util.Iterator;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.aggregate.admin.DataExpressionAggConf;
import zalmerio.eye.data.aggregate.admin.ExpressionAggConf;
import zalmerio.eye.data.aggregate.admin.LogAggregationConf;
import zalmerio.eye.data.util.functions.DataExpression;
import zalmerio.eye.data.util.functions.LogDataExpressionEveluator;

public class ExpressionAggregator extends AbstractLogAggregator{
	
	public static final String EXPRESSION_AGGREGATOR_TYPE = "EXPRESSION_AGGREGATOR";
	public static final String TOTAL_MATCH_LONG = "TOTAL_MATCH_LONG";
	public static final String EXPRESSION_RESULT = "EXPRESSION_RESULT";
	public static final String DATA_EXPRESSION = "DATA_EXPRESSION";
	
	
	/**
	 * Global result fed by eveluators; createSimpleResult also publishes it as the inherited
	 * result field.
	 */
	protected ExpressionAggregationResult expressionResult = null;
	
	
	protected ExpressionAggConf expressionConf = null;
	
	
	/**
	 * Evaluators for the global result, one per configured expression; aggregateResult does
	 * nothing while this is null.
	 */
	protected LogDataExpressionEveluator eveluators[];
	
	/**
	 * Unit name to ExpressionAggregationResult; createResult(unit) and resetToOldUnitResult fill
	 * it together with eveluatorsMap, so a unit with evaluators also has a result.
	 */
	protected HashMap resultsMap = new HashMap();
	/**
	 * Unit name to that unit's own evaluator array, so each unit's expressions are evaluated apart
	 * from the global ones.
	 */
	protected HashMap eveluatorsMap = new HashMap();
	
	public void init(LogAggregationConf conf)
	{
		super.init(conf);
		expressionConf  = conf.getExpressionConf();
		
		
		
		try{
			// An externally supplied manager takes precedence; otherwise the site manager is asked
			// for one by log id. A failure here is logged and leaves the evaluators unset.
			lbm = conf.getExternalLbm()!=null ? conf.getExternalLbm() : SiteManagment.getInstance().getLogBrowserManager(this.getLogId(), false, false, true);
			if(lbm!=null && this.expressionConf!=null)
			{
				initEveluators();
			}
		}
		catch(Exception e)
		{
			log.error("Failed to init aggregation",e);
		}
	}
	
	public void init()
	{
		super.init();
		if(lbm!=null)
		{
			try{
				// Rewinds the manager's linear data source so aggregation starts from its first
				// record.
				lbm.getLinearDataBuilder().getLinearDataSource().goStart();
			}
			catch(Exception e)
			{
				log.error("Failed to init log browsing manager in filter aggregator",e);
			}
		}
	}
	
	protected void initEveluators()
	{
		if(expressionConf!=null)
		{
			// Replaces any earlier global evaluators; createEmptyResult calls this each time a
			// global result is built.
			eveluators = createEveluator();
		}
	}
	
	protected LogDataExpressionEveluator[] initEveluators(String unit)
	{
		if(expressionConf!=null)
		{
			LogDataExpressionEveluator[] eveluatorsUnit = createEveluator();
			eveluatorsMap.put(unit, eveluatorsUnit);
			return eveluatorsUnit;
		}
		return null;
	}
	
	/**
	 * Builds one evaluator per configured expression, each around a clone of the configured
	 * DataExpression rather than the configured instance itself.
	 */
	protected LogDataExpressionEveluator[] createEveluator()
	{
		DataExpressionAggConf[] confs = this.expressionConf.getExpressionsConf();
		LogDataExpressionEveluator[] eveluators = new LogDataExpressionEveluator[confs.length];
		for(int i=0;i<eveluators.length;i++)
		{
			eveluators[i] = new LogDataExpressionEveluator((DataExpression)confs[i].getExp().clone(),this.lbm);
			eveluators[i].initExp();
		}
		return eveluators;
	}
	
	
	public void aggregateResult(Record record,AggregationInfo info)
	{
		if(eveluators==null || record==null) return;
		
		// The global evaluators run first, then each unit's evaluators against that unit's result,
		// so one record is counted once globally and once per unit.
		aggregateResult(record, info, eveluators, this.getFilterResult());
		
		Iterator iter = this.eveluatorsMap.keySet().iterator();
		while(iter.hasNext())
		{
			String key = (String)iter.next();
			LogDataExpressionEveluator[] eveluatorsUnit = (LogDataExpressionEveluator[])eveluatorsMap.get(key);
			aggregateResult(record, info, eveluatorsUnit, getFilterResult(key));
		}
	}
	
	protected void aggregateResult(Record record,AggregationInfo info,LogDataExpressionEveluator[] eveluators,ExpressionAggregationResult aggResult)
	{
		if(record.isSpecialType(2))return;//skip special records of type 2
		
		// Each record starts from a fresh copy of the configured external variables, so values put
		// into map below do not carry over to the next record.
		HashMap map = this.expressionConf==null ? new HashMap() : (HashMap)this.expressionConf.getExternalVariables().clone();
		for(int i=0;i<eveluators.length;i++)
		{
			String key = eveluators[i].getExpr().getResultKey();
			AggregationResultData data = aggResult.getResultData(key);
			// The same map is passed to every evaluator in array order, so a value put under a
			// result key is visible to the evaluators after it for this record.
			Object result = eveluators[i].eveluate(record, map);
			// A null result counts as no match: no count is added and no entry is created for that
			// key.
			if(result!=null)
			{
				map.put(key, result);
				if(data==null)
				{
					// A missing entry is added to aggResult itself, the global or the unit result.
					FilterAggregationResult r = aggResult;
					data = new AggregationResultData();
					r.put(key, data);
				}
				updateResultDataForMatch(data, record, result);
			}
		}
	}
	
	/**
	 * Adds one to the key's match count (3 becomes 4) and overwrites EXPRESSION_RESULT, so only
	 * the latest non-null result is kept.
	 */
	protected void updateResultDataForMatch(AggregationResultData data,Record record,Object result)
	{
		Long totalCount = (Long)data.getResultParameter(TOTAL_MATCH_LONG);
		if(totalCount==null) totalCount = new Long(0);
		totalCount=new Long(totalCount.longValue()+1);
		data.addResultParameter(TOTAL_MATCH_LONG, totalCount);
		
		
		
		data.addResultParameter(EXPRESSION_RESULT, result);
	}
	
	/**
	 * Merges one partial entry into data: counts are summed (4 and 6 give 10), origData's stored
	 * expression is appended to data's, and the combined expression is evaluated against map. data
	 * must already hold a DATA_EXPRESSION, as entries built by createEmptyResult do.
	 */
	protected void appendResultData(AggregationResultData data,AggregationResultData origData,HashMap map,String key)
	{
		Long totalCount = (Long)data.getResultParameter(TOTAL_MATCH_LONG);
		if(totalCount==null) totalCount = new Long(0);
		
		Long total2Count = (Long)origData.getResultParameter(TOTAL_MATCH_LONG);
		if(total2Count==null) total2Count = new Long(0);
		totalCount=new Long(totalCount.longValue()+total2Count.longValue());
		data.addResultParameter(TOTAL_MATCH_LONG, totalCount);
		
		
		DataExpression de1 = (DataExpression)data.getResultParameter(DATA_EXPRESSION);
		DataExpression de2 = (DataExpression)origData.getResultParameter(DATA_EXPRESSION);
		de1.appendDataExpression(de2);
		
		// map is shared by all keys and partials of one merge, so a value put here is visible to
		// later evaluations in the same merge.
		Object result = de1.eveluate(map);
		if(result!=null)
		{
			map.put(key, result);
			data.addResultParameter(EXPRESSION_RESULT, result);
		}
	}
	
	/**
	 * Zeroes the match count of a single result entry.
	 */
	protected AggregationResultData initResultWithParams(AggregationResultData data)
	{
		data.addResultParameter(TOTAL_MATCH_LONG, new Long(0));
		return data;
	}
	
	
	public void createResult()
	{
		// The global result is always rebuilt; unit results follow the flags in the order min,
		// hour, day, total. The first flag that is on only sets createveluatorsUnit and gets no
		// unit result, and each later flag that is on gets one. Example: with only hour and total
		// on, hour sets the flag and total creates the "all" unit result.
		createSimpleResult();
		boolean createveluatorsUnit = false;
		if(conf.isMinDis()) {createveluatorsUnit = true;}
		if(conf.isHourDis()) {if(createveluatorsUnit) createResult("hour");else createveluatorsUnit=true;}
		if(conf.isDayDis()) {if(createveluatorsUnit) createResult("day");else createveluatorsUnit=true;}
		if(conf.isTotal()){if(createveluatorsUnit)createResult("all");else createveluatorsUnit=true;}
	}
	
	public void createSimpleResult()
	{
		this.expressionResult = createEmptyResult();
		result = this.expressionResult;
	}
	
	/**
	 * Creates fresh evaluators for the unit, replacing the old ones in eveluatorsMap, and a result
	 * holding their expressions.
	 */
	public void createResult(String unit)
	{
		ExpressionAggregationResult r = createEmptyResult(unit);
		if(r!=null) resultsMap.put(unit, r);
	}
	
	
	/**
	 * Restores a saved global result and rebuilds the global evaluators around the expressions
	 * stored in it, so evaluation continues from that state. For a key with no entry or no stored
	 * expression, a clone of the configured expression is used. oldResult must be an
	 * ExpressionAggregationResult for the cast.
	 */
	public void resetToOldResult(AggregationResult oldResult)
	{
		this.expressionResult = (ExpressionAggregationResult)oldResult;
		result = oldResult;
		DataExpressionAggConf[] confs = this.expressionConf.getExpressionsConf();
		LogDataExpressionEveluator[] eveluators = new LogDataExpressionEveluator[confs.length];
		for(int i=0;i<eveluators.length;i++)
		{
			// Keys come from the configuration, so entries saved under other keys are not picked
			// up.
			String key = confs[i].getResultKey();
			AggregationResultData data = this.expressionResult.getResultData(key);
			DataExpression de = null;
			if(data!=null)	 de = (DataExpression) data.getResultParameter(DATA_EXPRESSION);
			if(de==null)de = (DataExpression)confs[i].getExp().clone();
			eveluators[i] = new LogDataExpressionEveluator(de,this.lbm);
			eveluators[i].initExp();
		}
		this.eveluators = eveluators;
	}
	
	/**
	 * Unit version of resetToOldResult: stores oldResult under unit and rebuilds that unit's
	 * evaluators the same way.
	 */
	public void resetToOldUnitResult(AggregationResult oldResult,String unit)
	{
		this.resultsMap.put(unit, oldResult);
		ExpressionAggregationResult oldExpResult = (ExpressionAggregationResult)oldResult;
		DataExpressionAggConf[] confs = this.expressionConf.getExpressionsConf();
		LogDataExpressionEveluator[] eveluators = new LogDataExpressionEveluator[confs.length];
		for(int i=0;i<eveluators.length;i++)
		{
			String key = confs[i].getResultKey();
			AggregationResultData data = oldExpResult.getResultData(key);
			DataExpression de = null;
			if(data!=null)	 de = (DataExpression) data.getResultParameter(DATA_EXPRESSION);
			if(de==null)de = (DataExpression)confs[i].getExp().clone();
			eveluators[i] = new LogDataExpressionEveluator(de,this.lbm);
			eveluators[i].initExp();
		}
		this.eveluatorsMap.put(unit, eveluators);
	}
	
	/**
	 * Building a global result also creates new global evaluators; each entry stores its
	 * evaluator's expression under DATA_EXPRESSION, which resetToOldResult and appendResultData
	 * read back later.
	 */
	public ExpressionAggregationResult createEmptyResult()
	{
		ExpressionAggregationResult result = new ExpressionAggregationResult(getKey());
		
		this.initEveluators();
		if(this.eveluators!=null)
		{
			for(int i=0;i<this.eveluators.length;i++)
			{
				String key = this.eveluators[i].getExpr().getResultKey();
				AggregationResultData data = new AggregationResultData();
				result.put(key, data);
				DataExpression de = this.eveluators[i].getExpr();
				data.addResultParameter(DATA_EXPRESSION, de);
			}
		}
		
		// Resolves to the FilterAggregationResult overload, an empty hook here that subclasses may
		// override.
		initResultWithParams(result);
		return result;
	}
	
	/**
	 * Like createEmptyResult, but registers the new evaluators for unit in eveluatorsMap and
	 * leaves the global evaluators untouched.
	 */
	public ExpressionAggregationResult createEmptyResult(String unit)
	{
		ExpressionAggregationResult result = new ExpressionAggregationResult(getKey());
		
		LogDataExpressionEveluator[] eveluatorsUnit = this.initEveluators(unit);
		if(eveluatorsUnit!=null)
		{
			for(int i=0;i<eveluatorsUnit.length;i++)
			{
				String key = eveluatorsUnit[i].getExpr().getResultKey();
				AggregationResultData data = new AggregationResultData();
				result.put(key, data);
				DataExpression de = eveluatorsUnit[i].getExpr();
				data.addResultParameter(DATA_EXPRESSION, de);
			}
		}
		
		initResultWithParams(result);
		return result;
	}
	
	
	protected void initResultWithParams(FilterAggregationResult result)
	{
	}
	
	
	/**
	 * results is not read: this hands back the result accumulated for unit and starts a new empty
	 * one for it. A unit with no result yields null and is not reset.
	 */
	public AggregationResult mergeResults(AggregationResult[] results,String unit)
	{
		ExpressionAggregationResult result = getFilterResult(unit);
		
		if(result!=null)  resetResult(unit);
		return result;
	}
	
	public AggregationResult mergeResults(AggregationResult[] results)
	{
		// createEmptyResult replaces this.eveluators, so the live evaluators are saved here and
		// put back after building the merge target.
		LogDataExpressionEveluator[] currentEveluators = this.eveluators;
		ExpressionAggregationResult result = createEmptyResult();
		this.eveluators = currentEveluators;
		
		// With global evaluators the configured keys are merged; without them each partial's own
		// keys are used.
		String[] globalKeys = null;
		if(this.eveluators!=null)
		{
			globalKeys = new String[this.eveluators.length];
			for(int i=0;i<this.eveluators.length;i++)
			{
				globalKeys[i] = this.eveluators[i].getExpr().getResultKey();
			}
		}
		
		
		HashMap map = new HashMap();
		// DataExpression.setMergeVariable marks this map before any append evaluates against it.
		DataExpression.setMergeVariable(map, true);
		
		for(int j=0;j<results.length;j++)
		{
			ExpressionAggregationResult expResult = (ExpressionAggregationResult)results[j];
			String[] keys = globalKeys!=null?globalKeys:expResult.getResultDataKeys();
			for(int i=0;i<keys.length;i++){
				AggregationResultData data = expResult.getResultData(keys[i]);
				if(data!=null)
				{
					AggregationResultData resultData = result.getResultData(keys[i]);
					if(resultData==null)
					{
						resultData = new AggregationResultData();
						result.put(keys[i], resultData);
					}
					// Partials are appended in array order; a key missing from a partial is
					// skipped for that partial.
					appendResultData(resultData, data, map, keys[i]);
				}
			}
		}
		return result;
		
	}
	
	
	
	
	
	
	
	/**
	 * Starts a new global result together with new global evaluators cloned from the
	 * configuration.
	 */
	public void resetResult()
	{
		this.createSimpleResult();
	}
	
	/**
	 * Starts a new result and new evaluators for unit.
	 */
	public void resetResult(String unit)
	{
		this.createResult(unit);
	}
	
	
	public ExpressionAggregationResult getFilterResult()
	{
		return this.expressionResult;
	}
	
	/**
	 * Returns null for a unit that has no result registered.
	 */
	public ExpressionAggregationResult getFilterResult(String unit)
	{
		return (ExpressionAggregationResult)this.resultsMap.get(unit);
	}
	
	
	public String getKey()
	{
		return EXPRESSION_AGGREGATOR_TYPE;
	}

}
