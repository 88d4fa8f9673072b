/*
 * Accepts records whose date falls in any of several calendar ranges parsed from a comma-separated
 * text value. Each part is turned into a CalendarRangeFilter using the unit type, and the record's
 * date is tested against each range in turn. The date comes from the record itself or from the
 * RecordMask date column. Configuration is saved and restored as only the value text and the unit
 * type.
 */
package zalmerio.eye.data.filters;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.Indexing;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.search.SearchTerm;

public class TimeRangeFilter extends AbstractFilter {

    private static final long serialVersionUID = -5239161098360980207L;
    
    protected static Logger log = Logger.getLogger(TimeRangeFilter.class);

    public final static String FILTER_COL_TAG = "TimeRangeFilterCollection";

    public final static String VALUE_ATT = "value";

    public final static String UNIT_ATT = "unitType";

    public static final String TIME_FILTER_TYPE = "TimeRangeFilter";

    /**
     * Value of double in string view
     */
    protected String stringValue;

    /**
     * Time ranges parsed from the string value.
     */
    protected ArrayList<CalendarRangeFilter> descreteRanges = new ArrayList<CalendarRangeFilter>();

    /**
     * Unit type passed to CalendarRangeFilter.createRangeFilter for every part; -1 until it is
     * set.
     */
    protected int unitType = -1;

    /**
     * Position of the date column when the indexing is a RecordMask, otherwise -1.
     */
    protected int dateIndex = -1;

    public TimeRangeFilter() {
    }

    public TimeRangeFilter(Indexing _indexing, String val, int unitType) {
        super();
        setIndexing(_indexing);
        stringValue = val;
        setUnitType(unitType);
        // With a null or empty value, no ranges are built, so no record is accepted.
        if (stringValue != null && stringValue.length() > 0) {
            updateDescreteRanges();
        }
    }

    /**
     * Sets indexing
     */
    public void setIndexing(Indexing _indexing) {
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
        return TimeRangeFilter.TIME_FILTER_TYPE;
    }

    public String[] forMaskType() {
        return null;
    }

    /**
     * Only the value and unit type are saved; ranges are rebuilt from them when the configuration
     * is loaded.
     */
    public Element getConfiguration(Document doc) {
        Element elem = doc.createElement("Filter");
        elem.setAttribute("class", getName());
        elem.setAttribute(VALUE_ATT, getStringValue());
        elem.setAttribute(UNIT_ATT, String.valueOf(getUnitType()));
        return elem;
    }

    /**
     * Unlike the time events filter, the element carries no collection id attribute.
     */
    protected Element createTagForCollection(Document doc, String colId) {
        return doc.createElement(FILTER_COL_TAG);
    }

    public void setConfiguration(Element elem, Indexing indexing,
            FilterManager fman) {
        this.setIndexing(indexing);
        // The current unit type is the fallback when the attribute is absent, and it must be set
        // before parsing because each range is built with it.
        setUnitType(XMLUtil.getAttribute(elem, UNIT_ATT, unitType));
        setStringValue(XMLUtil.getAttribute(elem, VALUE_ATT, null));
        // Parsing failures are logged and not rethrown. The list is reset before parsing, so it
        // then keeps only the ranges built before the failure.
        try {
            updateDescreteRanges();
        } catch (Exception e) {
			log.error("Failed to set configuration ",e);
		}
    }

    /**
     * Returns true for the first range containing the record's date; a null record, a missing date
     * or no match give false.
     */
    public boolean isRecordAccepted(zalmerio.eye.data.Record rec) {
        boolean result = false;
        if (rec == null)
            return result;
        Date d = getDate(rec);
        if (d == null)
            return result;
        for (int i = 0; i < descreteRanges.size(); i++) {
            CalendarRangeFilter calendarRangeFilter = descreteRanges.get(i);
            if (calendarRangeFilter.isTimeValid(d)) {
                return true;
            }
        }
        return result;
    }

    /**
     * Parts are trimmed before parsing, so "a, b" and "a,b" give the same ranges; parts for which
     * createRangeFilter returns null are dropped.
     */
    protected void updateDescreteRanges() {
        descreteRanges = new ArrayList<CalendarRangeFilter>();
        CalendarRangeFilter info = null;
        String rangeText = null;
        String[] parts = stringValue.split(",");
        for (int i = 0; i < parts.length; i++) {
            rangeText = parts[i].trim();
            info = CalendarRangeFilter.createRangeFilter(rangeText, unitType);
            if (info != null) {
                descreteRanges.add(info);
            }
        }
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
     * Adds one identical wildcard "*" contain term for each parsed range. The ranges themselves
     * are consumed only to count them, not read.
     */
    public SearchTerm getFilterEntriesAsSearchTerm() {
        SearchTerm searchTerm = new SearchTerm();
        searchTerm.setChildrenOperator(2);
        // one term matching any column per range
        for (Iterator it = descreteRanges.iterator(); it.hasNext();) {
            // A term that throws while being built is skipped silently, so the result can hold
            // fewer terms than there are ranges.
            try {
                it.next();
                SearchTerm st = new SearchTerm("*", SearchTerm.SEARCH_ENGINE_TERM_TYPE, SearchTerm.CONTAIN_OP_TYPE, 1, true);
                st.setNot(false);
                st.setRegExp(false);
                st.setExactMatch(false);
                searchTerm.addSearchTerm(st);
            } catch (Exception e) {
            }
        }
        return searchTerm;
    }

    /**
     * With find true, returns true when any range accepts v; with find false, the result is
     * inverted. NaN never matches, and v is truncated to a long before the check.
     */
    public boolean inRange(double v, boolean find) {
        CalendarRangeFilter range = null;
        Iterator it = descreteRanges.iterator();
        while (it.hasNext()) {
            range = (CalendarRangeFilter) it.next();
            if (!Double.isNaN(v) && range.isTimeValid((long) v)) {
                return find;
            }
        }
        return !find;
    }

    /**
     * Uses the record's own date unless it is -1. Otherwise it reads the date column through the
     * indexing, and returns null for a missing or out-of-bounds index, special type 2, the message
     * type, or a non-Date field.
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
        } else
            return null;
        return value;
    }

    /**
     * @return Returns the unitType.
     */
    public int getUnitType() {
        return unitType;
    }

    /**
     * @param unitType
     *            The unitType to set.
     */
    public void setUnitType(int unitType) {
        this.unitType = unitType;
    }

    public ArrayList<CalendarRangeFilter> getDescreteRanges() {
        return descreteRanges;
    }

    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof TimeRangeFilter))
            return false;
        if (!super.equals(obj))
            return false;
        TimeRangeFilter tef = (TimeRangeFilter) obj;
        // Ranges are not compared directly because they are derived from the value text and unit
        // type; a null value on the other filter makes them unequal.
        if (tef.stringValue == null || !tef.stringValue.equals(stringValue)
                || tef.unitType != unitType)
            return false;
        return true;
    }
}
