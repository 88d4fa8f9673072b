/*
 * Matches a query when it contains any added phrase as a substring, checking phrases in insertion
 * order and stopping at the first hit.
 */
package zalmerio.eye.shredder.impl.filter.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ShredderQueryFilterContains implements ShredderQueryFilter, Serializable {

	/**
	 * Duplicate phrases are kept; they do not change the result.
	 */
	List<String> phrases = new ArrayList<String>();
	
	@Override
	public void add(String phrase) {
		phrases.add(phrase);
	}

	@Override
	public boolean isFiltered(String query) {
	
		for(String phrase : phrases) {
			if(query.contains(phrase)) {
				return true;
			}
		}
		
		return false;
	}

}
