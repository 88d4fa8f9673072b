/*
 * Renders values with String.format. Argument 0 is the pattern, defaulting to "%s", and an
 * optional argument 1 lists comma-separated column names. When columns are set, the pattern's
 * arguments come from those columns of the event and the incoming value itself is not used.
 */
package zalmerio.eye.search.data.format;

import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.util.ZalmerioUtil;

public class FormatterSearchDataFormat extends SearchDataFormat {

	private static final long serialVersionUID = 3842558035803762434L;
	protected String formatStr = "%s";

	public FormatterSearchDataFormat() {
	}

	public FormatterSearchDataFormat(String format) {
		super(format);
	}

	public void init() throws Exception {
		parseArgs();
		if (getArgsCount() > 0) {
			formatStr = getArgAt(0);
		}
		if (getArgsCount() > 1) {
			String cols = getArgAt(1).trim();
			if (cols.length() > 0) {
				String[] names = ZalmerioUtil.splitNotInEquals(cols, ',', true, false);
				SearchComputationColumnInfo[] operationColumns = new SearchComputationColumnInfo[names.length];
				for (int i = 0; i < names.length; i++) {
					operationColumns[i] = new SearchComputationColumnInfo();
					operationColumns[i].parseColumnInfo(names[i], null, null);
				}
				setColumns(operationColumns);
			}
		}
	}

	public Object format(Object data, SearchDataModelEvent event) {
		if (data != null) {
			// Without columns the value is the only argument, so "%s units" applied to 5 gives "5
			// units"; a null value is returned as null without formatting.
			Object arr[] = new Object[]{data};
			SearchComputationColumnInfo[] cols = getColumns();
			if (cols != null) {
				arr = new Object[cols.length];
				for (int i = 0; i < cols.length; i++) {
					arr[i] = event.getDataByMeta(cols[i].getMetaQuery());
				}
			}
			return String.format(formatStr, arr);
		}
		return data;
	}
}
