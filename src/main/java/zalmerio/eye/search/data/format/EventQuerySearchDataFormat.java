/*
 * Chooses a label for an event by testing it against an ordered list of query filters, built from
 * the same query and name pairs that QuerySearchDataFormat reads. init also parses each query to
 * learn the columns it refers to and attaches them to its filter. format then tests the whole
 * event rather than the value being formatted.
 */
package zalmerio.eye.search.data.format;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import zalmerio.eye.data.filters.query.QueryFilterParser;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.data.SearchDataModelEvent;

public class EventQuerySearchDataFormat extends QuerySearchDataFormat {

	private static final long serialVersionUID = 885600424634249124L;

	public EventQuerySearchDataFormat() {
	}

	public EventQuerySearchDataFormat(String format) {
		super(format);
	}

	public void init() throws Exception {
		super.init();
		// With no filters there are no columns to resolve.
		if (queryFilters == null) {
			return;
		}

		List<SearchComputationColumnInfo> columnsList = new ArrayList<>();
		Set<String> columSet = new HashSet<>();

		for (int i = 0; i < queryFilters.length; i++) {
			String query = queryFilters[i].getFilter();
			QueryFilterParser parser = new QueryFilterParser();
			try {
				parser.parseQuery(query);
				String[] columnNames = parser.getColumnNamesArr();
				if (columnNames != null && columnNames.length > 0) {
					SearchComputationColumnInfo[] operationColumns = new SearchComputationColumnInfo[columnNames.length];
					for (int j = 0; j < columnNames.length; j++) {
						columnNames[j] = columnNames[j].trim();
						operationColumns[j] = new SearchComputationColumnInfo();
						operationColumns[j].parseColumnInfo(columnNames[j], null);
					}
					queryFilters[i].setColumns(operationColumns);
				}
			} catch (Exception e) {
				log.error("Failed to parse query " + query, e);
			}
		}
	}

	@Override
	public Object format(Object data, SearchDataModelEvent event) {
		// The first matching filter wins; a name of "*" returns the value unchanged, and no match
		// yields an empty string.
		for (int i = 0; i < queryFilters.length; i++) {
			if (queryFilters[i].accept(event)) {
				if (names[i].equals("*")) {
					return data;
				}
				return names[i];
			}
		}
		return "";
	}

}
