/*
 * Builds trend-chart widget requests on top of the general data-summary handler, then turns table
 * results into a trend chart model. Request creation lets the parent build the request and then
 * adds several pieces of data. Plot bands are parsed from JSON and stored as extra data under
 * "plotBands". The label and plot time unit parameters are copied across, and the format is
 * updated. updateSearchQuery makes the query end in a trend step unless global cache is on.
 * createCustomWidgetDataResponseByType reads those stored values back to configure a
 * TrendSearchDataModel. Step and rounding sizes use a five-minute value.
 */
package zalmerio.eye.site.widgets.data.handler.search;

import zalmerio.eye.search.data.format.SearchDataFormat;
import zalmerio.eye.search.ui.model.result.UISearchDataResult;
import zalmerio.eye.search.ui.model.result.UISearchTableDataResult;
import zalmerio.eye.site.ui.general.models.trend.TrendSearchDataModel;
import zalmerio.eye.site.widgets.data.WidgetDataRequest;
import zalmerio.eye.site.widgets.data.WidgetsDataHelper;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;
import zalmerio.eye.site.widgets.data.ui.UIDataResult;
import zalmerio.eye.site.widgets.data.ui.WidgetDataResponse;
import zalmerio.eye.site.widgets.gadgets.GadgetsHelper;
import zalmerio.eye.site.widgets.gadgets.pojo.PlotBands;
import zalmerio.eye.util.DateUtil;

public class DataSummaryTrendWidgetDataHandler extends DataSummaryGeneralWidgetDataHandler {

    public static final String PARAM_LABEL = "xplg_label";
    public static final String PLOT_TIME_UNIT = "highlightsBands.calculateUnit";
    /**
     * 5 * 60 * 1000 = 300,000 ms. It is used as the minimum step and as both the start and end
     * rounding unit.
     */
    protected long ROUND_TIME = 5 * ( 60 * 1000L ); // ROUND for 5 min

    protected int getWidgetDataResponseType( WidgetDataHandlerRequest widgetDataHandlerRequest )
    {
        return RESPONSE_TYPE_DATA_CUSTOM_CHART;
    }

    protected long getSteps( long startTimeInMillis , long endTimeInMillis )
    {
        long res =  DateUtil.getSteps( startTimeInMillis , endTimeInMillis );
        // A positive step shorter than five minutes is raised to it. For example, a 60,000 ms step
        // from DateUtil returns 300,000. Zero or negative steps pass through unchanged.
        if ( ( res<ROUND_TIME  ) && ( res>0L ) )
            return ROUND_TIME;

        return res;
    }

    protected long getStartTimeRound()
    {
        return ROUND_TIME;
    }

    protected long getEndTimeRound()
    {
        return ROUND_TIME;
    }

    /**
     * create WidgetDataHandlerRequest
     *
     * @param widgetDataRequest
     * @return WidgetDataHandlerRequest
     */
    public WidgetDataHandlerRequest createWidgetDataHandlerRequest( WidgetDataRequest widgetDataRequest ) {
        WidgetDataHandlerRequest request = super.createWidgetDataHandlerRequest( widgetDataRequest );

        // "highlightsBands" takes priority. "plotBands" is read only when "highlightsBands" is
        // absent (null), so an empty "highlightsBands" value does not fall back and yields no
        // bands.
        String plotBands = widgetDataRequest.getParam( "highlightsBands" );
        if ( plotBands == null )
            plotBands = widgetDataRequest.getParam( "plotBands" );

        if ( ( plotBands != null )&& ( plotBands.length()>0 ) ) {
            PlotBands plotBandsObj = GadgetsHelper.createPlotBandsFromJson( plotBands );

            // JSON that parses to null is dropped. The "plotBands" key is the one read back in
            // createCustomWidgetDataResponseByType.
            if ( plotBandsObj != null ) {
                request.addExtData( "plotBands" , plotBandsObj );
            }

        }

        // add xplg_label
        String xplgLabel = widgetDataRequest.getParam( PARAM_LABEL );
        if ( xplgLabel != null )
        {
            request.addParam( PARAM_LABEL , xplgLabel , true );
        }

        // add PLOT_TIME_UNIT_PARAM
        String xplgPlotTimeUnit = widgetDataRequest.getParam( PLOT_TIME_UNIT );
        if ( xplgPlotTimeUnit != null )
        {
            request.addParam( PLOT_TIME_UNIT , xplgPlotTimeUnit , true );
        }

        updateFormat( widgetDataRequest , request );
        return request;
    }


    protected WidgetDataResponse createCustomWidgetDataResponseByType( int responseType , WidgetDataHandlerRequest widgetDataHandlerRequest ,
                                                                       UIDataResult uiDataResult )
    {
        WidgetDataResponse widgetDataResponse=null;
        // Either extra may be null, for example when no band parameter was sent or its JSON did
        // not parse.
        PlotBands plotBands = (PlotBands) widgetDataHandlerRequest.getExtData( "plotBands" );
        SearchDataFormat format = (SearchDataFormat)widgetDataHandlerRequest.getExtData( "dataFormat" );

        // Results that are not table results produce a null response.
        if (uiDataResult instanceof UISearchTableDataResult )
        {
            UISearchTableDataResult uiSearchTableDataResult = (UISearchTableDataResult)uiDataResult;
            TrendSearchDataModel searchDataModel = new TrendSearchDataModel();
            searchDataModel.setSearchDataResult( uiSearchTableDataResult );
            searchDataModel.setUiPrefsJson( uiSearchTableDataResult.getUIPrefsJson() );
            searchDataModel.setDataFormat( format );
            searchDataModel.setPlotBands( plotBands );
            String label = widgetDataHandlerRequest.getParam( PARAM_LABEL );
            searchDataModel.setLabel( label );
            String plotTimeUnit= widgetDataHandlerRequest.getParam( PLOT_TIME_UNIT );

            // A multiplication factor is set only when bands exist and a time unit other than
            // empty or "none" (any case) was given. Otherwise the model keeps whatever default it
            // has.
            if ( (plotBands!=null) && (plotTimeUnit!=null) && (plotTimeUnit.length()>0) && !plotTimeUnit.equalsIgnoreCase( "none" ) )
            {
                 // calculate multiply
                double multiplication = WidgetsDataHelper.getMultiplicationPlot( widgetDataHandlerRequest.getTimeFilter() , plotTimeUnit );
                searchDataModel.setMultiplication( multiplication );
            }

            // init runs after every setter so the model is built from the complete configuration.
            searchDataModel.init();
            widgetDataResponse  = new WidgetDataResponse();
            widgetDataResponse.setDataObject( searchDataModel.getDataModel() );
        }


        return  widgetDataResponse;
    }

    protected boolean updateSearchQuery( WidgetDataRequest widgetDataRequest, WidgetDataHandlerRequest widgetDataHandlerRequest )  {
        // A parent failure is propagated as false before the query is inspected.
        if ( !super.updateSearchQuery( widgetDataRequest , widgetDataHandlerRequest ) )   return false;

        String searchQuery = widgetDataHandlerRequest.getParam( "xplg_searchQuery" );
        if ( (searchQuery != null) && ( searchQuery.length()>0 ) ) {

            // With global cache the query is kept as is. Otherwise "| trend" is appended unless
            // the query contains "trend " or "trend|" or ends with "trend". For example, "error |
            // count" becomes "error | count| trend". The checks are plain substring matches, so
            // any occurrence anywhere in the query counts.
            if ( !widgetDataRequest.isGlobalCache() ) {
                int index = searchQuery.indexOf( "trend " );

                if ( index==-1 )
                    index = searchQuery.indexOf( "trend|" );

                if ( ( index ==-1 ) && ( !searchQuery.endsWith( "trend" ) ) )
                {   // if end not with trend
                    searchQuery += "| trend";
                }
            }
            // The query is written back even when nothing was appended.
            widgetDataHandlerRequest.addParam( "xplg_searchQuery" , searchQuery );
            return true;
        }

        // A null or empty query reports failure.
        return false;
    }

    /**
     * update error result
     *
     * @param errorResult UISearchDataResult
     */
    protected void updateErrorResult( UISearchDataResult errorResult ) {

        // trend srurce query syntax error
        if ((errorResult!=null)&&(errorResult.getErrorType()== 0) )
        {
            // Only error type 0 is rewritten: the title becomes fixed text while the message and
            // query are blanked. Null results and other error types are left untouched.
            errorResult.setErrorTitle( "Syntax Error" );
            errorResult.setErrorMessage( " " );
            errorResult.setErrorQuery( "" );
        } // end if
    }


}
