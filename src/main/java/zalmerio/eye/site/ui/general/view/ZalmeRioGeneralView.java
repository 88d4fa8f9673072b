/*
 * Holds the finished JSON result that a view builder returns to its caller.
 */
package zalmerio.eye.site.ui.general.view;

import org.json.simple.JSONObject;

public class ZalmeRioGeneralView {

	protected JSONObject json;

	public JSONObject getJson() {
		return json;
	}

	public void setJson(JSONObject json) {
		this.json = json;
	}

}
