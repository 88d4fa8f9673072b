/*
 * Converts between lists and delimited strings: a list is joined into one string with the
 * separator, and a string is split into a list. Argument 0 replaces the default comma separator.
 */
package zalmerio.eye.search.data.format;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import zalmerio.eye.search.data.SearchDataModelEvent;

public class ListSearchDataFormat extends SearchDataFormat {

	private static final long serialVersionUID = -2875175240654324132L;
	protected String listSeparator = ",";

	public ListSearchDataFormat() {
	}

	public ListSearchDataFormat(String format) {
		super(format);
	}

	public void init() throws Exception {
		parseArgs();
		if (getArgsCount() > 0) {
			listSeparator = getArgAt(0);
		}
		// A null argument falls back to the comma.
		if (listSeparator == null) {
			listSeparator = ",";
		}
	}

	public Object format(Object data, SearchDataModelEvent event) {
		if (data instanceof List) {
			List list = (List) data;
			StringBuilder builder = new StringBuilder();
			// Lists of two or more are sorted as strings first; null entries are kept
			// out of the sort.
			if (list.size() > 1) {
				String[] arr = new String[list.size()];
				int count = 0;
				for (Object o : list) {
					if (o != null) {
						arr[count++] = o.toString();
					}
				}
				// Only the filled prefix is sorted; slots left null by skipped entries stay at the
				// end and are skipped below. Example: ["b", null, "a"] becomes "a,b".
				Arrays.sort(arr, 0, count);
				
				for (String str : arr) {
					if (str != null) {
						if (builder.length() > 0) {
							builder.append(getListSeparator());
						}
						builder.append(str);
					}
				}
			} else {
				// With zero or one entry there is no sorting and nulls are skipped, so an empty
				// list gives an empty string.
				for (Object o : list) {
					if (o == null) {
						continue;
					}
					String str = o.toString();
					if (builder.length() > 0) {
						builder.append(getListSeparator());
					}
					builder.append(str);
				}
			}
			return builder.toString();
		} else if (data instanceof String) {
			// String.split treats the separator as a regular expression and always returns at
			// least one element, so a string always comes back as a list.
			String[] arr = ((String) data).split(listSeparator);
			if (arr != null && arr.length > 0) {
				List<String> list = new ArrayList();
				list.addAll(Arrays.asList(arr));

				return list;
			}
		}
		return data;
	}

	public String getListSeparator() {
		return listSeparator;
	}

	public void setListSeparator(String listSeparator) {
		this.listSeparator = listSeparator;
	}
}
