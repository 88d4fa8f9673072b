package zalmerio.eye.site.widgets.data.handler.container;

/**
 * Plain holder for a JSON string and a response type, which defaults to "empty".
 */
public class ContainerDataModel {

	protected String json;
	protected String responseType = "empty";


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
	/**
	 * @return the responseType
	 */
	public String getResponseType() {
		return responseType;
	}
	/**
	 * @param responseType the responseType to set
	 */
	public void setResponseType(String responseType) {
		this.responseType = responseType;
	}
}
