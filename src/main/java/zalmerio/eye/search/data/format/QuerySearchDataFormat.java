/*
 * Maps a value to a label using ordered query filters. init reads the arguments as query and name
 * pairs, and format returns the name of the first filter that accepts the value.
 */
package zalmerio.eye.search.data.format;

import java.util.ArrayList;

import zalmerio.eye.search.computation.function.delegate.view.SimpleSearchDataEventFilter;
import zalmerio.eye.search.data.SearchDataModelEvent;

public class QuerySearchDataFormat extends SearchDataFormat {

	private static final long serialVersionUID = -6282431494695392053L;
	protected SimpleSearchDataEventFilter[] queryFilters = new SimpleSearchDataEventFilter[0];
	protected String[] names = new String[0];

	public QuerySearchDataFormat() {
	}

	public QuerySearchDataFormat(String format) {
		super(format);
	}

	public void init() throws Exception {
		parseArgs();
		int argsCount = getArgsCount();
		if (argsCount == 0) {
			throw new Exception("No argument was supplied to query format");
		}
		ArrayList<SimpleSearchDataEventFilter> filtersList = new ArrayList();
		ArrayList<String> namesList = new ArrayList();
		for (int i = 0; i < argsCount; i++) {
			String query = getArgAt(i);
			// Advances to the name half of the pair; a trailing query without a name is labelled
			// "None". Example: the arguments q1, A, q2 give filters [q1, q2] and names [A, None].
			i++;
			String name = "None";
			if (i < argsCount) {
				name = getArgAt(i);
			}
			SimpleSearchDataEventFilter filter = new SimpleSearchDataEventFilter();
			filter.setFilter(query);
			filtersList.add(filter);
			namesList.add(name);
		}
		queryFilters = filtersList.toArray(new SimpleSearchDataEventFilter[filtersList.size()]);
		names = namesList.toArray(new String[namesList.size()]);
	}

	public Object format(Object data, SearchDataModelEvent event) {
		// Filters are tried in argument order; a name of "*" returns the value itself, and no
		// match returns an empty string.
		for (int i = 0; i < queryFilters.length; i++) {
			if (queryFilters[i].accept(data)) {
				if (names[i].equals("*")) {
					return data;
				}
				return names[i];
			}
		}
		return "";
	}

}
