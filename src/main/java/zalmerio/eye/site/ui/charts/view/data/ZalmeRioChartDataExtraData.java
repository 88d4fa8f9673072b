/*
 * Contract for extra data attached to a chart point: a type name, initialisation and update from
 * requests, and output either as a script fragment or into a JSON object.
 */
package zalmerio.eye.site.ui.charts.view.data;

import org.json.simple.JSONObject;

public abstract class ZalmeRioChartDataExtraData
{
	public abstract String getType();
	
	public abstract boolean init(ZalmeRioChartDataExtraDataInitRequest request);
	
	public abstract void update(ZalmeRioChartDataExtraDataUpdateRequest request);
	
	public abstract String toJsChartDataExtraData();
	
	public abstract void updateJsChartDataExtraDataJsonObj(JSONObject parentObj);
}
