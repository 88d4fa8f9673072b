/*
 * A view whose init does nothing, so it builds no content.
 */
package zalmerio.app.common;

public class EmptyView extends ZalmerioView {

	public void init() {
	}

}
