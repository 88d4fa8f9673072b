/*
 * Orders complex events by ascending time, placing null events and events whose time is -1 after
 * all the others.
 */
package zalmerio.eye.search.data.impl.complexevent;

import java.util.Comparator;

public class SearchTrixEventTimeComparator implements Comparator<SearchDataModelComplexEvent> {

	@Override
	public int compare(SearchDataModelComplexEvent arg0, SearchDataModelComplexEvent arg1) {
		if (arg0 == arg1) {
			return 0;
		}  else if (arg0 == null) {
			return 1;
		}  else if (arg1 == null) {
			return -1;
		} 
		long time1 = arg0.getTime();
		long time2 = arg1.getTime();
		if (time1 == time2) {
			return 0;
		}
		
		
		// Equal times, including two -1 values, have already returned 0, so at most one side can
		// be -1 here.
		if (time1 == -1) {
			return 1;
		}
		if (time2 == -1) {
			return -1;
		}
		
		return time1< time2?-1 : time1 == time2 ? 0 : 1;
	}
}
