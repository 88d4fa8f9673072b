/*
 * Handles graph-search widgets. createWidgetDataHandlerRequest stores the base directory and
 * window size parameters when present, then adds the time filter and user context.
 * processResultModel converts a graph result model into a UISearchGraphDataResult that carries the
 * model's graph. WidgetsDataHelper builds the final response, which is updated only when the
 * helper returns one.
 */
package zalmerio.eye.site.widgets.data.handler.search;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.impl.graph.SearchResultConsts;
import zalmerio.eye.search.data.impl.graph.SearchResultGraphDataModel;
import zalmerio.eye.search.ui.model.result.UISearchDataResult;
import zalmerio.eye.search.ui.model.result.UISearchGraphDataResult;
import zalmerio.eye.site.widgets.data.WidgetDataRequest;
import zalmerio.eye.site.widgets.data.WidgetsDataHelper;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;
import zalmerio.eye.site.widgets.data.ui.UIDataResult;
import zalmerio.eye.site.widgets.data.ui.WidgetDataResponse;

public class GraphSearchWidgetDataHandler extends SearchWidgetDataHandler {

    public static final String PARAM_BASE_DIRECTORY = "baseDirectory";
    public static final String PARAM_WINDOW_WIDTH = "windowWidth";
    public static final String PARAM_WINDOW_HEIGHT = "windowHeight";
    
    @Override
	public WidgetDataHandlerRequest createWidgetDataHandlerRequest(
			WidgetDataRequest widgetDataRequest) {
		WidgetDataHandlerRequest widgetDataHandlerRequest = new WidgetDataHandlerRequest( widgetDataRequest );
        updateBasicWidgetDataHandlerRequest( widgetDataRequest , widgetDataHandlerRequest  );
        // When the query cannot be set, the request is returned with only the basic settings.
        if ( !updateSearchQuery( widgetDataRequest , widgetDataHandlerRequest ) )
            return widgetDataHandlerRequest;
        //get baseDirectory, windowWidth and windowHeight.
        String baseDirectory = widgetDataRequest.getParam( PARAM_BASE_DIRECTORY );
        
        // These checks cover null only, so empty strings are still copied.
        if( baseDirectory != null ){
        	widgetDataHandlerRequest.addParam( PARAM_BASE_DIRECTORY, baseDirectory , false );
        }
        String windowWidth = widgetDataRequest.getParam(PARAM_WINDOW_WIDTH);
        if( windowWidth != null ){
        	widgetDataHandlerRequest.addParam( PARAM_WINDOW_WIDTH, windowWidth, false );
        }
        String windowHeight = widgetDataRequest.getParam(PARAM_WINDOW_HEIGHT);
        if( windowHeight != null ){
        	widgetDataHandlerRequest.addParam( PARAM_WINDOW_HEIGHT, windowHeight, false );
        }
        
        // No record limit is set for graphs, unlike the table and map handlers.
        updateTimeFilter( widgetDataRequest  ,  widgetDataHandlerRequest );
        updateUiUserContext( widgetDataRequest  ,  widgetDataHandlerRequest );
        return widgetDataHandlerRequest;
	}
	
	 protected int getWidgetDataResponseType( WidgetDataHandlerRequest widgetDataHandlerRequest )
     {
         // The type is fixed and passed on to WidgetsDataHelper when the response is built.
         return RESPONSE_TYPE_DATA_GRAPH_CHART;
     }
	
	protected UISearchDataResult processResultModel( WidgetDataHandlerRequest widgetDataHandlerRequest
												   , GenerateSearchUIDataQuery query  
                                                   , UISearchDataResult dataResult, String timeZoneId, int numOfEvents, SearchResultDataModel resultModel )
	{
		// The result is created first, so a model of another type still yields an empty result
		// rather than null, after the actual class and a stack trace are printed.
		UISearchGraphDataResult res = new UISearchGraphDataResult();
		if(!(resultModel instanceof SearchResultGraphDataModel))
		{
			System.out.println("resultModel not of type SearchResultGraphDataModel. type = " + resultModel.getClass().getName());
			Throwable t = new Throwable();
			t.printStackTrace();
			return res;
		}
		System.out.println("type is SearchResultGraphDataModel");
		// Only the graph from the model is copied into the result.
		res.setGraph( ( (SearchResultGraphDataModel)resultModel ).getDataGraph() );
		List<String> columnNames = new java.util.ArrayList<>();
        columnNames.add( SearchResultConsts.USER );
        columnNames.add( SearchResultConsts.ACTION );
        columnNames.add( SearchResultConsts.SRC );
        columnNames.add( SearchResultConsts.SYSTEM );
        columnNames.add( SearchResultConsts.TIME );
        String path = "C:\\Users\\sample.user\\Desktop\\All\\Graph\\temp\\grouped_";
		return res;
	}
	
	protected WidgetDataResponse createWidgetDataResponseByType(int responseType,
			WidgetDataHandlerRequest widgetDataHandlerRequest,
			UIDataResult uiDataResult) {
		
		// The helper picks the response from the type and result. A null return skips
		// updateWidgetDataResponse and is passed back as null.
		WidgetDataResponse widgetDataResponse = WidgetsDataHelper.getGraphWidgetDataResponse( responseType, widgetDataHandlerRequest, uiDataResult );
		
		if ( widgetDataResponse != null )
            updateWidgetDataResponse( widgetDataResponse , widgetDataHandlerRequest );
        return widgetDataResponse;
	}

}
