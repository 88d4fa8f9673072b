/*
 * Turns the text of an anomaly statistics operation into a configured
 * SearchDataAnomalyStatisticsFunction. updateData trims the text, strips an optional leading "show
 * all" marker and a "timeframeKeys:" entry, stores the rest in anomalyOperationData, and runs a
 * plain AnomalySearchComputationOperation over that rest. createSearchDataComputationFunction then
 * builds the function through the overridable createAnomalyFunction and updateAnomalyFunction
 * hooks, so updateData must run first for the parsed state to reach it. updateColumns adds the
 * column names of the nested anomaly function's metadata to the output columns.
 */
package zalmerio.eye.search.query.operation.anomaly;

import java.util.Properties;
import java.util.Set;

import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.anomaly.SearchDataAnomalyStatisticsFunction;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.query.operation.SearchComputationOperation;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class AnomalyStatisticsSearchComputationOperation extends SearchComputationOperation {

	private static final long serialVersionUID = 4157864463688962118L;

	/**
	 * Matched case-insensitively as a prefix; for example "Show All k:v" sets isShowAllSimple and
	 * leaves "k:v" as the operation data.
	 */
	protected static final String SHOW_ALL = "show all";

	protected String algorithm;

	/**
	 * Custom timeframe keys taken from the "timeframeKeys:" entry, with each '&' turned into ';';
	 * when set, they are passed to the function as its auto statistics periods keys map string.
	 */
	protected String keys;

	protected boolean isShowAllSimple = false;

	protected SearchComputationColumnInfo[] anomalyOutputColumns = new SearchComputationColumnInfo[0];

	protected String anomalyOperationData = "";

	public void updateData() throws Exception {
		if (operationData != null && operationData.length() > 0) {
			ZalmerioUtil.getFirstNonEmptyPosition(operationData);
			operationData = operationData.trim();

			// A null operationData becomes "" so the string calls below cannot fail.
			anomalyOperationData = operationData;
		} else {
			anomalyOperationData = operationData == null ? "" : operationData;
		}

		if (StringUtil.isNotEmpty(anomalyOperationData) && anomalyOperationData.toLowerCase().startsWith(SHOW_ALL)) {
			isShowAllSimple = true;
			anomalyOperationData = anomalyOperationData.substring(SHOW_ALL.length()).trim();
		}

		anomalyOperationData = anomalyOperationData.trim();

		// Subclasses can add defaults here; the timeframeKeys search below runs on the result, so
		// it sees both the defaults and the user's entries.
		anomalyOperationData = updateDefaultAnomalyOperationData(anomalyOperationData);
		if (StringUtil.isNotEmpty(anomalyOperationData)) {
			// extract "timeframeKeys:" up to the next ';' and remove it from the operation data
			int index = anomalyOperationData.indexOf("timeframeKeys:");
			if (index >= 0) {
				int index1 = anomalyOperationData.indexOf(";", index);
				if (index1 == -1) {
					index1 = anomalyOperationData.length();
				}
				String customKeys = anomalyOperationData.substring(index + "timeframeKeys:".length(), index1);
				if (StringUtil.isNotEmpty(customKeys)) {
					customKeys = customKeys.replaceAll("&", ";");
					keys = customKeys;
				}
				// Removes the entry and the ';' that ends it. For example
				// "a:1;timeframeKeys:day&week;b:2" sets keys to "day;week" and leaves "a:1;b:2";
				// an entry at the end, as in "a:1;timeframeKeys:day", leaves "a:1;".
				anomalyOperationData = (index == 0 ? "" : anomalyOperationData.substring(0, index)) + (index1 < anomalyOperationData.length() ? anomalyOperationData.substring(index1 + 1) : "");
			}
		}

		// Any exception from the nested anomaly operation's parsing leaves this method, so bad
		// anomaly settings fail here rather than later.
		AnomalySearchComputationOperation op = new AnomalySearchComputationOperation();
		op.setOperationData(anomalyOperationData);
		op.updateData();
		op.createSearchDataComputationFunction();
	}

	protected String updateDefaultAnomalyOperationData(String anomalyOperationData) {
		return anomalyOperationData;
	}

	@Override
	public String getType() {
		return "anomaly";
	}

	@Override
	public int getOperationPositionPriority() {
		return STATISTICS_POSITION_PROIRITY;
	}

	public String getCacheKey() {
		return getOperationTerm();
	}

	@Override
	public String getGlobalCacheKey() {
		return null;
	}

	public SearchDataComputationFunction createSearchDataComputationFunction() {

		SearchDataAnomalyStatisticsFunction result = createAnomalyFunction();
		updateAnomalyFunction(result);

		result.initAnomalyColumns();
		return result;
	}

	/**
	 * Order matters: showAllData is first read from the ';'-separated, ':'-paired operation data,
	 * keeping the function's current value when the key is absent, and then the "show all" prefix
	 * forces it to true, so the prefix wins over "showAllData:false".
	 */
	protected void updateAnomalyFunction(SearchDataAnomalyStatisticsFunction result) {
		result.setAnomalyOperationData(getAnomalyOperationData());
		if (StringUtil.isNotEmpty(keys)) {
			result.setAutoStatisticsPeriodsKeysMapString(keys);
		}

		if (StringUtil.isNotEmpty(getAnomalyOperationData())) {
			Properties prop = ZalmerioUtil.getPropertiesFromString(getAnomalyOperationData(), ";", ":", false);
			if (prop != null) {
				result.setShowAllData(prop.getProperty("showAllData", String.valueOf(result.isShowAllData())).equalsIgnoreCase("true"));
			}
		}

		result.setSimpleAllData(isShowAllSimple);
		if (isShowAllSimple) {
			result.setShowAllData(true);
		}
	}

	protected SearchDataAnomalyStatisticsFunction createAnomalyFunction() {
		return new SearchDataAnomalyStatisticsFunction();
	}

	@Override
	public boolean isStatisticsQuery() {
		return true;
	}

	@Override
	public boolean isAnomalyQuery() {
		return true;
	}

	@Override
	public boolean isUsedEmptyLogs() {
		return true;
	}

	@Override
	public boolean isFunctionGroup() {
		return true;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	protected void updateColumns(Set outputColumnNames) {
		super.updateColumns(outputColumnNames);
		AnomalySearchComputationOperation op = new AnomalySearchComputationOperation();
		try {
			op.setOperationData(anomalyOperationData);
			op.updateData();
			SearchDataComputationFunction func = op.createSearchDataComputationFunction();
			if (func != null) {
				func.init();
				SearchDataModelMeta meta = func.getMeta();
				if (meta != null) {
					SearchDataMetaColumnInfo[] cols = meta.getColumns();
					if (cols != null && cols.length > 0) {
						for (int i = 0; i < cols.length; i++) {
							SearchDataMetaColumnInfo searchDataMetaColumnInfo = cols[i];
							outputColumnNames.add(searchDataMetaColumnInfo.getColumnName().toLowerCase());
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getAnomalyOperationData() {
		return anomalyOperationData;
	}

	public void setAnomalyOperationData(String anomalyOperationData) {
		this.anomalyOperationData = anomalyOperationData;
	}

}
