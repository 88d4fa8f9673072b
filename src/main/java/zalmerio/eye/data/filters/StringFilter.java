/*
 * Decides whether a record, or a single string, passes a text test built from one user-entered
 * filter field, using one of four operations: contain, not contain, equals or not equals. The
 * operation name selects an inner StringOperation strategy, kept in opToRun. That strategy reads
 * the outer filter's record mask to format each column value before comparing it, either across
 * every field of the record or only across the indexes in forColumns. The same state is written to
 * and read back from DOM XML, turned into search-engine entry strings or SearchTerm trees,
 * compared with other filters, cloned and rendered as display text. opToRun exists only after
 * setOperation has run, which the constructor does with the first supported operation, and
 * matching reads only the first element of the fields set.
 */
package zalmerio.eye.data.filters;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.regex.Matcher;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.eye.data.Indexing;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.index.SearchEngineConfiguration;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.util.search.SearchTerm;

public class StringFilter extends AbstractFilter {
    /**
     * The logger is named after the runtime class, so subclasses log under their own name.
     */
    protected transient Logger log = Logger.getLogger(this.getClass());
    private static final long serialVersionUID = 1615999317328512814L;

    /**
     * The order matters: index 0 is the default chosen by the constructor, and getOperationToRun
     * maps each index to its strategy; getSupportedOperations hands this same array to callers.
     */
    static String[] opa = new String[]{"contain", "not contain", "equals", "not equals"};
    public static final String ENTRY_ATT = "entry";
    public static final String FIELD_TAG = "Field";

    public static final String STR_OPERATION_ATT = "Operation";

    public static final String COL_TAG = "Col";
    public static final String COL_INDEX_ATT = "ColIndex";

    /**
     * Written only by setValue and read by getValue_, createFields_ and the operation toString;
     * record matching never consults it.
     */
    protected HashSet strings;
    /**
     * Raw set expected to hold FilterField objects; every accessor reads the first element its
     * iterator yields, and with more than one element that choice follows HashSet iteration order.
     */
    protected HashSet fields;
    protected String operation;
    /**
     * Null means every field of the record is tested; otherwise it holds the record field indexes
     * to test, in any order.
     */
    protected int[] forColumns = null;
    /**
     * Set only when setIndexing receives a RecordMask; when null, the operations skip Date values
     * instead of formatting them.
     */
    protected RecordMask masking;
    /**
     * Rebuilt by every successful setOperation call, and stays null only if building it threw.
     */
    protected StringOperation opToRun = null;
    /**
     * Loaded on the first call to wholeWordMatched and cached; being transient, it is reloaded
     * after deserialization.
     */
    protected transient SearchEngineConfiguration searchEngineConfig = null;
    protected transient String indexSpecialChars = null;

    public StringFilter() {
        super();
        strings = new HashSet();
        fields = new HashSet();
        // Sets "contain" so a freshly built filter already has a working opToRun.
        setOperation(getSupportedOperations()[0]);
    }

    public StringFilter(Indexing _indexing) {
        this();
        setIndexing(_indexing);
    }

    /**
     * Mask column type names this filter can be applied to.
     */
    public String[] forMaskType() {
        return new String[]{"string", "date",
                    "priority", "number",
                    "choice",
                    "ip"};
    }

    public void setForColumns(int[] columns) {
        forColumns = columns;
    }

    public void setForAllColumns() {
        forColumns = null;
    }

    public int[] getColumnsIndexes() {
        return forColumns;
    }

    public boolean isForAllColumns() {
        return forColumns == null;
    }

    /**
     * Rejects when there is no operation, record or field, or when the record has no fields.
     * Otherwise the first filter field is tested against all record fields or only the chosen
     * columns, and a single matching column decides the result for contain and equals.
     */
    public boolean isRecordAccepted(Record rec) {
        if (opToRun == null || rec == null || fields.size() <= 0) {
            return false;
        }
        FilterField f = (FilterField) fields.iterator().next();
        Object[] af = rec.getAllFields();
        if (af == null || af.length == 0) {
            return false;
        }

        if (isForAllColumns()) {
            return opToRun.checkIfAccept(f, af);
        } else {
            return opToRun.checkIfAcceptForSpecific(f, af, getColumnsIndexes());
        }
    }

    public boolean isStringAccepted(String str) {
        if (opToRun == null || str == null || fields.size() <= 0) {
            return false;
        }
        FilterField f = (FilterField) fields.iterator().next();
        // The string becomes column 0, so with specific columns only a map entry of 0 reads it;
        // any other index is skipped because it is past the array length, and if the mask has a
        // column 0 its formatter is still applied.
        Object[] af = new String[]{str};

        if (isForAllColumns()) {
            return opToRun.checkIfAccept(f, af);
        } else {
            return opToRun.checkIfAcceptForSpecific(f, af, getColumnsIndexes());
        }

    }

    /**
     * Reads the legacy strings set and returns "" when it is empty.
     */
    public String getValue_() {
        Iterator iter = strings.iterator();
        if (iter.hasNext()) {
            return (String) iter.next();
        }
        return "";
    }

    /**
     * Returns the entry of the first filter field, or "" when there are no fields.
     */
    public String getValue() {
        Iterator iter = fields.iterator();
        if (iter.hasNext()) {
            FilterField f = (FilterField) iter.next();
            return f.getEntry();
        }
        return "";
    }

    /**
     * Like the other flag getters below, it answers from the first field and returns false when
     * there are none.
     */
    public boolean isCaseSensitive() {
        Iterator iter = fields.iterator();
        if (iter.hasNext()) {
            FilterField f = (FilterField) iter.next();
            return f.isCaseSensitive();
        }
        return false;
    }

    public boolean isRegExp() {
        Iterator iter = fields.iterator();
        if (iter.hasNext()) {
            FilterField f = (FilterField) iter.next();
            return f.isRegExp();
        }
        return false;
    }

    public boolean isMatchWholeWords() {
        Iterator iter = fields.iterator();
        if (iter.hasNext()) {
            FilterField f = (FilterField) iter.next();
            return f.isMatchWholeWords();
        }
        return false;
    }

    public Collection getFilterFields() {
        return fields;
    }

    /**
     * Replaces the stored value rather than adding to it; the value goes into strings only, so it
     * does not change what isRecordAccepted matches.
     */
    public void setValue(String value) {
        this.strings.clear();
        strings.add(value);
    }
    
    /**
     * Replaces all existing fields with this single field.
     */
    public void setField(FilterField f){
    	fields.clear();
    	fields.add(f);
    }

    public String getOperation() {
        return operation;
    }

    /**
     * A null name is ignored and the previous operation kept. An unrecognised name is still stored
     * in operation while opToRun falls back to contain, so getOperation and toDisplayString report
     * the unrecognised name.
     */
    public void setOperation(String op) {
        if (op == null) {
            return;
        }
        operation = op;
        try {
            opToRun = getOperationToRun(op);
        } catch (Exception e) {
            log.error("Failed to get operation op", e);
        }
    }

    /**
     * Names are compared ignoring case, so "Not Contain" gives StringNotContainOperation, and
     * anything else, such as "", gives the contain strategy.
     */
    private StringOperation getOperationToRun(String op) {

        if (op.equalsIgnoreCase(opa[0])) {
            return new StringContainOperation();
        } else if (op.equalsIgnoreCase(opa[1])) {
            return new StringNotContainOperation();
        } else if (op.equalsIgnoreCase(opa[2])) {
            return new StringEqualsOperation();
        } else if (op.equalsIgnoreCase(opa[3])) {
            return new StringNotEqualsOperation();
        }
        return new StringContainOperation();
    }

    public static String[] getSupportedOperations() {
        return opa;
    }

    /**
     * Produces a Filter element with class and Operation attributes, one child per filter field
     * from FilterField.getConfigration, and then one Col element per column index. When the filter
     * applies to all columns, no Col element is written.
     */
    public Element getConfiguration(Document doc) {
        Element e = doc.createElement("Filter");
        e.setAttribute("class", getName());
        e.setAttribute(STR_OPERATION_ATT, getOperation());
        Element[] list = createFields(doc);
        for (int i = 0; i < list.length; i++) {
            e.appendChild(list[i]);
        }
        if (forColumns != null) {
            Element el = null;
            for (int i = 0; i < forColumns.length; i++) {
                el = doc.createElement(COL_TAG);
                el.setAttribute(COL_INDEX_ATT, String.valueOf(forColumns[i]));
                e.appendChild(el);
            }

        }
        return e;
    }

    public void setIndexing(Indexing _indexing) {
        super.setIndexing(_indexing);
        // Only a RecordMask becomes the mask used for formatting; any other Indexing leaves
        // masking unchanged.
        if (_indexing instanceof RecordMask) {
            masking = (RecordMask) _indexing;
        }
    }

    /**
     * Reverses getConfiguration. getElementsByTagName searches all descendants, and parsed fields
     * are added to the current set without clearing it. A missing Operation attribute comes back
     * from DOM as "", which is stored and runs as contain. When there are no Col elements,
     * forColumns keeps its previous value.
     */
    public void setConfiguration(Element elem, Indexing indexing, FilterManager _fman) {

        setIndexing(indexing);

        NodeList list = elem.getElementsByTagName(FIELD_TAG);
        String op = elem.getAttribute(STR_OPERATION_ATT);
        setOperation(op);
        Element e;
        for (int i = 0; i < list.getLength(); i++) {
            FilterField field = new FilterField();
            e = (Element) list.item(i);
            field.setConfiguration(e);
            fields.add(field);
        }
        list = elem.getElementsByTagName(COL_TAG);
        if (list != null && list.getLength() > 0) {
            forColumns = new int[list.getLength()];
            for (int i = 0; i < list.getLength(); i++) {
                e = (Element) list.item(i);
                String ns = e.getAttribute(COL_INDEX_ATT);
                try {
                    // An unparsable ColIndex, for example "x", leaves that slot at its default 0,
                    // so the filter then checks column 0.
                    forColumns[i] = Integer.parseInt(ns);
                } catch (Exception _ex) {
                }
            }
        }
    }

    /**
     * Serialises each filter field in set iteration order, so the order of the Field elements is
     * not fixed.
     */
    protected Element[] createFields(Document doc) {
        FilterField[] list = (FilterField[]) fields.toArray(new FilterField[fields.size()]);
        Element[] elem_list = new Element[list.length];
        for (int i = 0; i < list.length; i++) {
            elem_list[i] = list[i].getConfigration(doc);
        }
        return elem_list;
    }

    /**
     * Builds Field elements from the strings set that carry only the entry attribute, unlike
     * createFields, which delegates to each FilterField.
     */
    protected Element[] createFields_(Document doc) {
        Object[] list = strings.toArray();
        Element[] elem_list = new Element[list.length];
        for (int i = 0; i < list.length; i++) {
            elem_list[i] = createField(doc, list[i].toString());
        }
        return elem_list;
    }

    protected Element createField(Document doc, String entry) {
        Element e = doc.createElement(FIELD_TAG);
        e.setAttribute(ENTRY_ATT, entry);
        return e;
    }

    /**
     * Accepts any Object, but other methods cast the elements to FilterField, so anything else
     * fails with ClassCastException when the filter is later used.
     */
    public void addField(Object field) {
        this.fields.add(field);
    }

    public void addAllFileds(Collection c) {
        this.fields.addAll(c);
    }

    public String getName() {
        return "StringFilter";
    }

    /**
     * Returns "" when there is no operation or field; otherwise the strategy decides, and the two
     * negated operations always give "".
     */
    public String getFilterEntries() {
        if (opToRun == null || fields.size() == 0) {
            return "";
        }
        FilterField[] filterFields = new FilterField[]{(FilterField) fields.iterator().next()};
        return opToRun.getOPFilterEntries(filterFields);
    }

    /**
     * All four strategies return null for the column variant, so this returns either "" or null.
     */
    public String getFilterEntriesForColumn(int colIndex) {
        if (opToRun == null || fields.size() == 0) {
            return "";
        }
        FilterField[] filterFields = new FilterField[]{(FilterField) fields.iterator().next()};
        return opToRun.getOPFilterEntries(filterFields, colIndex);
    }

    protected String getFilterEntries(FilterField[] fields, boolean isContains) {
        return getFilterEntries(fields, isContains, -1);
    }

    /**
     * Joins the non-empty entries with single spaces; for example, entries "a", "" and "b" give "a
     * b". When the filter is bound to exactly one column and that column equals colIndex, it stops
     * after the first field. The -1 passed by the shorter overload triggers this only if that
     * single column index is itself -1.
     */
    protected String getFilterEntries(FilterField[] fields, boolean isContains, int colIndex) {
        if (fields == null) {
            return "";
        }
        boolean useSingleColIndex = forColumns != null && forColumns.length == 1 && forColumns[0] == colIndex;
        StringBuffer result = new StringBuffer();
        String tmp = null;
        for (int i = 0; i < fields.length; i++) {
            tmp = getFilterEntries(fields[i], isContains);
            if (tmp != null && tmp.length() > 0) {
                if (result.length() > 0) {
                    result.append(" ");
                }
                result.append(tmp);
            }
            if (useSingleColIndex) {
                return result.toString();
            }
        }
        return result.toString();
    }

    /**
     * An empty entry yields "", which the joining loop skips. The regex flag and the contain flag
     * only choose the mode arguments handed to updateSearchEntry.
     */
    protected String getFilterEntries(FilterField field, boolean isContains) {
        String entry = field.getEntry();
        if (entry == null || entry.length() == 0) {
            return "";
        }
        boolean isRegExp = field.isRegExp();
        entry = updateSearchEntry(entry, isRegExp ? 2 : 1, isContains ? SearchTerm.CONTAIN_OP_TYPE : 1);
        return entry;
    }

    /**
     * Returns null when there is no operation or field; otherwise each strategy passes its own
     * search term type.
     */
    public SearchTerm getFilterEntriesAsSearchTerm() {
        if (opToRun == null || fields.size() == 0) {
            return null;
        }
        FilterField[] filterFields = new FilterField[]{(FilterField) fields.iterator().next()};
        return opToRun.getOPFilterEntriesAsSearchTerm(filterFields);

    }

    /**
     * A single field returns its term directly. For several fields, each non-null child term goes
     * under one parent term with children operator 1. A child whose addSearchTerm throws is left
     * out, and an empty array gives a parent with no children.
     */
    protected SearchTerm getFilterEntriesAsSearchTerm(FilterField[] fields, int searchTermType) {
        if (fields == null) {
            return null;
        }
        if (fields.length == 1) {
            return getFilterEntriesAsSearchTerm(fields[0], searchTermType);
        }
        SearchTerm searchTerm = new SearchTerm();
        searchTerm.setChildrenOperator(1);
        SearchTerm tmp = null;
        for (int i = 0; i < fields.length; i++) {
            tmp = getFilterEntriesAsSearchTerm(fields[i], searchTermType);
            if (tmp != null) {
                try {
                    searchTerm.addSearchTerm(tmp);
                } catch (Exception e) {
                }
            }
        }
        return searchTerm;
    }

    /**
     * An empty entry yields null, which the caller drops. The whole-words flag is set on the
     * created term and on its immediate children only, not on deeper descendants.
     */
    protected SearchTerm getFilterEntriesAsSearchTerm(FilterField field, int searchTermType) {
        String entry = field.getEntry();
        if (entry == null || entry.length() == 0) {
            return null;
        }
        boolean isRegExp = field.isRegExp();
        SearchTerm result = createSearchTerm(entry, isRegExp ? 2 : 1, searchTermType);
        if (field.isMatchWholeWords()) {
            result.setMatchWholeWords(true);
            SearchTerm[] children = result.getChildren();
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    children[i].setMatchWholeWords(true);
                }
            }
        }
        return result;
    }

    /**
     * Besides the superclass checks, columns are compared by index and without regard to order,
     * and the operation and fields by value.
     */
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof StringFilter)) {
            return false;
        }
        if (!super.equals(obj)) {
            return false;
        }
        StringFilter sf = (StringFilter) obj;
        if (!compareColumns(sf, true)) {
            return false;
        }
        return compareOpAndFields(sf);
    }

    /**
     * Checks whether the given filter matches this one by column attributes,
     * columns, operation and fields.
     */
    public boolean matchByColumnAttributes(RecordMask recMask, Filter f, RecordMask fRecMask) {
        // Like equals, it passes true to compareColumns, so column indexes are compared directly
        // rather than through the two record masks.
        if (f == null || !(f instanceof StringFilter)) {
            return false;
        }
        if (!super.matchByColumnAttributes(recMask, f, fRecMask)) {
            return false;
        }
        StringFilter sf = (StringFilter) f;
        if (!compareColumns(sf, true)) {
            return false;
        }
        return compareOpAndFields(sf);
    }

    /**
     * The same array or two nulls match, and exactly one null does not. Otherwise, with equal
     * lengths, each of this filter's columns must appear in the other list. Duplicates are not
     * counted, so {1,1} and {1,2} compare as equal. With compareByColIndex false, the two filters'
     * masks supply the columns, which are compared by type and name.
     */
    protected boolean compareColumns(StringFilter sf, boolean compareByColIndex) {
        int[] forCols = sf.forColumns;
        if (forColumns == forCols) {
            return true;
        }
        if (forColumns == null || forCols == null) {
            return false;
        }
        int len1 = forColumns.length;
        int len2 = forCols.length;
        if (len1 != len2) {
            return false;
        }
        boolean found;
        MaskColumn mc1;
        for (int i = 0; i < len1; i++) {
            // The mask is only consulted when comparing by type and name, so it is read only in
            // that case.
            mc1 = compareByColIndex ? null : masking.getMaskColumn(forColumns[i]);
            found = false;
            for (int j = 0; j < len2; j++) {
                if (compareByColIndex) {
                    if (forCols[j] == forColumns[i]) {
                        found = true;
                        break;
                    }
                } else {
                    MaskColumn mc2 = sf.masking.getMaskColumn(forCols[j]);
                    if (MaskColumn.compareByTypeAndName(mc1, mc2)) {
                        found = true;
                        break;
                    }
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;

    }

    protected boolean compareOpAndFields(StringFilter sf) {
        // Operation names are compared case-sensitively here, although getOperationToRun ignores
        // case.
        if (!operation.equals(sf.operation)) {
            return false;
        }
        if (fields == sf.fields) {
            return true;
        }
        if (fields == null) {
            return false;
        }
        return compareFields(sf.fields);
    }

    /**
     * Two sets match when they have the same size and each of this filter's fields equals some
     * field in the other set.
     */
    protected boolean compareFields(HashSet fs) {
        if (fields == null && fs == null) {
            return true;
        }
        if (fields == null || fs == null) {
            return false;
        }
        if (fields.size() != fs.size()) {
            return false;
        }
        Iterator it = fields.iterator();
        FilterField f;
        while (it.hasNext()) {
            f = (FilterField) it.next();
            if (!filterFieldFound(f, fs)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A linear scan with equals, so the result does not depend on FilterField hash codes.
     */
    protected boolean filterFieldFound(FilterField filterField,
            HashSet fs) {
        if (filterField == null || fs == null) {
            return false;
        }
        Iterator it = fs.iterator();
        FilterField f;
        while (it.hasNext()) {
            f = (FilterField) it.next();
            if (filterField.equals(f)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each strategy is a non-static inner class, so it reads the outer filter's masking and calls
     * its entry and search-term helpers.
     */
    public interface StringOperation extends Serializable {

        public boolean checkIfAccept(FilterField f, Object[] fileds);

        public boolean checkIfAcceptForSpecific(FilterField f, Object[] t, int[] map);

        public String getOPFilterEntries(FilterField[] fields);

        public String getOPFilterEntries(FilterField[] fields, int colIndex);

        public SearchTerm getOPFilterEntriesAsSearchTerm(FilterField[] fields);
    }

    /**
     * Trims the formatted value and either compares the whole string with the entry or requires a
     * full regex match; the first checked column that matches accepts the record.
     */
    public class StringEqualsOperation implements StringOperation {

        private static final long serialVersionUID = -4980792513759777647L;

        public boolean checkIfAccept(FilterField f, Object[] fileds) {
            String contstr = null;
            Object obj = null;
            String val;
            for (int i = 0; i < fileds.length; i++) {
                // Without a mask, Date values are skipped rather than compared by their default
                // toString; with a mask they go through the column formatter.
                if (fileds[i] == null || (masking == null && (fileds[i] instanceof Date))) {
                    continue;
                }
                obj = fileds[i];
                if (masking != null && masking.getMaskColumn(i) != null) {
                    obj = masking.getMaskColumn(i).format(obj);
                }
                // Trimming makes " abc " equal "abc", and a formatter that returns null compares
                // as "".
                contstr = obj == null ? "" : obj.toString().trim();
                if (f.getPattern() == null) {
                    val = f.getEntry();
                    if (f.isCaseSensitive()) {
                        if (contstr.equals(val)) {
                            return true;
                        }
                    } else {
                        if (contstr.equalsIgnoreCase(val)) {
                            return true;
                        }
                    }

                } else {
// REGEXP IMPL BEGIN:
                    Matcher m;
                    if (f.isCaseSensitive()) {
                        m = f.getPattern().matcher(contstr);
                    } else {
                        // For case-insensitive matching only the value is lowercased, and the
                        // pattern is used exactly as FilterField built it.
                        m = f.getPattern().matcher(contstr.toLowerCase());
                    }
                    if (m.matches()) {
                        return true;
                    }
// REGEXP IMPL END
                }
            }
            return false;
        }

        /**
         * Map entries of -1 or past the end of the record, and null values, are skipped. Unlike
         * checkIfAccept, Date values are not skipped when there is no mask.
         */
        public boolean checkIfAcceptForSpecific(FilterField f, Object[] fileds, int[] map) {
            String contstr = null;
            Object obj = null;
            String val;
            for (int i = 0; i < map.length; i++) {
                if (map[i] == -1 || map[i] >= fileds.length || fileds[map[i]] == null) {
                    continue;
                }
                obj = fileds[map[i]];
                if (masking != null && masking.getMaskColumn(map[i]) != null) {
                    obj = masking.getMaskColumn(map[i]).format(obj);
                }
                contstr = obj == null ? "" : obj.toString().trim();
                if (f.getPattern() == null) {
                    val = f.getEntry();
                    if (f.isCaseSensitive()) {
                        if (contstr.equals(val)) {
                            return true;
                        }
                    } else {
                        if (contstr.equalsIgnoreCase(val)) {
                            return true;
                        }
                    }

                } else {
// REGEXP IMPL BEGIN:
                    Matcher m;
                    if (f.isCaseSensitive()) {
                        m = f.getPattern().matcher(contstr);
                    } else {
                        m = f.getPattern().matcher(contstr.toLowerCase());
                    }
                    if (m.matches()) {
                        return true;
                    }
// REGEXP IMPL END
                }
            }
            return false;
        }

        public String getOPFilterEntries(FilterField[] fields) {
            return getFilterEntries(fields, false);
        }

        /**
         * Returns null, so getFilterEntriesForColumn yields null for this operation.
         */
        public String getOPFilterEntries(FilterField[] fields, int colIndex) {
            // column-specific entries are not supported for this operation
            return null;
        }

        public SearchTerm getOPFilterEntriesAsSearchTerm(FilterField[] fields) {
            return getFilterEntriesAsSearchTerm(fields, 1);
        }
    }

    /**
     * The negation of equals. It rejects as soon as any checked column equals the entry or fully
     * matches the pattern, and it accepts when nothing matches, including when every column was
     * skipped.
     */
    public class StringNotEqualsOperation implements StringOperation {

        private static final long serialVersionUID = -3481042090287080555L;

        public boolean checkIfAccept(FilterField f, Object[] fileds) {
            String contstr = null;
            Object obj = null;
            String val;
            for (int i = 0; i < fileds.length; i++) {
                if (fileds[i] == null || (masking == null && (fileds[i] instanceof Date))) {
                    continue;
                }
                obj = fileds[i];
                if (masking != null && masking.getMaskColumn(i) != null) {
                    obj = masking.getMaskColumn(i).format(obj);
                }
                contstr = obj == null ? "" : obj.toString().trim();
                if (f.getPattern() == null) {
                    val = f.getEntry();
                    if (f.isCaseSensitive()) {
                        if (contstr.equals(val)) {
                            return false;
                        }
                    } else {
                        if (contstr.equalsIgnoreCase(val)) {
                            return false;
                        }
                    }

                } else {
// REGEXP IMPL BEGIN:
                    Matcher m;
                    if (f.isCaseSensitive()) {
                        m = f.getPattern().matcher(contstr);
                    } else {
                        m = f.getPattern().matcher(contstr.toLowerCase());
                    }
                    if (m.matches()) {
                        return false;
                    }
// REGEXP IMPL END
                }
            }
            return true;
        }

        public boolean checkIfAcceptForSpecific(FilterField f, Object[] fileds, int[] map) {
            String contstr = null;
            Object obj = null;
            String val;
            for (int i = 0; i < map.length; i++) {
                if (map[i] == -1 || map[i] >= fileds.length || fileds[map[i]] == null) {
                    continue;
                }
                obj = fileds[map[i]];
                if (masking != null && masking.getMaskColumn(map[i]) != null) {
                    obj = masking.getMaskColumn(map[i]).format(obj);
                }
                contstr = obj == null ? "" : obj.toString().trim();
                if (f.getPattern() == null) {
                    val = f.getEntry();
                    if (f.isCaseSensitive()) {
                        if (contstr.equals(val)) {
                            return false;
                        }
                    } else {
                        if (contstr.equalsIgnoreCase(val)) {
                            return false;
                        }
                    }

                } else {
// REGEXP IMPL BEGIN:
                    Matcher m;
                    if (f.isCaseSensitive()) {
                        m = f.getPattern().matcher(contstr);
                    } else {
                        m = f.getPattern().matcher(contstr.toLowerCase());
                    }
                    if (m.matches()) {
                        return false;
                    }
// REGEXP IMPL END
                }
            }
            return true;
        }

        /**
         * Yields no search entries, so this operation contributes nothing to getFilterEntries.
         */
        public String getOPFilterEntries(FilterField[] fields) {
            return "";
        }

        public String getOPFilterEntries(FilterField[] fields, int colIndex) {
            // column-specific entries are not supported for this operation
            return null;
        }

        public SearchTerm getOPFilterEntriesAsSearchTerm(FilterField[] fields) {
            return getFilterEntriesAsSearchTerm(fields, 2);
        }
    }

    /**
     * Matches when the entry occurs anywhere in the untrimmed value, or when the pattern finds a
     * match. Whole-word matching applies only to case-insensitive literal entries.
     */
    public class StringContainOperation implements StringOperation {

        private static final long serialVersionUID = 5914417782118897304L;

        public boolean checkIfAccept(FilterField f, Object[] fileds) {
            String contstr = null;
            Object obj = null;
            String val = f.getEntry();
            for (int i = 0; i < fileds.length; i++) {
                if (fileds[i] == null || (masking == null && (fileds[i] instanceof Date))) {
                    continue;
                }
                obj = fileds[i];
                if (masking != null && masking.getMaskColumn(i) != null) {
                    // Only this method swallows formatter exceptions; obj then keeps the raw
                    // column value and is compared through its toString.
                    try {
                        obj = masking.getMaskColumn(i).format(obj);
                    } catch (Exception _ex) {
                    }
                }
                contstr = obj == null ? "" : obj.toString();
                if (f.getPattern() == null) {
                    if (f.isCaseSensitive()) {
                        // The case-sensitive branch does not consult isMatchWholeWords, so a
                        // case-sensitive whole-word field matches any substring.
                        if (contstr.indexOf(val) != -1) {
                            return true;
                        }
                    }
                    else {
                        if (f.isMatchWholeWords()) {
                            if (wholeWordMatched(contstr, val) == true) {
                                return true;
                            }
                        } else if (contstr.toLowerCase().indexOf(val.toLowerCase()) != -1) {
                            return true;
                        }
                    }

                } else {
// REGEXP IMPL BEGIN:
                    Matcher m;
                    if (f.isCaseSensitive()) {
                        m = f.getPattern().matcher(contstr);
                    } else {
                        m = f.getPattern().matcher(contstr.toLowerCase());
                    }
                    // find accepts a match anywhere in the value, unlike the full matches used by
                    // the equals operations.
                    if (m.find()) {
                        return true;
                    }
// REGEXP IMPL END
                }
            }
            return false;
        }

        /**
         * Same test as checkIfAccept, limited to the mapped columns; here a formatter exception
         * propagates to the caller.
         */
        public boolean checkIfAcceptForSpecific(FilterField f, Object[] fileds, int[] map) {
            String contstr = null;
            Object obj = null;
            String val = f.getEntry();
            for (int i = 0; i < map.length; i++) {
                if (map[i] == -1 || map[i] >= fileds.length || fileds[map[i]] == null) {
                    continue;
                }
                obj = fileds[map[i]];
                if (masking != null && masking.getMaskColumn(map[i]) != null) {
                    obj = masking.getMaskColumn(map[i]).format(obj);
                }
                contstr = obj == null ? "" : obj.toString();
                if (f.getPattern() == null) {
                    if (f.isCaseSensitive()) {
                        if (contstr.indexOf(val) != -1) {
                            return true;
                        }
                    }
                    else {
                        if (f.isMatchWholeWords()) {
                            if (wholeWordMatched(contstr, val) == true) {
                                return true;
                            }
                        } else if (contstr.toLowerCase().indexOf(val.toLowerCase()) != -1) {
                            return true;
                        }
                    }

                } else {
// REGEXP IMPL BEGIN:
                    Matcher m;
                    if (f.isCaseSensitive()) {
                        m = f.getPattern().matcher(contstr);
                    } else {
                        m = f.getPattern().matcher(contstr.toLowerCase());
                    }
                    if (m.find()) {
                        return true;
                    }
// REGEXP IMPL END
                }
            }
            return false;
        }

        public String getOPFilterEntries(FilterField[] fields) {
            return getFilterEntries(fields, true);
        }

        public String getOPFilterEntries(FilterField[] fields, int colIndex) {
            // column-specific entries are not supported for this operation
            return null;
        }

        public SearchTerm getOPFilterEntriesAsSearchTerm(FilterField[] fields) {
            return getFilterEntriesAsSearchTerm(fields, SearchTerm.CONTAIN_OP_TYPE);
        }
    }

    /**
     * Rejects as soon as any checked column contains the entry or has a pattern match, and accepts
     * otherwise; the whole-words flag is never consulted.
     */
    public class StringNotContainOperation implements StringOperation {

        private static final long serialVersionUID = 1328590780781508007L;

        public boolean checkIfAccept(FilterField f, Object[] fileds) {
            String contstr = null;
            Object obj = null;
            for (int i = 0; i < fileds.length; i++) {
                if (fileds[i] == null || (masking == null && (fileds[i] instanceof Date))) {
                    continue;
                }
                obj = fileds[i];
                if (masking != null && masking.getMaskColumn(i) != null) {
                    obj = masking.getMaskColumn(i).format(obj);
                }
                contstr = obj == null ? "" : obj.toString();
                if (f.getPattern() == null) {
                    String val = f.getEntry();
                    if (f.isCaseSensitive()) {
                        if (contstr.indexOf(val) != -1) {
                            return false;
                        }
                    } else if (contstr.toLowerCase().indexOf(val.toLowerCase()) != -1) {
                        return false;
                    }

                } else {
// REGEXP IMPL BEGIN:
                    Matcher m;
                    if (f.isCaseSensitive()) {
                        m = f.getPattern().matcher(contstr);
                    } else {
                        m = f.getPattern().matcher(contstr.toLowerCase());
                    }
                    if (m.find()) {
                        return false;
                    }
// REGEXP IMPL END
                }
            }
            return true;
        }

        public boolean checkIfAcceptForSpecific(FilterField f, Object[] fileds, int[] map) {
            String contstr = null;
            Object obj = null;
            for (int i = 0; i < map.length; i++) {
                if (map[i] == -1 || map[i] >= fileds.length || fileds[map[i]] == null) {
                    continue;
                }
                obj = fileds[map[i]];
                if (masking != null && masking.getMaskColumn(map[i]) != null) {
                    obj = masking.getMaskColumn(map[i]).format(obj);
                }
                contstr = obj == null ? "" : obj.toString();
                if (f.getPattern() == null) {
                    String val = f.getEntry();
                    if (f.isCaseSensitive()) {
                        if (contstr.indexOf(val) != -1) {
                            return false;
                        }
                    } else if (contstr.toLowerCase().indexOf(val.toLowerCase()) != -1) {
                        return false;
                    }

                } else {
// REGEXP IMPL BEGIN:
                    Matcher m;
                    if (f.isCaseSensitive()) {
                        m = f.getPattern().matcher(contstr);
                    } else {
                        m = f.getPattern().matcher(contstr.toLowerCase());
                    }
                    if (m.find()) {
                        return false;
                    }
// REGEXP IMPL END
                }
            }
            return true;
        }

        /**
         * Describes the enclosing filter's strings, fields and column indexes, while
         * super.toString here is Object's text for this operation object.
         */
        @Override
        public String toString() {
            StringBuffer stbf = new StringBuffer();
            stbf.append("super " + super.toString());
            stbf.append(" strings: " + strings);
            stbf.append(" fields: " + fields);
            if (forColumns != null) {
                String cols = "";
                for (int i = 0; i < forColumns.length; i++) {
                    cols += " " + forColumns[i];
                }
                stbf.append(" forColumns: " + cols);
            }
            return stbf.toString();
        }

        public String getOPFilterEntries(FilterField[] fields) {
            return "";
        }

        public String getOPFilterEntries(FilterField[] fields, int colIndex) {
            // column-specific entries are not supported for this operation
            return null;
        }

        public SearchTerm getOPFilterEntriesAsSearchTerm(FilterField[] fields) {
            return getFilterEntriesAsSearchTerm(fields, SearchTerm.NOT_CONTAIN_OP_TYPE);
        }
    }

    /**
     * The clone gets its own set of field clones, so it does not share the field set with this
     * filter.
     */
    public Object clone() {
        // super.clone copies opToRun, whose outer instance is still this filter; the setOperation
        // call below rebuilds it so the clone's strategy reads the clone's own mask and fields.
        StringFilter sf = null;
        try {
            sf = (StringFilter) super.clone();
            if (masking != null) {
                sf.masking = (RecordMask) masking.clone();
            }
            HashSet filterFields = new HashSet();
            Iterator it = fields.iterator();
            FilterField ff = null;
            while (it.hasNext()) {
                ff = (FilterField) it.next();
                filterFields.add((FilterField) ff.clone());
            }
            sf.fields = filterFields;
            // Without this, the clone would keep matching with the original filter's masking
            // through the copied inner strategy.
            sf.setOperation(operation);
        } catch (Exception e) {
            log.error("Failed to clone string filter " + sf.toString(), e);
        }
        return sf;
    }

    /**
     * Lowercases both strings and tests each occurrence of val, including overlapping ones, until
     * one has word boundaries on both sides; an empty val always matches. The left side is
     * acceptable at the start of the string, after whitespace, or where membership in the
     * configured index special characters changes between the delimiter and the first matched
     * character. The right side uses the same rules with the last matched character, and also
     * passes when that last character is whitespace.
     */
    public boolean wholeWordMatched(String contstr, String val) {
        if (searchEngineConfig == null) {
            // The first call fetches the shared search engine configuration and caches its special
            // characters for later calls.
            searchEngineConfig = SearchEngineManager.getInstance().getConfiguration();
            indexSpecialChars = searchEngineConfig.getIndexSpecialChars();
        }
        if (val.length() == 0) {
            return true;
        }
        String whitespaceChars = " \t\r\n";
        int fromIndex = 0;
        int indStart;
        int indEnd;
        String leftDelim, rightDelim;
        char c;
        int valLength = val.length();
        contstr = contstr.toLowerCase();
        val = val.toLowerCase();
        // Example: in "error in disk", the value "in" is found at index 6 with a space on each
        // side, so the method returns true. In "mining", assuming letters are not special
        // characters, every occurrence sits between letters, so it returns false.
        while ((indStart = contstr.indexOf(val, fromIndex)) != -1) {
            indEnd = indStart + valLength;
            // One-character delimiters, or null at either end of the string, which counts as a
            // boundary.
            leftDelim = indStart == 0 ? null : contstr.substring(indStart - 1, indStart);
            rightDelim = indEnd == contstr.length() ? null : contstr.substring(indEnd, indEnd + 1);
            if (leftDelim == null || whitespaceChars.indexOf(leftDelim) != -1
                || indexSpecialChars.indexOf(leftDelim) != -1 && indexSpecialChars.indexOf(contstr.charAt(indStart)) == -1
                || indexSpecialChars.indexOf(leftDelim) == -1 && indexSpecialChars.indexOf(contstr.charAt(indStart)) != -1) {
                // beginning of match is ok
                c = contstr.charAt(indEnd - 1);
                if (rightDelim == null || whitespaceChars.indexOf(rightDelim) != -1
                    || whitespaceChars.indexOf(c) != -1
                    || indexSpecialChars.indexOf(rightDelim) != -1 && indexSpecialChars.indexOf(c) == -1
                    || indexSpecialChars.indexOf(rightDelim) == -1 && indexSpecialChars.indexOf(c) != -1) {
                    // end of match is ok
                    return true;
                }
            }
            // Moving on by one character lets overlapping occurrences be tried as well.
            fromIndex = indStart + 1;
        }
        return false;
    }

    /**
     * Chooses the prefix by exact, case-sensitive operation name, so a differently cased name gets
     * no prefix. Then it appends each field's entry with its active options in parentheses, and
     * several fields are joined with no separator. For example, "contain" with entry "disk", whole
     * words and regex gives "Contains disk (match whole words, regular expression)".
     */
    public String toDisplayString() {
        StringBuffer buffer = new StringBuffer();
        if (fields == null || operation == null) return buffer.toString();
        if (operation.equals("contain")) {
            buffer.append("Contains ");
        } else if (operation.equals("not contain")) {
            buffer.append("Not contains ");
        } else if (operation.equals("equals")) {
            buffer.append("Equals ");
        } else if (operation.equals("not equals")) {
            buffer.append("Not equals ");
        }

		Iterator it = fields.iterator();
		FilterField filterField = null;
		while (it.hasNext()) {
			filterField = (FilterField)it.next();
			buffer.append(filterField.getEntry());
			boolean isMatchWholeWords = filterField.isMatchWholeWords();
			boolean isCaseSensitive = filterField.isCaseSensitive();
			boolean isRegExp = filterField.isRegExp();
			if (isMatchWholeWords || isCaseSensitive || isRegExp) {
				StringBuffer extraBuffer = new StringBuffer();
				if (isMatchWholeWords) {
					extraBuffer.append("match whole words");
				} 
				if (isCaseSensitive) {
					if (extraBuffer.length() > 0) {
						extraBuffer.append(", ");
					}
					extraBuffer.append("case sesitive");
				}
				if (isRegExp) {
					if (extraBuffer.length() > 0) {
						extraBuffer.append(", ");
					}
					extraBuffer.append("regular expression");
				}
				buffer.append(" (");
				buffer.append(extraBuffer);
				buffer.append(")");
			}
		}
        
        return buffer.toString();
    }
}
