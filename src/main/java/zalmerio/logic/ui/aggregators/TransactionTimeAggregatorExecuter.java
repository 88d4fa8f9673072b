/*
 * Lets a TimeFrameAggragator act as a transaction aggregator. Result creation, reset, retrieval
 * and merging are all delegated to it, and each transaction first moves the frame aggregator to
 * the transaction's time and is then passed to every aggregator of the current frame. timeFrameAgg
 * must be set before any other call.
 */
package zalmerio.logic.ui.aggregators;

import java.util.List;

import zalmerio.eye.data.aggregate.AggregationResult;
import zalmerio.eye.data.aggregate.AggregationResultData;
import zalmerio.eye.data.aggregate.TimeFrameAggragator;
import zalmerio.logic.filters.TransactionWrapper;

public class TransactionTimeAggregatorExecuter extends TransactionAbstractAggregator{


	protected TimeFrameAggragator timeFrameAgg;
	
	public void createResult() {
		timeFrameAgg.createResult();
		
	}

	public void resetResult() {
		timeFrameAgg.resetResult();

	}

	public AggregationResult getResult() {
		return timeFrameAgg.getResult();
	}

	public AggregationResult mergeResults(AggregationResult[] results) {
		return timeFrameAgg.mergeResults(results);
	}

	public TimeFrameAggragator getTimeFrameAgg() {
		return timeFrameAgg;
	}

	public void setTimeFrameAgg(TimeFrameAggragator timeFrameAgg) {
		this.timeFrameAgg = timeFrameAgg;
	}
	
	public void aggregateResult(TransactionWrapper tw) {
		// If updateResult leaves no current frame for the transaction's time, the transaction is
		// dropped.
		timeFrameAgg.updateResult(this.getTimeForTransaction(tw.getTransaction()),-1L);
		if (timeFrameAgg.getCurrentResult()==null) return;
	
		List aggregators =timeFrameAgg.getAggregators();
		for(int i=0;i<aggregators.size();i++){
			TransactionAbstractAggregator agg = (TransactionAbstractAggregator)aggregators.get(i);
			agg.aggregateResult(tw);
			// The entry is looked up under the aggregator's result type but created under its key.
			// A missing one is filled by the frame aggregator's initResultWithParams.
			AggregationResultData data = timeFrameAgg.getCurrentResult().getResultData(agg.getResult().getType());
			if (data==null){
				timeFrameAgg.getCurrentResult().put(agg.getKey(),
						timeFrameAgg.initResultWithParams(agg,new AggregationResultData()));
		     }
		}		
	}


	/**
	 * Finishes this aggregator's own work before the frame aggregator's.
	 */
	protected void doFinal(){
		super.doFinal();
		timeFrameAgg.doFinal();
	}
	
}
