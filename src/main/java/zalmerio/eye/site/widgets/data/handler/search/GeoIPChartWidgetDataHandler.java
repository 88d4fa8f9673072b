/*
 * Builds requests for a GeoIP map widget and shapes its search query so results come back grouped
 * by location. createWidgetDataHandlerRequest stores the map type, group type and window width
 * parameters, using defaults for the map type and group type. getFullSearchQuery then reads the
 * group type back to append or insert a geoip group-by step. isSelfQuery decides whether the
 * user's query already handles the grouping. Link wrappers use the rebuilt query rather than the
 * one passed in. createWidgetDataResponseByType turns table results into a
 * SearchTableGeoIPChartModel configured from the same stored parameters.
 */
package zalmerio.eye.site.widgets.data.handler.search;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.search.ui.model.result.UISearchDataResult;
import zalmerio.eye.search.ui.model.result.UISearchTableDataResult;
import zalmerio.eye.site.ui.charts.models.search.SearchTableGeoIPChartModel;
import zalmerio.eye.site.ui.grid.types.GridValueWrapper;
import zalmerio.eye.site.widgets.data.WidgetDataRequest;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;
import zalmerio.eye.site.widgets.data.ui.UIDataResult;
import zalmerio.eye.site.widgets.data.ui.WidgetDataResponse;

public class GeoIPChartWidgetDataHandler extends SearchWidgetDataHandler {
    
    /**
     * PARAM_XPLG_MAP_TYPE
     */
    public static final String PARAM_XPLG_MAP_TYPE = "xplg_mapType";

    /**
     * PARAM_XPLG_MAP_VIEW_TYPE
     */
    public static final String PARAM_XPLG_MAP_VIEW_TYPE = "xplg_mapViewType";

    /**
     * PARAM_XPLG_MAP_CHART_TYPE
     */
    public static final String PARAM_XPLG_MAP_CHART_TYPE = "xplg_mapChartType";


    /**
     * PARAM_XPLG_GROUP_TYPE
     */
    public static final String PARAM_XPLG_GROUP_TYPE = "xplg_groupType";
    
    /**
     * PARAM_WINDOWS_WIDTH
     */
    public static final String PARAM_WINDOWS_WIDTH = "windowWidth";
    
    /**
     * DEFAULT_MAP_TYPE
     */
    public static final String DEFAULT_MAP_TYPE = "world_map";

    /**
     * DEFAULT_GROUP_TYPE
     */
    public static final String DEFAULT_GROUP_TYPE = "country";

    /**
     * Constructor
     */
    public GeoIPChartWidgetDataHandler(){

    }

    /**
     * create WidgetDataHandlerRequest
     *
     * @param widgetDataRequest WidgetDataRequest
     * @return WidgetDataHandlerRequest
     */
    public WidgetDataHandlerRequest createWidgetDataHandlerRequest( WidgetDataRequest widgetDataRequest ) {
        WidgetDataHandlerRequest widgetDataHandlerRequest = new WidgetDataHandlerRequest( widgetDataRequest );
        updateBasicWidgetDataHandlerRequest( widgetDataRequest , widgetDataHandlerRequest  );

        // When the query cannot be set, the request keeps only its basic settings, and none of the
        // map parameters below are stored.
        if ( !updateSearchQuery( widgetDataRequest , widgetDataHandlerRequest ) )
            return widgetDataHandlerRequest;

        // add map type
        String xplgGraphType = widgetDataRequest.getParam( PARAM_XPLG_MAP_TYPE );
        // A missing or empty map type falls back to "world_map", so later reads always find a
        // value.
        if ( (xplgGraphType != null) && ( xplgGraphType.length()>0 ) ) {
            widgetDataHandlerRequest.addParam( PARAM_XPLG_MAP_TYPE , xplgGraphType, false );
        }else{
            widgetDataHandlerRequest.addParam( PARAM_XPLG_MAP_TYPE , DEFAULT_MAP_TYPE, false );
        }

        // add map view type
        String xplgGraphViewType = widgetDataRequest.getParam( PARAM_XPLG_MAP_VIEW_TYPE );
        // View type and chart type are stored only when given, so the chart model may receive null
        // for them.
        if ( (xplgGraphViewType != null) && ( xplgGraphViewType.length()>0 ) ) {
            widgetDataHandlerRequest.addParam( PARAM_XPLG_MAP_VIEW_TYPE , xplgGraphViewType, false );
        }

        // add map chart type
        String xplgMapChartType = widgetDataRequest.getParam( PARAM_XPLG_MAP_CHART_TYPE );
        if ( (xplgMapChartType != null) && ( xplgMapChartType.length()>0 ) ) {
            widgetDataHandlerRequest.addParam( PARAM_XPLG_MAP_CHART_TYPE , xplgMapChartType, false );
        }

        //PARAM_XPLG_GROUP_TYPE

        String xplgGroupType = widgetDataRequest.getParam( PARAM_XPLG_GROUP_TYPE );
        // The group type also always gets a value, defaulting to "country". getFullSearchQuery
        // reads it back.
        if ( (xplgGroupType != null) && xplgGroupType.length()>0){
            widgetDataHandlerRequest.addParam( PARAM_XPLG_GROUP_TYPE , xplgGroupType, true  );
        }else
        {
            widgetDataHandlerRequest.addParam( PARAM_XPLG_GROUP_TYPE , DEFAULT_GROUP_TYPE, true );
        }

        // add PARAM_WINDOWS_WIDTH
        String windowsWidth = widgetDataRequest.getParam( PARAM_WINDOWS_WIDTH );
        if ( (windowsWidth != null) && ( windowsWidth.length()>0 ) ) {
           // The width is stored as raw text; createWidgetDataResponseByType parses it later.
           widgetDataHandlerRequest.addParam( PARAM_WINDOWS_WIDTH  , windowsWidth, false );
        }

        // add max_num_of_records
        updateMaxNumOfRecords( widgetDataRequest , widgetDataHandlerRequest  , true );
        updateTimeFilter( widgetDataRequest  ,  widgetDataHandlerRequest );
        updateUiUserContext( widgetDataRequest  ,  widgetDataHandlerRequest );



        return widgetDataHandlerRequest;
    }

    /**
     * update full search query based grouptype
     *
     * @param widgetDataHandlerRequest WidgetDataHandlerRequest
     * @param searchQuery String
     * @return String
     */
    protected String getFullSearchQuery(WidgetDataHandlerRequest widgetDataHandlerRequest  , String searchQuery) {

        // Null becomes an empty query. Under global cache it is returned untouched, even
        // untrimmed.
        if ( searchQuery==null )
            searchQuery = "";

        if ( widgetDataHandlerRequest.isGlobalCache() )    // skip
            return searchQuery;


        // remove left and right space
        searchQuery = searchQuery.trim();

        String groupType = widgetDataHandlerRequest.getParam( PARAM_XPLG_GROUP_TYPE );

        boolean isNone = false;
        // An empty group type becomes "country". "none" (any case) groups by latitude,longitude
        // and sets isNone for the extra step at the end.
        if ( ( groupType==null) || ( groupType.length()==0 ) ) {
            groupType = DEFAULT_GROUP_TYPE;
        }else if ( groupType.equalsIgnoreCase( "none" ) )
        {
            isNone = true;
            groupType = "latitude,longitude" ;
        }

        // groupType is never empty here, so the branch depends only on isSelfQuery. Colons become
        // commas, and a city grouping also gets latitude,longitude. For example, "error" with
        // group "country" becomes "error | count | geoip group by country | order by count desc".
        // "error | count" becomes "error | count | geoip group by country".
        if ( ( groupType.length()>0 ) && !isSelfQuery( searchQuery ) )
        { // add geoip group by conditions to the searchQuery
            String geoFunction = "geoip group by " + groupType.replaceAll( ":"  , "," );
            if( groupType.indexOf( "city" )>=0 )
                geoFunction+= ",latitude,longitude";
            if ( searchQuery.indexOf( "|" ) == -1 )  // default behevior like grid results
            {
                searchQuery += " | count | " + geoFunction + " | order by count desc";
            }else
                searchQuery += " | " + geoFunction;

        }else if ( groupType.length()>0) {


            // For a self query that already has geoip, a group by is added only when none follows
            // geoip or a pipe comes before it. It is inserted just before that pipe, or at the
            // end. For example, "err | geoip ip" with "country" becomes "err | geoip ip group by
            // country".
            int index = searchQuery.indexOf( "geoip" );
            if ( index >= 0 ) {
                int index1 = searchQuery.indexOf( "group by" , index );
                int index2 = searchQuery.indexOf( "|" , index );

                if ( (index1 == -1) || (( index2 > 0 ) && ( index2 < index1 ))   )
                {
                    String geoFunction = " group by " + groupType.replaceAll( ":"  , "," );
                    if( groupType.indexOf( "city" )>=0 )
                        geoFunction+= ",latitude,longitude";

                    if ( index2 == -1 )  // end
                        searchQuery += geoFunction;
                    else
                        searchQuery = searchQuery.substring( 0 , index2 ) + geoFunction + " " + searchQuery.substring( index2 );

                } // end if
            } // end if

        } // end esle

        // process none group type
        if ( isNone )
        {   // process none group type
            try
            {
                // For "none", the text between "geoip" and the following group by or pipe is taken
                // as the grouping field, and "| group by <field>" is appended. For example, "err |
                // geoip ip" becomes "err | geoip ip group by latitude,longitude| group by ip".
                // When no field text is found, "ext.geoip" is used: plain "err" ends with "| group
                // by ext.geoip".
                int index = searchQuery.indexOf( "geoip" );
                if ( index >= 0 ) {
                    int index0 = searchQuery.indexOf( "group by" );
                    int index1 = searchQuery.indexOf( "group by" , index );
                    int index2 = searchQuery.indexOf( "|" , index );
                    int index3 = (index2==-1) ? -1 : searchQuery.indexOf( "group by" , index2 );

                    // This runs only when there is no group by at all, or the first one is at or
                    // after geoip and none follows the first pipe after geoip.
                    if ( (index0 == -1 ) || ((index0 >= index) && (index3<=0) ))
                    {
                        int endIndex = searchQuery.length();  // default none

                        if ( (index2>0)  )
                        {
                            endIndex = index2;   // default before index2
                            if (index1 < index2 )
                                 endIndex = index1;   // default before index2
                        }else if ( index1 > 0 )
                            endIndex = index1;   // default before index1

                        String str = searchQuery.substring( index + "geoip".length() , endIndex ).trim();

                        if ( str.length()==0 )
                            str = "ext.geoip" ;

                        searchQuery+="| group by " + str;

                    } // end if
                } // end if
            }catch( Exception exp )
            {
                // Index errors from substring are logged, and the query built so far is returned.
                log.error( "Failed to update none group by " + searchQuery , exp );
            } // end catch
        } // end if

        return searchQuery;
    }

    /**
     * populate result links
     * @param widgetDataHandlerRequest WidgetDataHandlerRequest
     * @param result UISearchDataResult
     */
    protected void populateResultLinks(WidgetDataHandlerRequest widgetDataHandlerRequest  , UIDataResult result )
    {
        // Only search results without an error get links.
        if (result instanceof UISearchDataResult && !result.isError() )
        {
            GridValueWrapper linkWrapper = createGeneralLinkWrapper( widgetDataHandlerRequest );
            result.setGeneralLinkWrapper( linkWrapper );
        }  // end if
    }

    /**
     * check if self query
     * @param searchQuery String
     * @return boolean
     */
    protected boolean isSelfQuery( String searchQuery )
    {
        // Only the text after the first pipe is examined, so a query without a pipe is never a
        // self query. Any geoip there counts. Otherwise a group-by clause, up to the next pipe,
        // counts if it names country, or city together with latitude and longitude. For example,
        // "err | count | group by country" is a self query, while "err | group by city" is not.
        int index = searchQuery.indexOf( "|" );
        if ( index == -1 )
            return false;

        searchQuery = searchQuery.substring( index+1 );
        if ( searchQuery.indexOf( "geoip" ) >= 0 )
            return true;

        index = searchQuery.indexOf( "group by" );
        if ( index > 0 )
        {
            String groupByStr;
            int index2 = searchQuery.indexOf( "|" , index );
            if ( index2 == -1 )
                groupByStr = searchQuery.substring( index );
            else
                groupByStr = searchQuery.substring( index , index2 );
            return ( (groupByStr.indexOf( "country" ) > 0) ||
                     ((groupByStr.indexOf( "city" ) > 0) && (groupByStr.indexOf( "latitude" ) > 0) && (groupByStr.indexOf( "longitude" ) > 0)) );
        } // end if

        return false;
    }

    /**
     * create Link Wrapper
     * @param widgetDataHandlerRequest WidgetDataHandlerRequest
     * @param searchQuery String
     * @param startTime long
     * @param endTime long
     * @param linkText String
     * @param tooltipText String
     * @param htmlLink boolean
     * @return GridValueWrapper
     */
    @Override
    protected GridValueWrapper createLinkWrapper( WidgetDataHandlerRequest widgetDataHandlerRequest  ,   String searchQuery,
                                                     long startTime, long endTime, String linkText,  String tooltipText,   boolean htmlLink) {

        // check for existing search query (click event)
        searchQuery = getFullSearchQuery( widgetDataHandlerRequest );
        // The searchQuery argument is discarded and replaced by the single-argument
        // getFullSearchQuery result for the request.
        return super.createLinkWrapper( widgetDataHandlerRequest , searchQuery, startTime, endTime, linkText, tooltipText, htmlLink);
    }

    /**
     * override ancstor method
     * @return int
     */
    protected int getWidgetDataResponseType( WidgetDataHandlerRequest widgetDataHandlerRequest )
    {
        // createWidgetDataResponseByType checks this value before building the map model.
        return RESPONSE_TYPE_DATA_GEOIP_CHART;
    }

    /**
     * override the ancestor method . Add validation for complex query.
     * @param widgetDataHandlerRequest widgetDataHandlerRequest
     * @return List(sring) messages
     */
    public List validateWidgetPrefs( WidgetDataHandlerRequest widgetDataHandlerRequest ) {
        List validationMessages = super.validateWidgetPrefs( widgetDataHandlerRequest );

        // validate complex query
        List complexQueryValidationMessages= validateComplexQuery( widgetDataHandlerRequest );
        // The parent may return null, so a list is created only when complex-query messages exist.
        if ( (complexQueryValidationMessages!=null) && (complexQueryValidationMessages.size()>0) )
        {
            if ( validationMessages==null )
                validationMessages = new ArrayList();

            validationMessages.addAll( complexQueryValidationMessages );
        }

        return validationMessages;
    }

    /**
     * create WidgetDataResponse
     * @param responseType int
     * @param widgetDataHandlerRequest WidgetDataHandlerRequest
     * @param uiDataResult UIDataResult
     * @return WidgetDataResponse
     */
    protected WidgetDataResponse createWidgetDataResponseByType( int responseType, WidgetDataHandlerRequest widgetDataHandlerRequest  , UIDataResult uiDataResult )
	{
        WidgetDataResponse widgetDataResponse = null;
        SearchTableGeoIPChartModel geoipChartModel;
        // Any other type or result class leaves the response null, and the update step below is
        // skipped.
        if( responseType == RESPONSE_TYPE_DATA_GEOIP_CHART &&
                uiDataResult instanceof UISearchTableDataResult)
        {
            UISearchTableDataResult uiSearchTableDataResult = (UISearchTableDataResult)uiDataResult;
            geoipChartModel = new SearchTableGeoIPChartModel();
            geoipChartModel.setTableResult( uiSearchTableDataResult );
            // The chart type is fixed to "map". The view and chart types may be null when the
            // request did not carry them.
            geoipChartModel.setChartType( "map" );
            geoipChartModel.setMapType( widgetDataHandlerRequest.getParam( PARAM_XPLG_MAP_TYPE ) );
            geoipChartModel.setMapViewType( widgetDataHandlerRequest.getParam( PARAM_XPLG_MAP_VIEW_TYPE ));
            geoipChartModel.setMapChartType( widgetDataHandlerRequest.getParam( PARAM_XPLG_MAP_CHART_TYPE ));
            geoipChartModel.setGroupType( widgetDataHandlerRequest.getParam( PARAM_XPLG_GROUP_TYPE ));
            // The width stays -1 when missing, empty or not an integer, because parse failures are
            // swallowed.
            int windowsWidth = -1;
            try
            {
                String widthStr = widgetDataHandlerRequest.getParam( PARAM_WINDOWS_WIDTH  );
                if ( (widthStr!=null) && (widthStr.length()>0))
                    windowsWidth = Integer.parseInt( widthStr );
            }catch(Exception exp)
            {

            }

            geoipChartModel.setWindowsWidth( windowsWidth );
            // init runs after every setter so the model sees the full configuration.
            geoipChartModel.init();
            widgetDataResponse = new WidgetDataResponse();
            widgetDataResponse.setDataObject( geoipChartModel );
        }

        if ( widgetDataResponse != null )
            updateWidgetDataResponse( widgetDataResponse , widgetDataHandlerRequest );

        return widgetDataResponse;
    }


}
