/*
 * Frame aggregator whose main aggregator is a TransactionTimeAggregatorExecuter bound back to this
 * instance and given its configuration and status.
 */
package zalmerio.logic.ui.aggregators;

import zalmerio.eye.data.aggregate.TimeFrameAggragator;
import zalmerio.eye.data.aggregate.admin.AggregationConf;

public class TransactionTimeFrameAggregator extends TimeFrameAggragator{

	protected void createMainAggregator() {
		TransactionTimeAggregatorExecuter agg = new TransactionTimeAggregatorExecuter();
		agg.setTimeFrameAgg(this);
		agg.init(conf);
		agg.setStatus(super.getStatus());
		mainAggregator = agg;	
	}

}
