/*
 * Holds one remembered search: its term, when it last ran and how many times it ran. Equality and
 * hash use only the search term, compared case-sensitively, so a set or map keeps one entry per
 * exact term whatever its counters are. Three shared comparators give the available orders: by
 * term ignoring case, by most recent run (ties broken by run count), and by run count (ties broken
 * by most recent run). Each comparator puts null entries after non-null ones.
 */
package zalmerio.eye.search;

import java.io.Serializable;
import java.util.Comparator;

public class SearchHistory implements Serializable {
	
	private static final long serialVersionUID = -4091060038818973596L;
	
	/**
	 * These comparators keep no fields, so one shared instance of each serves every caller.
	 */
	public static SearchHistorySearchTermComparator searchHistorySearchTermComparator = new SearchHistorySearchTermComparator();
	public static SearchHistoryTimestampComparator searchHistoryTimestampComparator = new SearchHistoryTimestampComparator();
	public static SearchHistoryExecutionsComparator searchHistoryExecutionsComparator = new SearchHistoryExecutionsComparator();
	
	public static final String SORT_BY_TIMESTAMP = "timestamp";
	public static final String SORT_BY_EXECUTIONS = "executions";
	
	protected String searchTerm;
	protected long lastExecutionTimestamp;
	protected long numberOfExecutions;
	
	public String getSearchTerm() {
		return searchTerm;
	}
	
	public void setSearchTerm(String searchTerm) {
		this.searchTerm = searchTerm;
	}
	
	public long getLastExecutionTimestamp() {
		return lastExecutionTimestamp;
	}
	
	public void setLastExecutionTimestamp(long lastExecutionTimestamp) {
		this.lastExecutionTimestamp = lastExecutionTimestamp;
	}
	
	public long getNumberOfExecutions() {
		return numberOfExecutions;
	}
	
	public void setNumberOfExecutions(long numberOfExecutions) {
		this.numberOfExecutions = numberOfExecutions;
	}
	
	/**
	 * Only the search term is compared, so entries with the same term but different timestamps or
	 * counts are equal. "Foo" and "foo" are not equal here, even though the term comparator orders
	 * them as equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		
		SearchHistory other = (SearchHistory) o;
		return searchTerm.equals(other.getSearchTerm());
	}
	
	@Override
	public int hashCode() {
		return searchTerm.hashCode();
	}
	
	static class SearchHistorySearchTermComparator implements Comparator {
		@Override
		public int compare(Object arg0, Object arg1) {
			// A null argument sorts after any non-null one: compare(null, x) returns 1 and
			// compare(x, null) returns -1.
			if(arg0 == null && arg1 == null) {
				return 0;
			}
			
			if (arg0 == null) {
				return 1; 
			}
			
			if (arg1 == null) {
				return -1; 
			}
			
			SearchHistory s0 = (SearchHistory) arg0;
			SearchHistory s1 = (SearchHistory) arg1;
			
			// Case is ignored by lower-casing both terms with the default locale, so "apple" sorts
			// before "Banana".
			return s0.getSearchTerm().toLowerCase().compareTo(s1.getSearchTerm().toLowerCase()); 
		}
	}
	
	static class SearchHistoryTimestampComparator implements Comparator {
		@Override
		public int compare(Object arg0, Object arg1) {
			if(arg0 == null && arg1 == null) {
				return 0;
			}
			
			if (arg0 == null) {
				return 1; 
			}
			
			if (arg1 == null) {
				return -1; 
			}
			
			SearchHistory s0 = (SearchHistory) arg0;
			SearchHistory s1 = (SearchHistory) arg1;
			
			long l0 = s0.getLastExecutionTimestamp();
			long l1 = s1.getLastExecutionTimestamp();
			
			// The order is descending, so the newest run comes first: timestamps 200 and 100
			// return -1, which puts 200 ahead. Equal timestamps fall through to the run count,
			// higher first.
			if(l0 < l1) {
				return 1;
			} else if( l0 > l1) {
				return -1;
			}
			
			long n0 = s0.getNumberOfExecutions();
			long n1 = s1.getNumberOfExecutions();
			
			if(n0 < n1) {
				return 1;
			} else if( n0 > n1) {
				return -1;
			}
			
			return 0;
		}
	}
	
	static class SearchHistoryExecutionsComparator implements Comparator {
		@Override
		public int compare(Object arg0, Object arg1) {
			if(arg0 == null && arg1 == null) {
				return 0;
			}
			
			if (arg0 == null) {
				return 1; 
			}
			
			if (arg1 == null) {
				return -1; 
			}
			
			SearchHistory s0 = (SearchHistory) arg0;
			SearchHistory s1 = (SearchHistory) arg1;
			
			long n0 = s0.getNumberOfExecutions();
			long n1 = s1.getNumberOfExecutions();
			
			// Higher run counts sort first: counts 7 and 3 return -1, which puts 7 ahead. Equal
			// counts fall back to the timestamp, newest first; if both match, the result is 0.
			if(n0 < n1) {
				return 1;
			} else if( n0 > n1) {
				return -1;
			}
			
			long l0 = s0.getLastExecutionTimestamp();
			long l1 = s1.getLastExecutionTimestamp();
			
			if(l0 < l1) {
				return 1;
			} else if( l0 > l1) {
				return -1;
			}
			
			return 0;
		}
	}

}
