package zalmerio.eye.site.widgets.data.handler.container;

import zalmerio.eye.site.widgets.data.ui.UIDataResult;

/**
 * Serializable UI result carrying JSON; its response type defaults to "container".
 */
public class ContainerDataResult extends UIDataResult{

	private static final long serialVersionUID = -121133920752030665L;
	
	protected String json;
	protected String responseType = "container";
	
	/**
	 * @return the json
	 */
	public String getJson() {
		return json;
	}
	/**
	 * @param json the json to set
	 */
	public void setJson(String json) {
		this.json = json;
	}
	
	
}
