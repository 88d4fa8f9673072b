/*
 * Holds shared StringComparator instances for the four mixes of sort order and case sensitivity,
 * and a helper that sorts a copy of a list with any comparator; main runs the helper on three
 * strings.
 */
package zalmerio.eye.util.comparators;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class Comparators {
	
	/**
	 * The first constructor argument selects ascending order and the second makes the comparison
	 * ignore case.
	 */
	public static final Comparator STRING_ASCENDING_IGNORE_CASE_COMPARATOR = new StringComparator(true,true);
	public static final Comparator STRING_DESCENDING_IGNORE_CASE_COMPARATOR = new StringComparator(false,true);

	public static final Comparator STRING_ASCENDING_COMPARATOR = new StringComparator(true,false);
	public static final Comparator STRING_DESCENDING_COMPARATOR = new StringComparator(false,false);


	public Comparators() {
	}

	/**
	 * Sorts a copy of the list's elements and leaves the given list untouched; the result is a
	 * fixed-size list backed by the sorted array, so add or remove on it throws.
	 */
	public static List sortList(List list, Comparator comparator) {
		Object[] data = list.toArray();
		Arrays.sort(data, comparator);
		return Arrays.asList(data);
	}

	public static void main(String[] args) {
		String[] data = new String[] {"bbb", "aaa", "ccc"};

		List list = new ArrayList();
		for(int i = 0; i < data.length; i++){
			list.add(data[i]);
        }
		
		list  = Comparators.sortList(list, Comparators.STRING_ASCENDING_IGNORE_CASE_COMPARATOR);
		
		// Prints aaa, bbb, ccc in that order.
		Iterator iter = list.iterator();
		
		while(iter.hasNext()){
			System.out.println(iter.next());
		}		
	}	
}
