/*
 * Builds the transaction-specific aggregators for an AggregationManager and reads their results
 * back out of a time-frame result. createEmptyTimeFrameAggragator supplies a
 * TransactionTimeFrameAggregator. addAggregatorsToList appends filter, routine-data and expression
 * aggregators, in that order, each only when its flag in the configuration is set. The three
 * getters pull one aggregator's result out of a TimeFrameAggregatorResult by that aggregator's
 * type key. The configuration held in aggConf must be a TransactionAggregationConf, because
 * addAggregatorsToList casts it.
 */
package zalmerio.logic.ui.aggregators;

import java.util.List;

import zalmerio.eye.data.aggregate.AggregationManager;
import zalmerio.eye.data.aggregate.AggregationResultData;
import zalmerio.eye.data.aggregate.ExpressionAggregationResult;
import zalmerio.eye.data.aggregate.FilterAggregationResult;
import zalmerio.eye.data.aggregate.TimeFrameAggragator;
import zalmerio.eye.data.aggregate.TimeFrameAggregatorResult;
import zalmerio.eye.data.aggregate.admin.AggregationConf;
import zalmerio.logic.ui.aggregators.admin.TransactionAggregationConf;

public class TransactionAggregationManager  extends AggregationManager{
	
	public TransactionAggregationManager(AggregationConf _aggConf){
		super(_aggConf);
	}

	/**
	 * Each call returns a new frame aggregator, initialised with the manager's shared aggConf.
	 */
	protected TimeFrameAggragator createEmptyTimeFrameAggragator() {		
		TransactionTimeFrameAggregator tag = new TransactionTimeFrameAggregator();
		tag.init(aggConf);
		return tag;
	}
	
	
	/* (non-Javadoc)
	 * @see zalmerio.eye.data.aggregate.AggregationManager#addAggregatorsToList(java.util.List)
	 */
	public void addAggregatorsToList(List aggs){
		// Throws ClassCastException when the manager was built with any other kind of
		// AggregationConf.
		TransactionAggregationConf tranConf = (TransactionAggregationConf)aggConf;
		
		// The flags are independent, so the list can end up with zero to three aggregators, in
		// filter, routine, expression order.
		if (tranConf.isFilters()){
			TransactionFilterAggregator agg = new TransactionFilterAggregator();
			agg.init(aggConf);
			aggs.add(agg);
		}
		if (tranConf.isRoutinesData()){
			TransactionRoutineDataAggregator agg = new  TransactionRoutineDataAggregator();
			agg.init(aggConf);
			aggs.add(agg);
		}
		
		if (tranConf.isExpression()){
			TransactionExpressionAggregator agg = new TransactionExpressionAggregator();
			agg.init(aggConf);
			aggs.add(agg);
		}
	}

	
	/**
	 * Returns null when there is no result or it holds no entry under the filter aggregator's
	 * type; otherwise it returns the parameter stored under
	 * TransactionRoutineDataAggregator.AGGREGATION_RESULT.
	 */
	public FilterAggregationResult getFaresult(TimeFrameAggregatorResult result){
		if (result==null)
			return null;
		
		AggregationResultData data = 	result.getResultData(TransactionFilterAggregator.TRAN_FILTERS_AGGREGATOR_TYPE);
		if (data==null) return null;
		
		return (FilterAggregationResult)data.getResultParameter(TransactionRoutineDataAggregator.AGGREGATION_RESULT);
	}
	
	public FilterAggregationResult getRoutineDataResult(TimeFrameAggregatorResult result){
		if (result==null)
			return null;
		
		AggregationResultData data = 	result.getResultData(TransactionRoutineDataAggregator.TRAN_ROUTINE_DATA_AGGREGATOR_TYPE);
		if (data==null) return null;
		
		return (FilterAggregationResult)data.getResultParameter(TransactionRoutineDataAggregator.AGGREGATION_RESULT);
	}
	
	
	/**
	 * Same lookup as the other getters, but under the expression aggregator's type, with the
	 * parameter cast to ExpressionAggregationResult.
	 */
	public ExpressionAggregationResult  getExpressionResult(TimeFrameAggregatorResult result){
		if (result==null)
			return null;
		
		AggregationResultData data = 	result.getResultData(TransactionExpressionAggregator.TRAN_EXPRESSIONS_AGGREGATOR_TYPE);
		if (data==null) return null;
		return (ExpressionAggregationResult)data.getResultParameter(TransactionRoutineDataAggregator.AGGREGATION_RESULT);
	}
}
