/*
 * Formats numbers with a DecimalFormat pattern from argument 0, defaulting to "#.##", and appends
 * a percent sign; other values pass through.
 */
package zalmerio.eye.search.data.format;

import java.text.DecimalFormat;

import zalmerio.eye.search.data.SearchDataModelEvent;

public class PercentSearchDataFormat extends SearchDataFormat {

	private static final long serialVersionUID = 3005156262626889140L;
	protected DecimalFormat decFormat = new DecimalFormat();

	public PercentSearchDataFormat() {
	}

	public PercentSearchDataFormat(String format) {
		super(format);
	}

	public void init() throws Exception {
		parseArgs();
		String format = "#.##";
		if (getArgsCount() > 0) {
			format = getArgAt(0);
		}
		decFormat = new DecimalFormat(format);
	}

	public Object format(Object data, SearchDataModelEvent event) {
		if (data instanceof Number) {
			// The value is not multiplied by 100: 0.5 gives "0.5%" and 12.5 gives "12.5%".
			return decFormat.format(((Number) data).doubleValue())+"%";
		}
		return data;
	}
}
