/*
 * Aggregates numeric columns. For each configured column index it counts the values that parse,
 * sums them and keeps their average, stored per column under the index as a string key. init
 * copies the configured indexes, and initResultWithParams() seeds missing column entries with
 * zeros. updateResultDataForMatch folds one record's field into its entry. appendResultData merges
 * entries by adding counts and sums and then recomputing the average.
 */
package zalmerio.eye.data.aggregate;

import zalmerio.eye.data.Record;
import zalmerio.eye.data.aggregate.admin.LogAggregationConf;

public class NumbersAggregator extends ColumnAggregator {



	
	public static final String NUMBER_AGGREGATOR_TYPE = "NUMBER_AGGREGATOR";


	public static final String TOTAL_COUNT_LONG = "TOTAL_COUNT_LONG";
	public static final String DISTRIBUTION_PER_HOUR_DATA = "AVARAGE_PER_HOUR_DATA";
	
	
	public static final String TOTAL_SUM_DOUBLE = "TOTAL_SUM_LONG";
	
	public static final String TOTAL_AVG_DOUBLE = "TOTAL_AVG_LONG";




	




	@Override
	public void   init(LogAggregationConf conf) {

		super.init(conf);

		// The configured primitive indexes are boxed into the Integer index array that the
		// per-column code walks.
		int[] _colIndexs = conf.getNumericIndexToAgg();


		colIndexs = new Integer[_colIndexs.length];

		for (int i=0;i<_colIndexs.length;i++) {

			colIndexs[i] = _colIndexs[i];


		}


	}



	protected void updateResultDataForMatch(AggregationResultData data, Record record, int index) {

		boolean haveValue = false;
		
		// The field is cast to String. A null or empty field, or one that Double.parseDouble
		// rejects, adds nothing, but the entry is still rewritten with its current totals.
		String val = (String) record.getFieldAt(index);
		double value = 0;
		
		try {
		
			if (val!=null && val.length()>0) {
				
				value = Double.parseDouble(val);
				haveValue = true;
				
			}
			
		}catch (Exception e) {
			
		}
		
		
		
		
		Long totalCount = (Long) data.getResultParameter(TOTAL_COUNT_LONG);

		if (totalCount==null) {
			totalCount = 0L;
		}

		if (haveValue)
			
			totalCount++;

		

		data.addResultParameter(TOTAL_COUNT_LONG, totalCount);

		
		
		Double totalSum = (Double) data.getResultParameter(TOTAL_SUM_DOUBLE);

		if (totalSum==null) {
			
			
			totalSum = 0.0;
		}

		if (haveValue)
			totalSum+=value;
		
		data.addResultParameter(TOTAL_SUM_DOUBLE, totalSum);



		// The average comes from the running totals, e.g. fields "4", "" and "6" give count 2, sum
		// 10.0 and average 5.0; with no values yet it stays 0.0 rather than dividing by zero.
		if (totalCount!=0) {
			
			double totalAvg = totalSum / (double)totalCount;
		
			data.addResultParameter(TOTAL_AVG_DOUBLE, totalAvg);
		
		}else {
			data.addResultParameter(TOTAL_AVG_DOUBLE, 0.0);
		}







	}


	@Override
	protected void appendResultData(AggregationResultData data, AggregationResultData origData) {




		Long totalCount = (Long) data.getResultParameter(TOTAL_COUNT_LONG);

		if (totalCount==null) {
			totalCount = 0L;
		}

		Long total2Count = (Long) origData.getResultParameter(TOTAL_COUNT_LONG);

		if (total2Count==null) {
			total2Count = 0L;
		}

		totalCount += total2Count;

		data.addResultParameter(TOTAL_COUNT_LONG, totalCount);
		
		
		
		Double totalSum = (Double) data.getResultParameter(TOTAL_SUM_DOUBLE);

		if (totalSum==null) {
			
			
			totalSum = 0.0;
		}
		
		
		Double total2Sum = (Double) origData.getResultParameter(TOTAL_SUM_DOUBLE);

		if (total2Sum==null) {
			
			
			total2Sum = 0.0;
		}
		
		totalSum+=total2Sum;
		
		data.addResultParameter(TOTAL_SUM_DOUBLE, totalSum);
		
		
		// Merged averages come from the summed totals, not from averaging averages: count 2 with
		// sum 10 plus count 3 with sum 30 gives count 5, sum 40 and average 8.0.
		if (totalCount!=0) {
			
			double totalAvg = totalSum / (double)totalCount;
		
			data.addResultParameter(TOTAL_AVG_DOUBLE, totalAvg);
		
		}else {
			data.addResultParameter(TOTAL_AVG_DOUBLE, 0.0);
		}
		


	}


	@Override
	protected void initResultWithParams() {


		String key;
		
		AggregationResultData data;
		
		// Each column's key is its index as a string, e.g. index 3 maps to "3"; entries already
		// present keep their data.
		for (int i=0;i<colIndexs.length;i++) {



			key = colIndexs[i].toString();
			
			data = getColumnResult().getResultData(key);

						

			if (data==null)
			getColumnResult().put(key, initResultWithParams(new AggregationResultData()));


		}


	}

	protected AggregationResultData initResultWithParams(AggregationResultData data) {

		
		data.addResultParameter(TOTAL_SUM_DOUBLE, 0.0);
		data.addResultParameter(TOTAL_AVG_DOUBLE, 0.0);
		data.addResultParameter(TOTAL_COUNT_LONG, 0L);

		return data;

	}


	



	@Override
	public String getKey() {

		return NUMBER_AGGREGATOR_TYPE;
	}


	

}
