/*
 * Carries, besides the inherited diff request data, the search data model metadata and a number
 * format; each is stored as set and returned unchanged by its getter.
 */
package zalmerio.eye.search.ui.state;

import java.text.NumberFormat;

import zalmerio.eye.search.data.SearchDataModelMeta;

public class TableRowEventDataDiffRequest extends EventDataDiffRequest {
	
	private SearchDataModelMeta meta;
	private NumberFormat numberFormat;

	public SearchDataModelMeta getMeta() {
		return meta;
	}

	public void setMeta(SearchDataModelMeta meta) {
		this.meta = meta;
	}

	public NumberFormat getNumberFormat() {
		return numberFormat;
	}

	public void setNumberFormat(NumberFormat numberFormat) {
		this.numberFormat = numberFormat;
	}

}
