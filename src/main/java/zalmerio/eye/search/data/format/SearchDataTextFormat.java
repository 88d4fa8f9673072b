/*
 * Renders a template given as argument 0: init extracts its column references through
 * ComplexSearchHelper, and format replaces each reference's term with the event's value for that
 * column's meta query. The formatted value itself is only used when no columns were extracted, in
 * which case its string form is returned.
 */
package zalmerio.eye.search.data.format;

import java.util.List;

import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.query.ComplexSearchHelper;
import zalmerio.eye.util.ZalmerioUtil;

public class SearchDataTextFormat extends SearchDataFormat {
	private static final long serialVersionUID = 1157496036251000889L;

	public SearchDataTextFormat() {
	}

	public SearchDataTextFormat(String format) {
		super(format);
	}

	@Override
	public void init() throws Exception {
		parseArgs();
		if (getArgsCount() == 0)
			throw new Exception("No argument was supplied to simple format");

		List list = ComplexSearchHelper.getSearchComputationColumns(getArgAt(0));
		columns = (SearchComputationColumnInfo[])list.toArray(new SearchComputationColumnInfo[list.size()]);
	}

	@Override
	public Object format(Object data, SearchDataModelEvent event) {
		if (data == null)
			return null;
		// Without columns (init not run), the value's string form is returned.
		String result = data.toString();
		if (columns != null) {
			// Each call restarts from the template, so replacements never build on earlier output.
			result = getArgAt(0);
			for (int i = 0; i < columns.length; i++) {
				SearchComputationColumnInfo info = columns[i];
				// The event is needed whenever columns are set; a missing value is replaced by an
				// empty string.
				Object obj = event.getDataByMeta(info.getMetaQuery());
				String replacement = obj == null ? "" : obj.toString();
				result = ZalmerioUtil.replaceAll(result, info.getTerm(), replacement);
			}
		}
		return result;
	}

}
