/*
 * Base JS chart builder. It produces a ZalmeRioChartJSView that holds an XML response and, on
 * request, a JSON form of the chart, and it hands the work to a chart-specific builder.
 * createChartView pulls the chart from the query's model, and setJSDataFromChart calls toJson and
 * then toXml. Each of those creates a new sub-builder picked by the chart's type. The other
 * helpers give subclasses shared formatting: item-click links, a zoom offset from the window
 * width, shortened labels and a placeholder for empty strings, driven by configuration read when
 * each builder is constructed.
 */
package zalmerio.eye.site.ui.charts.view.js;

import org.json.simple.JSONObject;

import zalmerio.config.Configuration;
import zalmerio.eye.site.ui.charts.ZalmeRioChartModel;
import zalmerio.eye.site.ui.charts.view.ZalmeRioChart;
import zalmerio.eye.site.ui.charts.view.ZalmeRioChartBuilder;
import zalmerio.eye.site.ui.charts.view.ZalmeRioChartQuery;
import zalmerio.eye.site.ui.charts.view.ZalmeRioChartView;
import zalmerio.eye.site.ui.charts.view.types.GraphChart;
import zalmerio.eye.site.ui.charts.view.types.MapChart;
import zalmerio.eye.site.ui.grid.types.GridValueWrapper;
import zalmerio.eye.util.WebUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class JSZalmeRioChartBuilder extends ZalmeRioChartBuilder {

	protected String[] chartDataItemsColorsArr=null;
	protected String[] chartSecondDataItemsColorsArr=null;
	/**
	 * Token that XML output may contain; subclasses replace it with minYValue before returning.
	 */
	protected String MIN_Y_VALUE_PLACEHOLDER="MIN_Y_VALUE";
	protected long minYValue=0;
	
	
	 /**
	  * Label length limit for normal charts (default 30); gadget charts use maxGadgetLabelChars
	  * (default 1000).
	  */
	 private int maxLabelChars=Configuration.getInstance().getPropertiesManager()
				.getPropertyAsInt("zalmerio.eye.search.ui.chart.maxLabelChars",30);
	 
	 private int maxGadgetLabelChars=Configuration.getInstance().getPropertiesManager()
			.getPropertyAsInt("widget.ui.chart.maxGadgetLabelChars",1000);
	 private String EMPTY_STRING_VALUE=Configuration.getInstance().getPropertiesManager()
				.getProperty("zalmerio.eye.search.ui.chart.emptyStringValue","NO_VALUE");
	
	
	
	/**
	 * Splits the inherited comma-separated colour settings into arrays; when the second colour
	 * list is empty, the second array shares the first one. Nothing is split when the first list
	 * is null or empty, which leaves both arrays null.
	 */
	public  JSZalmeRioChartBuilder(){
		if(chartDataItemsColors!=null && chartDataItemsColors.length()>0){
		
			chartDataItemsColorsArr=chartDataItemsColors.split(",");
			
			if(chartDataItemsColorsArr!=null && chartDataItemsColorsArr.length>0){
			}
			
			if(chartSecondDataItemsColors==null || chartSecondDataItemsColors.length()==0 ){
				chartSecondDataItemsColorsArr=chartDataItemsColorsArr;
			}else{
				chartSecondDataItemsColorsArr=chartSecondDataItemsColors.split(",");
			}
			
			if(chartSecondDataItemsColors==null || chartSecondDataItemsColors.length()==0 ){
				chartSecondDataItemsColorsArr=chartDataItemsColorsArr;
			}else{
				chartSecondDataItemsColorsArr=chartSecondDataItemsColors.split(",");
			}
			
			
		}
	}
	
	@Override
	public ZalmeRioChartView createChartView(ZalmeRioChartQuery query){
		return createChartView(query,false);
	}
	
	@Override
	public ZalmeRioChartView createChartView(ZalmeRioChartQuery query,boolean createJson){
		ZalmeRioChartModel model=query.getChartModel();
		ZalmeRioChart chart=model.getChart();
		ZalmeRioChartJSView result=new ZalmeRioChartJSView();
		
		// Without a chart the view keeps its defaults: empty XML and null JSON.
		if(chart!=null){
			setJSDataFromChart(query,result,chart,createJson);
		}
		
		return result;	
	}
	
	
	public void setJSDataFromChart(ZalmeRioChartQuery query,ZalmeRioChartJSView result,ZalmeRioChart chart){
		setJSDataFromChart(query,result,chart,false);
	}
	
	public void setJSDataFromChart(ZalmeRioChartQuery query,ZalmeRioChartJSView result,ZalmeRioChart chart,boolean createJson){
		
		// JSON is built only on request and XML on every call; a null result leaves the view's
		// previous value in place.
		if(createJson) {
			JSONObject json = toJson(query,chart);
			 if(json != null){
				 result.setJson(json);
			 }
		}
		
		String xml = toXml(query,chart);
		if(xml != null) {
			result.setXml(xml);
		}
		
	}
	
	
	protected JSONObject toJson(ZalmeRioChartQuery query,ZalmeRioChart chart) {
		JSZalmeRioChartBuilder builder = getJsZalmeRioChartBuilder(chart);
		return  builder.toJson(query,chart);
		
	}
	
	protected String toXml(ZalmeRioChartQuery query,ZalmeRioChart chart) {
		JSZalmeRioChartBuilder builder = getJsZalmeRioChartBuilder(chart);
		return builder.toXml(query,chart);
	}
	
	/**
	 * A MapChart whose mapChartType equals googleMap, ignoring case, goes to the Google Maps
	 * builder, any other MapChart to the AmCharts builder, a GraphChart to the graph builder and
	 * anything else to the HighCharts builder. A new instance is made on each call.
	 */
	private JSZalmeRioChartBuilder getJsZalmeRioChartBuilder(ZalmeRioChart chart) {
		JSZalmeRioChartBuilder builder = null;
		
		if(chart instanceof MapChart) {
			
			MapChart mapChart = (MapChart)chart;
			
			if(mapChart.getMapChartType() != null && mapChart.getMapChartType().equalsIgnoreCase("googleMap")) {
				builder =  new GoogleMapChartsJsZalmeRioChartBuilder();
			}else {
				builder = new AmChartsJsZalmeRioChartBuilder();
			}
			
		}else if(chart instanceof GraphChart){
			builder = new GraphChartsJsZalmeRioChartBuilder();
		}else {

			builder = new HighChartsJsZalmeRioChartBuilder();
		}
		
		return builder;
	}
	
	protected String getLink(ZalmeRioChartQuery query,ZalmeRioChart chart,GridValueWrapper linkWrapper){
		String link=null;
		
		// Returns null unless the query allows item clicks and a link wrapper is given.
		if(query.isAllowItemClick() && linkWrapper!=null){
			String linkText=GridValueWrapper.getLink(linkWrapper,true);
			
			if(linkWrapper.getTarget()!=null && linkWrapper.getTarget().length()>0){
				if(chart.getBaseDirectory()!=null){
					linkText=ZalmerioUtil.replaceAll(linkText,"[BASE_DIRECTORY]",chart.getBaseDirectory());
				}
				
				
			}else{
				if(chart.getBaseDirectory()!=null){
					linkText=ZalmerioUtil.replaceAll(linkText,"[BASE_DIRECTORY]",chart.getBaseDirectory());
				}
			}
			
			link=linkText;
			// XPLG_APOS tokens become an escaped single quote before the link's JSON special
			// characters are replaced.
			link=ZalmerioUtil.replaceAll(link,"XPLG_APOS","\\'");
			link=ZalmerioUtil.replaceJSONSpecialChars(link);
		}
		
		return link;
	}
	
	
	/**
	 * A window width of -1 gives 100. Otherwise the width left after a 400 px map, and after 100
	 * px more when zoom shows, is taken as a percentage of the map width and halved. Width 1000
	 * with zoom gives 500, then 500*100/400/2 = 62.5, truncated to 62. Widths at or below the
	 * threshold give 0.
	 */
	protected int getZoomX(MapChart chart,boolean showZoom){
		
		int width=chart.getWindowsWidth();
		
		if(width==-1){
			width=100;
		}else{
			int mapWidth=400;
			
			width=width-mapWidth;
			
			if(showZoom)
				width=width-100;
			
			if(width>0){
				double d=(((double)width*100)/mapWidth)/2;
				width=(int)d;
			}
			
			if(width<0)
				width=0;
		}
		
		return width;
		
	}
	
	
	
	protected String getShortName(String name,ZalmeRioChartQuery query){
		
		String result=name;
		
		if(result==null){
			return null;
		}	
		
		
		if(query.isGadgets()){
			if(query.isLimitLabelLength()==false){
				return name;
			}
			// Keeps the first half characters, then "...", then the last half+1: with limit 30, a
			// 40-char name gives chars 0-14, "...", chars 24-39, 34 chars in total.
			if(result.length()>maxGadgetLabelChars){
				int half=maxGadgetLabelChars/2;
				result=result.substring(0,half)+"..."+result.substring(result.length()-half-1);
			}
		}else{
			if(query.isLimitLabelLength()==false){
				return name;
			}
			if(result.length()>maxLabelChars){
				int half=maxLabelChars/2;
				result=result.substring(0,half)+"..."+result.substring(result.length()-half-1);
			}
		}
		
	
		
		return result;
	}
	
	protected String getEmptyStringValue(String str){
		String result=str;
		
		// Null or blank input becomes the configured placeholder (default NO_VALUE), HTML-encoded;
		// other strings pass through unchanged.
		if(result==null || result.trim().length()==0){
			result=EMPTY_STRING_VALUE;
			result=WebUtil.doHTMLEncoding(result);
		}
		
		return result;
	}
	
}
