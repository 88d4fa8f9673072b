/*
 * Counts how often each field value appears in the configured columns of each record. Each
 * configured index maps, by its string form, to an AggregationResultData holding Long counts keyed
 * by the field text (lowercased unless case sensitive). Every update trims that map toward the
 * highest counts. mergeResults sums the counts of several results into a fresh one, and
 * updateResults replaces the counts of selected columns with their average. init must run first,
 * because it sets the column indexes.
 */
package zalmerio.eye.data.aggregate;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.data.aggregate.admin.LogAggregationConf;

public class ColumnAggregator extends AbstractLogAggregator {

	public static final String COLUMN_AGGREGATOR_TYPE = "COLUMN_AGGREGATOR";
	public static final String AVG_KEY = "ZalmerioAvg";
	public static final String TOTAL_MATCH_LONG = "TOTAL_MATCH_LONG";
	public static final String TOTAL_TIME_INSPECTED_LONG = "TOTAL_TIME_INSPECTED_LONG";
	public static final String STRAT_TIME_INSPECTED_LONG = "STRAT_TIME_INSPECTED_LONG";
	public static final String END_TIME_INSPECTED_LONG = "END_TIME_INSPECTED_LONG";
	public static final String DISTRIBUTION_PER_HOUR_DATA = "AVARAGE_PER_HOUR_DATA";

	ColumnAggregationResult columnResult = null;
	/**
	 * Each index encodes the field position as value % 1000 and, when byAllColumns is set, a group
	 * as value / 1000.
	 */
	Integer[] colIndexs = null;
	int[] colIndexesToComputeAverage = null;
	protected boolean byAllColumns = false;
	boolean caseSensitive = false;
	protected boolean ignoreEmptyCols = true;

	public void init(LogAggregationConf conf) {
		super.init(conf);
		int[] _colIndexs = conf.getContentIndexToAgg();
		if (_colIndexs != null) {
			colIndexs = new Integer[_colIndexs.length];
			for (int i = 0; i < _colIndexs.length; i++) {
				colIndexs[i] = new Integer(_colIndexs[i]);
			}
		}

		colIndexesToComputeAverage = conf.getContentIndexToAggAverage();
		ignoreEmptyCols = conf.isIgnoreEmptyContent();
		byAllColumns = conf.isByAllContentColumns();
	}

	public void aggregateResult(zalmerio.eye.data.Record record, AggregationInfo info) {
		AggregationResultData data = null;
		if (colIndexs.length == 0)
			return;

		StringBuffer keyBuffer = new StringBuffer();
		boolean foundKey = false;
		int lastGroup = -1;
		for (int t = 0; t < colIndexs.length; t++) {
			// With byAllColumns, indexes 1002, 1005 and 2003 give one key "a*^*b" from fields 2
			// and 5, counted under "1002", and a second key from field 3, counted under "2003".
			// Only adjacent indexes of the same group are combined.
			int index = colIndexs[t];
			// with byAllColumns, indexes sharing the same thousands group form one combined key
			int group = byAllColumns ? index / 1000 : index;
			if (group != lastGroup) {
				// Flushes the previous group's composite key before starting a new group.
				if (data != null && foundKey)
					addKeyToData(data, keyBuffer.toString(), 1);

				// Counts go to the data of the group's first index, which initResultWithParams
				// must have created.
				data = getColumnResult().getResultData(String.valueOf(index));
				keyBuffer = new StringBuffer();
				foundKey = false;
				lastGroup = group;
			}
			// The call comes before the || so that every field is appended even after a match.
			// foundKey is true if any field in the group is non-null.
			foundKey = updateResultDataForMatch(data, record, index % 1000,
					keyBuffer) || foundKey;
		}

		// Flushes the last group, which the loop itself never reaches.
		if (foundKey)
			addKeyToData(data, keyBuffer.toString(), 1);
	}

	protected boolean updateResultDataForMatch(AggregationResultData data,
			zalmerio.eye.data.Record record, int index, StringBuffer keyBuffer) {
		// The separator goes before every field but the first. A null field still adds a space, so
		// positions in the composite key stay aligned.
		if (keyBuffer.length() > 0)
			keyBuffer.append("*^*");
		Object obj = record.getFieldAt(index);
		if (obj != null) {
			String key = obj.toString();
			keyBuffer.append(key);
			return true;
		} else {
			keyBuffer.append(" ");
		}

		return false;
	}

	protected void addKeyToData(AggregationResultData data, String key,
			long count) {
		if (!caseSensitive) {
			// Lowercasing happens before both the empty check and the lookup, so "Foo" and "foo"
			// share one count.
			key = key.toLowerCase();
		}

		if (isEmptyKey(key))
			return;

		Long totalCount = (Long) data.getResultParameter(key);
		if (totalCount == null) {
			totalCount = new Long(0L);
		}

		totalCount = new Long(totalCount.longValue() + count);
		data.addResultParameter(key, totalCount);
		// Trimming may evict a low count. A key seen again after eviction starts over from zero.
		data.updateResultMap();
	}

	protected void appendResultData(AggregationResultData data,
			AggregationResultData origData) {
		// Counts are re-added through addKeyToData, so equal keys from several inputs sum. The
		// values must be Long.
		List list = origData.getParameterKeys();
		for (int i = 0; i < list.size(); i++) {
			Object obj = list.get(i);
			String key = obj.toString();
			if (!isEmptyKey(key))
				addKeyToData(data, key,
						((Long) origData.getResultParameter(key)).longValue());
		}
	}

	protected boolean isEmptyKey(String key) {
		if (ignoreEmptyCols) {
			// Blank or whitespace-only keys are skipped only when ignoreEmptyCols is set.
			return key == null || key.trim().length() == 0;
		}
		return false;
	}

	protected void initResultWithParams() {
		initResultWithParams(getColumnResult());
	}

	protected void initResultWithParams(ColumnAggregationResult result) {
		for (int t = 0; t < colIndexs.length; t++) {
			// One empty data map per configured index. A duplicate index overwrites its entry,
			// leaving one shared map.
			result.put(String.valueOf(colIndexs[t].intValue()),
					new AggregationResultData());
		}
	}

	public void createResult() {
		// Replaces both the typed column result and the inherited result, which discards earlier
		// counts.
		columnResult = new ColumnAggregationResult(getKey());
		result = columnResult;
		initResultWithParams();
	}

	public ColumnAggregationResult createEmptyResult() {
		ColumnAggregationResult result = new ColumnAggregationResult(getKey());
		initResultWithParams(result);
		return result;
	}

	public AggregationResult mergeResults(AggregationResult[] results) {
		// Each input must be a ColumnAggregationResult with data for every configured index. An
		// empty array gives an empty result.
		ColumnAggregationResult result = createEmptyResult();
		for (int t = 0; t < colIndexs.length; t++) {
			int index = colIndexs[t];
			AggregationResultData resultData = result
					.getResultData(String.valueOf(index));
			for (int j = 0; j < results.length; j++) {
				AggregationResultData data = ((ColumnAggregationResult) results[j])
						.getResultData(String.valueOf(index));
				appendResultData(resultData, data);
			}
		}

		return result;
	}

	public void resetResult() {
		createResult();
	}

	public ColumnAggregationResult getColumnResult() {
		return columnResult;
	}

	public String getKey() {
		return COLUMN_AGGREGATOR_TYPE;
	}

	public boolean isCaseSensitive() {
		return caseSensitive;
	}

	public void setCaseSensitive(boolean caseSensitive) {
		this.caseSensitive = caseSensitive;
	}

	public void updateResults(TimeFrameAggregatorResult[] results) {
		if (colIndexesToComputeAverage == null)
			return;
		for (int i = 0; i < results.length; i++) {

			AggregationResultData data = results[i]
					.getResultData(COLUMN_AGGREGATOR_TYPE);
			// Each time-frame result keeps the column result under "AGGREGATION_RESULT" inside its
			// COLUMN_AGGREGATOR data.
			ColumnAggregationResult car = (ColumnAggregationResult) data
					.getResultParameter("AGGREGATION_RESULT");
			for (int t = 0; t < colIndexesToComputeAverage.length; t++) {
				AggregationResultData d = car
						.getResultData(String
								.valueOf(colIndexesToComputeAverage[t]));
				List keys = d.getParameterKeys();
				long total = 0l;
				if (keys != null && keys.size() > 0) {
					for (int j = 0; j < keys.size(); j++) {
						String key = (String) keys.get(j);
						Long v = (Long) d.getResultParameter(key);
						total += v;
					}
					// Integer average over the distinct keys: counts 3, 4 and 6 give 13 / 3 = 4.
					// The map is then reduced to that single AVG_KEY entry, and an empty map is
					// left as it is.
					long avg = total / keys.size();
					d.clearResults();
					d.addResultParameter(AVG_KEY, new Long(avg));
					d.updateResultMap();

				}
			}

		}
	}
	
	/**
	 * Same averaging as updateResults, applied to a list of TimeFrameAggregatorResult instead of
	 * an array.
	 */
	public void updateResultsList(ArrayList results) {
		if (colIndexesToComputeAverage == null)
			return;
		for (int i = 0; i < results.size(); i++) {
			TimeFrameAggregatorResult result = (TimeFrameAggregatorResult)results.get(i);

			AggregationResultData data = result
					.getResultData(COLUMN_AGGREGATOR_TYPE);
			ColumnAggregationResult car = (ColumnAggregationResult) data
					.getResultParameter("AGGREGATION_RESULT");
			for (int t = 0; t < colIndexesToComputeAverage.length; t++) {
				AggregationResultData d = car
						.getResultData(String
								.valueOf(colIndexesToComputeAverage[t]));
				List keys = d.getParameterKeys();
				long total = 0l;
				if (keys != null && keys.size() > 0) {
					for (int j = 0; j < keys.size(); j++) {
						String key = (String) keys.get(j);
						Long v = (Long) d
								.getResultParameter(key);
						total += v;
					}
					long avg = total / keys.size();
					d.clearResults();
					d.addResultParameter(AVG_KEY, new Long(avg));
					d.updateResultMap();

				}
			}

		}
	}

}
