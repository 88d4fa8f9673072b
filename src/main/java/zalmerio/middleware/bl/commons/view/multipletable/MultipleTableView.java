/*
 * A TableView that also carries separate left and right header arrays.
 * MultipleTableViewRepresentation fills them from a multi-table configuration, and each stays null
 * unless that configuration supplies it.
 */
package zalmerio.middleware.bl.commons.view.multipletable;

import zalmerio.middleware.bl.commons.configuration.Header;
import zalmerio.middleware.bl.commons.view.table.TableView;

public class MultipleTableView extends TableView {

	private Header[] leftHeaders;
	private Header[] rightHeaders;
	
	public Header[] getLeftHeaders() {
		return leftHeaders;
	}

	public void setLeftHeaders(Header[] leftHeaders) {
		this.leftHeaders = leftHeaders;
	}

	public Header[] getRightHeaders() {
		return rightHeaders;
	}

	public void setRightHeaders(Header[] rightHeaders) {
		this.rightHeaders = rightHeaders;
	}

}
