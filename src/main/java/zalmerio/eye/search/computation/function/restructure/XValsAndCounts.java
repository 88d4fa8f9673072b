/*
 * Ordered list of x value and count pairs; add appends without merging duplicates, and the getter
 * returns the live list.
 */
package zalmerio.eye.search.computation.function.restructure;

import java.util.ArrayList;
import java.util.Collection;

public class XValsAndCounts {
	
	private Collection<XvalAndCount> xvalAndCounts = new ArrayList<>();

	public void add(String xVal,Object cnt) {
		xvalAndCounts.add(new XvalAndCount(xVal, cnt));
	}

	public Collection<XvalAndCount> getXvalAndCounts() {
		return xvalAndCounts;
	}

	public int size() {
		return xvalAndCounts.size();
	}

}
