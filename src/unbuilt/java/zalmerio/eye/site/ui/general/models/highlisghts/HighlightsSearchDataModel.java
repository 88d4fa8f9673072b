/*
 * Turns a search result into one highlight: a single value with a label, a color, display text and
 * an optional unit and symbol. init checks that the result has table-shaped metadata and at least
 * one event, then passes the first event's first column, and the second column if there is one, to
 * createDataModel. The color and label come from plot bands, matched first by numeric range and
 * then by the exact string. A band label replaces the display text and skips unit formatting. When
 * any piece is missing, createEmptyDataModel builds a placeholder from noResultPlotData and
 * noResultText instead, so init always sets a model. The label, bands, format and multiplication
 * are read during init, so they must be set before init is called.
 */
package zalmerio.eye.site.ui.general.models.highlisghts;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.format.SearchDataFormat;
import zalmerio.eye.search.data.format.units.UnitSearchDataFormat;
import zalmerio.eye.search.data.format.units.UnitSearchDataFormatResult;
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
	/**
	 * Source read by init; left null, init produces the empty placeholder model.
	 */
	protected UISearchDataResult searchDataResult = null;
	
	protected PlotBands plotBands;
	protected SearchDataFormat dataFormat;
	protected String label;
	/**
	 * Divisor applied before the range lookup; 0 means no scaling, e.g. 2500 with multiplication
	 * 1000 is looked up as 2.5.
	 */
	protected double multiplication;
	/**
	 * Value used to pick a band for the placeholder model; the default 0.0 lets a band whose range
	 * covers 0 color the "No Result" text.
	 */
	protected Object noResultPlotData = new Double(0);
	protected String noResultText = "No Result";
	
	public HighlightsSearchDataModel()
	{
		
	}
	public HighlightsSearchDataModel(UISearchDataResult model)
	{
		this.searchDataResult= model;
	}
	
	@Override
	public void init()
	{
		List<ZalmeRioDataModel> dataModelList = new ArrayList<>();
		// Each guard below falls through to the empty model on failure: null result, no events,
		// metadata that is not a table, no columns or a null event.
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
						// Only the first event is used; any further rows are ignored.
						UISearchDataModelEventWrapper eventWrapper = tableEventWrappers.get( 0 );
						SearchDataModelEvent event = eventWrapper.getEvent();
						if( event != null )
						{
							SearchDataMetaColumnInfo column = columns[ 0 ];
							// The optional second column holds preformatted display text for the
							// value in the first column.
							SearchDataMetaColumnInfo columnFormat = columns.length > 1 ? columns[ 1 ] : null;
							HighlightsDataModel dm = createDataModel( column, columnFormat, event );
							if( dm != null )
							{
								dataModelList.add( dm );
							}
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
			this.setDataModel( createEmptyDataModel() );
		}
	}


	/**
	 * Always returns a model; if the event has no value for the column, only the label is set.
	 */
	protected HighlightsDataModel createDataModel( SearchDataMetaColumnInfo column, SearchDataMetaColumnInfo columnFormat, SearchDataModelEvent event)
	{
		SearchDataMetaQuery oQuery = column.getOutputMetaQuery();
		Object dataByMeta = event.getDataByMeta( oQuery );
		
		HighlightsDataModel result = new HighlightsDataModel();
		result.setLabel( this.label == null ? column.getColumnName() : this.label );
		if( dataByMeta != null  )
		{
			String resDisplayValue = dataByMeta.toString();
			
			// A non-null value in the format column replaces the raw value's string form as
			// display text.
			if( columnFormat != null )
			{
				SearchDataMetaQuery query = columnFormat.getOutputMetaQuery();
				Object dataByMetaFormat = event.getDataByMeta( query );
				if( dataByMetaFormat != null )
				{
					resDisplayValue = dataByMetaFormat.toString(); 
				}
			}
			boolean useFormat = true;
			
			if( this.plotBands != null )
			{
				// NaN marks a non-numeric value; a string that does not parse stays NaN, so only
				// the string match below can apply.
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
				
				PlotBand plot = null;
				if( ! Double.isNaN( d ) )
				{
					double value = this.multiplication != 0 ? d / this.multiplication : d;
					plot = this.plotBands.getRangePlotBand( value );
				}
				// No range matched or the value is not numeric, so try an exact match on the
				// string form.
				if( plot == null )
				{
					plot = this.plotBands.getMatchPlotBand( dataByMeta.toString() );
				}
				if( plot != null )
				{
					result.setColor( plot.getColor() );
					
					if( StringUtil.isNotEmpty( plot.getLabel() ) )
					{
						resDisplayValue = plot.getLabel();
						// Keeps the unit format below from overwriting the band label.
						useFormat = false;
					}
				}
			}
			
			if( dataFormat != null && useFormat )
			{
				// Only a UnitSearchDataFormat is applied here; any other format type leaves the
				// text unchanged.
				if( dataFormat instanceof UnitSearchDataFormat )
				{
					UnitSearchDataFormatResult formatResult = ( ( UnitSearchDataFormat ) dataFormat ).formatAsStructure( dataByMeta, event );
					if( formatResult != null )
					{
						result.setUnit( formatResult.getUnit() );
						result.setSymbol( formatResult.getSymbol() );
						resDisplayValue = formatResult.getValue();
					}					
				}
			}
			
			result.setDisplayValue( resDisplayValue );
			// The raw value is kept apart from its display text.
			result.setValue( dataByMeta );
		}
		
		return result;
		
	}
	
	/**
	 * Has no column, so the label falls back to "" rather than a column name.
	 */
	protected HighlightsDataModel createEmptyDataModel()
	{
		HighlightsDataModel result = new HighlightsDataModel();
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
		
		// Value and display text are both the no-result text, or the band label if a band has one.
		result.setValue( resValue );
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
	public PlotBands getPlotBands()
	{
		return plotBands;
	}
	public void setPlotBands( PlotBands plotBands )
	{
		this.plotBands = plotBands;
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
