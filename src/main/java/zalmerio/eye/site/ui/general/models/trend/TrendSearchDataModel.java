/*
 * Builds one trend data model from a table search result, taking the value from the last column
 * and a per-row key, name and description from the first statistics column and the two columns
 * after it. init passes every row event to updateDataModel. A row keyed "current" (in any case)
 * sets the main value, real value and plot-band color. Every other row becomes a compare entry
 * with a percent and a difference against the main value. The compare entries are attached once
 * all rows are read, and createEmptyDataModel supplies a fallback model when the result has no
 * rows or table meta.
 */
package zalmerio.eye.site.ui.general.models.trend;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.format.SearchDataFormat;
import zalmerio.eye.search.data.format.units.UnitsSearchDataFormat;
import zalmerio.eye.search.data.impl.table.SearchDataModelTableMeta;
import zalmerio.eye.search.ui.model.UISearchDataModelEventWrapper;
import zalmerio.eye.search.ui.model.result.UISearchDataResult;
import zalmerio.eye.site.ui.general.ZalmeRioDataModel;
import zalmerio.eye.site.ui.general.models.SearchDataModel;
import zalmerio.eye.site.widgets.gadgets.pojo.PlotBand;
import zalmerio.eye.site.widgets.gadgets.pojo.PlotBands;
import zalmerio.eye.util.StringUtil;

public class TrendSearchDataModel extends SearchDataModel {
	protected UISearchDataResult searchDataResult = null;
	
	protected SearchDataFormat dataFormat;
	protected String label;
	protected PlotBands plotBands; 
	protected double multiplication; // when not 0, the value is divided by it before the plot band lookup
	
	protected Object noResultPlotData = new Double(0); // value used for the trend plot bands when there is no result
	protected String noResultText = "No Result";
	
	public TrendSearchDataModel() {
		
	}
	
	public TrendSearchDataModel(UISearchDataResult model) { 
		this.searchDataResult = model;
	}
	
	/**
	 * Reads searchDataResult and sets the data model, so label, format, plot bands and
	 * multiplication must be set first. The list holds at most one model, so the first entry is
	 * the whole result.
	 */
	public void init() {
		List<ZalmeRioDataModel> dataModelList = new ArrayList<ZalmeRioDataModel>();
		
		if (searchDataResult != null) {
			List<UISearchDataModelEventWrapper> tableEventWrappers = searchDataResult.getSearchResultEventWrappers();
			
			if (tableEventWrappers != null && tableEventWrappers.size()>0) {
				
				SearchDataModelMeta dataMeta = searchDataResult.getSearchDataModelMeta();
				if (dataMeta instanceof SearchDataModelTableMeta) {
					SearchDataMetaColumnInfo[] columns = dataMeta.getColumns();
					if (columns != null && columns.length > 0) {
						// The value always comes from the last column. The second-to-last column
						// supplies the display text only when there are more than four columns and
						// it is not a group column.
						SearchDataMetaColumnInfo column = columns[columns.length-1];
						SearchDataMetaColumnInfo columnFormat = (columns.length > 4 && columns[columns.length-2].isGroupColumn()==false ? columns[columns.length-2] : null);
						
						SearchDataMetaColumnInfo trendKey = null;
						SearchDataMetaColumnInfo trendKeyName = null;
						SearchDataMetaColumnInfo trendKeyValue = null;
						
						int firstStatisticsColumn = 0;
						// Takes the first statistics column as the key and the next two as name
						// and description. If no column is a statistics column, all three stay
						// null, every key reads as empty, and each row is skipped, leaving a model
						// with a label only.
						for (int i=0; i< columns.length; i++) {
			    			if (columns[i].isStatisticsColumn()) {
			    				trendKey = columns[i];
			    				trendKeyName = columns[i+1];
			    				trendKeyValue = columns[i+2];		    				
			    				
			    				break;
			    			}
			    		}
						
					
						TrendDataModel dm = createDataModel(column);
						if (dm != null) {
							dataModelList.add(dm);
							
							List<TrendCompareDataModel> comparesList = new ArrayList<TrendCompareDataModel>();
							
							for (int i=0; i< tableEventWrappers.size(); i++) {
								UISearchDataModelEventWrapper eventWrapper = tableEventWrappers.get(i);
								SearchDataModelEvent event = eventWrapper.getEvent();
								if (event != null) {
									updateDataModel(dm, comparesList, column, columnFormat, trendKey, trendKeyName, trendKeyValue, event);
								}  
							}
							
							dm.setCompareModels(comparesList.toArray(new TrendCompareDataModel[comparesList.size()]));
						}
					}
				}
			}
						
		}
		
		if (dataModelList.size() > 0) {
			setDataModel(dataModelList.get(0));
		} else {
			setDataModel(createEmptyDataModel());
		}
	}
	
	protected TrendDataModel createDataModel(SearchDataMetaColumnInfo column) {
		TrendDataModel result = new TrendDataModel();		
		result.setLabel((label==null ? column.getColumnName() : label));		
		return result;
	}
	
	/**
	 * Returns an empty string for a null column or missing data, so callers never receive null.
	 */
	protected String getTrendValue(SearchDataMetaColumnInfo col, SearchDataModelEvent event) {
		if (col == null) return "";
		SearchDataMetaQuery outputMetaQuery = col.getOutputMetaQuery();
		
		Object dataByMeta = event.getDataByMeta(outputMetaQuery);				
		return (dataByMeta==null ? "" : dataByMeta.toString());
	}
	
	@SuppressWarnings("unused")
	protected void updateDataModel(TrendDataModel dm, List<TrendCompareDataModel> compares, SearchDataMetaColumnInfo column, 
			SearchDataMetaColumnInfo columnFormat, SearchDataMetaColumnInfo trendKeyCol,
			SearchDataMetaColumnInfo trendKeyNameCol,
			SearchDataMetaColumnInfo trendKeyValueCol
			, SearchDataModelEvent event) {
		String trendKey = getTrendValue(trendKeyCol, event);
		
		// Rows without a key are ignored, as are rows with no value in the value column.
		if (trendKey== null || trendKey.length()==0) return;
		
		String trendKeyName = getTrendValue(trendKeyNameCol, event);
		String trendKeyValue = getTrendValue(trendKeyValueCol, event);
								
		SearchDataMetaQuery outputMetaQuery = column.getOutputMetaQuery();
		
		Object dataByMeta = event.getDataByMeta(outputMetaQuery);		
		
		if (dataByMeta != null) {
			String resValue = dataByMeta.toString();
			
			// The display text is settled in order: the raw value, then the format column's value,
			// then the dataFormat output, which is built from the raw value. For the current row,
			// a plot band label comes last.
			if (columnFormat!=null) {
				SearchDataMetaQuery query = columnFormat.getOutputMetaQuery();
				Object dataByMetaFormat = event.getDataByMeta(query);
				
				if (dataByMetaFormat!=null) {
					resValue = dataByMetaFormat.toString();
				}
			}
			
			boolean useFormat = true;
						
			if (dataFormat != null && useFormat) {
				Object obj = dataFormat.format(dataByMeta, event);
				if (obj != null) {
					resValue = obj.toString();
				}
			}
			
			// Stays NaN for non-numeric values or unparseable strings, which turns off the range
			// lookup and the percent calculation.
			double real = Double.NaN;
			if (dataByMeta instanceof Number) {
				real= ((Number) dataByMeta).doubleValue();
			} else if (dataByMeta instanceof String) {
				try {
					real= Double.parseDouble(dataByMeta.toString());
				} catch (Exception e) {}
			}
			
			if (trendKey.equalsIgnoreCase("current")) {				
				if (plotBands != null) {
					PlotBand plot = null;
					
					if (!Double.isNaN(real)) {
						// For example, with multiplication 1000 and a value of 2500, the range
						// lookup uses 2.5. If no range matches, the band is matched by the raw
						// value's text.
						double value = (multiplication!=0 ? real/multiplication : real);
						
						plot = plotBands.getRangePlotBand(value);
					}
					
					if (plot == null) {
						plot = plotBands.getMatchPlotBand(dataByMeta.toString());						
					}
					
					if (plot != null) {
						dm.setColor(plot.getColor());																								
						
						if (StringUtil.isNotEmpty(plot.getLabel())) {
							resValue = plot.getLabel();
						}
					}
				}
				
				// Stored even when NaN. Later compare rows read it back, so they are measured
				// against this row only when it came earlier in the result.
				dm.setRealValue(real);
				
				dm.setValue(resValue);
				
			} else {				
				// compare if not current
				TrendCompareDataModel compare = new TrendCompareDataModel();
				compare.setTimeKey(trendKey);
				
				// split "name;selected name"
				int index1 = (trendKeyName == null ? -1 : trendKeyName.indexOf(";"));
				String trendSelectedKeyName = trendKeyName;
				
				if (index1 > 0) {
					trendSelectedKeyName = trendKeyName.substring(index1 + 1);
					trendKeyName = trendKeyName.substring(0, index1);
				}
				
				compare.setTimeText(trendKeyName);
				
				compare.setSelectedTimeText(trendSelectedKeyName);
				
				compare.setTimeDesc(trendKeyValue);
				
				// A key such as "week:1" puts the entry in group "week". A key with no colon, or
				// one starting with a colon, falls back to "compare".
				if (trendKey != null) {
					int index = trendKey.indexOf(":");
					if (index > 0) {
						compare.setGroup(trendKey.substring(0, index));
					}
				}
				
				if (compare.getGroup() == null) {
					compare.setGroup("compare");
				}
												
				compare.setValue(real);
				compare.setValueText(resValue);
									
				// The comparison uses the model's real value as it stands when this row is read.
				double modelReal = dm.getRealValue();
				
				if (!Double.isNaN(modelReal) && !Double.isNaN(real)) {
					// if one value is NaN then no compare there
					
					double percent = 100;
					// For example, a current value of 120 against 100 gives a diff of 20 and d =
					// 20.0, shown as "+20.0%". When the compared value is 0, d is 100, -100 or 0,
					// following the sign of diff.
					double diff = modelReal - real;
					double d = 0;
					
					if (real != 0) {						
						d = diff / real * 100;						
						
					} else {
						d = (diff > 0 ? 100 : (diff < 0 ? -100 : 0));							
					}
					
					// Rounds to two decimals, so 12.3456 becomes 12.35.
					d = Math.round(d * 100) / 100.0;
					
					compare.setPercent(d);
					
					String percentValue = (d > 0 ? "+" : "") + d + "%";
					
					// format percent if possible
					try {
						// A plain "+d%" string is kept if this formatting throws or returns an
						// empty string. Here the plus sign follows diff, not d.
						UnitsSearchDataFormat percentFormat = new UnitsSearchDataFormat();
						percentFormat.init();
						
						Object obj = percentFormat.format(new Double(d), event);
						if (obj != null) {
							String str = obj.toString();
							if (str != null && str.length() > 0) {
								if (diff > 0) {
									str = "+" + str;
								}
								
								str += " %";
								
								percentValue = str;
							}
						}
					} catch (Exception e) {
					}
					
					compare.setPercentValue(percentValue);
					
					compare.setDiff(diff);
					// The diff text is set only when a dataFormat exists and returns non-null.
					// Otherwise it stays unset.
					if (dataFormat != null) {
						Object obj = dataFormat.format(new Double(diff), event);
						if (obj != null) {
							resValue = obj.toString();
							if (resValue != null && resValue.length() > 0 && diff > 0) {
								resValue = "+" + resValue;
							}
							compare.setDiffText(resValue);
						}
					}									
				}
				
				compares.add(compare);
				
			}
		}
	}
	
	/**
	 * Applies the same band lookup as the current row to noResultPlotData. With the default of 0,
	 * the range lookup uses 0 whatever the multiplication is. No real value is set on this model,
	 * and its label is empty unless one was configured.
	 */
	protected TrendDataModel createEmptyDataModel() {
		TrendDataModel result = new TrendDataModel();
		result.setLabel((label==null ? "" : label));
		
		PlotBand plot = null;
		Object dataByMeta = getNoResultPlotData();
		String resValue = getNoResultText();
		
		double d = Double.NaN;
		
		if (dataByMeta instanceof Number) {
			Number num = (Number) dataByMeta;			
			d = num.doubleValue();
			
		} else if (dataByMeta instanceof String) {
			String str = dataByMeta.toString();
			
			try {
				d = Double.parseDouble(str);
			} catch (Exception e) {}				
		}
		
		if (plotBands != null) {
			if (!Double.isNaN(d)) {
				double value = (multiplication!=0 ? d/multiplication : d);
				
				plot = plotBands.getRangePlotBand(value);				
			}
			
			if (plot == null) {
				plot = plotBands.getMatchPlotBand(dataByMeta.toString());
			}
		}

		if (plot != null) {
			result.setColor(plot.getColor());
			
			if (StringUtil.isNotEmpty(plot.getLabel())) {
				resValue = plot.getLabel();
			}
		}
		
		result.setValue(resValue);
		
		return result;
	}

	public UISearchDataResult getSearchDataResult() {
		return searchDataResult;
	}

	public void setSearchDataResult(UISearchDataResult searchDataResult) {
		this.searchDataResult = searchDataResult;
	}

	public SearchDataFormat getDataFormat() {
		return dataFormat;
	}

	public void setDataFormat(SearchDataFormat dataFormat) {
		this.dataFormat = dataFormat;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public PlotBands getPlotBands() {
		return plotBands;
	}

	public void setPlotBands(PlotBands plotBands) {
		this.plotBands = plotBands;
	}

	public double getMultiplication() {
		return multiplication;
	}

	public void setMultiplication(double multiplication) {
		this.multiplication = multiplication;
	}

	public Object getNoResultPlotData() {
		return noResultPlotData;
	}

	public void setNoResultPlotData(Object noResultPlotData) {
		this.noResultPlotData = noResultPlotData;
	}

	public String getNoResultText() {
		return noResultText;
	}

	public void setNoResultText(String noResultText) {
		this.noResultText = noResultText;
	}
	
	
}
