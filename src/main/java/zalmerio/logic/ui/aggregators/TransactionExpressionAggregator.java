/*
 * Evaluates each configured data expression against every transaction, and keeps a match count and
 * the latest value under each expression's result key. init reads the expression configuration and
 * builds one evaluator per expression. createResult rebuilds the evaluators and seeds one entry
 * per key that holds that evaluator's DataExpression. aggregateResult runs the evaluators in
 * configuration order with a shared variable map. mergeResults sums the counts of several results,
 * appends their stored expressions into one per key and re-evaluates it.
 */
package zalmerio.logic.ui.aggregators;

import java.util.HashMap;

import zalmerio.eye.data.aggregate.AggregationResult;
import zalmerio.eye.data.aggregate.AggregationResultData;
import zalmerio.eye.data.aggregate.ExpressionAggregationResult;
import zalmerio.eye.data.aggregate.FilterAggregationResult;
import zalmerio.eye.data.aggregate.admin.DataExpressionAggConf;
import zalmerio.eye.data.aggregate.admin.ExpressionAggConf;
import zalmerio.eye.data.util.functions.DataExpression;
import zalmerio.logic.filters.SessionFilterManager;
import zalmerio.logic.filters.TransactionWrapper;
import zalmerio.logic.ui.aggregators.admin.TransactionAggregationConf;
import zalmerio.logic.ui.functions.TranDataExpressionEveluator;

/**
 * Aggregates and evaluates expressions for each transaction if expression can be evaluated with
 * current data.
 * @see zalmerio.eye.data.util.functions.DataExpression 
 * 
 */
public class TransactionExpressionAggregator extends TransactionAbstractAggregator{
	
	
	/**
	 * Defines Unique String That defines this aggregator
	 */
	public static final String TRAN_EXPRESSIONS_AGGREGATOR_TYPE = "TRAN_EXPRESSIONS_AGGREGATOR_TYPE";
	
	/**
	 * Data parameter - Long, That defines total counts of match
	 */
	public static final String TOTAL_MATCH_LONG = "TOTAL_MATCH_LONG";
	
	/**
	 * Defines Unique string key to access result aggregation within AggregationResultData
	 */
	public static final String EXPRESSION_RESULT = "EXPRESSION_RESULT";
	
	/**
	 * Defines data expression
	 */
	public static final String DATA_EXPRESSION = "DATA_EXPRESSION";
	
	
	/**
	 * Aggregation result that is used to derive each timeFrame result
	 */
	protected ExpressionAggregationResult expressionResult = null;
	
	
	/**
	 * Refference to expression configuration
	 */
	protected ExpressionAggConf expressionConf = null;
	
	/**
	 * Holds expression evaluators that are used ot evaluate transaction
	 */
	protected TranDataExpressionEveluator [] eveluators;
	
	

	/**
	 * If the expression configuration is null, or building the evaluators throws, eveluators can
	 * stay null; aggregateResult then does nothing.
	 */
	public void init(TransactionAggregationConf conf){
		super.init(conf);
		
		expressionConf = conf.getExpressionConf();
		try {
			SessionFilterManager fman = conf.getFman() != null ?
					conf.getFman() :				
					new SessionFilterManager(conf.getTransactionParaigmId(),true);
			
			if (expressionConf != null){	
				initEveluators();
			}
		} catch (Exception e) {
			log.error("Failed to init aggregation",e);
		}
	}

	
	/**
	 * Init evaluators
	 */
	protected void initEveluators(){
		if (expressionConf!=null){
			DataExpressionAggConf[] confs = expressionConf.getExpressionsConf();
			// Evaluators share indices with the configured expressions. Each one works on the
			// object returned by getExp().clone() rather than on the configured expression itself.
			this.eveluators = new  TranDataExpressionEveluator[confs.length];
			for (int i=0;i<eveluators.length;i++){
				eveluators[i]= new TranDataExpressionEveluator( (DataExpression)confs[i].getExp().clone());
				// initExp runs once per evaluator here, before any call to eveluate.
				eveluators[i].initExp();
			}
		}
	}

	
	/**
	 * Seeds a zero match count on a result entry.
	 */
	protected AggregationResultData initResultWithParams(AggregationResultData data){
		data.addResultParameter(TOTAL_MATCH_LONG,new Long(0));
		return data;
	}
	
	
	/* (non-Javadoc)
	 * @see zalmerio.logic.ui.aggregators.TransactionAbstractAggregator#aggregateResult(zalmerio.logic.filters.TransactionWrapper)
	 */
	public void aggregateResult(TransactionWrapper tw){
		// Does nothing before the evaluators exist or when no transaction is given.
		if (eveluators==null || tw==null) return;

		/**
		 * Evaluators output can be used as input to each next execution. This is to support local variables.
		 */
		HashMap map = expressionConf==null?new HashMap():(HashMap)expressionConf.getExternalVariables().clone();
			
		// The map is rebuilt from the external variables on every call, so values from one
		// transaction are not seen by the next. Each non-null result is put under its key before
		// the next evaluator runs. Example: evaluator 0 with key "a" yields 5, so evaluator 1 sees
		// a=5 in the map.
		for(int i=0;i<eveluators.length;i++){
			//do it for each data expression
			String key = eveluators[i].getExpr().getResultKey();
			AggregationResultData data = getFilterResult().getResultData(key);
			Object result = eveluators[i].eveluate(tw,map);
			// A null result means the expression could not be evaluated with this transaction's
			// data. The count is left alone and no variable is set.
			if (result !=null){
				map.put(key, result);
				// An entry is created on the first match for a key that the current result was not
				// seeded with.
				if (data==null){
					FilterAggregationResult r = getFilterResult();
					data = new AggregationResultData();
					r.put(key,data);
				}
				updateResultDataForMatch(data, tw, result);
			}	
		}
	}
	
	
	/**
	 * Adds one to the count, treating a missing count as 0 (for example 2 becomes 3), and
	 * overwrites EXPRESSION_RESULT with the latest value.
	 */
	protected void updateResultDataForMatch(AggregationResultData data,TransactionWrapper tw,Object result){
		Long totalCount = (Long)data.getResultParameter(TOTAL_MATCH_LONG);
		if (totalCount==null) totalCount = new Long(0);
		
		
		totalCount = new Long(totalCount.longValue()+1);
		data.addResultParameter(TOTAL_MATCH_LONG,totalCount);
		data.addResultParameter(EXPRESSION_RESULT,result);
	}
	
	
	/**
	 * @param map local variables map
	 */
	protected void appendResultData(AggregationResultData data,AggregationResultData origData,HashMap map,String key){
		// Sums the two counts (3 and 4 give 7) and appends origData's DATA_EXPRESSION into data's.
		// It then evaluates the combined expression with the shared map. A non-null value is
		// stored both as EXPRESSION_RESULT and in the map under the key, so keys merged later can
		// read it. Both entries must carry a DATA_EXPRESSION.
		Long totalCount = (Long)data.getResultParameter(TOTAL_MATCH_LONG);
		if (totalCount==null) totalCount = new Long(0);
		
		Long total2Count = (Long)origData.getResultParameter(TOTAL_MATCH_LONG);
		if (total2Count==null) total2Count = new Long(0);
		
		totalCount = new Long(totalCount.longValue()+total2Count.longValue());
		data.addResultParameter(TOTAL_MATCH_LONG,totalCount);
		
						
		DataExpression de1 = (DataExpression)data.getResultParameter(DATA_EXPRESSION);
		DataExpression de2 = (DataExpression)origData.getResultParameter(DATA_EXPRESSION);
		de1.appendDataExpression(de2);
		
		Object result = de1.eveluate(map);
		if (result !=null){
			map.put(key, result);
			data.addResultParameter(EXPRESSION_RESULT,result);
		}	
		
	}


	/* (non-Javadoc)
	 * @see zalmerio.logic.ui.aggregators.TransactionAbstractAggregator#createResult()
	 */
	public void createResult() {
		// Replaces the result and, through createEmptyResult, the evaluators too.
		expressionResult = createEmptyResult();
		this.result = this.expressionResult;
	}
	
	public ExpressionAggregationResult createEmptyResult(){
		ExpressionAggregationResult result = new ExpressionAggregationResult(getKey());
		// Rebuilding here gives every new result fresh expression clones, separate from the ones
		// that filled the previous result.
		initEveluators();
		if (this.eveluators!=null){
			for(int i=0;i<eveluators.length;i++){
				String key = eveluators[i].getExpr().getResultKey();
				AggregationResultData data = new AggregationResultData();
				result.put(key,data);
				// The stored expression is the object that appendResultData later appends into and
				// evaluates during a merge.
				data.addResultParameter(DATA_EXPRESSION,eveluators[i].getExpr());
			}
		}
		initResultWithParams(result);
		return result;
	}
	
	
	/**
	 * Empty hook, called from createEmptyResult for each new result.
	 */
	protected void initResultWithParams(FilterAggregationResult result){
		
	}
	

	/* (non-Javadoc)
	 * @see zalmerio.logic.ui.aggregators.TransactionAbstractAggregator#mergeResults(zalmerio.eye.data.aggregate.AggregationResult[])
	 */
	public AggregationResult mergeResults(AggregationResult[] results) {
		// createEmptyResult replaces the evaluators. Saving and restoring them keeps the ones used
		// by aggregateResult, while the merged result still gets fresh expressions under
		// DATA_EXPRESSION.
		TranDataExpressionEveluator [] currentEveluators = this.eveluators;
		ExpressionAggregationResult result =createEmptyResult();
		this.eveluators = currentEveluators;
		// With evaluators present, only their keys are merged. Without them, each input's own keys
		// are used.
		String []globalKeys = null;
		if (eveluators!=null){
			globalKeys = new String[eveluators.length];
			for(int i=0;i<eveluators.length;i++){
				globalKeys[i] = eveluators[i].getExpr().getResultKey();
			}
		}
		// One variable map spans every input and key, so expressions merged later can use values
		// set by earlier ones. DataExpression.setMergeVariable flags it before any appending.
		HashMap map = new HashMap();
		DataExpression.setMergeVariable(map, true);
		// Inputs are appended in array order, and each must be an ExpressionAggregationResult or
		// the cast throws.
		for (int j=0;j<results.length;j++){
			ExpressionAggregationResult expResult = (ExpressionAggregationResult)results[j];
			String [] keys = globalKeys!=null?globalKeys:expResult.getResultDataKeys() ;
			for(int i=0;i<keys.length;i++){
				AggregationResultData data = expResult.getResultData(keys[i]);
				if (data!=null){			
					AggregationResultData resultData =result.getResultData(keys[i]);
					if (resultData==null){
						resultData = new AggregationResultData();
						result.put(keys[i],resultData);
					}
					appendResultData(resultData,data,map,keys[i]);
				}
			}	
		}

		return result;
		
	}
	
	
	/**
	 * Resetting throws away both the result and the evaluators, rebuilding them from the
	 * configuration.
	 */
	public void resetResult(){
		createResult();
	}

	
	/**
	 * Returns the expression result under the filter-style getter name, or null before
	 * createResult.
	 */
	public ExpressionAggregationResult getFilterResult() {
		return expressionResult;
	}

	public String getKey() {
		return TRAN_EXPRESSIONS_AGGREGATOR_TYPE;
	}




	
}
