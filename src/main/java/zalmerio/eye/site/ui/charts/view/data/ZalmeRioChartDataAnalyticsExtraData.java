/*
 * Gathers the top computation results of chosen analytics types from many member results into one
 * tooltip list for a chart point, then renders marker styling and that list for the chart. init
 * merges results by id, sums totals, keeps the highest weight, sorts by risk type, total and name,
 * and trims the list to a limit. update then picks the marker radius, symbol and fill color from
 * those totals and that weight. toJsChartDataExtraData emits a script fragment and
 * updateJsChartDataExtraDataJsonObj writes the same data into a JSON object, so init and update
 * should run before either output.
 */
package zalmerio.eye.site.ui.charts.view.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.TopComputationResult;
import zalmerio.eye.reports.health.ui.HealthViewRiskModel;
import zalmerio.eye.util.WebUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class ZalmeRioChartDataAnalyticsExtraData extends ZalmeRioChartDataExtraData
{
	/**
	 * The map and the list hold the same entries and are created together on the first match: the
	 * map finds an entry by id, and the list keeps the order used for sorting and output. After
	 * trimming, the list may hold fewer entries than the map.
	 */
	private HashMap<String,TopComputationResult> topComputationResultsMap = null;
	private List<TopComputationResult> topComputationResultsList = null;
	private long total; //if there are more than 1 analytics type then we sum. we do not care about the concurrency here
	private short weight; //will take the biggest weight
	
	private String markerFillColor;
	
	/**
	 * -1 means no radius chosen; the JSON output then leaves radius out, but
	 * toJsChartDataExtraData writes the -1 as is.
	 */
	private int markerRadius = -1;
	private String markerSymbol;
	
	public long getTotal()
	{
		return total;
	}

	public short getWeight()
	{
		return weight;
	}

	public String getMarkerFillColor()
	{
		return markerFillColor;
	}

	public void setMarkerFillColor(String markerFillColor)
	{
		this.markerFillColor = markerFillColor;
	}

	public int getMarkerRadius()
	{
		return markerRadius;
	}

	public void setMarkerRadius(int markerRadius)
	{
		this.markerRadius = markerRadius;
	}

	public String getMarkerSymbol()
	{
		return markerSymbol;
	}

	public void setMarkerSymbol(String markerSymbol)
	{
		this.markerSymbol = markerSymbol;
	}

	@Override
	public String getType()
	{
		return "analytics";
	}

	@Override
	public boolean init(ZalmeRioChartDataExtraDataInitRequest request)
	{
		boolean result = false;
		
		// Any other request type leaves this object untouched and returns false.
		if(request instanceof ZalmeRioChartDataAnalyticsExtraDataInitRequest)
		{
			ComputationResults[] memberResults = ((ZalmeRioChartDataAnalyticsExtraDataInitRequest)request).getMemberResults();
			HashSet<String> analyticsTypesToInclude = ((ZalmeRioChartDataAnalyticsExtraDataInitRequest)request).getAnalyticsTypesToInclude();
			
			// The result stays false if either input is null or empty, or if no top result has an
			// included type.
			if(memberResults!=null && memberResults.length>0 && analyticsTypesToInclude!=null && analyticsTypesToInclude.size()>0)
			{
				for(int i=0;i<memberResults.length;i++)
				{
					ComputationResults tmp = memberResults[i];
					
					if(tmp!=null)
					{
						TopComputationResult[] tmpTopResults = tmp.getTopResults();
						
						if(tmpTopResults!=null && tmpTopResults.length!=0)
						{
							for(int j=0;j<tmpTopResults.length;j++)
							{
								TopComputationResult tmpTopResult = tmpTopResults[j];
								// Only top results whose type is in the requested set are merged.
								if(analyticsTypesToInclude.contains(tmpTopResult.getType()))
								{
									// Turns true on the first matching result, even one whose
									// total is zero.
									result = true;
									
									//add the total
									total += tmpTopResult.getTotal();
									
									//set the weight
									if(weight<tmpTopResult.getWeight())
									{
										weight = tmpTopResult.getWeight();
									}
									
									//member results
									TopComputationResult t = null;
									
									if(topComputationResultsMap!=null)
									{
										t = topComputationResultsMap.get(tmpTopResult.getId());
									}
									
									// The first time an id is seen, a clone is stored in both the
									// map and the list; later results with the same id are merged
									// into that stored entry through mergeResults.
									if(t==null)
									{
										if(topComputationResultsMap==null)
										{
											topComputationResultsMap = new HashMap<String, TopComputationResult>();
											topComputationResultsList = new ArrayList<TopComputationResult>();
										}
										
										t = (TopComputationResult)tmpTopResult.clone();
										topComputationResultsMap.put(t.getId(), t);
										topComputationResultsList.add(t);
									}
									else
									{
										t.mergeResults(tmpTopResult);
									}									
								}
							}
						}
					}
				}
				
				// Sorting and trimming run only with two or more entries.
				if(topComputationResultsList!=null && topComputationResultsList.size()>1)
				{
					// Order is higher risk type first, then larger total, then name ascending
					// ignoring case; for example, with equal risk types, totals of 7 and 3 put the
					// 7 first.
					Collections.sort(topComputationResultsList, new Comparator<TopComputationResult>()
					{
						HealthViewRiskModel riskModel = HealthViewRiskModel.getInstance();
						
						@Override
						public int compare(TopComputationResult o1, TopComputationResult o2)
						{
							TopComputationResult t1 = o1;
							TopComputationResult t2 = o2;
							
							//risk type desc
							int riskType1 = riskModel.getRiskType(t1.getWeight());
							int riskType2 = riskModel.getRiskType(t2.getWeight());
							
							if(riskType1>riskType2)
							{
								return -1;
							}
							else if(riskType1<riskType2)
							{
								return 1;
							}
							
							//total desc
							long total1 = t1.getTotal();
							long total2 = t2.getTotal();
							
							if(total1>total2)
							{
								return -1;
							}
							else if(total1<total2)
							{
								return 1;
							}
							
							//name asc
							return t1.getName().toLowerCase().compareTo(t2.getName().toLowerCase());
						}
					});
					
					//do we keep them all?
					int maxTooltipEntries = ((ZalmeRioChartDataAnalyticsExtraDataInitRequest)request).getMaxTooltipEntries();
					
					// A limit of zero or less keeps every entry; otherwise the top entries are
					// kept, so 10 entries with a limit of 3 leave the three highest ranked. The
					// map still holds all ids.
					if(maxTooltipEntries>0 && topComputationResultsList.size()>maxTooltipEntries)
					{
						List<TopComputationResult> tmp = new ArrayList<TopComputationResult>();
						
						for(int i=0;i<maxTooltipEntries;i++)
						{
							tmp.add(topComputationResultsList.get(i));
						}
						
						topComputationResultsList = tmp;
					}
				}
			}
		}
		
		return result;
	}
	
	@Override
	public void update(ZalmeRioChartDataExtraDataUpdateRequest request)
	{
		// Other request types are ignored.
		if(request instanceof ZalmeRioChartDataAnalyticsExtraDataUpdateRequest)
		{
			int[] markerRadius = ((ZalmeRioChartDataAnalyticsExtraDataUpdateRequest)request).getMarkerRadius();
			long[] totals = ((ZalmeRioChartDataAnalyticsExtraDataUpdateRequest)request).getTotals();
			
			// With both arrays present, the radius is chosen from the totals thresholds; if either
			// is missing, it falls back to 4.
			if(markerRadius!=null && totals!=null)
			{
				//set the marker radius
				long total = getTotal();
				
				if(total>0)
				{
					// Scans from index 1 for the first totals[i] that is at least total and uses
					// markerRadius[i-1], so markerRadius needs at least totals.length-1 entries.
					// Example: totals {0,10,100}, radii {3,5} and a total of 42 skip i=1 and match
					// i=2, giving radius 5. A total of zero, or one above the last threshold,
					// leaves the radius unchanged.
					for(int i=1;i<totals.length;i++)
					{
						if(total<=totals[i])
						{
							setMarkerRadius(markerRadius[i-1]);
							break;
						}
					}
				}
			}else
			{
				//default
				setMarkerRadius(4);
			}
			
			//marker symbol
			setMarkerSymbol(((ZalmeRioChartDataAnalyticsExtraDataUpdateRequest)request).getMarkerSymbol());
			
			//marker fill color
			if(weight>0)
			{
				// The fill color is set only for a positive weight and a non-null model; otherwise
				// markerFillColor keeps its earlier value.
				HealthViewRiskModel riskModel = ((ZalmeRioChartDataAnalyticsExtraDataUpdateRequest)request).getRiskModel();
				
				if(riskModel!=null)
				{
					setMarkerFillColor(riskModel.getRiskColorAnalyticsLayer(weight));
				}
			}
		}
	}
	
	@Override
	public String toJsChartDataExtraData()
	{
		// Without results the whole fragment is empty, so the marker settings are left out too.
		if(topComputationResultsList==null || topComputationResultsList.size()==0)
		{
			return "";
		}
		
		// Builds object properties in script syntax with unquoted keys, marker first and then
		// extraData, with no outer braces around them.
		StringBuffer buffer = new StringBuffer();
		
		buffer.append("marker: {");
			buffer.append("symbol: \"");buffer.append(markerSymbol);buffer.append("\"");
			buffer.append(", radius: ");buffer.append(markerRadius);
			if(markerFillColor!=null)
			{
				buffer.append(", fillColor: \"");buffer.append(markerFillColor);buffer.append("\"");
			}
			buffer.append(", states: { hover: {");
				buffer.append("radius: ");buffer.append(markerRadius);
				if(markerFillColor!=null)
				{
					buffer.append(", fillColor: \"");buffer.append(markerFillColor);buffer.append("\"");
				}
			buffer.append("}}");
		buffer.append("}, ");
		
		buffer.append("extraData:");
		buffer.append("{");
			buffer.append("type: \"");buffer.append(getType());buffer.append("\", ");
			buffer.append("data: [");
			
			// Uses the shared risk model instance for colors, while update uses the model passed
			// in its request.
			HealthViewRiskModel riskModel = HealthViewRiskModel.getInstance();
			
			for(int i=0;i<topComputationResultsList.size();i++)
			{
				if(i>0)
				{
					buffer.append(",");
				}
				
				TopComputationResult topResult = topComputationResultsList.get(i);
				
				buffer.append("{");
					buffer.append("id: \"");buffer.append(topResult.getId());buffer.append("\", ");
					buffer.append("type: \"");buffer.append(topResult.getType());buffer.append("\", ");
					
					String name = topResult.getName();
					
					//escapes
					name = ZalmerioUtil.replaceAll(name, "\\", "\\\\");
					// Runs after backslashes are doubled, so the backslash added before each quote
					// is not doubled again; HTML encoding then follows.
					name = ZalmerioUtil.replaceAll(name, "'", "\\'");
					
					name = WebUtil.doHTMLEncoding(name);
					
					buffer.append("name: \"");buffer.append(name);buffer.append("\", ");
					buffer.append("total: ");buffer.append(topResult.getTotal());
					
					// Color and risk type are written only for a positive weight.
					if(topResult.getWeight()>0)
					{
						buffer.append(", color: \"");buffer.append(riskModel.getRiskColor(topResult.getWeight()));buffer.append("\"");
						buffer.append(", riskType: \"");buffer.append(riskModel.getRiskType(topResult.getWeight()));buffer.append("\"");	
					}
					
					if(topResult.getSources()!=null)
					{
						// Only the first source from the iterator is written; a non-null but empty
						// collection makes next() throw NoSuchElementException.
						String source = (String)topResult.getSources().iterator().next();
						
						if(source!=null)
						{
							buffer.append(", source: \"");buffer.append(source);buffer.append("\"");
						}
					}
					
				buffer.append("}");
			}
			
			buffer.append("]");
		buffer.append("}");
		
		return buffer.toString();
	}

	/**
	 * Unlike the string form, the marker is always written here, a null symbol or -1 radius is
	 * left out, and names get only HTML encoding because json-simple escapes strings itself.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void updateJsChartDataExtraDataJsonObj(JSONObject parentObj)
	{
		//marker
		JSONObject markerObj = new JSONObject();
		
		if(markerSymbol!=null)
		{
			markerObj.put("symbol", markerSymbol);
		}
		
		if(markerRadius!=-1)
		{
			markerObj.put("radius", markerRadius);
		}
		
		if(markerFillColor!=null)
		{
			markerObj.put("fillColor", markerFillColor);
		}
		
		//states
		JSONObject statesObj = new JSONObject();
		// The hover object is always added, even when it ends up empty.
		JSONObject hoverObj = new JSONObject();
		
		if(markerRadius!=-1)
		{
			hoverObj.put("radius", markerRadius);
		}
		
		if(markerFillColor!=null)
		{
			hoverObj.put("fillColor", markerFillColor);
		}
		
		statesObj.put("hover", hoverObj);
		markerObj.put("states", statesObj);
		parentObj.put("marker", markerObj);
		
		//extra data
		if(topComputationResultsList==null || topComputationResultsList.size()==0)
		{
			// The marker is already on parentObj at this point, so only extraData is skipped.
			return; //nothing to set
		}
		
		JSONObject dataObj = new JSONObject();
		dataObj.put("type", getType());
		
		JSONArray dataArr = new JSONArray();
		
		HealthViewRiskModel riskModel = HealthViewRiskModel.getInstance();
		
		// Fills the same entry fields as the string form, in the same sorted and trimmed order.
		for(int i=0;i<topComputationResultsList.size();i++)
		{
			TopComputationResult topResult = topComputationResultsList.get(i);
			
			JSONObject tmp = new JSONObject();
			
			tmp.put("id", topResult.getId());
			tmp.put("type", topResult.getType());
			
			String name = topResult.getName();
			
			name = WebUtil.doHTMLEncoding(name);
			
			tmp.put("name", name);
			tmp.put("total", topResult.getTotal());
			
			if(topResult.getWeight()>0)
			{
				tmp.put("color", riskModel.getRiskColor(topResult.getWeight()));
				tmp.put("riskType", riskModel.getRiskType(topResult.getWeight()));
			}
			
			if(topResult.getSources()!=null)
			{
				String source = (String)topResult.getSources().iterator().next();
				
				if(source!=null)
				{
					tmp.put("source", source);
				}
			}
			
			dataArr.add(tmp);
		}
		
		dataObj.put("data", dataArr);
		
		parentObj.put("extraData", dataObj);
	}
}
