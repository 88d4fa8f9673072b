/*
 * Parses a filter property made of entries like "contains:foo#;#equals:bar" into per-type query
 * filters, then tests queries against them. addQueryFilters splits the text into type/term pairs
 * and passes each pair to addFilter. addFilter asks getShredderQueryFilter for the filter of that
 * type, which creates and caches the filter in mapQueryFilters on first use. isQueryFiltered then
 * consults every cached filter, so filters must be added before queries are checked.
 */
package zalmerio.eye.shredder.impl.filter;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.PatternSyntaxException;

import zalmerio.eye.shredder.impl.filter.query.ShredderQueryFilter;
import zalmerio.eye.shredder.impl.filter.query.ShredderQueryFilterContains;
import zalmerio.eye.shredder.impl.filter.query.ShredderQueryFilterEquals;
import zalmerio.eye.util.StringUtil;

public class ShredderFilterManager implements Serializable {
	
	private static final long serialVersionUID = -448927859047374583L;
	/**
	 * Keyed by the text before the colon, with at most one filter per known type; terms added
	 * later for the same type accumulate in that filter.
	 */
	protected Map<String, ShredderQueryFilter> mapQueryFilters = new HashMap<String, ShredderQueryFilter>();
	
	protected final String DELIMITER_FILTER = "#;#";
	protected final String DELIMITER_FILTER_TYPE = ":";
	protected final String FILTER_TYPE_CONTAINS = "contains";
	protected final String FILTER_TYPE_EQUALS = "equals";
	
	public void addQueryFilters(String filterPropertyValue) {
	
		if(StringUtil.isNotEmpty(filterPropertyValue)) {
			String[] filters = null;
			try {
				// split takes a regex; this delimiter has no special characters, so it matches
				// literally, and "contains:foo#;#equals:bar" gives "contains:foo" and
				// "equals:bar".
				filters = filterPropertyValue.split(DELIMITER_FILTER);
			} catch(PatternSyntaxException exc) {
				return;
			}
			
			for(String filter : filters) {
				int index = filter.indexOf(DELIMITER_FILTER_TYPE);
				// Entries without a colon are skipped, and only the first colon splits, so
				// "equals:a:b" gives type "equals" and term "a:b".
				if(index != -1) {
					String type = filter.substring(0, index);
					String term = filter.substring(index + 1);
					addFilter(type, term);
				}
			}
		}
	}
	
	private void addFilter(String type, String term) {
	
		ShredderQueryFilter shredderQueryFilter = getShredderQueryFilter(type);
		
		// An unknown type yields null here, and its term is dropped without notice.
		if(shredderQueryFilter != null) {
			shredderQueryFilter.add(term);
		}
	}
	
	private ShredderQueryFilter getShredderQueryFilter(String type) {
	
		ShredderQueryFilter shredderQueryFilter = mapQueryFilters.get(type);
		
		if(shredderQueryFilter == null) {
			
			// The type is compared exactly and case-sensitively; any other value leaves the filter
			// null, so nothing is cached for it.
			switch(type) {
			case FILTER_TYPE_CONTAINS: shredderQueryFilter = new ShredderQueryFilterContains(); break;
			case FILTER_TYPE_EQUALS: shredderQueryFilter = new ShredderQueryFilterEquals(); break;
			}
			
			if(shredderQueryFilter != null) {
				mapQueryFilters.put(type, shredderQueryFilter);
			}
		}
		
		return shredderQueryFilter;
	}
	
	public boolean isQueryFiltered(String query) {
		
		// Returns true at the first filter that matches; with no filters added the result is
		// false.
		for(Map.Entry<String, ShredderQueryFilter> entry : mapQueryFilters.entrySet()) {
			ShredderQueryFilter shredderQueryFilter = entry.getValue();
			if(shredderQueryFilter.isFiltered(query)) {
				return true;
			}
		}
		
		return false;
	}
}
