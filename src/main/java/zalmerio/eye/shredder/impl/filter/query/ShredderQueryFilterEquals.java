/*
 * Matches a query only when it exactly equals an added query; the HashSet collapses duplicates and
 * gives average constant-time lookups.
 */
package zalmerio.eye.shredder.impl.filter.query;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class ShredderQueryFilterEquals implements ShredderQueryFilter, Serializable {

	Set<String> queries = new HashSet<String>();
	
	@Override
	public void add(String query) {
		queries.add(query);
	}

	@Override
	public boolean isFiltered(String query) {
		
		return queries.contains(query);
	}

}
