/*
 * Models a key made of two sets of strings, strong and weak, and converts between those sets and a
 * single string form. In the string form, entries are joined by "#_#" and each weak entry carries
 * the "__WEAK__" prefix. The string form is cached in key: parsing keeps the input, toString
 * builds and stores it on first call, and merging clears it so the next call rebuilds it. The
 * class also tests containment between keys, decides whether two keys should merge by shared
 * strong entries, and prints a readable form using configured prefixes and a separator.
 */
package zalmerio.eye.search.computation.function.complexevent;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

import zalmerio.config.Configuration;
import zalmerio.eye.util.StringUtil;

public class ComplexEventKey implements  Iterable<String> {
    public static final String KEY_SEPARATOR = "#_#";
    public static final String WEAK_PREFIX = "__WEAK__";
    public static final String KEY_AND_WEAK_PREFIX = KEY_SEPARATOR + WEAK_PREFIX;
    /**
     * Read once from configuration when the class loads, and used only by prettyPrint.
     */
    public static final String PRETTY_PRINT_STRONG_PREFIX = Configuration.getInstance().getPropertiesManager().getProperty(
            "complexQuery.computation.search.complex.trix.id.prettyPrintStrongPrefix", "");

    public static final String PRETTY_PRINT_WEAK_PREFIX = Configuration.getInstance().getPropertiesManager().getProperty(
            "complexQuery.computation.search.complex.trix.id.prettyPrintWeakPrefix", "; ");

    public static final String PRETTY_PRINT_SEPARATOR = Configuration.getInstance().getPropertiesManager().getProperty(
            "complexQuery.computation.search.complex.trix.id.prettyPrintSeparator", ",");

    /**
     * Cached string form; null means toString must rebuild it.
     */
    protected String key = null;
    private Set<String> keySet;
    private Set<String> keySetWeak;

    public ComplexEventKey(ComplexEventKey other) {
        // The sets are copied rather than shared, and the other key's cached string is reused.
        this(other.getKeySet(), other.getKeySetWeak(), other.key);

    }

    protected ComplexEventKey(Set<String> strongColumnsToValues, Set<String> weakColumnsToValues, String key) {
        this(strongColumnsToValues, weakColumnsToValues);
        this.key = key;
    }

    public ComplexEventKey(Set<String> strongColumnsToValues, Set<String> weakColumnsToValues) {
        // A null or empty set leaves the field null, which the emptiness checks below treat the
        // same as empty.
        if (strongColumnsToValues != null && !strongColumnsToValues.isEmpty()) {
            keySet = new HashSet<>(strongColumnsToValues);
        }
        if (weakColumnsToValues != null && !weakColumnsToValues.isEmpty()) {
            keySetWeak = new HashSet<>(weakColumnsToValues);
        }

    }

    // parses "strong1#_#strong2#_#__WEAK__weak1#_#__WEAK__weak2"
    public ComplexEventKey(String complexKey) {
        // Empty input gives empty, not null, sets and no cached string.
        if (StringUtil.isEmpty(complexKey)) {
            keySet = new HashSet<>();
            keySetWeak = new HashSet<>();
            return;
        }
        key = complexKey;
        // Everything before the first "__WEAK__" is strong and everything from it on is weak, e.g.
        // "a#_#b#_#__WEAK__c" gives strong {a, b} and weak {c}; the strong part's trailing
        // separator leaves only an empty last piece, which split drops.
        int i = complexKey.indexOf(WEAK_PREFIX);
        if (i == -1) {
            keySet = Sets.newHashSet(complexKey.split(KEY_SEPARATOR));
            return;
        }
        String strongPart = complexKey.substring(0, i);
        if (!strongPart.isEmpty()) {
            keySet = Sets.newHashSet(strongPart.split(KEY_SEPARATOR));
        }

        if (i < complexKey.length()) {
            String weakPart = complexKey.substring(i);
            // Each piece of the weak part starts with the prefix, which is cut off.
            keySetWeak =
                    Arrays.stream(weakPart.split(KEY_SEPARATOR)).map(str -> str.substring(WEAK_PREFIX.length())).collect(Collectors.toSet());
        }
    }



    public static void main(String[] args) {
        String complexKey = "f1#_#f2#_#__WEAK__f3#_#__WEAK__f4";
        // Splits a sample key on both separators and prints each piece.
        String [] split = complexKey.split("#_#__WEAK__|#_#");
        for (String s : split) {
            System.out.println(s);
        }
    }

    public static String [] getPartsFromKey(String key) {
        // The longer alternative is tried first, so "#_#__WEAK__" is removed as one separator, and
        // a leading prefix is cut beforehand: "__WEAK__x#_#__WEAK__y" gives [x, y], and null gives
        // null.
        return key == null ? null
                : (key.startsWith(WEAK_PREFIX) ? key.substring(WEAK_PREFIX.length()) : key).split("#_#__WEAK__|#_#");
    }


    public boolean isEmpty() {
        return isStrongEmpty() && isWeakEmpty();
    }

    public boolean isWeakKey() {
        // True only when the key has weak entries and no strong ones.
        return (!isWeakEmpty() && isStrongEmpty());
    }

    private boolean isWeakEmpty() {
        return CollectionUtils.isEmpty(keySetWeak);
    }

    private boolean isStrongEmpty() {
        return CollectionUtils.isEmpty(keySet);
    }


    public boolean containsOther(ComplexEventKey other ) {
        return setContainsOther(keySet, other.keySet) && setContainsOther(keySetWeak, other.keySetWeak);
    }

    /**
     * An empty current set contains only an empty other, an empty other is contained in any set,
     * and otherwise every element must be present.
     */
    boolean setContainsOther(Set<String> curr, Set<String> other) {
        if (curr == null || curr.isEmpty()) {
            return other == null || other.isEmpty();
        }
        if (other == null || other.isEmpty()) {
            return true;
        }
        return curr.containsAll(other);
    }

    public void mergeOtherIntoCurrent(ComplexEventKey other) {
        // Clears the cache because the sets are about to change.
        this.key = null;
        if (CollectionUtils.isNotEmpty(other.keySet)) {
            if (this.keySet == null) {
                this.keySet = new HashSet<>(other.keySet);
            } else {
                this.keySet.addAll(other.keySet);
            }

        }
        if (CollectionUtils.isNotEmpty(other.keySetWeak)) {
            if (keySetWeak == null) {
                this.keySetWeak = new HashSet<>(other.keySetWeak);
            } else {
                this.keySetWeak.addAll(other.keySetWeak);
            }
        }
    }

    @Override
    public String toString() {
        if (this.key == null) {
            StringBuilder stringBuilder = new StringBuilder();
            if (CollectionUtils.isNotEmpty(keySet)) {
                // When there is more than one entry, they are sorted so equal sets give the same
                // string, e.g. strong {b, a} and weak {y, x} give "a#_#b#_#__WEAK__x#_#__WEAK__y".
                if (keySet.size() == 1) {
                    stringBuilder.append(keySet.iterator().next());
                } else {
                    ArrayList<String> strong = new ArrayList<>(keySet);
                    Collections.sort(strong);
                    stringBuilder.append(String.join(KEY_SEPARATOR, strong));
                }
            }
            if (CollectionUtils.isNotEmpty(keySetWeak)) {
                if (stringBuilder.length() > 0) {
                    stringBuilder.append(KEY_SEPARATOR);
                }
                stringBuilder.append(WEAK_PREFIX);

                if (keySetWeak.size() == 1) {
                    stringBuilder.append(keySetWeak.iterator().next());
                } else {
                    ArrayList<String> weak = new ArrayList<>(keySetWeak);
                    Collections.sort(weak);
                    // Joining with separator plus prefix puts the prefix before each weak entry
                    // after the first; the first one got it just above.
                    stringBuilder.append(String.join(KEY_AND_WEAK_PREFIX, weak));
                }
            }
            this.key = stringBuilder.toString();
        }
        return this.key;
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

    @Override
    public Iterator<String> iterator() {
        // Weak entries keep their prefix in the pieces returned.
        return Arrays.stream(this.toString().split(KEY_SEPARATOR)).iterator();
    }

    public boolean isShouldMergeWith(ComplexEventKey historicalKey) {
        Set<String> other = historicalKey.keySet;
        // A key with strong entries should merge with one that has none; when both have none, the
        // loop is skipped and the result is false.
        if ( CollectionUtils.isEmpty(keySet)) {
            if (CollectionUtils.isNotEmpty(other)) {
                return true;
            }
        } else if (CollectionUtils.isEmpty(other)) {
            return true;
        }

        if ( CollectionUtils.isNotEmpty(keySet)) {
            // When both keys have strong entries, they merge only if at least one entry is shared.
            for (String strong : keySet) {
                for (String strongOther : other) {
                    if (strong.equals(strongOther)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public String prettyPrint(boolean includeWeak) {
        String ret = "";
        if ( CollectionUtils.isNotEmpty(keySet)) {
            // Entries appear in set iteration order, unsorted, unlike in toString.
            ret += PRETTY_PRINT_STRONG_PREFIX + String.join(PRETTY_PRINT_SEPARATOR, keySet);
        }
        if ( includeWeak && CollectionUtils.isNotEmpty(keySetWeak)) {
            ret += PRETTY_PRINT_WEAK_PREFIX + String.join(PRETTY_PRINT_SEPARATOR, keySetWeak);
        }
        return ret;
    }
}
