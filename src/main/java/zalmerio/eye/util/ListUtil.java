/*
 * Static helpers that build lists from varargs and sort lists or sets by their natural order.
 */
package zalmerio.eye.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ListUtil {

	@SafeVarargs
	public static <T> List<T> asList(T ... a)
	{
		// Collectors.toList gives no guarantee about the list's type or mutability, unlike
		// asLinkedList, which always returns a LinkedList.
		return Stream.of(a).collect(Collectors.toList());
	}
	
	@SafeVarargs
	public static <T> List<T> asLinkedList(T... a)
	{
		List<T> list = new LinkedList<T>();
		Collections.addAll(list, a);
		return list;
	}
	
	public static <T extends Comparable<T>> List<T> sortList(List<T> l)
	{
		// Sorts the given list in place and returns that same list, so the caller's list is
		// reordered. An unmodifiable list makes the sort throw.
		Collections.sort(l);
		return l;
	}
	
	public static <T extends Comparable<T>> List<T> sortList(Set<T> s)
	{
		// Sorts a copy, so the set itself is left unchanged.
		List<T> l = new ArrayList<T>(s);
		Collections.sort(l);
		return l;
	}
	
	public static String sortListToString(List<String> l)
	{
		// Sorts l in place, then passes it to the joiner with "" twice and "," as the remaining
		// arguments.
		return StringUtil.getDelimitedListFromCollection(ListUtil.sortList(l), "", "", ",");
	}
}
