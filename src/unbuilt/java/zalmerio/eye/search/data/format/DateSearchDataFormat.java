/*
 * Formats dates with a SimpleDateFormat pattern from argument 0, defaulting to
 * DateUtil.dateFormat, and reads string input with an optional pattern from argument 1. parse
 * converts text back to a date using the output pattern.
 */
package zalmerio.eye.search.data.format;

import java.text.SimpleDateFormat;
import java.util.Date;

import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.util.DateUtil;

public class DateSearchDataFormat extends SearchDataFormat {

	private static final long serialVersionUID = 3841432822619195607L;

	protected SimpleDateFormat dateFormat = new SimpleDateFormat(DateUtil.dateFormat);
	/**
	 * Set only when a second argument is given.
	 */
	protected SimpleDateFormat inputDateFormat = null;

	public DateSearchDataFormat() {
	}

	public DateSearchDataFormat(String format) {
		super(format);
	}

	public void init() throws Exception {
		parseArgs();
		if (getArgsCount() > 0) {
			dateFormat = new SimpleDateFormat(getArgAt(0));
		}
		if (getArgsCount() > 1) {
			inputDateFormat = new SimpleDateFormat(getArgAt(1));
		}
	}

	public Object format(Object data, SearchDataModelEvent event) {
		if (data instanceof Number) {
			// Numbers are taken as milliseconds since the epoch.
			return dateFormat.format(new Date(((Number) data).longValue()));
		} else if (data instanceof Date) {
			return dateFormat.format((Date) data);
		} else if (data instanceof String) {
			try {
				// Any failure while parsing leaves the string unchanged.
				Date d = inputDateFormat.parse(data.toString().trim());
				if (d == null) {
					return data;
				}

				return dateFormat.format(d);
			} catch (Exception e) {
			}
		}
		return data;
	}

	@Override
	public Object parse(Object data) {
		if (data instanceof String) {
			try {
				// Text that cannot be parsed is returned as given.
				Date d = dateFormat.parse(data.toString().trim());
				return d;
			} catch (Exception e) {
			}
		}
		return data;
	}
}
