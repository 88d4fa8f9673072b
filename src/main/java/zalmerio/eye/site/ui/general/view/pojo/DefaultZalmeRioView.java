/*
 * View that adds a data payload to the base view fields.
 */
package zalmerio.eye.site.ui.general.view.pojo;

public class DefaultZalmeRioView extends ZalmeRioView {
	
	protected ZalmeRioViewData data;

	public ZalmeRioViewData getData() {
		return data;
	}

	public void setData(ZalmeRioViewData data) {
		this.data = data;
	}
	
	
	
}
