/*
 * Configures anomaly detection from a parameter string and builds an anomaly function that holds a
 * function from each named anomaly plugin. updateData reads options from the unquoted text into
 * anomalyInfo and metricMetaColumns, picks the output column names from configuration according to
 * showMinMaxThresholds, and asks the plugin manager for each anomaly plugin, handing every one the
 * same parameter text. createSearchDataComputationFunction then wraps a fresh function from each
 * kept plugin under its name and attaches anomalyInfo, so updateData has to run first. No
 * analytics columns are parsed: operationColumns always ends up empty.
 */
package zalmerio.eye.search.query.operation.anomaly;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import zalmerio.config.Configuration;
import zalmerio.eye.plugin.PluginManager;
import zalmerio.eye.plugin.PluginNotFoundException;
import zalmerio.eye.plugin.PluginSubpartMetadata;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.anomaly.SearchDataAnomalyFunction;
import zalmerio.eye.search.computation.function.anomaly.SearchDataAnomalyFunctionInfo;
import zalmerio.eye.search.computation.function.anomaly.SearchDataAnomalyPluginFunctionWrapper;
import zalmerio.eye.search.computation.function.plugin.SearchDataPluginAnomalyOperation;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.query.operation.predefined.PredefinedFunctionSearchComputationOperation;
import zalmerio.eye.search.query.parser.PositionsQueryMarkeOperation;
import zalmerio.eye.search.query.parser.autocomplete.AutoSuggestionsOperationInfo;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class AnomalySearchComputationOperation extends PredefinedFunctionSearchComputationOperation {
	
	@Override
	public String getType() {
		return "anomaly";
	}


	private static final long serialVersionUID = 3871418451403230616L;

	
	/**
	 * Result columns, seven by default or ten when min/max thresholds are shown.
	 */
	protected SearchComputationColumnInfo[] anomalyOutputColumns = new SearchComputationColumnInfo[0];
	/**
	 * Meta columns named by the metaColumns option; left as set by an earlier updateData call when
	 * the option is absent.
	 */
	protected SearchDataMetaColumnInfo[]  metricMetaColumns = new SearchDataMetaColumnInfo[0];
	/**
	 * Plugin operations that reported a non-empty name, filled by updateData.
	 */
	protected SearchDataPluginAnomalyOperation[] anomalyOperations = new SearchDataPluginAnomalyOperation[0];
	/**
	 * One options object reused across updateData calls and shared with every function built here.
	 */
	protected SearchDataAnomalyFunctionInfo anomalyInfo = new SearchDataAnomalyFunctionInfo();

	@Override
	public void updateData() throws Exception {
		int markerPos = ZalmerioUtil.getFirstNonEmptyPosition(operationData);
		String opData = operationData == null ? "" : operationData.trim();

		if ((opData.startsWith("\"")) && (opData.endsWith("\""))) {
			opData = opData.substring(1, opData.length() - 1);
			markerPos++;
		}
		
		String lowerData = opData.toLowerCase();
		int index = lowerData.indexOf("group by");
		int groupByPos = index, namesPos = markerPos;
		if (opData.length() == 0) {
			opData = "";
			namesPos = -1;
		}

		
		// The whole unquoted text is the parameter string, used both for the options below and as
		// the input to each plugin's updateParameters.
		String parameters = opData.trim();
		if (StringUtil.isNotEmpty(parameters)) {
			Properties prop = ZalmerioUtil.getPropertiesFromString(parameters, ";", ":", false);
			if (prop != null) {
				String metaColsStr = prop.getProperty("metaColumns");
				if (StringUtil.isNotEmpty(metaColsStr)) {
					// Meta column names are split on commas or ampersands, so "host&region,zone"
					// gives three meta columns, each typed "string".
					String[] cols = metaColsStr.split("[,\\&]");
					if ((cols != null) && (cols.length > 0)) {
						metricMetaColumns = new SearchDataMetaColumnInfo[cols.length];
						for (int i = 0; i < cols.length; i++) {
							metricMetaColumns[i] = new SearchDataMetaColumnInfo(cols[i], "string", "");
						}
					}
				}
				// Each option falls back to the current value in anomalyInfo, so an absent key
				// leaves it unchanged; boolean options are true only for "true" in any letter
				// case, and any other text gives false. The compareWithOthers key sets the
				// compare-with-total flag.
				anomalyInfo.setCompareWithTotal(prop.getProperty("compareWithOthers", String.valueOf(anomalyInfo.isCompareWithTotal())).equalsIgnoreCase("true"));
				anomalyInfo.setShowAllData(prop.getProperty("showAllData", String.valueOf(anomalyInfo.isShowAllData())).equalsIgnoreCase("true"));
				anomalyInfo.setLogLevel(prop.getProperty("defaults.anomalyLogLevel", anomalyInfo.getLogLevel()));
				anomalyInfo.setLogAnomalyResultsOnly(prop.getProperty("defaults.anomalyLogOnAnomalyOnly", String.valueOf(anomalyInfo.isLogAnomalyResultsOnly())).equalsIgnoreCase("true"));
				anomalyInfo.setShowMinMaxThresholds(prop.getProperty("showMinMaxThresholds", String.valueOf(anomalyInfo.isShowMinMaxThresholds())).equalsIgnoreCase("true"));
			}
		}
		// Clearing opData means the split below yields no names, so operationColumns is always an
		// empty array.
		opData = "";
		int position =  groupByPos;
		PositionsQueryMarkeOperation positionsMarker = (getQueryMarker() != null && groupByPos != -1) ? new PositionsQueryMarkeOperation(position, getQueryMarker()) : null;

		// Section to parse operation data
		String[] names = (opData.trim().length()) == 0 ? new String[0] : ZalmerioUtil.splitNotInEquals(opData, ',', false, false);

		operationColumns = new SearchComputationColumnInfo[names.length ];
		
		
		names = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.anomaly.outputColumns", "Anomaly Name#_#Anomaly Time#_#Anomaly Description#_#Confidence#_#Anomaly Change#_#Anomaly Change Percent#_#Anomaly Value").split("#_#");
		// With showMinMaxThresholds the longer property replaces the list, adding expected value,
		// min threshold and max threshold columns.
		if ((anomalyInfo != null) && (anomalyInfo.isShowMinMaxThresholds())) {
			names = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.anomaly.minmax.outputColumns", "Anomaly Name#_#Anomaly Time#_#Anomaly Description#_#Confidence#_#Anomaly Expected Value#_#Anomaly Min Threshold#_#Anomaly Max Threshold#_#Anomaly Change#_#Anomaly Change Percent#_#Anomaly Value").split("#_#");
		}
		anomalyOutputColumns = new SearchComputationColumnInfo[names.length];
		for (int i = 0; i < names.length; i++) {
			anomalyOutputColumns[i] = new SearchComputationColumnInfo();
			anomalyOutputColumns[i].parseColumnInfo(names[i], null);
		}
		
		PluginManager instance = PluginManager.getInstance();
		List<PluginSubpartMetadata> allAnomalyFunctions = instance.getAllAnomalyFunctionsMetadatas();
		List<SearchDataPluginAnomalyOperation> anomalyOperationsList = new ArrayList<SearchDataPluginAnomalyOperation>();
				
		// Each plugin is configured with the parameter string and kept only if it then reports a
		// non-empty name; a key that can't be resolved is logged and skipped, so the remaining
		// plugins are still loaded.
		if (allAnomalyFunctions != null) {
			for (PluginSubpartMetadata metadata : allAnomalyFunctions) {
				try {
					SearchDataPluginAnomalyOperation func = instance.getAnomalyFunctionByKey(metadata.getPluginKey());
					if (func != null) {
						func.updateParameters(parameters);
						String name = func.getName();
						if (StringUtil.isNotEmpty(name)) {
							anomalyOperationsList.add(func);
						}
					}
				} catch (PluginNotFoundException e) {
					log.error("Failed to create anomaly plugin function " + metadata.getPluginKey(), e);
				}
			}
		}
		anomalyOperations = anomalyOperationsList.toArray(new SearchDataPluginAnomalyOperation[anomalyOperationsList.size()]);
	}

	@Override
	public void updateDataAutoSuggestions(AutoSuggestionsOperationInfo suggestionsInfo) {
		suggestionsInfo.getCurrentQuery();
		suggestionsInfo.getCurrentPosition();
	}

	
	protected String getColumnOperationData() throws Exception {
		return operationData;
	}


	@Override
	public SearchDataComputationFunction createSearchDataComputationFunction() {
		SearchDataAnomalyFunction result = new SearchDataAnomalyFunction();
		getOperationColumns();
		
		// anomalyInfo is updated in place, so every function built by this operation sees the same
		// object.
		anomalyInfo.setOutputColumns(anomalyOutputColumns);
		
		String[] keys = new String[anomalyOperations.length];
		// Names go into keys in plugin order and each call creates a new anomaly function per
		// plugin; if two plugins share a name, keys lists it twice and the map keeps the later
		// wrapper.
		Map<String, SearchDataAnomalyPluginFunctionWrapper> anomaliesMap = new HashMap<String, SearchDataAnomalyPluginFunctionWrapper>();
		if (anomalyOperations != null) {
			for (int i = 0; i < anomalyOperations.length; i++) {
				keys[i] = anomalyOperations[i].getName();
				SearchDataAnomalyPluginFunctionWrapper wrapper = new SearchDataAnomalyPluginFunctionWrapper(keys[i], anomalyOperations[i].createAnomalyFunction());
				anomaliesMap.put(keys[i], wrapper);
			}
		}
		result.setAnomaliesFunctions(keys);
		result.setAnomaliesMap(anomaliesMap);
		
		anomalyInfo.setMetricMetaCols(metricMetaColumns);
		result.setAnomalyInfo(anomalyInfo);

		return result;
	}
	
	@Override
	public String getExternalTypes() {
		return "groupBy";
	}
	
	@Override
	public boolean isWorkingOnInputFunction() {
		return true;
	}

}
