/*
 * Turns the first row of a table search result into one highlight made of a label, a display value
 * and a color. init checks each step from the result to its first event and first column. If any
 * step is missing, it stores an empty model built from the no-result settings instead. Both paths
 * take a color, and possibly a label that replaces the value, from the plot bands, trying a
 * numeric range match first and a text match second.
 */
package zalmerio.eye.site.ui.general.models.highlisghts;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.format.SearchDataFormat;
import zalmerio.eye.search.data.impl.table.SearchDataModelTableMeta;
import zalmerio.eye.search.ui.model.UISearchDataModelEventWrapper;
import zalmerio.eye.search.ui.model.result.UISearchDataResult;
import zalmerio.eye.site.ui.general.ZalmeRioDataModel;
import zalmerio.eye.site.ui.general.models.SearchDataModel;
import zalmerio.eye.site.widgets.gadgets.pojo.PlotBand;
import zalmerio.eye.site.widgets.gadgets.pojo.PlotBands;
import zalmerio.eye.util.StringUtil;

public class HighlightsSearchDataModel extends SearchDataModel
{
	protected UISearchDataResult searchDataResult = null;
	protected PlotBands plotBands;
	protected SearchDataFormat dataFormat;
	protected String label;
	/**
	 * Divisor applied to numeric values before the range lookup. Zero, the default, means no
	 * scaling.
	 */
	protected double multiplication;
	/**
	 * Value used for the band lookup when there is no result.
	 */
	protected Object noResultPlotData = new Double(0);
	protected String noResultText = "No Result";
	
	public HighlightsSearchDataModel(){
		
	}
	
	public HighlightsSearchDataModel(UISearchDataResult model){
		this.searchDataResult = model;
	}

	public void init(){
		List<ZalmeRioDataModel> dataModelList = new ArrayList<ZalmeRioDataModel>();
		if(searchDataResult!=null){
			List<UISearchDataModelEventWrapper> tableEventWrappers = searchDataResult.getSearchResultEventWrappers();
			if(tableEventWrappers!=null && tableEventWrappers.size()>0){
				SearchDataModelMeta dataMeta = searchDataResult.getSearchDataModelMeta();
				// Only table metadata is handled; any other kind falls through to the empty model.
				if(dataMeta instanceof SearchDataModelTableMeta){
					SearchDataMetaColumnInfo[] columns = dataMeta.getColumns();
					if(columns!=null && columns.length>0){
						// Only the first event and the first column are read. A second column,
						// when present, supplies display text for the value.
						UISearchDataModelEventWrapper eventWrapper = tableEventWrappers.get(0);
						SearchDataModelEvent event = eventWrapper.getEvent();
						if(event!=null){
							SearchDataMetaColumnInfo column = columns[0];
							SearchDataMetaColumnInfo columnFormat = (columns.length > 1)?columns[1]:null;
							HighlightsDataModel dm = createDataModel(column, columnFormat, event);
							if(dm!=null){
								dataModelList.add(dm);
							}
						}
					}
				}
			}
		}
		
		if(dataModelList.size() >0){
			// The single highlight itself is stored, not wrapped in a group model.
			setDataModel(dataModelList.get(0));
		}
		else{
			setDataModel(createEmptyDataModel());
		}
	}
	
	protected HighlightsDataModel createDataModel(SearchDataMetaColumnInfo column, SearchDataMetaColumnInfo columnFormat, SearchDataModelEvent event){
		SearchDataMetaQuery outputMetaQuery = column.getOutputMetaQuery();
		Object dataByMeta = event.getDataByMeta(outputMetaQuery);
		HighlightsDataModel result = new HighlightsDataModel();
		// A set label overrides the column name.
		result.setLabel(label==null? column.getColumnName(): label);
		// A missing value leaves only the label set, with no value and no color.
		if(dataByMeta!=null){
			String resValue = dataByMeta.toString();
			
			// The second column's text replaces the raw text for display, but band matching below
			// still uses the raw value.
			if(columnFormat!=null){
				SearchDataMetaQuery query = columnFormat.getOutputMetaQuery();
				Object dataByMetaFormat = event.getDataByMeta(query);
				if(dataByMetaFormat!=null){
					resValue = dataByMetaFormat.toString();
				}
			}
			// A band label wins over both the second-column text and dataFormat, so formatting is
			// turned off once one is applied.
			boolean useFormat = true;
			if(plotBands!=null){
				// NaN marks a value that is neither a Number nor a numeric string. Such values
				// skip the range lookup.
				double d = Double.NaN;
				if(dataByMeta instanceof Number){
					d = ((Number)dataByMeta).doubleValue();
				} else if(dataByMeta instanceof String){
					String str = dataByMeta.toString();
					try{
						d = Double.parseDouble(str);
					}catch (Exception e) {
						// not numeric, matched by text below
					}
				}
				PlotBand plot = null;
				if(!Double.isNaN(d)){
					// Example: a raw 2500 with multiplication 1000 is looked up as 2.5; with
					// multiplication 0 it stays 2500.
					double value = (multiplication!=0)? d/multiplication : d;
					plot = plotBands.getRangePlotBand(value);
				}
				// The text match is the fallback when the value is not numeric or no range covers
				// it.
				if(plot ==null){
					plot = plotBands.getMatchPlotBand(dataByMeta.toString());
				}
				if(plot!=null){
					result.setColor(plot.getColor());
					if(StringUtil.isNotEmpty(plot.getLabel())){
						resValue = plot.getLabel();
						useFormat = false;
					}
				}
			}
			// dataFormat works on the raw value and the event. A null result keeps the text
			// already chosen.
			if(dataFormat!=null && useFormat){
				Object obj = dataFormat.format(dataByMeta, event);
				if(obj!=null){
					resValue = obj.toString();
				}
			}
			result.setValue(resValue);
		}
		
		return result;
	}
	
	/**
	 * Builds the no-result highlight. The label defaults to empty text and the value to
	 * noResultText. The color comes from the same range-then-text band lookup, applied to
	 * noResultPlotData.
	 */
	protected HighlightsDataModel createEmptyDataModel(){
		HighlightsDataModel result = new HighlightsDataModel();
		result.setLabel(label==null? "": label);
		PlotBand plot = null;
		Object dataByMeta = getNoResultPlotData();
		String resValue = getNoResultText();
		double d = Double.NaN;
		if(dataByMeta instanceof Number){
			d = ((Number)dataByMeta).doubleValue();
		} else if(dataByMeta instanceof String){
			String str = dataByMeta.toString();
			try{
				d = Double.parseDouble(str);
			}catch (Exception e) {
				// not numeric, matched by text below
			}
		}
		
		if(plotBands!=null){
			if(!Double.isNaN(d)){
				double value = (multiplication!=0)? d/multiplication : d;
				plot = plotBands.getRangePlotBand(value);
			}
			if(plot ==null){
				// If noResultPlotData is set to null while plot bands exist, this toString call
				// throws.
				plot = plotBands.getMatchPlotBand(dataByMeta.toString());
			}	
		}
		
		// dataFormat is never applied here, so a band label simply replaces the no-result text.
		if(plot!=null){
			result.setColor(plot.getColor());
			if(StringUtil.isNotEmpty(plot.getLabel())){
				resValue = plot.getLabel();
			}
		}

		result.setValue(resValue);
		return result;
	}
	
	public UISearchDataResult getSearchDataResult()
	{
		return searchDataResult;
	}
	public void setSearchDataResult(UISearchDataResult searchDataResult)
	{
		this.searchDataResult = searchDataResult;
	}

	public PlotBands getPlotBands(){
		return plotBands;
	}

	public void setPlotBands(PlotBands plotBands){
		this.plotBands = plotBands;
	}

	public SearchDataFormat getDataFormat(){
		return dataFormat;
	}

	public void setDataFormat(SearchDataFormat dataFormat){
		this.dataFormat = dataFormat;
	}

	public String getLabel(){
		return label;
	}

	public void setLabel(String label){
		this.label = label;
	}

	public double getMultiplication(){
		return multiplication;
	}

	public void setMultiplication(double multiplication){
		this.multiplication = multiplication;
	}

	public Object getNoResultPlotData(){
		return noResultPlotData;
	}

	public void setNoResultPlotData(Object noResultPlotData){
		this.noResultPlotData = noResultPlotData;
	}

	public String getNoResultText(){
		return noResultText;
	}

	public void setNoResultText(String noResultText){
		this.noResultText = noResultText;
	}
	
	
}
