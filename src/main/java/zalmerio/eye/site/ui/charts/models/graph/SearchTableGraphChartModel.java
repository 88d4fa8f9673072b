/*
 * Builds a co-occurrence graph from table search rows. Each row's non-empty string columns become
 * nodes keyed by column index and value. Every pair of those nodes in a row gets an edge whose
 * `NUMBER_ATT` sums the row's last-column weight over all rows. `initGraph` runs from `init` and
 * reads `tableResult`; with a null result or no rows, the chart gets an empty data set. Static
 * helpers pack IPv4 strings into longs and group values into letter or address buckets.
 */
package zalmerio.eye.site.ui.charts.models.graph;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;
import zalmerio.eye.search.ui.model.UISearchDataModelEventWrapper;
import zalmerio.eye.search.ui.model.result.UISearchTableDataResult;
import zalmerio.eye.site.ui.charts.ZalmeRioChartModel;
import zalmerio.eye.site.ui.charts.view.data.graph.GraphChartData;
import zalmerio.eye.site.ui.charts.view.data.graph.GraphChartDataSet;
import zalmerio.eye.site.ui.charts.view.data.graph.GraphChartEdge;
import zalmerio.eye.site.ui.charts.view.data.graph.GraphChartNode;
import zalmerio.eye.site.ui.charts.view.types.GraphChart;
import zalmerio.eye.util.StringUtil;

public class SearchTableGraphChartModel extends ZalmeRioChartModel {
	
	protected UISearchTableDataResult tableResult;
	
	public SearchTableGraphChartModel(){
		super();
		this.chartType = "graph";
	}
	
	@Override
	public void init() {
		super.init();
		initGraph();
	}
	
	protected void initGraph(){
		GraphChart graphChart = (GraphChart)createChart(chartType);
		setChart (graphChart);
		setWindowsWidth(this.windowsWidth);
		
		GraphChartDataSet dataSet = new GraphChartDataSet();
			
		if(this.tableResult!= null  ) {
			List<UISearchDataModelEventWrapper> tableEventWrappers = this.tableResult.getSearchResultEventWrappers();
			if( tableEventWrappers != null && tableEventWrappers.size()>0) {
				init(dataSet, tableEventWrappers);	
			}//end if
		}
		graphChart.addDataSet(dataSet);
	}
	
	// packs a dotted IPv4 address into a long, first octet highest
	public static long ipToLong(String ipAddress) {
	    long result = 0L;
	  
	    String[] ipAddressInArray = ipAddress.split("\\.");
	  
	    for (int i = 3; i >= 0; i--) {
	  
	        long ip = Long.parseLong(ipAddressInArray[3 - i]);
	        result |= ip << (i * 8);
	    }
	    return  result;
	}
	
	public static String longToIp(long ip){
	    StringBuilder result = new StringBuilder(15);
	    for (int i = 0; i < 4; i++) {
	        result.insert(0, Long.toString(ip & 0xff));
	        if (i < 3) {
	            result.insert(0, '.');
	        }
	        ip = ip >> 8;
	    }
	    return result.toString();
	}
	
	/**
	 * A first letter maps by (first - 'a') / 7 to a-g, h-n, o-u or v-z, and 'z' gives 25 / 7 = 3.
	 * Any other value is parsed as an IPv4 address and bucketed. The label is the column name plus
	 * the uppercased bucket, so "host" with "mail" gives "host H-N".
	 */
	protected static String getGroupName(String val,String columnName){
		char first = val.toLowerCase().charAt(0);
		String grpName;
		if('a' <= first && first <= 'z' ){
			int grp = (first - 'a') / 7;
			if(grp < 1 ){
				grpName = "a-g";
			}else if(grp < 2 ){
				grpName = "h-n";
			}else if(grp < 3 ){
				grpName = "o-u";
			}else{
				grpName = "v-z";
			}//end if
		}else{
			long ip = ipToLong(val);
			
			// thresholds are 10.0.0.119, 10.0.0.129 and 10.0.0.139
			if(ip <= 167772279){
				grpName = "<= 119";
			}else if(ip <= 167772289){
				grpName = "120-129";
			}else if(ip <= 167772299){
				grpName = "130-139";
			}else{
				grpName = ">= 140";
			}//end if
		}//end if
		
		grpName = String.format("%s %s", columnName,grpName.toUpperCase());
		
		return grpName;
		
	}//end method
	
	
	protected void  init(GraphChartDataSet dataSet, List<UISearchDataModelEventWrapper> tableEventWrappers) {
		GraphChartData chartData = new GraphChartData(null);
		SearchResultTableDataRow tableEvent = null;
		Object[] data = null;
		SearchDataModelMeta metaData = null;
		tableResult.getSearchDataModelMeta();
		
		for(int i = 0; i < tableEventWrappers.size(); i++) {
			// Each event is cast to a table row, so every wrapper is expected to hold one.
			tableEvent = (SearchResultTableDataRow)tableEventWrappers.get(i).getEvent();
			data = tableEvent.getRealData();
			metaData = tableEvent.getMeta();

			// the last column holds the row weight, the others are node values
			if( data != null  && data.length >=2 &&  (data[data.length-1]  instanceof Number)  ){
				double d = ((Number)data[data.length-1] ).doubleValue();
				// Rows with a NaN or non-positive weight add neither nodes nor edges.
				if(Double.isNaN(d) || d <=0   ){
					continue;
				} 
				// One slot per value column; slots for non-string or empty values stay null and
				// are skipped when pairing.
				GraphChartNode [] nodes = new GraphChartNode[data.length-1]; 
				
				for(int j = 0; j < data.length-1; j++){
					Object obj = data[j];
					
					String name = null; 
					if (obj instanceof String){
						name = obj.toString();
					}else{
						continue;
						
					}//end if
					if(StringUtil.isNotEmpty(name)){
						
						String columnName = metaData.getColumnInfoAt(j).getColumnName();
						// The column index prefix keeps equal values in different columns apart,
						// for example "0_alpha" and "1_alpha".
						String key  = j+"_"+name;
						
						
						GraphChartNode node = chartData.getNode(key);
						
						if(node == null){
							node = new GraphChartNode(name, key, columnName);
							chartData.addNode(node);
						}//end if
						nodes[j] = node; 
					}//end if
					
				}//end for
				
				for(int j = 0; j < nodes.length; j++){
					GraphChartNode source = nodes[j];
					if(source == null){
						continue;
					}
					// Starting at j + 1 pairs each two nodes once per row, always from the earlier
					// column to the later one.
					for(int j2 = j+1; j2 < nodes.length; j2++){
						GraphChartNode target = nodes[j2];
						if(target == null){
							continue;
						}
						
						GraphChartEdge edge = chartData.getEdge(source.getKey(),  target.getKey());
						d = ((Number)data[data.length-1] ).doubleValue();
						
						if(edge == null){
							edge = chartData.toChartDataEdge(source, target,null, null, null);
							chartData.addEdge(edge);
							Map<String, Object> graphChartEdgeData = new HashMap<>();
							// A new edge starts at 0 so the sum below also works for its first
							// row.
							graphChartEdgeData.put(GraphChartModel.NUMBER_ATT,new Double(0));
							edge.setData(graphChartEdgeData);
						}//end if 
						// Adds this row's weight to the running total; rows weighing 3 and 2 give
						// an edge value of 5.
						d +=  ((java.lang.Number)edge.getData().get(GraphChartModel.NUMBER_ATT)).doubleValue();
							Map<String, Object> graphChartEdgeData = new HashMap<>();
							graphChartEdgeData.put(GraphChartModel.NUMBER_ATT,new Double(d));
							edge.setData(graphChartEdgeData);
							
					}//end for
				}//end for
			}//end if
			
		}//end for
		dataSet.addChartData(chartData);
	}//end method
	
	
	public UISearchTableDataResult getTableResult() {
		return tableResult;
	}

	public void setTableResult(UISearchTableDataResult tableResult) {
		this.tableResult = tableResult;
	}
}//end class
