/*
 * Decides, for a chart panel, whether the client must create the chart again, using the model's
 * chart context and the request's input parameters. Both constructors also store the meta
 * parameters in getMetaParams after the parent constructor runs.
 */
package zalmerio.middleware.bl.search.executers.v1_0;

import com.fasterxml.jackson.databind.JsonNode;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.eye.search.context.SearchUIChartComponentContext;
import zalmerio.middleware.bl.search.pojo.GetMetaParams;
import zalmerio.middleware.bl.search.pojo.searchpanels.ChartPanel;

public class SearchChartMetaBEExecuter extends SearchMetaBEExecuter {

	public SearchChartMetaBEExecuter(HttpServletRequest request, GetMetaParams getMetaParams,String stateKey, String modalKey) {
		super(request, getMetaParams,stateKey,modalKey);
		this.getMetaParams = getMetaParams;
	}
	
	public SearchChartMetaBEExecuter(HttpServletRequest request, GetMetaParams getMetaParams) {
		super(request, getMetaParams);
		this.getMetaParams = getMetaParams;
	}
	
	protected void updateNeedToCreateChart(ChartPanel chartPanel){
		
		SearchUIChartComponentContext uiChartContext = handler.getModel().getContext().getUIChartContext();
		
		// isExport is true only for a JSON boolean true; a missing key, null inputParams or a
		// string "true" all count as false.
		JsonNode jsonNode = inputParams != null ? inputParams.get("isExport") : null;
		boolean isExport = jsonNode != null && jsonNode.isBoolean() && jsonNode.asBoolean();
		
		// A last update time of -1 means the chart was never stamped. Stamping it with the current
		// time means the next call without a redraw request or export gets false.
		if(uiChartContext.getChartLastUpdateTime()==-1 || uiChartContext.isNeedToRedrawChart() || isExport){
			uiChartContext.setChartLastUpdateTime(System.currentTimeMillis());
			chartPanel.getChart().setNeedToCreateChart(true);
		}
		else{
			chartPanel.getChart().setNeedToCreateChart(false);
		}
	}	

}
