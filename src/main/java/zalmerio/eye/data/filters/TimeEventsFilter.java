/*
 * Keeps log records that come in start/end pairs whose time gap meets a numeric condition, and
 * also acts as a per-record filter that delegates to other filter collections. The collections are
 * stored only as ids and resolved through the FilterManager each time they are needed. For list
 * filtering, the first resolved collection marks start records and the second marks end records.
 * The gap in milliseconds between a start and its end is tested by isTimeValid, against either a
 * single threshold or a set of ranges parsed from the string value. The unit must be set before
 * the value is parsed, because every parsed number is multiplied by it.
 */
package zalmerio.eye.data.filters;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.eye.data.Indexing;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.util.XMLUtil;

/**
 * Handles calculation of events based on time statistics.
 */
public class TimeEventsFilter extends AbstractFilter {

    static final long serialVersionUID = -906078238840288043L;

    public final static String FILTER_COL_TAG = "TimeEventsFilterCollection";

    public final static String FILTER_COL_ID_ATT = "FilterCollectionId";

    public final static String STR_OPERATION_ATT = "Operation";

    public final static String COL_INDEX_ATT = "ColIndex";

    public final static String VALUE_ATT = "value";

    public final static String UNIT_ATT = "unit";

    public static final String TIME_FILTER_TYPE = "TimeEventsFilter";

    /**
     * Supported operation names; the constructor's opIndex is a position in this array and clone
     * maps the operation name back to its position, so reordering it changes saved filters. The
     * strings are also compared literally in isTimeValid and setConfiguration.
     */
    static String[] opa = new String[] { "equals", "smaller than",
            "smaller than or equals", "greater than",
            "greater than or equals", "between", "not equals" };

    /**
     * Ids of the filter collections
     */
    protected ArrayList/* String */filtersColId = new ArrayList();

    /**
     * Filter manager
     */
    protected FilterManager fman = null;

    /**
     * The trashold value of time statistic to get records after filtering
     */
    protected double value;

    /**
     * Type of operation, one of the supported operations.
     */
    protected String operation;

    /**
     * Value of double in string view
     */
    protected String stringValue;

    /**
     * Values for descrete field list. Items are double[2] allways. Means time
     * range.
     */
    protected HashSet descreteRanges = new HashSet();

    /**
     * Maps each range array in descreteRanges to the text it was parsed from; array keys use
     * identity, so lookups only work with the same array objects.
     */
    protected HashMap valuesAsString = new HashMap();

    /**
     * Multiplier applied to every parsed number so that values can be entered in a coarser unit
     * than the millisecond gaps they are compared with; the default of 1 means plain milliseconds.
     */
    protected long unit = 1;

    /**
     * Position of the date column when the indexing is a RecordMask, otherwise -1, which leaves
     * getDate with only the record's own date.
     */
    protected int dateIndex = -1;

    public TimeEventsFilter() {
    }

    /**
     * Constructor for RecordFilter
     * 
     * @param _indexing
     * @param fman
     * @param val
     * @param opIndex
     * @param unit
     */
    public TimeEventsFilter(Indexing _indexing, FilterManager fman, String val,
            int opIndex, long unit) {
        super();
        setIndexing(_indexing);
        this.fman = fman;
        stringValue = val;
        setUnit(unit);
        // With a null or empty value the operation stays null and nothing is parsed. Equals,
        // between and not equals need the range set, and the other operations need the single
        // scaled threshold.
        if (stringValue != null && stringValue.length() > 0) {
            operation = opa[opIndex];
            if (opa[opIndex].equals("between")
                    || opa[opIndex].equals("not equals")
                    || opa[opIndex].equals("equals"))
                updateDescreteRanges();
            else
                value = getDoublyByUnit(stringValue);
        }
    }

    /**
     * Sets indexing
     */
    public void setIndexing(Indexing _indexing) {
        // The date column index depends on the indexing, so it is recomputed every time the
        // indexing changes.
        super.setIndexing(_indexing);
        initDateIndex();
    }

    protected void initDateIndex() {
        dateIndex = -1;
        if (indexing != null && indexing instanceof RecordMask) {
            dateIndex = ((RecordMask) indexing).getDateColumnIndex();
        }
    }

    public String getName() {
        return TimeEventsFilter.TIME_FILTER_TYPE;
    }

    public String[] forMaskType() {
        return null;
    }

    /**
     * Writes the operation, raw value text and unit, plus one child element per collection id;
     * addCollectionsFromTag reads those children back.
     */
    public Element getConfiguration(Document doc) {
        Element elem = doc.createElement("Filter");
        elem.setAttribute("class", getName());
        elem.setAttribute(STR_OPERATION_ATT, getOperation());
        elem.setAttribute(VALUE_ATT, getStringValue());
        elem.setAttribute(UNIT_ATT, String.valueOf(getUnit()));
        Element elemCh = null;
        for (int i = 0; i < filtersColId.size(); i++) {
            elemCh = createTagForCollection(doc, (String) filtersColId.get(i));
            elem.appendChild(elemCh);
        }
        return elem;
    }

    protected Element createTagForCollection(Document doc, String colId) {
        Element elem = doc.createElement(FILTER_COL_TAG);
        elem.setAttribute(FILTER_COL_ID_ATT, colId);
        return elem;
    }

    /**
     * Parses the text and scales it, for example "5" with unit 1000 gives 5000.0; text that is not
     * a number throws NumberFormatException.
     */
    protected double getDoublyByUnit(String value) {
        double result = Double.parseDouble(value);
        return result * getUnit();
    }

    /**
     * Order matters here: the indexing is set first so dateIndex is ready, and the unit and
     * operation are read before the value is parsed, because parsing scales by the unit and the
     * operation decides between range parsing and a single threshold.
     */
    public void setConfiguration(Element elem, Indexing indexing,
            FilterManager _fman) {
        this.setIndexing(indexing);
        this.fman = _fman;
        setUnit(XMLUtil.getAttribute(elem, UNIT_ATT, 1L));
        setOperation(XMLUtil.getAttribute(elem, STR_OPERATION_ATT, null));
        setStringValue(XMLUtil.getAttribute(elem, VALUE_ATT, null));
        if (operation.equals("between") || operation.equals("not equals")
                || operation.equals("equals")) {
            updateDescreteRanges();
        } else
            value = getDoublyByUnit(stringValue);
        addCollectionsFromTag(elem);
    }

    /**
     * getElementsByTagName searches all descendants, so nested collection tags are added too, and
     * a repeated id is added again.
     */
    protected void addCollectionsFromTag(Element elem) {
        NodeList list = elem.getElementsByTagName(FILTER_COL_TAG);
        String colId = null;
        for (int t = 0; t < list.getLength(); t++) {
            colId = ((Element) list.item(t)).getAttribute(FILTER_COL_ID_ATT);
            addFilteCollection(colId);
        }
    }

    /**
     * Accepts a record as soon as any referenced collection accepts it; ids that the manager
     * cannot resolve are skipped, and with no manager nothing is accepted.
     */
    public boolean isRecordAccepted(zalmerio.eye.data.Record rec) {
        if (fman == null)
            return false;
        boolean temp = false;
        for (int i = 0; i < filtersColId.size(); i++) {
            FilterCollection col = fman.getFilterCollectionById((String) filtersColId
                    .get(i));
            if (col != null) {
                temp = temp || col.isRecordAccepted(rec);
                if (temp)
                    return temp;
            }
        }
        return temp;
    }

    /**
     * Ids are appended without a duplicate check, so the same collection can be listed twice.
     */
    public void addFilteCollection(String filterColId) {
        filtersColId.add(filterColId);
    }

    public List getFilterCollectionList() {
        return filtersColId;
    }

    public void setFilterCollectionList(ArrayList filtersColId) {
        this.filtersColId = filtersColId;
    }

    /**
     * Resolves ids in list order and drops unknown ids, so the first two resolved collections, not
     * the first two ids, become the start and end markers in filter.
     */
    public FilterCollection[] getFilterCollections() {
        if (filtersColId == null || fman == null) {
            return new FilterCollection[0];
        }
        ArrayList result = new ArrayList();
        for (int i = 0; i < filtersColId.size(); i++) {
            FilterCollection col = fman.getFilterCollectionById((String) filtersColId
                    .get(i));
            if (col != null)
                result.add(col);
        }
        return (FilterCollection[]) result.toArray(new FilterCollection[result
                .size()]);
    }

    /**
     * @return Returns the fman.
     */
    public FilterManager getFman() {
        return fman;
    }

    /**
     * @param fman
     *            The fman to set.
     */
    public void setFman(FilterManager fman) {
        this.fman = fman;
    }

    /**
     * Returns the shared static array itself, so a caller that writes into it changes the
     * operation names for every instance.
     */
    public static String[] getSupportedOperations() {
        return opa;
    }

    /**
     * Splits the value on commas; each part is a single number or "from-to". A leading minus is
     * skipped when looking for the separator, so "-5-10" becomes [-5, 10] and "3" becomes [3, 3].
     * With unit 1000, "2-4" becomes [2000, 4000].
     */
    protected void updateDescreteRanges() {
        descreteRanges = new HashSet();
        valuesAsString = new HashMap();
        String[] parts = stringValue.split(",");
        int index = -1;
        double rDouble[] = null;
        for (int i = 0; i < parts.length; i++) {
            // Start the separator search after a leading minus so that a negative lower bound is
            // not read as an empty first number.
            index = parts[i].startsWith("-") ? 1 : 0;
            index = parts[i].indexOf("-", index);
            rDouble = new double[2];
            rDouble[0] = getDoublyByUnit(((index == -1) ? parts[i] : parts[i]
                    .substring(0, index)));
            rDouble[1] = (index == -1) ? rDouble[0] : getDoublyByUnit(parts[i]
                    .substring(index + 1));
            // Arrays hash by identity, so two identical parts still produce two separate entries.
            descreteRanges.add(rDouble);
            valuesAsString.put(rDouble, parts[i]);
        }
    }

    /**
     * @return Returns the operation.
     */
    public String getOperation() {
        return operation;
    }

    /**
     * @param operation
     *            The operation to set.
     */
    public void setOperation(String operation) {
        this.operation = operation;
    }

    /**
     * @return Returns the stringValue.
     */
    public String getStringValue() {
        return stringValue;
    }

    /**
     * @param stringValue
     *            The stringValue to set.
     */
    public void setStringValue(String stringValue) {
        this.stringValue = stringValue;
    }

    /**
     * @return Returns the value.
     */
    public double getValue() {
        return value;
    }

    /**
     * @param value
     *            The value to set.
     */
    public void setValue(double value) {
        this.value = value;
    }

    /**
     * Checks a time interval against the operation and the value. The time
     * must be in milliseconds.
     * 
     * @param time
     * @return whether the interval matches
     */
    protected boolean isTimeValid(long time) {
        // The elapsed time is widened to double so that it can be compared with the scaled
        // threshold and the range bounds.
        double v = time;
        if (operation.equals("equals")) {
            return inRange(v, true);
        }
        if (operation.equals("smaller than")) {
            return (v < this.value);
        }
        if (operation.equals("smaller than or equals")) {
            return (v <= this.value);
        }
        if (operation.equals("greater than")) {
            return (v > this.value);
        }
        if (operation.equals("greater than or equals")) {
            return (v >= this.value);
        }
        if (operation.equals("between")) {
            return inRange(v, true);
        }
        if (operation.equals("not equals")) {
            return inRange(v, false);
        }
        // An operation name that is not in the list lets every gap pass.
        return true;
    }

    /**
     * With find true, returns true when v lies in any inclusive range. With find false, the result
     * is inverted, so not equals holds only when v is outside all ranges. For example, with range
     * [2000, 4000], v 3000 gives find, and v 5000 gives its opposite.
     */
    public boolean inRange(double v, boolean find) {
        double[] range = null;
        Iterator it = descreteRanges.iterator();
        while (it.hasNext()) {
            range = (double[]) it.next();
            double from = range[0];
            double to = range[1];
            // A NaN value would fail both comparisons, so it is matched explicitly against a range
            // whose lower bound is NaN.
            if ((v >= from && v <= to) || (Double.isNaN(v) && Double.isNaN(from))) {
                return find;
            }
        }
        return !find;
    }

    /**
     * Walks the list in order, keeping at most one pending start record and its time. A matched
     * start followed by an end whose gap passes isTimeValid adds both records, in that order. A
     * new start emits the pending one on its own and replaces it. Records without a date are
     * ignored entirely.
     */
    public List filter(List list) {
        FilterCollection[] filters = getFilterCollections();
        // Pairing needs both a start and an end collection, so with fewer than two the input list
        // is returned unchanged.
        if (filters == null || isIgnoreListFilter() || filters.length < 2) {
            return list;
        }
        ArrayList newList = new ArrayList();
        LogRecord rec = null;
        LogRecord lastRecord = null;
        Date d = null;
        long lastTime = 0;
        for (int i = 0; i < list.size(); i++) {
            rec = (LogRecord) list.get(i);
            d = getDate(rec);
            if (d == null) {
                continue;
            }
            // The start check comes first, so a record accepted by both collections counts only as
            // a start.
            if (filters[0].isRecordAccepted(rec)) {
                if (lastRecord != null) {
                    newList.add(lastRecord);
                }
                lastRecord = rec;
                lastTime = d.getTime();
            } else if (filters[1].isRecordAccepted(rec)) {
                // Whether the gap passes or fails, the pending start is cleared, so each start
                // pairs with at most the first end after it.
                if (lastRecord != null
                        && isTimeValid(d.getTime() - lastTime)) {
                    newList.add(lastRecord);
                    newList.add(rec);
                    lastRecord = null;
                    lastTime = 0;
                } else {
                    lastRecord = null;
                    lastTime = 0;
                }
            }
        }
        return newList;
    }

    /**
     * Prefers the date stored on the record itself, where -1 means none, and otherwise reads the
     * date column located through the indexing. It returns null when there is no usable index, the
     * index is beyond the fields, the record has special type 2 or the message type, or the field
     * is not a Date.
     */
    protected Date getDate(zalmerio.eye.data.Record rec) {
        if (rec == null)
            return null;
        long recordDate = rec.getRecordDate();
        if (recordDate != -1) {
            return new Date(recordDate);
        }
        Object[] fields = rec.getAllFields();
        int index = (indexing == null) ? -1 : indexing.getRecordIndex(rec,
                dateIndex);
        if (index == -1 || fields == null || index >= fields.length
                || rec.isSpecialType(2)
                || rec.isSpecialType(zalmerio.eye.data.Record.MESSAGE_SPECIAL_TYPE)) {
            return null;
        }
        Date value = new Date();
        if (fields[index] instanceof Date) {
            value = (Date) fields[index];
        } else {
            return null;
        }
        return value;
    }

    /**
     * Builds a fresh FilterManager holding clones of the referenced collections, so the copy
     * shares no collection objects with this filter while keeping the same ids. The constructor
     * re-parses the value.
     */
    public Object clone() {
        FilterManager cloneFman = new FilterManager();
        int opIndex = 0;
        // Finds the operation's position, ignoring case; an unmatched operation falls back to
        // position 0, which is equals.
        for (int i = 0; i < opa.length; i++) {
            if (opa[i].equalsIgnoreCase(operation)) {
                opIndex = i;
                break;
            }
        }
        TimeEventsFilter mf = new TimeEventsFilter(getIndexing(), cloneFman,
                getStringValue(), opIndex, getUnit());
        for (int i = 0; i < filtersColId.size(); i++) {
            FilterCollection col = fman
                    .getFilterCollectionById((String) filtersColId.get(i));
            if (col != null) {
                col = (FilterCollection) col.clone();
                if (col != null) {
                    cloneFman.addFilterCollection(col);
                    mf.addFilteCollection((String) filtersColId.get(i));
                }
            }
        }
        return mf;
    }

    /**
     * @return Returns the unit.
     */
    public long getUnit() {
        return unit;
    }

    /**
     * @param unit
     *            The unit to set.
     */
    public void setUnit(long unit) {
        this.unit = unit;
    }

    /**
     * Two filters are equal when the superclass agrees and they share the same set of collection
     * ids (order and duplicates ignored), value text, unit and operation. A null value or
     * operation on either side makes them unequal.
     */
    public boolean equals(Object obj) {
        if(obj == null || !(obj instanceof TimeEventsFilter)) return false;
        if(!super.equals(obj)) return false;
        TimeEventsFilter tef = (TimeEventsFilter)obj;
        return compare(tef);
    }
    
	/**
	 * Applies the same value, operation and collection comparison as equals, after the superclass
	 * column-attribute match.
	 */
	public boolean matchByColumnAttributes(RecordMask recMask, Filter f, RecordMask fRecMask) {
		if(f == null || !(f instanceof TimeEventsFilter)) return false;
		if(!super.matchByColumnAttributes(recMask, f, fRecMask)) return false;
        TimeEventsFilter tef = (TimeEventsFilter)f;
        return compare(tef);
	}

	private boolean compare(TimeEventsFilter tef) {
    	if(compareFilterColIds(tef))
    		return compareValueAndOperation(tef);
    	else
    		return false;
	}

    private boolean compareFilterColIds(TimeEventsFilter tef) {
		if(tef == null) return false;
		if(getFilterCollectionList() == null || tef.getFilterCollectionList() == null) {
			// nothing to compare
			return false;
		}
		// Sets are compared so that [a, b] equals [b, a] and [a, a] equals [a].
		HashSet set1 = new HashSet(getFilterCollectionList());
		HashSet set2 = new HashSet(tef.getFilterCollectionList());
		return set1.equals(set2);
	}

    private boolean compareValueAndOperation(TimeEventsFilter tef) {
		if(tef == null) return false;
		if(getStringValue() == null || tef.getStringValue() == null) {
			// nothing to compare
			return false;
		}
		if(!getStringValue().equals(tef.getStringValue())) {
			return false;
		} else {
			if(getUnit() != tef.getUnit()) return false;
			if(getOperation() == null || tef.getOperation() == null) {
				// nothing to compare
				return false;
			}
			return getOperation().equals(tef.getOperation());
		}
	}
}
