/*
 * Base for view builders: createView must produce the JSON result, while generateView returns the
 * raw view object and yields null unless overridden.
 */
package zalmerio.eye.site.ui.general.view;

import org.apache.log4j.Logger;

import zalmerio.eye.site.ui.general.view.pojo.ZalmeRioView;

public abstract class ZalmeRioGeneralViewBuilder {

	protected Logger log = Logger.getLogger(this.getClass());

	public abstract ZalmeRioGeneralView createView(ZalmeRioGeneralViewQuery query);

	public ZalmeRioView generateView(ZalmeRioGeneralViewQuery query) {
		return null;
	}
}
