/*
 * Runs one or more plugin anomaly algorithms over a stream of search events and turns their
 * results into table rows. init builds the table meta and initializes each plugin named in
 * anomaliesFunctions with a time range and step. processEvent turns each event into a metric,
 * feeds it to each plugin and buffers it in dataSets. doFinal then asks each plugin for its final
 * data, optionally adding the total function's buffered metrics, and writes one row per anomaly.
 * Column layout, flags and log level all come from anomalyInfo, so setAnomalyInfo belongs before
 * init; without it the table falls back to a single Value column.
 */
package zalmerio.eye.search.computation.function.anomaly;

import com.zalmerio.plugins.common.interfaces.functions.anomaly.AnomalyAlgorithmResult;
import com.zalmerio.plugins.common.interfaces.functions.anomaly.AnomalyResults;
import com.zalmerio.plugins.common.interfaces.functions.anomaly.AnomalySingleResult;
import com.zalmerio.plugins.common.interfaces.functions.anomaly.FinalAnomalyRequest;
import com.zalmerio.plugins.common.interfaces.functions.anomaly.ZalmeRioAnomalyFunctionMeta;
import com.zalmerio.plugins.common.interfaces.functions.anomaly.ZalmeRioAnomalyMetric;
import com.zalmerio.plugins.common.interfaces.functions.anomaly.ZalmeRioAnomalyMetricDataSets;
import com.zalmerio.plugins.common.interfaces.functions.anomaly.ZalmeRioAnomalyMetricMeta;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zalmerio.eye.plugin.log.PluginLogger;
import zalmerio.eye.search.common.SearchDataRepository;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.common.SearchDataResult;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationFunctionQuery;
import zalmerio.eye.search.computation.function.SearchDataDoFinalRequest;
import zalmerio.eye.search.computation.function.plugin.SearchDataAnomalyPluginFunction;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;
import zalmerio.eye.search.query.ComplexSearchQuery;
import zalmerio.eye.search.query.ComputationComplexQuery;
import zalmerio.eye.util.StringUtil;

public class SearchDataAnomalyFunction extends SearchDataComputationFunction {

	private static final long serialVersionUID = 7979935710508348080L;
	/**
	 * Output table columns, filled by updateOutputColumns or lazily by createResultModel;
	 * transient, so they are rebuilt rather than serialized.
	 */
	protected transient SearchDataMetaColumnInfo[] metaCols = null;
	protected transient SearchDataMetaColumnInfo[] extraCols=null;//represent extra columns added in Table UI from merge columns
	protected transient SearchDataResult dataResult = null;
	/**
	 * Function column of the incoming event meta, found on the first event that carries meta and
	 * then kept; it is not transient, so it survives serialization.
	 */
	protected SearchDataMetaColumnInfo inputCol = null;
	protected transient ZalmeRioAnomalyFunctionMeta anomalyMeta;
	protected transient SearchDataAnomalyFunctionInfo anomalyInfo = null;
	/**
	 * Number of events seen, including those that produced no metric; summed by mergeFunction and
	 * copied by updateFromFunctionSerialiaze.
	 */
	protected long count = 0;
	/**
	 * Every metric built so far, in arrival order; read for showAllData output and, by another
	 * instance, as the total metrics when comparing with total.
	 */
	protected SearchAnomalyMetricDataSets dataSets = new SearchAnomalyMetricDataSets();
	protected Object[] extraData=null;//represent extra data added in Table UI from merge columns
	
	/**
	 * Keys into anomaliesMap, giving the order in which plugins get metrics and add result rows;
	 * each key needs a wrapper in the map because the loops call getFunction on the looked-up
	 * value directly.
	 */
	protected String[] anomaliesFunctions;
	protected Map<String, SearchDataAnomalyPluginFunctionWrapper> anomaliesMap = new HashMap<String, SearchDataAnomalyPluginFunctionWrapper>();
	
	/**
	 * Created in init only when a log level is configured; while null, addResults logs nothing.
	 */
	protected transient PluginLogger pluginLog = null;
	
	
	/**
	 * Builds an empty table whose meta is the extra merge columns followed by the output columns.
	 * Existing metaCols are reused; otherwise they are made from the output columns and cached.
	 * Example: 2 extra columns and 8 output columns give a 10-column meta with the extra ones
	 * first, matching the row layout written in addResults.
	 */
	protected SearchResultTableDataModel createResultModel() {
		SearchResultTableDataModel model = new SearchResultTableDataModel();
		SearchComputationColumnInfo[] viewColumns = getOutputColumns();
		SearchDataMetaColumnInfo[] columns = metaCols;
		if (metaCols == null) {			
			if (viewColumns != null && viewColumns.length > 0) {
				columns = new SearchDataMetaColumnInfo[viewColumns.length];
				for (int i = 0; i < viewColumns.length; i++) {					
					columns[i] = viewColumns[i].createSearchMetaColumn();
				}
			}
			// Reached when there are no output columns, either null or an empty array, so the
			// table still gets one numeric column.
			if (columns == null) {
				SearchDataMetaColumnInfo column = new SearchDataMetaColumnInfo("Value", "number", "");
				column.setGroupTypeKey("function");
				columns = new SearchDataMetaColumnInfo[] { column };
			}
			metaCols = columns;
		}
		// extraCols are never cached into metaCols, so each call prepends them afresh instead of
		// stacking them.
		if(extraCols!=null) {
			SearchDataMetaColumnInfo[] tmp = new SearchDataMetaColumnInfo[extraCols.length+columns.length];
			System.arraycopy(extraCols, 0, tmp, 0, extraCols.length);
			System.arraycopy(columns, 0, tmp, extraCols.length, columns.length);
			columns = tmp;
		}
		model.setMeta(columns);
		return model;
	}

	@Override
	public void init() {
		super.init();
		resultModel = createResultModel();
		if (resultModel != null) {
			resultModel.setCpuLimit(getCpuLimit());
		}
		// A meta given through setAnomalyMeta is passed on as is; otherwise a fresh meta takes its
		// start time, end time and step from the data result, and with no data result the plugins
		// get a meta with none of these set.
		if (anomaliesMap != null && anomaliesFunctions != null) {
			ZalmeRioAnomalyFunctionMeta meta = anomalyMeta;
			if (meta == null) {

				meta = new ZalmeRioAnomalyFunctionMeta();
				if (getDataResult() != null) {
					meta.setDataStartTime(getDataResult().getResultStartTime());
					meta.setDataEndTime(getDataResult().getResultEndTime());

					// try to get the time step from the first non view query,
					// or else use the data result step
					long step = -1;
					if (getDataResult().getRequest() != null && getDataResult().getRequest().getComplexQuery() != null) {
						ComputationComplexQuery firstNonViewQuery = getDataResult().getRequest().getComplexQuery()
								.getFirstNonViewQuery();
						if (firstNonViewQuery != null) {
							long oveTimeStep = firstNonViewQuery.getOveTimeStep();
							if (oveTimeStep > 0) {
								step = oveTimeStep;
							}
						}
					}
					// Example: a first non-view query step of 60000 is used as is; a step of 0 or
					// less, or no such query, falls back to the data result step.
					if (step == -1) {
						step = getDataResult().getResultStep();
					}
					meta.setDataStep(step);

				}
			}
			// An init failure is logged and the loop continues, so one failing plugin does not
			// keep the others from starting.
			for (String anomaly : anomaliesFunctions) {
				SearchDataAnomalyPluginFunctionWrapper wrapper = anomaliesMap.get(anomaly);
				if (wrapper.getFunction() != null) {
					try {
						wrapper.getFunction().init(meta);
					} catch (Exception e) {
						log.error("Failed to init anomaly function", e);
					}
				}
			}
		}
		
		String logLevel = getLogLevel();
		if(StringUtil.isNotEmpty(logLevel)) {
			pluginLog = new PluginLogger(this.getClass().getName());
		}

	}

	@Override
	public void processEvent(SearchDataComputationFunctionQuery query) throws Exception {
		// Builds a metric from the event time and the input column value, adds meta values from
		// getMetricMetaCols when any are configured, feeds it to each plugin, then buffers it in
		// dataSets.
		SearchDataModelEvent event = query.getEvent();
		count++;
		long time = event.getTime();		
		// The input column is looked up only until one is found; when several columns are function
		// columns, the last one in the loop wins.
		if(inputCol==null&&event.getMeta()!=null) {
			SearchDataModelMeta metaData = event.getMeta();
			if(metaData!=null) {
				SearchDataMetaColumnInfo[] inputColumns = metaData.getColumns();				
				if(inputColumns!=null) {
					for(SearchDataMetaColumnInfo inputColumn:inputColumns) {
						if(inputColumn.isFunctionColumn()) {
							inputCol = inputColumn;
						}				
					}
				}
			}
		}
		// Events arriving while no input column is known are counted but produce no metric.
		if(inputCol!=null) {
			Object[] data = new Object[] { event.getDataByMeta(inputCol.getMetaQuery()) };
			SearchAnomalyMetric metric = new SearchAnomalyMetric(time, data);
			
			SearchDataMetaColumnInfo[] metricMetaCols = getMetricMetaCols();
			if (metricMetaCols != null && metricMetaCols.length > 0) {
				// Values line up with getMetricMetaCols by index, so plugins can match each meta
				// value to its column.
				Object[] metricData = new Object[metricMetaCols.length];
				for (int i = 0; i < metricMetaCols.length; i++) {
					metricData[i] = event.getDataByMeta(metricMetaCols[i].getMetaQuery());
				}
				metric.setMetaValues(metricData);
			}
			
			// Only anomaly queries carry the new-data flag; other queries leave the metric's
			// default.
			if(query instanceof SearchDataAnomalyFunctionQuery) {
				SearchDataAnomalyFunctionQuery anomalyQuery = (SearchDataAnomalyFunctionQuery) query;
				metric.setNewMetrics(anomalyQuery.isNewData());
			}
			
			
			if(anomaliesFunctions!=null) {
				// The same converted metric object is handed to every plugin in turn.
				ZalmeRioAnomalyMetric pluginMetric = convertMetricToPluginMetric(metric);
				if(pluginMetric!=null) {				
					for(String anomaly:anomaliesFunctions) {
						SearchDataAnomalyPluginFunctionWrapper wrapper = anomaliesMap.get(anomaly);
						if(wrapper.getFunction()!=null) {
							wrapper.getFunction().processMetric(pluginMetric);
						}
					}
				}
			}
			dataSets.addMetric(metric);

			//now process extra data added in Table UI from merge columns
			SearchDataMetaColumnInfo[] extraCols =getExtraCols();
			if(extraCols!=null&&extraCols.length>0) {
				Object[] extraData = new Object[extraCols.length];
				boolean found=false;
				for(int i=0;i<extraCols.length;i++) {
					extraData[i] =  event.getDataByMeta(extraCols[i].getMetaQuery());
					if(extraData[i]!=null&&StringUtil.isNotEmpty(extraData[i].toString())) {
						found=true;
					}
				}
				
				setExtraData(extraData);
			}
		}
	}

	/**
	 * Copies time, values and the new-data flag; a meta object is attached only when meta values
	 * exist, so plugins see no meta otherwise.
	 */
	protected ZalmeRioAnomalyMetric convertMetricToPluginMetric(SearchAnomalyMetric metric) {
		ZalmeRioAnomalyMetric pluginMetric = new ZalmeRioAnomalyMetric();
		pluginMetric.setTime(metric.getTime());
		pluginMetric.setValues(metric.getValues());
		pluginMetric.setNewMetrics(metric.isNewMetrics());

		if (metric.getMetaValues() != null) {
			ZalmeRioAnomalyMetricMeta metricMeta = new ZalmeRioAnomalyMetricMeta();
			metricMeta.setMetaDataColumns(metric.getMetaValues());
			pluginMetric.setMeta(metricMeta);
		}
		return pluginMetric;
	}

	@Override
	public void doFinal(SearchDataDoFinalRequest request) {
		// A reusable model is cleared first so that repeated doFinal calls do not pile up rows;
		// then each plugin appends its rows in anomaliesFunctions order.
		SearchResultTableDataModel model = (SearchResultTableDataModel)resultModel;
		if(isReusable() && model!=null ) {
			model.clear();
		}
		if (anomaliesFunctions != null) {
			for (String anomaly : anomaliesFunctions) {
				SearchDataAnomalyPluginFunctionWrapper wrapper = anomaliesMap.get(anomaly);
				if (wrapper.getFunction() != null) {
					addResults(request, wrapper, model);
				}
			}
		}

	}

	protected void addResults(SearchDataDoFinalRequest request, SearchDataAnomalyPluginFunctionWrapper wrapper,
			SearchResultTableDataModel model) {
		SearchDataAnomalyPluginFunction function = wrapper.getFunction();

		// Total metrics are attached only when compareWithTotal is on, the total function is
		// itself an anomaly function and its buffer is not empty; otherwise the plugin gets a
		// request without them.
		SearchDataComputationFunction totalFunction = request == null ? null : request.getTotalFunction();

		FinalAnomalyRequest finalAnomalyRequest = new FinalAnomalyRequest();
		if (isCompareWithTotal() && totalFunction != null && totalFunction instanceof SearchDataAnomalyFunction) {
			SearchDataAnomalyFunction anomalyTotalFunction = (SearchDataAnomalyFunction) totalFunction;

			if (anomalyTotalFunction.dataSets != null && anomalyTotalFunction.dataSets.getMetrics() != null) {
				List<SearchAnomalyMetric> metricsDataSet = anomalyTotalFunction.dataSets.getMetrics();
				if (!metricsDataSet.isEmpty()) {
					ZalmeRioAnomalyMetricDataSets finalDataSet = new ZalmeRioAnomalyMetricDataSets();
					for (SearchAnomalyMetric searchAnomalyMetric : metricsDataSet) {
						ZalmeRioAnomalyMetric zalmeRioAnomalyMetric = convertMetricToPluginMetric(searchAnomalyMetric);
						if (zalmeRioAnomalyMetric != null) {
							finalDataSet.addMetric(zalmeRioAnomalyMetric);
						}
					}
					finalAnomalyRequest.setTotalMetrics(finalDataSet);
				}
			}

		}

		AnomalyResults finalData = null;
		// With showAllData the plugin is not asked for results: every buffered metric becomes a
		// result named Anomaly with confidence -1, shown blank, and an empty description.
		if (isShowAllData()) {
			finalData = new AnomalyResults();
			List<SearchAnomalyMetric> metrics = dataSets.getMetrics();
			if (metrics != null) {
				AnomalyAlgorithmResult result = new AnomalyAlgorithmResult();
				result.setName("Anomaly");
				List<AnomalySingleResult> anomaliesResults = new ArrayList<AnomalySingleResult>();
				for (SearchAnomalyMetric metric : metrics) {
					AnomalySingleResult anomalyResult = new AnomalySingleResult();
					anomalyResult.setTime(metric.getTime());
					anomalyResult.setValues(metric.getValues());
					anomalyResult.setConfidence(-1);
					anomalyResult.setDesc("");
					result.addResult(anomalyResult);
				}
				finalData.addAlgoritmResult(result);
			}
		} else {
			finalData = function.getFinalData(finalAnomalyRequest);

			  if(finalData!=null && pluginLog!=null) {
				  String logLevel = getLogLevel();
				  // When logging only anomaly results, which is the default and also applies with
				  // no info, the log level is cleared and restored only if the first algorithm
				  // result has at least one anomaly; later algorithm results are not checked.
				  if(anomalyInfo==null || anomalyInfo.isLogAnomalyResultsOnly()) {
					  //we need to check if there is any anomaly data...
					  logLevel = null;
					  List<AnomalyAlgorithmResult> algorithmResults = finalData.getAlgorithmResults();
					  if(algorithmResults!=null&&!algorithmResults.isEmpty()) {
						  List<AnomalySingleResult> anomaliesResults = algorithmResults.get(0).getAnomaliesResults();
						  if(anomaliesResults!=null&&!anomaliesResults.isEmpty()) {//if there is anomaly data...
							  logLevel = getLogLevel();
						  }
					  }
				  }
				  if(StringUtil.isNotEmpty(logLevel)) {
					  StringBuilder builder = new StringBuilder();

					  // Adds the request context, query string, execute mode, requester type, data
					  // result and repository path, so a logged result can be traced to its
					  // search.
					  if(getDataResult()!=null&&getDataResult().getRequest()!=null) {
						  SearchDataRequest request1 = getDataResult().getRequest();
						  builder.append("query="); 
						  ComplexSearchQuery complexQuery = request1.getComplexQuery();
						  if(complexQuery!=null) {
							  builder.append(complexQuery.getQueryString());
						  }
						  builder.append(", executeMode=").append(request1.getExecuteMode());
						  builder.append(", requesterType=").append(request1.getRequesterType());
						  builder.append(", dataResultObj=");
						  builder.append(getDataResult());
						  builder.append(", sharedReadPath=");
						  SearchDataRepository repository = request1.getRepository();
						  builder.append(repository!=null?repository.getPath():"");
					  }		   
					  pluginLog.log(logLevel, "Anomaly: id = "+function.getPluginFunction()+" zalmerio function return final anomaly with info "+builder.toString());
					  
				  }
			  }
		}

		if (finalData != null) {
			List<AnomalyAlgorithmResult> algorithmResults = finalData.getAlgorithmResults();
			if (algorithmResults != null && getOutputColumns()!=null) {
				for (AnomalyAlgorithmResult algorithmResult : algorithmResults) {

					List<AnomalySingleResult> anomaliesResults = algorithmResult.getAnomaliesResults();
					if (anomaliesResults != null) {
						for (AnomalySingleResult anomaliesResult : anomaliesResults) {
							// Row width is extra columns plus output columns, and the fill with
							// empty strings leaves any unwritten slot blank. After the extra
							// values come name, date, description, confidence, optional expected,
							// min and max, change, change percent and last value. Example: with no
							// extra columns and thresholds off, 7 slots are written; with
							// thresholds on, 10.
							Object[] row = new Object[(extraCols==null?0:extraCols.length)+getOutputColumns().length];
							Arrays.fill(row, "");
							int i = 0;
							//set extra cols data...
							if(extraCols!=null) {
								// Without extra data the extra slots are skipped and stay blank,
								// keeping the later values aligned with their columns.
								if(extraData!=null) {
									for(Object extraDatum:extraData) {
										row[i++]=extraDatum;
									}
								}else {
									i=extraCols.length;
								}
							}
							// Falls back to the wrapper key when the algorithm gives no name, so
							// each row still shows which plugin produced it.
							row[i++] = StringUtil.isNotEmpty(algorithmResult.getName()) ? algorithmResult.getName() : wrapper.getKey();
							// A time of 0 or less shows blank here, and the row then gets no time
							// below.
							row[i++] = anomaliesResult.getTime() > 0 ? new Date(anomaliesResult.getTime()) : "";
							Object[] values = anomaliesResult.getValues();
							String desc = "";

							row[i++] = anomaliesResult.getDesc() == null ? "" : anomaliesResult.getDesc();
							row[i++] = anomaliesResult.getConfidence() == -1 ? ""
									: anomaliesResult.getConfidence();
							if(anomalyInfo!=null&&anomalyInfo.isShowMinMaxThresholds()) {
								// NaN marks a value the algorithm did not compute, shown as a
								// blank cell.
								row[i++] = Double.isNaN(anomaliesResult.getExpected()) ? ""
										: anomaliesResult.getExpected();
								row[i++] = Double.isNaN(anomaliesResult.getMinThreshold()) ? ""
										: anomaliesResult.getMinThreshold();
								row[i++] = Double.isNaN(anomaliesResult.getMaxThreshold()) ? ""
										: anomaliesResult.getMaxThreshold();
							}
							row[i++] = Double.isNaN(anomaliesResult.getChange()) ? ""
									: anomaliesResult.getChange();
							row[i++] = Double.isNaN(anomaliesResult.getChangePercent()) ? ""
									: anomaliesResult.getChangePercent();
							// Only the last element of values is shown; for example values [3, 7]
							// shows 7, while null, empty or a null last element shows blank.
							Object val="";
							if(values!=null&&values.length>0&&values[values.length-1]!=null) {
								val = values[values.length-1];
							}
							row[i++] =val;//value
							SearchResultTableDataRow tableDataRow = new SearchResultTableDataRow();
							tableDataRow.setData(row);
							if (anomaliesResult.getTime() > 0) {
								tableDataRow.setTime(anomaliesResult.getTime());
							}
							model.addRow(tableDataRow);
						}
					}
				}
			}

		}
	}

	@Override
	public void mergeFunction(SearchDataComputationFunction func) throws Exception {
		// Only the event count is summed; buffered metrics and plugin state of the other function
		// are left as they are.
		if (func instanceof SearchDataAnomalyFunction) {
			SearchDataAnomalyFunction analyticsFunc = (SearchDataAnomalyFunction) func;
			count += analyticsFunc.count;
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// The base clone is shallow, so dataSets and the plugin wrappers are cloned here to give
		// the copy its own buffer and plugin state; a reusable copy keeps sharing the result
		// model. When anomaliesFunctions is null the map itself stays shared.
		SearchDataAnomalyFunction result = (SearchDataAnomalyFunction) super.clone();
		if(!isReusable()) {
			result.resultModel = result.createResultModel();
		}
		if (dataSets != null) {
			result.dataSets = (SearchAnomalyMetricDataSets) result.dataSets.clone();
		}
		if (anomaliesFunctions != null) {
			result.anomaliesMap = new HashMap<String, SearchDataAnomalyPluginFunctionWrapper>();
			for (Map.Entry<String, SearchDataAnomalyPluginFunctionWrapper> entry : anomaliesMap.entrySet()) {
				result.anomaliesMap.put(entry.getKey(), (SearchDataAnomalyPluginFunctionWrapper) entry.getValue().clone());
			}
		}
		return result;
	}

	
	@Override
	public void updateFromFunctionSerialiaze(Serializable ser) throws Exception {
		// Besides the base update, only the event count is restored.
		super.updateFromFunctionSerialiaze(ser);
		if (ser instanceof SearchDataAnomalyFunction) {
			SearchDataAnomalyFunction analyticsFunction = (SearchDataAnomalyFunction) ser;
			this.count = analyticsFunction.count;
		}
	}
	

	
	public SearchComputationColumnInfo[] getOutputColumns() {
		return anomalyInfo == null ? null : anomalyInfo.getOutputColumns();
	}

	public void updateOutputColumns(SearchComputationColumnInfo[] outputColumns) {
		// Sets column roles by position. Column 0 is the group and category column, column 1 a
		// function and time column, middle columns function columns, and the last one the numeric
		// anomaly function column. Example: 3 columns give group, time, anomaly; a single column
		// is treated as the last one, since that check comes first.
		if (outputColumns == null) {
			metaCols = null;
		} else {
			metaCols = new SearchDataMetaColumnInfo[outputColumns.length];
			for (int i = 0; i < outputColumns.length; i++) {
				metaCols[i] = outputColumns[i].createSearchMetaColumn();
				metaCols[i].setFunctionColumn(false);
				//last column is the anomaly function...
				if(i==outputColumns.length-1) {
					metaCols[i].setFunctionColumn(true);
					metaCols[i].setGroupTypeKey("anomaly");
					metaCols[i].setColumnType("number");
				}else if(i==0) {					
					metaCols[i].setGroupColumn(true);
					metaCols[i].setCategoryColumn(true);
				}else if(i==1) {
					metaCols[i].setFunctionColumn(true);
					metaCols[i].setTimeColumn(true);
				}
				else if(i>1) {
					metaCols[i].setFunctionColumn(true);
				}
			}
		}

	}

	public SearchDataAnomalyFunctionInfo getAnomalyInfo() {
		return anomalyInfo;
	}

	public void setAnomalyInfo(SearchDataAnomalyFunctionInfo anomalyInfo) {
		// Also rebuilds metaCols from the new output columns; a null info leaves metaCols as they
		// were.
		this.anomalyInfo = anomalyInfo;
		if (anomalyInfo != null) {
			updateOutputColumns(anomalyInfo.getOutputColumns());
		}
	}

	@Override
	public boolean isMergeFunction() {
		return true;
	}

	public String[] getAnomaliesFunctions() {
		return anomaliesFunctions;
	}

	public void setAnomaliesFunctions(String[] anomaliesFunctions) {
		this.anomaliesFunctions = anomaliesFunctions;
	}

	public Map<String, SearchDataAnomalyPluginFunctionWrapper> getAnomaliesMap() {
		return anomaliesMap;
	}

	public void setAnomaliesMap(Map<String, SearchDataAnomalyPluginFunctionWrapper> anomaliesMap) {
		this.anomaliesMap = anomaliesMap;
	}

	@Override
	public SearchDataResult getDataResult() {
		return dataResult;
	}

	@Override
	public void setDataResult(SearchDataResult dataResult) {
		this.dataResult = dataResult;
	}

	@Override
	public boolean isMultiEvents() {
		return true;
	}

	public SearchDataMetaColumnInfo[] getMetricMetaCols() {
		return anomalyInfo == null ? null : anomalyInfo.getMetricMetaCols();
	}

	public ZalmeRioAnomalyFunctionMeta getAnomalyMeta() {
		return anomalyMeta;
	}

	public void setAnomalyMeta(ZalmeRioAnomalyFunctionMeta anomalyMeta) {
		// Plugins are re-initialized only when anomalyMeta is not null and a result model exists,
		// which is the case after init or a clone; before init, init passes on this meta itself.
		this.anomalyMeta = anomalyMeta;
		//init again in case it is set after init is done
		if(anomaliesFunctions!=null&&anomalyMeta!=null) {
			if(resultModel!=null) {
				for (String anomaly : anomaliesFunctions) {
					SearchDataAnomalyPluginFunctionWrapper wrapper = anomaliesMap.get(anomaly);
					if (wrapper.getFunction() != null) {
						try {
							wrapper.getFunction().init(anomalyMeta);
						} catch (Exception e) {
							log.error("Failed to init anomaly function", e);
						}
					}
				}
			}
		}
	}

	@Override
	public boolean isTotalUsed() {
		return true;
	}

	public boolean isCompareWithTotal() {
		// Without info every flag reads false and the log level null, which turns off total
		// comparison, show-all mode and result logging.
		return anomalyInfo==null?false:anomalyInfo.isCompareWithTotal();
	}

	public  boolean isShowAllData() {
		return anomalyInfo==null?false:anomalyInfo.isShowAllData();
	}
	
	public String getLogLevel() {
		return anomalyInfo!=null?anomalyInfo.getLogLevel():null;
	}

	@Override
	public boolean isFunction() {
		return true;
	}

	public Object[] getExtraData() {
		return extraData;
	}

	public void setExtraData(Object[] extraData) {
		this.extraData = extraData;
	}

	public SearchDataMetaColumnInfo[] getExtraCols() {
		return extraCols;
	}

	public void setExtraCols(SearchDataMetaColumnInfo[] extraCols) {
		this.extraCols = extraCols;
	}

	
	
}
