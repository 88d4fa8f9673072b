/*
 * Holds a builder's output for one chart: the XML text, empty until set, and the JSON object, null
 * unless JSON was requested.
 */
package zalmerio.eye.site.ui.charts.view.js;

import org.json.simple.JSONObject;

import zalmerio.eye.site.ui.charts.view.ZalmeRioChartView;

public class ZalmeRioChartJSView extends ZalmeRioChartView{

	protected String xml="";
	
	protected JSONObject json=null;

	public String getXml() {
		return xml;
	}

	public void setXml(String xml) {
		this.xml = xml;
	}

	public JSONObject getJson() {
		return json;
	}

	public void setJson(JSONObject json) {
		this.json = json;
	}
	
}
