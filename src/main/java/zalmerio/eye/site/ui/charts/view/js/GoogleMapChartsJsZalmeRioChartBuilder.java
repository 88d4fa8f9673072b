/*
 * Turns a map chart into point data for a Google Maps view. Each item of the chart's single data
 * set becomes a point with a formatted value label, a tooltip title and content, and a lat/lng
 * position. The map is centred on the middle of the points' bounding box. toChartJson builds that
 * object and merges any external chart JSON from the query into it. toJson places the result next
 * to a map definition, and toXml embeds its string form in a CDATA section of a response envelope
 * tagged as googleMap.
 */
package zalmerio.eye.site.ui.charts.view.js;

import java.text.DecimalFormat;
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

public class GoogleMapChartsJsZalmeRioChartBuilder extends JSZalmeRioChartBuilder {

	@Override
	protected  JSONObject toJson(ZalmeRioChartQuery query,ZalmeRioChart chart){
		
		MapChart mapChart=(MapChart)chart;
		
		JSONObject jsonObject=new JSONObject();
		JSONObject mapDefinition=new JSONObject();
		mapDefinition.put("displayMapList",query.isDisplayMapList());
		
		if(StringUtil.isNotEmpty(mapChart.getMapType()))
			mapDefinition.put("mapType",mapChart.getMapType());
			
		jsonObject.put("mapDefinition",mapDefinition);

		jsonObject.put("dataSets", toChartJson(mapChart,query));
		
		return jsonObject;
	}
	
	@Override
	protected  String  toXml(ZalmeRioChartQuery query,ZalmeRioChart chart){
		
		 StringBuffer buffer=new StringBuffer();
		
		buffer.append("<ZalmeRioChartResponse>");
		
		// Chart and data types are fixed to googleMap here, while the AmCharts builder reads the
		// chart type from the chart.
		buffer.append("<ZalmeRioChart viewType='js' chartType='googleMap'");
		
		buffer.append(" dataType='googleMap'");
		
		buffer.append(">");
	
        toMapXml(buffer, (MapChart)chart, query);
		
		buffer.append("</ZalmeRioChart>");
		buffer.append("</ZalmeRioChartResponse>");
		String result=buffer.toString();
		
		// Fills the MIN_Y_VALUE token with the minYValue field, in the same way as the other map
		// builder.
		result=ZalmerioUtil.replaceAll(result,this.MIN_Y_VALUE_PLACEHOLDER,String.valueOf(this.minYValue));
		return  result;
	}
	
	protected void toMapXml(StringBuffer buffer,MapChart chart,ZalmeRioChartQuery query){
	
	
		buffer.append("<MapDefinition");
		// The map type is written only when it is set.
		if(chart.getMapType()!=null && chart.getMapType().length()>0){
			buffer.append(" mapType='"+chart.getMapType()+"'");	
		}
		
		buffer.append(" displayMapList='"+query.isDisplayMapList()+"'");	
		buffer.append("></MapDefinition>");
		
		
		buffer.append("<DataSets>");
		buffer.append("<![CDATA[");
		
		toChartJson(query,buffer, chart);
		
	
		buffer.append("]]>");
		
		buffer.append("</DataSets>");
	
	}
	
	
	/**
	 * When the query carries external chart JSON, ZalmerioUtil.mergeJson merges it into the
	 * generated points and mapOptions object, and that merged object is returned.
	 */
	protected JSONObject toChartJson(MapChart chart,ZalmeRioChartQuery query){
		
		JSONObject chartJsonObj=toWorldMapJsonObj(chart);
		
		if(query.getExternalChartJson()!=null){
			JSONObject externalChartJson=query.getExternalChartJson();
			ZalmerioUtil.mergeJson(chartJsonObj,externalChartJson);
		}
		
		return chartJsonObj;
	}
	
	/**
	 * Appends the merged JSON as a string; toMapXml relies on this to fill its CDATA section.
	 */
	protected void toChartJson(ZalmeRioChartQuery query,StringBuffer buffer, MapChart chart){
		JSONObject chartJsonObj=toChartJson(chart,query);
		
		buffer.append(chartJsonObj.toJSONString());
	}
	
		
	@SuppressWarnings("unchecked")
	protected JSONObject  toWorldMapJsonObj(MapChart chart){
		
		JSONObject worldMapObj=new JSONObject();
		
		JSONArray imagesArray=new JSONArray();
		
		List dataSets=chart.getDataSets();
		
		// Bounding box of all point positions; it stays at 0 when no points are added, so the
		// center is then (0, 0).
		double minLat=0,maxLat=0,minLng=0,maxLng=0;
		
		// Labels show at most two decimals: 1234.567 becomes "1234.57" and 5.0 becomes "5".
		DecimalFormat decFormat=new DecimalFormat("#.##");
		
		if(dataSets!=null && dataSets.size()==1){
			MapChartDataSet dataSet=(MapChartDataSet)dataSets.get(0);
			double maxValue=dataSet.getMaxValue();
			MapChartData data=null;
			List dataset=dataSet.getDataset();
			
			for(int i=0;i<dataset.size();i++){
				data=(MapChartData)dataset.get(i);
				JSONObject image=new JSONObject();
			
				double scale=data.getScale();
				
				// -1 means the data set has no maximum value
				if(maxValue!=-1){
					scale = data.getValue()/maxValue;
				}
				
				scale=scale*100;
				
				image.put("label",decFormat.format(data.getValue()));
				image.put("title",data.getTooltip());
				image.put("content",data.getTooltip());
				
				JSONObject position=new JSONObject();
				
				double lat=data.getLatitude();
				double lng=data.getLongitude();
				
				// The i==0 test seeds each bound with the first point, so the zero start values
				// never widen the box.
				if(i==0 || lat<minLat)
					minLat=lat;
				
				if(i==0 || lat>maxLat)
					maxLat=lat;
				
				if(i==0 || lng<minLng)
					minLng=lng;
				
				if(i==0 || lng>maxLng)
					maxLng=lng;
					
				position.put("lat",lat);
				position.put("lng",lng);
				
				image.put("position",position);
				
				imagesArray.add(image);
			}
		}
		
		worldMapObj.put("points",imagesArray);
		
		// The center is the midpoint of the box: latitudes 10 and 30 with longitudes -5 and 15
		// give center (20, 5).
		double middleLat=(maxLat+minLat)/2;
		double middleLng=(minLng+maxLng)/2;
		
		JSONObject center=new JSONObject();
		center.put("lat",middleLat);
		center.put("lng",middleLng);
		
		JSONObject mapOptions=new JSONObject();
		mapOptions.put("center",center);
		
		worldMapObj.put("mapOptions",mapOptions);
		
		return worldMapObj;
	}
	
	
	


}
