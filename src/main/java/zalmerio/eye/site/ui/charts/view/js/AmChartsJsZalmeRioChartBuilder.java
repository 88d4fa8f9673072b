/*
 * Turns a map chart into point markers for a JS map. Each item of the chart's single data set
 * becomes a circle image with its tooltip, its coordinates and a size that grows with its scale.
 * toJson puts that images object next to a map definition, which holds the list flag and an
 * optional map type. toXml writes the same definition as attributes and embeds the images JSON as
 * text inside a CDATA section of the response envelope. The settings-writing methods append a
 * fixed legend block of three coloured entries.
 */
package zalmerio.eye.site.ui.charts.view.js;

import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import zalmerio.eye.site.ui.charts.view.ZalmeRioChart;
import zalmerio.eye.site.ui.charts.view.ZalmeRioChartQuery;
import zalmerio.eye.site.ui.charts.view.data.MapChartData;
import zalmerio.eye.site.ui.charts.view.data.MapChartDataSet;
import zalmerio.eye.site.ui.charts.view.types.MapChart;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class AmChartsJsZalmeRioChartBuilder extends JSZalmeRioChartBuilder {

	@Override
	protected  JSONObject toJson(ZalmeRioChartQuery query,ZalmeRioChart chart){
		// Default map type used when the chart sets none; the JSON carries mapType only when the
		// chart supplies one.
		String mapType="world";
		MapChart mapChart=(MapChart)chart;
		
		JSONObject jsonObject=new JSONObject();
		JSONObject mapDefinition=new JSONObject();
		mapDefinition.put("displayMapList",query.isDisplayMapList());
		if(StringUtil.isNotEmpty(mapChart.getMapType())){
			mapDefinition.put("mapType",mapChart.getMapType());
			mapType=mapChart.getMapType();
		}
		jsonObject.put("mapDefinition",mapDefinition);
		
		JSONObject dataSets=null;
		
		if(mapType.equalsIgnoreCase("world_countries")){
			dataSets= toWorldMapJsonObj(mapChart);
		}else{
			dataSets= toWorldMapJsonObj(mapChart);
		}
		
		jsonObject.put("dataSets", dataSets);
		
		return jsonObject;
	}
	
	@Override
	protected  String  toXml(ZalmeRioChartQuery query,ZalmeRioChart chart){
		
		 StringBuffer buffer=new StringBuffer();
		
		buffer.append("<ZalmeRioChartResponse>");
		
		// The chart type comes from the chart itself, while dataType is always 'map' for this
		// builder.
		buffer.append("<ZalmeRioChart viewType='js' chartType='");
		buffer.append(chart.getChartType());
		buffer.append("'");
		
		buffer.append(" dataType='map'");
		
		
		buffer.append(">");
	
	
        toMapXml(buffer, (MapChart)chart, query);
		
		buffer.append("</ZalmeRioChart>");
		buffer.append("</ZalmeRioChartResponse>");
		String result=buffer.toString();
		
		// Any MIN_Y_VALUE token in the built text is replaced with the minYValue field, which
		// starts at 0.
		result=ZalmerioUtil.replaceAll(result,this.MIN_Y_VALUE_PLACEHOLDER,String.valueOf(this.minYValue));
		return  result;
	}
	
	/**
	 * Writes the MapDefinition element, then a DataSets element whose CDATA body holds the images
	 * JSON string; mapType is left out when it is null or empty, and displayMapList is always
	 * written.
	 */
	protected void toMapXml(StringBuffer buffer,MapChart chart,ZalmeRioChartQuery query){
		String mapType="world";
		buffer.append("<MapDefinition");
		if(chart.getMapType()!=null && chart.getMapType().length()>0){
			buffer.append(" mapType='"+chart.getMapType()+"'");	
			mapType=chart.getMapType();
		}
		
		buffer.append(" displayMapList='"+query.isDisplayMapList()+"'");	
		buffer.append("></MapDefinition>");
		
		
		buffer.append("<DataSets>");
		// CDATA keeps the JSON's quotes and braces from being parsed as XML markup.
		buffer.append("<![CDATA[");
		
		if(mapType.equalsIgnoreCase("world_countries")){
			toWorldMapSetsXml(buffer, chart);
		}else{
			toWorldMapSetsXml(buffer, chart);
		}
		
		buffer.append("]]>");
		
		buffer.append("</DataSets>");
	
	}
	
	
	
	protected void toWorldDefinitionXml(StringBuffer buffer,MapChart chart){
		
		// Fixed legend with High, Medium and Low entries; the chart argument is not read.
		String defaultSettings="<settings>\n" + 
						"<legend><entries><entry color='#3366CC'>High</entry><entry color='#FFCC33'>Medium</entry><entry color='#66CC99'>Low</entry></entries></legend>" +
						"</settings>";
		
		buffer.append(defaultSettings);
		
	}
	
protected void toWorldCountriesDefinitionXml(StringBuffer buffer,MapChart chart){
		
		String defaultSettings="<settings>\n" + 
						"<legend><entries><entry color='#3366CC'>High</entry><entry color='#FFCC33'>Medium</entry><entry color='#66CC99'>Low</entry></entries></legend>" +
						"</settings>";
		
		buffer.append(defaultSettings);
		
	}
	
	
protected void toWorldCountriesMapSetsXml(StringBuffer buffer,MapChart chart){
	buffer.append(toWorldCountriesMapJson(chart).toJSONString());
}

/**
 * Builds {images:[...]} from the chart; images are added only when there is exactly one data set,
 * so null, empty or multiple data sets give an empty images array.
 */
@SuppressWarnings("unchecked")
protected JSONObject  toWorldCountriesMapJson(MapChart chart){
	
	JSONObject worldMapObj=new JSONObject();
	
	JSONArray imagesArray=new JSONArray();
	
	List dataSets=chart.getDataSets();
	
	if(dataSets!=null && dataSets.size()==1){
		MapChartDataSet dataSet=(MapChartDataSet)dataSets.get(0);
		MapChartData data=null;
		List dataset=dataSet.getDataset();
		
		for(int i=0;i<dataset.size();i++){
			data=(MapChartData)dataset.get(i);
			JSONObject image=new JSONObject();
			image.put("type","circle");
			image.put("zoomLevel",5);
			image.put("scale",1);
			image.put("title",data.getTooltip());
			image.put("latitude",data.getLatitude());
			image.put("longitude",data.getLongitude());
			image.put("balloonText",data.getTooltip());
			
			double scale=data.getScale();
			
			// Marker side in pixels grows by one for each 0.2 of scale, with a floor of 3: scale
			// 0.5 gives ceil(2.5)+3 = 6, and scale 0 gives 3.
			int wh=(int)Math.ceil(scale*5)+3;
			image.put("width",wh);
			image.put("height",wh);
			imagesArray.add(image);
		}
	}
	
	worldMapObj.put("images",imagesArray);
	
	return worldMapObj;
}
	
	
	protected void toWorldMapSetsXml(StringBuffer buffer,MapChart chart){
		buffer.append(toWorldMapJsonObj(chart).toJSONString());
	}
	
	/**
	 * Same construction as toWorldCountriesMapJson; this is the method both toJson and toMapXml
	 * call.
	 */
	@SuppressWarnings("unchecked")
	protected JSONObject  toWorldMapJsonObj(MapChart chart){
		
		JSONObject worldMapObj=new JSONObject();
		
		JSONArray imagesArray=new JSONArray();
		
		List dataSets=chart.getDataSets();
		
		if(dataSets!=null && dataSets.size()==1){
			MapChartDataSet dataSet=(MapChartDataSet)dataSets.get(0);
			MapChartData data=null;
			List dataset=dataSet.getDataset();
			
			for(int i=0;i<dataset.size();i++){
				// Each item must be a MapChartData, or the cast throws ClassCastException.
				data=(MapChartData)dataset.get(i);
				JSONObject image=new JSONObject();
				image.put("type","circle");
				image.put("zoomLevel",5);
				image.put("scale",1);
				image.put("title",data.getTooltip());
				image.put("latitude",data.getLatitude());
				image.put("longitude",data.getLongitude());
				image.put("balloonText",data.getTooltip());
				
				double scale=data.getScale();
				
				int wh=(int)Math.ceil(scale*5)+3;
				image.put("width",wh);
				image.put("height",wh);
				imagesArray.add(image);
			}
		}
		
		worldMapObj.put("images",imagesArray);
		
		return worldMapObj;
	}
	
	
}
