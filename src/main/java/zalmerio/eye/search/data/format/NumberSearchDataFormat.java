/*
 * Formats numeric values with a DecimalFormat built from the pattern in argument 0, defaulting to
 * "#.##", and an optional rounding mode named in argument 1. Numbers are formatted through their
 * double value. Strings are formatted only when they look like plain unsigned decimals, and
 * anything else is returned unchanged.
 */
package zalmerio.eye.search.data.format;

import java.math.RoundingMode;
import java.text.DecimalFormat;

import zalmerio.eye.search.data.SearchDataModelEvent;

public class NumberSearchDataFormat extends SearchDataFormat {

	private static final long serialVersionUID = 7279046949850762089L;
	
	private static final String ROUNDING_MODE_UP = "UP";
	private static final String ROUNDING_MODE_DOWN = "DOWN";
	private static final String ROUNDING_MODE_CEILING = "CEILING";
	private static final String ROUNDING_MODE_FLOOR = "FLOOR";
	private static final String ROUNDING_MODE_HALF_UP = "HALF_UP";
	private static final String ROUNDING_MODE_HALF_DOWN = "HALF_DOWN";
	private static final String ROUNDING_MODE_HALF_EVEN = "HALF_EVEN";
	
	protected DecimalFormat decFormat = new DecimalFormat();

	/*
	 * list of constructors
	 */
	public NumberSearchDataFormat() {
	}
	
	public NumberSearchDataFormat(String format) {
		super(format);
	}

	@Override
	public void init() throws Exception {
		parseArgs();
		String format = "#.##";
		if (getArgsCount() > 0) {
			format = getArgAt(0);
		}
		decFormat = new DecimalFormat(format);
		
		if(getArgsCount() > 1) {
			String roundingMode = getArgAt(1);
			// Mode names are matched exactly and case-sensitively, and an unknown name leaves
			// DecimalFormat's default HALF_EVEN rounding. With "#.##", 2.999 formats as "3" under
			// HALF_EVEN but as "2.99" under DOWN.
			if(roundingMode !=null) {
				if(roundingMode.equals(ROUNDING_MODE_UP)) {
					decFormat.setRoundingMode(RoundingMode.UP);
				}else if(roundingMode.equals(ROUNDING_MODE_DOWN)) {
					decFormat.setRoundingMode(RoundingMode.DOWN);
				}else if(roundingMode.equals(ROUNDING_MODE_CEILING)) {
					decFormat.setRoundingMode(RoundingMode.CEILING);
				}else if(roundingMode.equals(ROUNDING_MODE_FLOOR)) {
					decFormat.setRoundingMode(RoundingMode.FLOOR);
				}else if(roundingMode.equals(ROUNDING_MODE_HALF_UP)) {
					decFormat.setRoundingMode(RoundingMode.HALF_UP);
				}else if(roundingMode.equals(ROUNDING_MODE_HALF_DOWN)) {
					decFormat.setRoundingMode(RoundingMode.HALF_DOWN);
				}else if(roundingMode.equals(ROUNDING_MODE_HALF_EVEN)) {
					decFormat.setRoundingMode(RoundingMode.HALF_EVEN);
				}			
			}
		}
	}

	@Override
	public Object format(Object data, SearchDataModelEvent event) {
		if (data instanceof Number) {
			return decFormat.format(((Number) data).doubleValue());
		} else if (data instanceof String) {
			String str = (String) data;
			str = str.trim();
			if (str.length() > 0) {
				try {
					// Only digits and dots are accepted, so "-3", "1e5" or "12 kg" are returned
					// unchanged; because the string is trimmed first, surrounding spaces are
					// allowed.
					for (int i = 0; i < str.length(); i++) {
						char c = str.charAt(i);
						if (c == '.' || (c >= '0' && c <= '9')) {
							continue;
						}
						return data;
					}
					// Text with several dots, such as "1.2.3", throws here; the exception is
					// swallowed and the original value is returned.
					double d = Double.parseDouble(str);
					return decFormat.format(d);
				} catch (Exception e) {
				}
			}
		}
		// Null values, empty strings and all other types pass through.
		return data;
	}
}
