/*
 * Splits aggregation into time frames, with a TimeFrameAggragator owning the frame results. For
 * each record, aggregateResult advances that aggregator to the record's time and feeds the record
 * to each of its child aggregators. It then updates the current frame's totals. Result creation,
 * reset, merge and finishing are all handed to that aggregator, so setTimeFrameAgg must be called
 * before any of them.
 */
package zalmerio.eye.data.aggregate;

import java.util.List;

import zalmerio.eye.data.Record;
import zalmerio.eye.util.ZalmerioUtil;

public class LogTimeFrameAggregator extends AbstractLogAggregator{

	protected TimeFrameAggragator timeFrameAgg ;
	public static final String DATA_REF_KEY="dataRef";
	
	public LogTimeFrameAggregator() {
		
	}
	
	@Override
	public void createResult() {
		this.timeFrameAgg.createResult();		
		// The inherited result stays an empty placeholder; the frame data lives in timeFrameAgg.
		this.result = new AggregationResult();
	}

	@Override
	public void resetResult() {
		this.timeFrameAgg.resetResult();		
		this.result = new AggregationResult();
	}

	@Override
	public AggregationResult mergeResults(AggregationResult[] result) {
		return this.timeFrameAgg.mergeResults(result);
	}
	
	public TimeFrameAggragator getTimeFrameAgg() {
		return timeFrameAgg;
	}

	public void setTimeFrameAgg(TimeFrameAggragator timeFrameAgg) {
		this.timeFrameAgg = timeFrameAgg;
	}

	@Override
	public void aggregateResult(Record record, AggregationInfo info) {
		long time = getTimeFromRecord(record);
		long readTime = record.getRecordReadTime();
					

		// A time of -1 marks a record with no time; it is skipped unless noTime is set.
		if(!noTime && time == -1)
			return;
		this.timeFrameAgg.updateResult(time,readTime,info);
		
		// Without a current frame there is nowhere to count this record.
		if(this.timeFrameAgg.getCurrentResult() == null){
			return;
		}
		List aggregators = this.timeFrameAgg.getAggregators();
		AbstractLogAggregator agg;
		for(int i = 0 ; i < aggregators.size(); i++){
			agg = (AbstractLogAggregator)aggregators.get(i);
			 agg.aggregateResult(record,info);
			 // Each child aggregates first; then the frame gets an initialised entry for that
			 // child if it has none.
			 AggregationResultData data = this.timeFrameAgg.getCurrentResult().getResultData(agg.getResult().getType());
			 if(data == null){
				 this.timeFrameAgg.getCurrentResult().put(agg.getKey(),this.timeFrameAgg.initResultWithParams(agg,new AggregationResultData()));				 
			 }
		}
		// Read after the children ran, so the filter and knowledge flags they set on info for this
		// record are counted into the current frame.
		if(info != null){
			long total = this.timeFrameAgg.getCurrentResult().getTotal();			
			
			this.timeFrameAgg.getCurrentResult().setDataVolume(ZalmerioUtil.getRecordDataVolume(record));
			this.timeFrameAgg.getCurrentResult().setTotal(total + 1);
			if(info.isAggregatedToFilter()){
				long totalFilterEvents = this.timeFrameAgg.getCurrentResult().getTotalFilterEvents();
				this.timeFrameAgg.getCurrentResult().setTotalFilterEvents(totalFilterEvents + 1);
			}
			
			if(info.isAggregatedToKnowledge()){
				long totalKnoledge = this.timeFrameAgg.getCurrentResult().getTotalKnowledgeEvents();
				this.timeFrameAgg.getCurrentResult().setTotalKowledgeEvents(totalKnoledge + 1);
			}
			
		}
		
	}
	
	
	
	protected void doFinal(){
		super.doFinal();
		this.timeFrameAgg.doFinal();
		
	}
	
	public void dispose(){
		super.dispose();
		this.timeFrameAgg = null;
	}
	
}
