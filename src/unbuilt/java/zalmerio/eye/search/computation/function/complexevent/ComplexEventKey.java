/*
 * Holds a composite key as two sets of string values, strong and weak, and converts it to and from
 * one flat string. That string joins the strong values with KEY_SEPARATOR, then each weak value
 * preceded by WEAK_PREFIX. toString builds the string and caches it in key; the string constructor
 * caches its input unchanged, and mergeOtherIntoCurrent clears the cache. containsOther and
 * isShouldMergeWith compare keys set by set, and the iterator walks the parts of the string form.
 * The pretty-print prefixes and separator come from configuration, with defaults.
 */
package zalmerio.eye.search.computation.function.complexevent;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

import zalmerio.config.Configuration;
import zalmerio.eye.util.StringUtil;

public class ComplexEventKey implements Iterable<String>{

	public static final String KEY_SEPARATOR = "#_#";
	public static final String WEAK_PREFIX = "__WEAK__";
	public static final String KEY_AND_WEAK_PREFIX = KEY_SEPARATOR + WEAK_PREFIX;
	
	/**
	 * Read once from configuration when the class loads.
	 */
	public static final String PRETTY_PRINT_STRONG_PREFIX = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.search.complex.trix.id.prettyPrintStrongPrefix", "");
	public static final String PRETTY_PRINT_WEAK_PREFIX = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.search.complex.trix.id.prettyPrintWeakPrefix", "; ");
	public static final String PRETTY_PRINT_SEPARATOR = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.search.complex.trix.id.prettyPrintSeparator", ",");
	/**
	 * Cached string form; null means toString rebuilds it on its next call.
	 */
	protected String key = null;

	private Set<String> keySet;
	private Set<String> keySetWeak;

	
	
	/**
	 * Keeps only the map values, so column names are dropped and repeated values collapse. A null
	 * or empty map leaves that set null.
	 */
	public ComplexEventKey(Map<String, String> strongColumnsToValues, Map<String, String> weakColumnsToValues) {
		if (strongColumnsToValues != null && !strongColumnsToValues.isEmpty()) {
			keySet = new HashSet<>(strongColumnsToValues.values());
		}
		if (weakColumnsToValues != null && !weakColumnsToValues.isEmpty()) {
			keySetWeak = new HashSet<>(weakColumnsToValues.values());
		}
	}
	public ComplexEventKey(String complexKey) {
		// Empty input gives empty, non-null sets and leaves key null.
		if (StringUtil.isEmpty(complexKey)) {
			keySet = new HashSet<>();
			keySetWeak = new HashSet<>();
			return;
		}
		key = complexKey;
		// Everything before the first WEAK_PREFIX is strong. Example:
		// "f1#_#f2#_#__WEAK__f3#_#__WEAK__f4" gives strong part "f1#_#f2#_#", which splits to {f1,
		// f2} because String.split drops trailing empty strings. The weak part splits into two
		// pieces, each stripped of the prefix, giving {f3, f4}.
		int i = complexKey.indexOf(WEAK_PREFIX);
		if (i == -1) {
			keySet = Sets.newHashSet(complexKey.split(KEY_SEPARATOR));
			return;
		}
		
		String strongPart = complexKey.substring(0, i);
		if (!strongPart.isEmpty())
			keySet = Sets.newHashSet(strongPart.split(KEY_SEPARATOR));
		if (i < complexKey.length()) {
			String weakPart = complexKey.substring(i);
			keySetWeak = Arrays.stream(weakPart.split(KEY_SEPARATOR)).map(str -> str.substring(WEAK_PREFIX.length())).collect(Collectors.toSet());
		}
	}

	public boolean isEmpty() {
		return isStrongEmpty() && isWeakEmpty();
	}
	
	/**
	 * True only when there are weak values and no strong ones.
	 */
	public boolean isWeakKey() {
		return !isWeakEmpty() && isStrongEmpty();
	}
	
	private boolean isWeakEmpty() {
		return CollectionUtils.isEmpty(keySetWeak);
	}
	private boolean isStrongEmpty() {
		return CollectionUtils.isEmpty(keySet);
	}
	/**
	 * Both sets must contain the other's values. An empty side contains only an empty side: {a,b}
	 * contains {a}, but {} does not contain {a}.
	 */
	public boolean containsOther(ComplexEventKey other) {
		return setContainsOther(keySet, other.keySet) && setContainsOther(keySetWeak, other.keySetWeak);
	}
	boolean setContainsOther(Set<String> curr, Set<String> other) {
		if (curr == null || curr.isEmpty()) {
			// current does not contain anything that other might want	
			return other == null || other.isEmpty(); 
		}
		if (other == null || other.isEmpty()) {
			// other does not have anything that might not be in current
			return true;
		}
		return curr.containsAll(other);
	}
	/**
	 * The cache is cleared first so the next toString reflects the union. The other key's sets are
	 * only read.
	 */
	public void mergeOtherIntoCurrent(ComplexEventKey other) {
		key = null;
		if (CollectionUtils.isNotEmpty(other.keySet)) {
			if (keySet == null)
				keySet = new HashSet<String>(other.keySet);
			else
				keySet.addAll(other.keySet);
		}
		if (CollectionUtils.isNotEmpty(other.keySetWeak)) {
			if (keySetWeak == null)
				keySetWeak = new HashSet<String>(other.keySetWeak);
			else
				keySetWeak.addAll(other.keySetWeak);
		}
		
	}
	@Override
	public String toString() {
		// Sorting makes the string independent of hash order. Example: strong {b, a} and weak {c}
		// give "a#_#b#_#__WEAK__c".
		if (key == null) {
			StringBuilder stringBuilder = new StringBuilder();
			if (CollectionUtils.isNotEmpty(keySet)) {
				if (keySet.size() == 1)
					stringBuilder.append(keySet.iterator().next());
				else {
					ArrayList<String> strong = new ArrayList<>(keySet);
					Collections.sort(strong);
					stringBuilder.append(String.join(KEY_SEPARATOR, strong));
				}
			}
			if (CollectionUtils.isNotEmpty(keySetWeak)) {
				if (stringBuilder.length() > 0)
					stringBuilder.append(KEY_SEPARATOR);
				stringBuilder.append(WEAK_PREFIX);
				if (keySetWeak.size() == 1)
					stringBuilder.append(keySetWeak.iterator().next());
				else {
					ArrayList<String> weak = new ArrayList<>(keySetWeak);
					Collections.sort(weak);
					// KEY_AND_WEAK_PREFIX between the weak values gives every weak value its own
					// prefix, as the string constructor expects.
					stringBuilder.append(String.join(KEY_AND_WEAK_PREFIX, weak));
				}
			}
			key =  stringBuilder.toString();
		}
		return key;
	}
	public Set<String> getKeySet() {
		return keySet;
	}
	public void setKeySet(Set<String> keySet) {
		this.keySet = keySet;
	}
	public Set<String> getKeySetWeak() {
		return keySetWeak;
	}
	public void setKeySetWeak(Set<String> keySetWeak) {
		this.keySetWeak = keySetWeak;
	}
	/**
	 * Prints three sample keys. Each prints exactly as given, since the constructor caches its
	 * input string.
	 */
	public static void main(String[] args) {
		ComplexEventKey complexEventKey = new ComplexEventKey("f1#_#f2#_#__WEAK__f3#_#__WEAK__f4");
		System.out.println(complexEventKey);
		complexEventKey = new ComplexEventKey("__WEAK__f3#_#__WEAK__f4");
		System.out.println(complexEventKey);		
		complexEventKey = new ComplexEventKey("f1#_#f2");
		System.out.println(complexEventKey);		
	}
	@Override
	public Iterator<String> iterator() { 
		// Weak parts come out with WEAK_PREFIX still attached.
		return Arrays.stream(toString().split(KEY_SEPARATOR)).iterator();
	}

	/**
	 * Only strong values count. The result is true when exactly one side has strong values or the
	 * two share one, and false when neither has any.
	 */
	public boolean isShouldMergeWith(ComplexEventKey historicalKey) {
		Set<String> other = historicalKey.keySet;
		if ((CollectionUtils.isNotEmpty(keySet) && CollectionUtils.isEmpty(other))
				|| (CollectionUtils.isNotEmpty(other) && CollectionUtils.isEmpty(keySet)) )
			return true;
		
		if (CollectionUtils.isNotEmpty(keySet))
			for (String strong : keySet) {
				for (String strongOther : other) {
					if (strong.equals(strongOther))
						return true;
				}
			}
		return false;
		
		
	}
	/**
	 * Values appear in set iteration order, unsorted unlike toString. The result is an empty
	 * string when there is nothing to print.
	 */
	public String prettyPrint(boolean includeWeak){
		String ret = "";
		if (CollectionUtils.isNotEmpty(keySet))
			ret += PRETTY_PRINT_STRONG_PREFIX +  String.join(PRETTY_PRINT_SEPARATOR, keySet);
		if (includeWeak && CollectionUtils.isNotEmpty(keySetWeak))
			ret += PRETTY_PRINT_WEAK_PREFIX +  String.join(PRETTY_PRINT_SEPARATOR, keySetWeak);
		
		return ret;
		
	}
}
