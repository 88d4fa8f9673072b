/*
 * Composite view typed "multiviews" at construction, holding the child views built per data model.
 */
package zalmerio.eye.site.ui.general.view.pojo;

public class MultiZalmeRioView extends DefaultZalmeRioView {

	protected ZalmeRioView[] views;

	public MultiZalmeRioView() {
		this.setType("multiviews");
	}

	public ZalmeRioView[] getViews() {
		return views;
	}

	public void setViews(ZalmeRioView[] views) {
		this.views = views;
	}

}
