/*
 * Shifts the Date in one cell of a row by a fixed millisecond offset, optionally truncating it to
 * whole seconds. It changes the existing Date object rather than storing a new one. The cell
 * index, offset and flag come from the XML attributes dateIndex, diff and ignoreMS, and are
 * written back under the same names.
 */
package zalmerio.eye.data.util.transformers;

import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.log.LogDataSourceHeader;
import zalmerio.eye.data.util.DataPatternTransformer;
import zalmerio.eye.data.util.DataPatternTransformerQuery;
import zalmerio.eye.util.XMLUtil;

public class DateDiffTransformer extends DataPatternTransformer {

	public static final String DATE_INDEX_ATT = "dateIndex";
	public static final String DIFF_ATT = "diff";
	public static final String IGNORE_MS_ATT = "ignoreMS";

	/**
	 * Offset in milliseconds; it may be negative.
	 */
	protected long diff = 0L;
	/**
	 * A negative index turns transformDataPattern into a no-op.
	 */
	protected int dateIndex = -1;
	protected boolean ignoreMS = false;

	public DateDiffTransformer() {

	}

	public DateDiffTransformer(int dateIndex, long diff) {
		this(dateIndex, diff, false);
	}

	public DateDiffTransformer(int dateIndex, long diff, boolean ignoreMS) {
		this.diff = diff;
		this.dateIndex = dateIndex;
		this.ignoreMS = ignoreMS;
	}

	/**
	 * Shifts the date at the date index by the time diff, in place.
	 * 
	 */
	public Object[] transformDataPattern(Object[] data) {
		if (dateIndex >= 0 && dateIndex < data.length) {
			// A non-null cell that is not a Date throws ClassCastException here.
			Date d = (Date) data[dateIndex];
			if (d != null) {
				long time = d.getTime() + diff;
				if (isIgnoreMS()) {
					// For example, 1500 becomes 1000. Because Java % keeps the sign, -1500 becomes
					// -1000, so negative times round toward zero.
					time -= (time % 1000);
				}
				// The shift is visible to every holder of this same Date object.
				d.setTime(time);
			}
		}
		return data;
	}

	public Object[] transformUnparsedDataPattern(Object[] data, LogDataSourceHeader header,
			DataPatternTransformerQuery query) {
		if (data != null) {
			// Only the first Date cell in the row is shifted; the loop stops after it.
			for (int i = 0; i < data.length; i++) {
				if (data[i] instanceof Date) {
					Date d = (Date) data[i];
					if (d != null) {
						long time = d.getTime() + diff;
						if (isIgnoreMS()) {
							time -= (time % 1000);
						}
						d.setTime(time);
					}
					break;
				}
			}
		}
		return data;
	}

	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		setDateIndex(XMLUtil.getAttribute(elem, DATE_INDEX_ATT, -1));
		setDiff(XMLUtil.getAttribute(elem, DIFF_ATT, 0));
		setIgnoreMS(XMLUtil.getAttribute(elem, IGNORE_MS_ATT, false));
	}

	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		elem.setAttribute(DATE_INDEX_ATT, String.valueOf(getDateIndex()));
		elem.setAttribute(DIFF_ATT, String.valueOf(getDiff()));
		elem.setAttribute(IGNORE_MS_ATT, String.valueOf(isIgnoreMS()));
		return elem;
	}

	public int getDateIndex() {
		return dateIndex;
	}

	public void setDateIndex(int dateIndex) {
		this.dateIndex = dateIndex;
	}

	public long getDiff() {
		return diff;
	}

	public void setDiff(long diff) {
		this.diff = diff;
	}

	public boolean isIgnoreMS() {
		return ignoreMS;
	}

	public void setIgnoreMS(boolean ignoreMS) {
		this.ignoreMS = ignoreMS;
	}

}
