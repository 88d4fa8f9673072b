/*
 * Collects, for each configured data expression, the latest evaluated value and a match count from
 * a stream of log records, for one main result and optionally for named time units ("hour", "day",
 * "all"). Each evaluator wraps its own clone of a configured DataExpression, and every result
 * entry stores that same expression object under DATA_EXPRESSION, so a saved result can later
 * rebuild its evaluators. Records flow through aggregateResult into the main evaluator set and
 * then into each unit's set, whose results live in resultsMap under the same unit key as
 * eveluatorsMap. Merging sums the counts and folds each stored expression into the merged one
 * before evaluating it again. init(conf) must run before the result-creating methods, because they
 * need expressionConf and lbm.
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

public class ExpressionAggregator extends AbstractLogAggregator {

	public static final String EXPRESSION_AGGREGATOR_TYPE="EXPRESSION_AGGREGATOR";
	public static final String TOTAL_MATCH_LONG="TOTAL_MATCH_LONG";
	public static final String EXPRESSION_RESULT="EXPRESSION_RESULT";
	public static final String DATA_EXPRESSION="DATA_EXPRESSION";
			
	
	protected ExpressionAggregationResult expressionResult=null;

	protected ExpressionAggConf expressionConf = null;
	
	protected LogDataExpressionEveluator[] eveluators;

	protected HashMap resultsMap = new HashMap();
	
	protected HashMap eveluatorsMap = new HashMap();
	
	
	public void init(LogAggregationConf conf)
	{
		// Uses an externally supplied browsing manager when the configuration has one; otherwise
		// it asks the site manager for the log's manager.
		super.init(conf);		
		expressionConf = conf.getExpressionConf();
		
		try{
			
			this.lbm = conf.getExternalLbm()!=null?conf.getExternalLbm(): SiteManagment.getInstance().getLogBrowserManager(getLogId(),false,false,true);
			// Evaluators are built only when both the manager and an expression configuration
			// exist; if either is missing, or an exception is logged below, eveluators stays null
			// and aggregateResult ignores every record.
			if(lbm!=null && expressionConf!=null)
			{								
				initEveluators();
			}
			
		}catch(Exception ex)
		{
			log.error("Failed to init aggregation",ex);			
		}
	}
	
	public void init()
	{
		super.init();
		if(lbm!=null)
		{			
			try{
				// Rewinds the linear data source so that aggregation reads the log from its first
				// record.
				lbm.getLinearDataBuilder().getLinearDataSource().goStart();				
			}catch(Exception ex)
			{
				log.error("Failed to init log browsing manager in filter aggregator",ex);	
			}
		
		}
	}
	
	
	protected void initEveluators()
	{
		if(expressionConf!=null)
		{								
			eveluators = createEveluator();
		}
		
	}
	
	/**
	 * Builds a fresh evaluator set for one unit and replaces any set already stored under that
	 * unit; returns null when there is no expression configuration.
	 */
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
	
	protected LogDataExpressionEveluator[] createEveluator()
	{
		DataExpressionAggConf[]  confs = expressionConf.getExpressionsConf();
		// Each configured expression is cloned, so that evaluating records in one set does not
		// change the configuration or any other set; initExp is called on each before it is used.
		LogDataExpressionEveluator[]  eveluators = new LogDataExpressionEveluator[confs.length];
		for(int i=0;i<eveluators.length;i++)
		{
			eveluators[i] = new LogDataExpressionEveluator( (DataExpression)confs[i].getExp().clone(),lbm);
			eveluators[i].initExp();						
		}
		return eveluators;
	}	
	
	public void aggregateResult(Record record, AggregationInfo info) {
			
		
		// The main evaluator set runs first, then each unit set against its unit result; every
		// unit key in eveluatorsMap is expected to have a result stored under the same key in
		// resultsMap.
		if(eveluators!=null && record!=null)  
		{			
			aggregateResult(record, info, eveluators, getFilterResult());
			Iterator iter = eveluatorsMap.keySet().iterator();
			while(iter.hasNext())
			{
				String key = (String)iter.next();
				LogDataExpressionEveluator[] 	eveluatorsUnit = (LogDataExpressionEveluator[])eveluatorsMap.get(key);
				aggregateResult(record, info, eveluatorsUnit, getFilterResult(key));
				
			}
		}
	}
	
	
	protected void aggregateResult(Record record,AggregationInfo info, LogDataExpressionEveluator[] eveluators, ExpressionAggregationResult aggResult)
	{
			// Records of special type 2 are skipped entirely and are neither evaluated nor
			// counted.
			if (record.isSpecialType(2))  return;
			
			// The variable map starts as a copy of the configured external variables, so the
			// results added to it for one record never reach the configuration or the next record.
			HashMap map = expressionConf==null?new HashMap(): (HashMap)expressionConf.getExternalVariables().clone();
			
			for(int i=0;i<eveluators.length;i++)
			{			
				String key = eveluators[i].getExpr().getResultKey();
				AggregationResultData data = aggResult.getResultData(key);
				
				// Evaluators run in array order and share the same map, so a non-null result
				// stored under its key here is available to every later evaluator for this record.
				Object result = eveluators[i].eveluate(record,map);
				
				if(result!=null)
				{
					map.put(key, result);
					
					if(data==null)
					{
						// A missing entry is created in aggResult itself, whether it is the main
						// result or a unit result.
						FilterAggregationResult r = aggResult;
						data = new AggregationResultData();
						r.put(key, data);
					}
					
					updateResultDataForMatch(data, record, result);
				}
			}
	}
	
	/**
	 * Increments the match count and replaces EXPRESSION_RESULT with the newest value; for
	 * example, a count of 4 becomes 5 and only the latest result is kept.
	 */
	protected void updateResultDataForMatch(AggregationResultData data, Record record, Object result)
	{
		Long totalCount = (Long)data.getResultParameter(TOTAL_MATCH_LONG);
		if(totalCount==null) totalCount=new Long(0);
		
		totalCount = new Long(totalCount.longValue()+1);		
		data.addResultParameter(TOTAL_MATCH_LONG, totalCount);
		data.addResultParameter(EXPRESSION_RESULT, result);

	}
	
	
	/**
	 * Adds the two match counts (3 and 5 give 8), appends the source expression into the target
	 * expression, and evaluates the combined expression against the shared merge map; a null
	 * evaluation leaves the previous EXPRESSION_RESULT in place.
	 */
	protected void appendResultData(AggregationResultData data, AggregationResultData origData, HashMap map, String key)
	{
		Long totalCount = (Long)data.getResultParameter(TOTAL_MATCH_LONG);
		if(totalCount==null) totalCount=new Long(0);
		
		
		Long total2Count = (Long) origData.getResultParameter(TOTAL_MATCH_LONG);
		if(total2Count==null) total2Count=new Long(0);
		
		totalCount = new Long(totalCount.longValue()+total2Count.longValue());
		data.addResultParameter(TOTAL_MATCH_LONG, totalCount);		
		
		DataExpression de1 = (DataExpression)data.getResultParameter(DATA_EXPRESSION);
		DataExpression de2 = (DataExpression)origData.getResultParameter(DATA_EXPRESSION);
		
		de1.appendDataExpression(de2);
		
		Object result = de1.eveluate(map);
		if(result!=null)
		{
			map.put(key, result);
			data.addResultParameter(EXPRESSION_RESULT, result);
		}
	}


	protected AggregationResultData initResultWithParams(AggregationResultData data)
	{
		data.addResultParameter(TOTAL_MATCH_LONG, new Long(0));
		return data;
	}
	
	public void createResult() {
		
		createSimpleResult();
		
		// The first enabled granularity, checked in the order minute, hour, day, total, only sets
		// the flag, and each later enabled one creates a unit result; for example, with hour and
		// day enabled and minute off, only "day" gets a unit result.
		boolean createveluatorsUnit = false;						
		
		if(conf.isMinDis())
		{
			createveluatorsUnit = true;
		}
		
		if(conf.isHourDis())			
		{
			if(createveluatorsUnit)
			{
				createResult("hour");
			}else createveluatorsUnit = true;
		}
					
			
		if(conf.isDayDis())
		{
			if(createveluatorsUnit)
			{
				createResult("day");
			}else createveluatorsUnit = true;
		}
		
		if(conf.isTotal())
		{
			if(createveluatorsUnit)
			{
				createResult("all");
			}else createveluatorsUnit = true;
		}	
		
		
	}
	
	public void createSimpleResult() {				
		
		expressionResult=createEmptyResult();
		result = expressionResult;
				
	}
	
	public void createResult(String unit) {		
		
		ExpressionAggregationResult r = createEmptyResult(unit);
		if(r !=null)
		{
			resultsMap.put(unit, r);
		}			
	}


	/**
	 * Adopts a previously saved result as the main result and rebuilds the evaluators from the
	 * expressions stored in it, so that evaluation continues from their saved state; a key with no
	 * stored expression falls back to a fresh clone of its configured expression.
	 */
	public void resetToOldResult(AggregationResult oldResult) {
		expressionResult=(ExpressionAggregationResult)oldResult;		
		result=oldResult;
		
		DataExpressionAggConf[]  confs = expressionConf.getExpressionsConf();
		LogDataExpressionEveluator[]  eveluators = new LogDataExpressionEveluator[confs.length];
		
		for(int i=0;i<eveluators.length;i++)
		{
			String key = confs[i].getResultKey();
			
			AggregationResultData data = expressionResult.getResultData(key);
			
			DataExpression de=null;
			
			if(data!=null)
			{
				de = (DataExpression)data.getResultParameter(DATA_EXPRESSION);				
			}
			
			if(de==null)
			{
				de = (DataExpression) confs[i].getExp().clone();				
			}
			
			eveluators[i] = new LogDataExpressionEveluator( de,lbm);
			eveluators[i].initExp();						
		}
		
		this.eveluators =  eveluators;
	}
	
	
	/**
	 * Works like resetToOldResult, but stores the result and the rebuilt evaluators under the unit
	 * key instead of replacing the main result.
	 */
	public void resetToOldUnitResult(AggregationResult oldResult,String unit) {
		resultsMap.put(unit, oldResult);
		ExpressionAggregationResult oldExpResult=(ExpressionAggregationResult)oldResult;		
		
		
		DataExpressionAggConf[]  confs = expressionConf.getExpressionsConf();
		LogDataExpressionEveluator[]  eveluators = new LogDataExpressionEveluator[confs.length];
		
		for(int i=0;i<eveluators.length;i++)
		{
			String key = confs[i].getResultKey();
			
			AggregationResultData data = oldExpResult.getResultData(key);
			
			DataExpression de=null;
			
			if(data!=null)
			{
				de = (DataExpression)data.getResultParameter(DATA_EXPRESSION);				
			}
			
			if(de==null)
			{
				de = (DataExpression) confs[i].getExp().clone();				
			}
			eveluators[i] = new LogDataExpressionEveluator( de,lbm);
			eveluators[i].initExp();						
		}
		
		eveluatorsMap.put(unit, eveluators);
		
	}


	public ExpressionAggregationResult createEmptyResult() {
		ExpressionAggregationResult result = new ExpressionAggregationResult(getKey());		
		// Replaces the main evaluator set with fresh clones, so the new result always starts from
		// unevaluated expressions.
		initEveluators();
		if(eveluators!=null)
		{
			for(int i=0;i<eveluators.length;i++)
			{
				String key = eveluators[i].getExpr().getResultKey();
				AggregationResultData data = new AggregationResultData();
				result.put(key, data);
				DataExpression de = eveluators[i].getExpr();
				// Stores the evaluator's own expression object rather than a copy, so the result
				// entry and the evaluator share it and resetToOldResult can find it again.
				data.addResultParameter(DATA_EXPRESSION, de);
			}
		}
		initResultWithParams(result);
		return result;
	}	
	
	public ExpressionAggregationResult createEmptyResult(String unit) {
		ExpressionAggregationResult result = new ExpressionAggregationResult(getKey());		
		// Also registers a fresh evaluator set for the unit in eveluatorsMap, replacing the unit's
		// previous set.
		LogDataExpressionEveluator[] eveluatorsUnit = initEveluators(unit);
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
	 * Ignores the given results: it returns the unit's current result and then starts the unit
	 * over with a new empty result and new evaluators; if no result exists for the unit, it
	 * returns null and nothing is reset.
	 */
	public AggregationResult mergeResults(AggregationResult[] results,String unit) {
		ExpressionAggregationResult result=getFilterResult(unit);
		if(result!=null)
	 		resetResult(unit);
		return result;
	}
	
	public AggregationResult mergeResults(AggregationResult[] results) {						
		// Creating the empty merge target also replaces the main evaluators with fresh clones.
		ExpressionAggregationResult result = createEmptyResult();		
		String[] globalKeys = null; 
		if(eveluators!=null)
		{
			globalKeys = new String[eveluators.length];
			for(int i=0;i<eveluators.length;i++)
			{
				globalKeys[i] = eveluators[i].getExpr().getResultKey();
			}		
		}
		HashMap map = new HashMap();
		// One map is shared by all inputs and keys, so each merged value put into it by
		// appendResultData is available when later keys are evaluated.
		DataExpression.setMergeVariable(map, true);
		for(int j=0;j<results.length;j++)
		{
			ExpressionAggregationResult expResult = (ExpressionAggregationResult)results[j];				
			// The current evaluators' result keys are used when there are any; otherwise each
			// input's own keys are used.
			String[] keys = (globalKeys!=null?globalKeys:expResult.getResultDataKeys());
			for(int i=0;i<keys.length;i++)
				{
					AggregationResultData data =expResult.getResultData(keys[i]);
					if(data!=null)
					{
						AggregationResultData resultData = result.getResultData(keys[i]);
						if(resultData==null)
						{
							resultData= new AggregationResultData();
							result.put(keys[i], resultData);
						}
						appendResultData(resultData,data,map,keys[i]);
					}
				}
			}
		return result;
	}

	public void resetResult() {			
		this.createSimpleResult();		
	}
	
	public void resetResult(String unit) {			
		this.createResult(unit);	
}
	
	public ExpressionAggregationResult getFilterResult() {
		return expressionResult;
	}
	
	/**
	 * Returns null for a unit that has no result yet.
	 */
	public ExpressionAggregationResult getFilterResult(String unit) {
		return (ExpressionAggregationResult)resultsMap.get(unit);
}


	public String getKey() {
		return EXPRESSION_AGGREGATOR_TYPE;
	}
	
}
