/*
 * Keeps count, sum and average of the numeric values in chosen columns, one result entry per
 * column index. init(conf) takes the column indexes from the configuration.
 * updateResultDataForMatch parses the value at one index and refreshes that entry's three figures.
 * appendResultData combines two entries when results are merged.
 */
package zalmerio.eye.data.aggregate;

import zalmerio.eye.data.Record;
import zalmerio.eye.data.aggregate.admin.LogAggregationConf;

public class NumbersAggregator extends ColumnAggregator {

	public static final String NUMBER_AGGREGATOR_TYPE = "NUMBER_AGGREGATOR";
	public static final String TOTAL_COUNT_LONG = "TOTAL_COUNT_LONG";
	public static final String DISTRIBUTION_PER_HOUR_DATA = "AVARAGE_PER_HOUR_DATA";
	public static final String TOTAL_SUM_DOUBLE= "TOTAL_SUM_LONG";
	public static final String TOTAL_AVG_DOUBLE = "TOTAL_AVG_LONG";
	
	@Override
	public void init(LogAggregationConf conf){
		super.init(conf);
		// Boxes each configured index into the inherited colIndexs array, which
		// initResultWithParams() also uses to name the entries.
		int[] _colIndexs = conf.getNumericIndexToAgg();
		this.colIndexs = new Integer[_colIndexs.length];
		for(int i = 0 ; i < _colIndexs.length ; i++){
			this.colIndexs[i] =  new Integer(_colIndexs[i]);
		}
		
	}
	protected void updateResultDataForMatch(AggregationResultData data,Record record,int index){	
		
		// Empty, missing or unparseable values leave haveValue false: they add nothing to count or
		// sum, but the average is still rewritten.
		boolean haveValue = false;
		String val = (String)record.getFieldAt(index);
		
		double value = 0;
		
		try{
			if(val != null && val.length() > 0){
				value = Double.parseDouble(val);
				haveValue = true;
			}
		}catch(Exception e){
			
		}
		
		Long totalCount = (Long)data.getResultParameter(NumbersAggregator.TOTAL_COUNT_LONG);
		if(totalCount == null)
			totalCount = new Long(0);
		
		if(haveValue){
			totalCount = new Long(totalCount + 1);			
		}
		
		data.addResultParameter(NumbersAggregator.TOTAL_COUNT_LONG,totalCount);
		
		
		Double totalSum = (Double)data.getResultParameter(NumbersAggregator.TOTAL_SUM_DOUBLE);
		if(totalSum == null)
			totalSum = new Double(0);
		
		if(haveValue){
			totalSum = new Double(totalSum + value);			
		}
		
		data.addResultParameter(NumbersAggregator.TOTAL_SUM_DOUBLE,totalSum);
		
		
		// The average comes from the running totals, e.g. values 4, empty and 6 give count 2, sum
		// 10, average 5; with no numbers yet it is set to 0 instead of computing 0/0.
		if(totalCount != 0){			
			double totalAvg = totalSum/totalCount;
			data.addResultParameter(NumbersAggregator.TOTAL_AVG_DOUBLE,new Double(totalAvg));
		}else{
			data.addResultParameter(NumbersAggregator.TOTAL_AVG_DOUBLE,new Double(0));
		}
	}
	
	
	protected void appendResultData(AggregationResultData data,AggregationResultData origData){		
		Long totalCount = (Long)data.getResultParameter(NumbersAggregator.TOTAL_COUNT_LONG);		
		if(totalCount == null)
			totalCount = new Long(0);
		Long total2Count = (Long)origData.getResultParameter(NumbersAggregator.TOTAL_COUNT_LONG);
		if(total2Count == null)
			total2Count = new Long(0);
		
		// Counts and sums are added and the average is derived again from them, so entries with
		// count 2, sum 10 and count 3, sum 30 merge to average 8, not to the mean of their
		// averages, 7.5.
		totalCount =  new Long(totalCount.longValue() + total2Count.longValue());		
		data.addResultParameter(NumbersAggregator.TOTAL_COUNT_LONG,totalCount);
		
		
		Double totalSum = (Double)data.getResultParameter(NumbersAggregator.TOTAL_SUM_DOUBLE);		
		if(totalSum == null)
			totalSum = new Double(0);		
		Double total2Sum = (Double)origData.getResultParameter(NumbersAggregator.TOTAL_SUM_DOUBLE);		
		if(total2Sum == null)
			total2Sum = new Double(0);
		
		totalSum =  new Double(totalSum.doubleValue() + total2Sum.doubleValue());		
		data.addResultParameter(NumbersAggregator.TOTAL_SUM_DOUBLE,totalSum);
		
		
		if(totalCount != 0){			
			double totalAvg = totalSum/totalCount;
			data.addResultParameter(NumbersAggregator.TOTAL_AVG_DOUBLE,new Double(totalAvg));
		}else{
			data.addResultParameter(NumbersAggregator.TOTAL_AVG_DOUBLE,new Double(0));
		}

	}
	
	
	protected void initResultWithParams(){
		// Entry keys are the column indexes as text, e.g. column 3 uses key "3"; existing entries
		// are left unchanged.
		for(int i = 0 ; i < this.colIndexs.length ; i++){
			String key = colIndexs[i].toString();
			 AggregationResultData data = this.getColumnResult().getResultData(key);
			 if(data == null){
				 this.getColumnResult().put(key,this.initResultWithParams(new AggregationResultData()));
			 } 
		}			
	}	
	
	/**
	 * All three figures start at zero.
	 */
	protected AggregationResultData initResultWithParams(AggregationResultData data){
		data.addResultParameter(NumbersAggregator.TOTAL_SUM_DOUBLE,new Double(0));
		data.addResultParameter(NumbersAggregator.TOTAL_AVG_DOUBLE,new Double(0));
		data.addResultParameter(NumbersAggregator.TOTAL_COUNT_LONG,new Long(0));		
		return data;
	}
	
	
	@Override
	public String getKey() {
		return NUMBER_AGGREGATOR_TYPE;
	}

	
	
}
