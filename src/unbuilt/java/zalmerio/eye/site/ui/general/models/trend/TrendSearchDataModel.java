/*
 * Builds a trend model: one current value plus a list of comparison entries. init takes the last
 * column as the value, and the second-to-last column as preformatted display text when the rules
 * allow. It also takes the first statistics column and the two columns after it as the row key,
 * key name and key description. Every event is passed in order to updateDataModel. The row keyed
 * "current" (any case) fills the main model's value, text and band color. Each other keyed row
 * becomes a TrendCompareDataModel holding its difference from the main value. That difference is
 * computed against whatever value the main model holds when the row is processed, so row order
 * matters. Without usable data, a placeholder built from noResultText is set instead.
 */
package zalmerio.eye.site.ui.general.models.trend;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.format.SearchDataFormat;
import zalmerio.eye.search.data.format.units.UnitSearchDataFormat;
import zalmerio.eye.search.data.format.units.UnitSearchDataFormatResult;
import zalmerio.eye.search.data.format.units.UnitsSearchDataFormat;
import zalmerio.eye.search.data.impl.table.SearchDataModelTableMeta;
import zalmerio.eye.search.ui.model.UISearchDataModelEventWrapper;
import zalmerio.eye.search.ui.model.result.UISearchDataResult;
import zalmerio.eye.site.ui.general.ZalmeRioDataModel;
import zalmerio.eye.site.ui.general.models.SearchDataModel;
import zalmerio.eye.site.widgets.gadgets.pojo.PlotBand;
import zalmerio.eye.site.widgets.gadgets.pojo.PlotBands;
import zalmerio.eye.util.StringUtil;

public class TrendSearchDataModel extends SearchDataModel
{
	protected UISearchDataResult searchDataResult = null;
	
	protected SearchDataFormat dataFormat;
	protected String label;
	protected PlotBands plotBands;
	protected double multiplication;
	protected Object noResultPlotData = new Double(0);
	protected String noResultText = "No Result";
	
	public TrendSearchDataModel()
	{
		
	}
	public TrendSearchDataModel(UISearchDataResult model)
	{
		this.searchDataResult= model;
	}
	
	@Override
	public void init()
	{
		List<ZalmeRioDataModel> dataModelList = new ArrayList<>();
		if( searchDataResult != null )
		{
			List<UISearchDataModelEventWrapper> tableEventWrappers = 
				searchDataResult.getSearchResultEventWrappers();
			if( tableEventWrappers != null && tableEventWrappers.size() > 0 )
			{
				SearchDataModelMeta dataMeta = searchDataResult.getSearchDataModelMeta();
				if( dataMeta instanceof SearchDataModelTableMeta )
				{
					SearchDataMetaColumnInfo[] columns = dataMeta.getColumns();
					if( columns != null && columns.length > 0 )
					{
						// The value column is always the last one.
						SearchDataMetaColumnInfo column = columns[ columns.length - 1 ];
						
						// A format column is used only when there are more than four columns and
						// the second-to-last is not a group column, e.g. with 5 columns columns[3]
						// is taken.
						SearchDataMetaColumnInfo columnFormat = columns.length > 4 && ! columns[ columns.length - 2 ].isGroupColumn() ? columns[ columns.length - 2 ] : null;
						
						SearchDataMetaColumnInfo trendKey = null, trendKeyName = null, trendKeyValue = null;
						
						int firstStatisticsColumn = 0;
						// The first statistics column is the key, and the next two are the key
						// name and description. If none is found, all three stay null, every row
						// is skipped, and the model keeps only its label with no compares.
						for( int i = 0;i < columns.length;i ++)
						{
							if( columns[ i ].isStatisticsColumn() )
							{
								trendKey = columns[ i ];
								trendKeyName = columns[ i + 1 ];
								trendKeyValue = columns[ i + 2 ];
								
								break;
							}
						}
						
						// createDataModel never returns null, so the model is always added once
						// the column checks pass.
						TrendDataModel dm = createDataModel( column );
						if( dm != null )
						{
							dataModelList.add( dm );
							List<TrendCompareDataModel> comparesList = new ArrayList<>();
							for( int i = 0;i < tableEventWrappers.size();i ++ )
							{
								UISearchDataModelEventWrapper eventWrapper = tableEventWrappers.get( i );
								SearchDataModelEvent event = eventWrapper.getEvent();
								if( event != null )
								{
									updateDataModel( dm, comparesList, column, columnFormat, trendKey, trendKeyName, trendKeyValue, event );
								}
							}
							
							// Compares keep the event order; the array is empty when no compare
							// rows were found.
							dm.setCompareModels( comparesList.toArray( new TrendCompareDataModel[ comparesList.size() ] ) );
						}
						
						
					}
				}
			}
		}
		
		if( dataModelList.size() > 0 )
		{
			this.setDataModel( dataModelList.get( 0 ) );
		}
		else
		{
			this.setDataModel( createEmptyDataModel());
		}
	}


	protected TrendDataModel createDataModel( SearchDataMetaColumnInfo column)
	{
		TrendDataModel result = new TrendDataModel();
		result.setLabel( this.label == null ? column.getColumnName() : this.label );
		
		return result;
		
	}
	/**
	 * Returns "" both for a null column and for a missing value, so callers test only for
	 * emptiness.
	 */
	protected String getTrendValue( SearchDataMetaColumnInfo col, SearchDataModelEvent event )
	{
		if( col == null )
			return "";
		SearchDataMetaQuery oQuery = col.getOutputMetaQuery();
		Object dataByMeta = event.getDataByMeta( oQuery );
		String trendKey = dataByMeta == null ? "" : dataByMeta.toString();
		
		return trendKey;
	}
	
	protected void updateDataModel( TrendDataModel dm,
			List<TrendCompareDataModel> compares,
			SearchDataMetaColumnInfo column,
			SearchDataMetaColumnInfo columnFormat,
			SearchDataMetaColumnInfo trendKeyCol,
			SearchDataMetaColumnInfo trendKeyNameCol,
			SearchDataMetaColumnInfo trendKeyValueCol,
			SearchDataModelEvent event)
	{
		String trendKey = this.getTrendValue( trendKeyCol, event);
		if( trendKey == null || trendKey.length() == 0 )
			return;
		String trendKeyName = this.getTrendValue( trendKeyNameCol, event);
		String trendKeyValue = this.getTrendValue( trendKeyValueCol, event);
		
		SearchDataMetaQuery oQuery = column.getOutputMetaQuery();
		Object dataByMeta = event.getDataByMeta( oQuery );
		
		// A row without a value is dropped entirely, even the current row.
		if( dataByMeta  != null )
		{
			String displayValue = dataByMeta.toString();
			
			if( columnFormat != null )
			{
				SearchDataMetaQuery query = columnFormat.getOutputMetaQuery();
				Object dataByMetaFormat = event.getDataByMeta( query );
				if( dataByMetaFormat != null )
				{
					displayValue = dataByMetaFormat.toString(); 
				}
			}
			
			boolean useFormat = true;
			
			if( dataFormat != null && useFormat )
			{
				if( dataFormat instanceof UnitSearchDataFormat )
				{
					// Unit and symbol are set from every row that formats, compare rows included,
					// so the last such row decides them.
					UnitSearchDataFormatResult formatResult = ( ( UnitSearchDataFormat ) dataFormat ).formatAsStructure( dataByMeta, event );
					if( formatResult != null )
					{
						dm.setSymbol( formatResult.getSymbol() );
						dm.setUnit( formatResult.getUnit() );
						displayValue = formatResult.getValue();
					}					
				}
			}
			
			double realValue = Double.NaN;
			if( dataByMeta instanceof Number )
			{
				realValue = ( ( Number ) dataByMeta ).doubleValue(); 
				
			}
			else if( dataByMeta instanceof String )
			{
				try
				{
					realValue = Double.parseDouble( dataByMeta.toString() );
				}
				catch( Exception e){}
			}
			
			if( trendKey.equalsIgnoreCase( "current" ) )
			{
				if( this.plotBands != null )
				{
					
					PlotBand plot = null;
					if( ! Double.isNaN( realValue ) )
					{
						// For example, 2500 with multiplication 1000 is looked up as 2.5.
						double value = this.multiplication != 0 ? realValue / this.multiplication : realValue;
						plot = this.plotBands.getRangePlotBand( value );
					}
					if( plot == null )
					{
						plot = this.plotBands.getMatchPlotBand( dataByMeta.toString() );
					}
					if( plot != null )
					{
						dm.setColor( plot.getColor() );
						
						if( StringUtil.isNotEmpty( plot.getLabel() ) )
						{
							// Unit formatting has already run, so a band label overrides the
							// formatted text.
							displayValue  = plot.getLabel();
						}
					}
				}
				
				dm.setValue( realValue );
				
				dm.setDisplayValue( displayValue );
			}
			else
			{
				TrendCompareDataModel compare = new TrendCompareDataModel();
				compare.setTimeKey( trendKey );
				// the key name may hold "name;selected name"
				int index1 = trendKeyName == null ? -1 : trendKeyName.indexOf(";" );
				String trendSelectedKeyName = trendKeyName;
				// index1 > 0 skips a leading ";". For example "Last week;Week 12" gives the text
				// "Last week" and the selected text "Week 12"; without a ";" both are the full
				// name.
				if( index1 > 0 )
				{
					trendSelectedKeyName = trendKeyName.substring( index1 + 1 );
					trendKeyName = trendKeyName.substring( 0,  index1 );
				}
				compare.setTimeText( trendKeyName );
				compare.setSelectedTimeText( trendSelectedKeyName );
				compare.setTimeDesc( trendKeyValue );
				// a key of the form "group:key" names its group
				if( trendKey != null )
				{
					int index = trendKey.indexOf( ":" );
					// For example "prev:week" gets group "prev"; a key with no colon or starting
					// with one falls back to "compare".
					if( index > 0 )
					{
						compare.setGroup( trendKey.substring( 0, index ) );
					}
				}
				if( compare.getGroup() == null )
				{
					compare.setGroup( "compare" );
				}
				
				compare.setValue( realValue );
				compare.setValueText( displayValue );
				
				double modelReal = dm.getValue();
				// Percent and diff are set only when both the current and compared values are
				// numeric.
				if( ! Double.isNaN( modelReal ) && ! Double.isNaN( realValue ) )
				{
					double percent = 100;
					
					// The difference is the current value minus the compared value, and the
					// percent is taken relative to the compared value. For example, current 120
					// and compared 100 give diff 20 and d 20.0, shown as "+20.0%".
					double diff = modelReal - realValue;
					double d = 0D;
					if( realValue != 0 )
					{
						d = ( ( diff  / ( realValue ) ) * 100 );
					}
					else
					{
						// A zero base gives a percent of +100, -100 or 0, following the sign of
						// diff.
						d = diff > 0 ? 100 : ( diff < 0 ? -100 : 0 ); 
					}
					
					// Rounds to two decimals, e.g. 12.3456 becomes 12.35.
					d = Math.round( d * 100 ) / 100D;
					
					compare.setPercent( d );
					// This is the fallback text; the units format below replaces it only if it
					// returns non-empty text, and any exception keeps the fallback.
					String percentValue = ( ( d > 0 ? "+" : "" ) + d ) + "%";
					{
						try
						{
							UnitsSearchDataFormat percentFormat = new UnitsSearchDataFormat();
							percentFormat.init();
							Object obj = percentFormat.format( new Double( d ), event );
							if( obj != null )
							{
								String str = obj.toString();
								if( str != null && str.length() > 0 )
								{
									if( diff > 0 )
									{
										str = "+" + str;
									}
									str = str + " %";
									percentValue = str;
								}
								
							}
						}
						catch( Exception e) {}
					}
					
					compare.setPercentValue( percentValue );
					
					compare.setDiff( diff );
					// The difference is formatted with the model's format and gets a "+" when
					// positive. The diff text is left unset when no format is configured or it
					// returns null.
					if( dataFormat != null )
					{
						Object obj = dataFormat.format( new Double( diff ), event );
						if( obj != null )
						{
							displayValue = obj.toString();
							if( displayValue != null && displayValue.length() > 0 )
							{
								if( diff > 0 )
								{
									displayValue = "+" + displayValue;
								}
							}
							
							compare.setDiffText( displayValue );
						
						}
					}
				}
				
				compares.add( compare );
			}			
		}
		
		return;
	}
	
	
	
	/**
	 * Builds the placeholder with the same band selection as the highlights model: range first,
	 * then string match.
	 */
	protected TrendDataModel createEmptyDataModel()
	{
		TrendDataModel result = new TrendDataModel();
		result.setLabel( this.label == null ? "" : this.label );
		
		PlotBand plot = null;
		Object dataByMeta = this.getNoResultPlotData();
		String resValue = this.getNoResultText();
		
		double d = Double.NaN;
		if( dataByMeta instanceof Number )
		{
			d = ( ( Number ) dataByMeta ).doubleValue();
		}
		else if( dataByMeta instanceof String )
		{
			String str = dataByMeta.toString();
			try
			{
				d = Double.parseDouble( str );
			}
			catch( Exception e) {};
		}
		
		if( this.plotBands != null )
		{
			if( ! Double.isNaN( d ) )
			{
				double value = this.multiplication != 0 ? d / this.multiplication : d;
				
				plot = this.plotBands.getRangePlotBand( value );
			}
			if( plot == null )
			{
				// The string form of noResultPlotData is matched, so it must be non-null whenever
				// plot bands are set.
				plot = this.plotBands.getMatchPlotBand( dataByMeta.toString() );
			}
		}
		
		if( plot != null )
		{
			result.setColor( plot.getColor() );
			
			if( StringUtil.isNotEmpty( plot.getLabel() ) )
			{
				resValue = plot.getLabel();
			}
		}
		
		result.setDisplayValue( resValue );
		result.setDisplayValue( resValue );
		
		return result;
		
	}
	
	
	public UISearchDataResult getSearchDataResult()
	{
		return searchDataResult;
	}
	public void setSearchDataResult( UISearchDataResult searchDataResult )
	{
		this.searchDataResult = searchDataResult;
	}
	public SearchDataFormat getDataFormat()
	{
		return dataFormat;
	}
	public void setDataFormat( SearchDataFormat dataFormat )
	{
		this.dataFormat = dataFormat;
	}
	public String getLabel()
	{
		return label;
	}
	public void setLabel( String label )
	{
		this.label = label;
	}
	public PlotBands getPlotBands()
	{
		return plotBands;
	}
	public void setPlotBands( PlotBands plotBands )
	{
		this.plotBands = plotBands;
	}
	public double getMultiplication()
	{
		return multiplication;
	}
	public void setMultiplication( double multiplication )
	{
		this.multiplication = multiplication;
	}
	public Object getNoResultPlotData()
	{
		return noResultPlotData;
	}
	public void setNoResultPlotData( Object noResultPlotData )
	{
		this.noResultPlotData = noResultPlotData;
	}
	public String getNoResultText()
	{
		return noResultText;
	}
	public void setNoResultText( String noResultText )
	{
		this.noResultText = noResultText;
	}
	
	
	
}
