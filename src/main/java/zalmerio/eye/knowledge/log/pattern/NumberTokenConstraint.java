/*
 * Accepts a number token when its text length and numeric value fall inside configured bounds.
 * setConfiguration fills these bounds from an XML element, either directly from attributes or
 * relative to the current year, and tokenAccepted then tests each token against them. Although it
 * extends the date constraint, it reports its own type as number and logs through the inherited
 * log.
 */
package zalmerio.eye.knowledge.log.pattern;

import java.util.Calendar;

import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.util.XMLUtil;

public class NumberTokenConstraint extends DateTokenConstraint {
	public final static String MIN_VALUE_ATT = "minValue"; 
	public final static String MAX_VALUE_ATT = "maxValue"; 
	public final static String MIN_LENGTH_ATT = "minLength"; 
	public final static String MAX_LENGTH_ATT = "maxLength"; 
	
	/**
	 * Reference for number token, supported values are year4 and year2.
	 * In such case the bounds are computed from lowerLimit and upperLimit
	 * relative to the current year.
	 */
	public final static String REF_VALUE_ATT = "refValue"; 
	
	public final static String LOWER_LIMIT_ATT = "lowerLimit" ;
	
	public final static String UPPER_LIMIT_ATT = "upperLimit" ;
	
	 
	public static String NUMBER_TYPE = "number" ;
	
	/**
	 * Unconfigured defaults are the whole long range and -1 lengths, so any parseable token of any
	 * length passes.
	 */
	protected long minValue = Long.MIN_VALUE ;
	
	protected long maxValue = Long.MAX_VALUE ;
	
	protected int minLength = -1 ;
	
	protected int maxLength = -1 ;
	
	@SuppressWarnings("unused")
  protected int startInterval = -1 ;
	
	@SuppressWarnings("unused")
  protected int endInterval = -1 ;
	
	/**
	 * Read once per instance. When false, a year reference still sets maxValue from upperLimit,
	 * but minValue comes from the minValue attribute, defaulting to Long.MIN_VALUE.
	 */
	protected boolean useLowerLimit = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("knowledge.syntax.useNumberConstraintLowerLimit", true);

	public NumberTokenConstraint() {
    super();
  }

	@Override
  public String getType() {
		return NUMBER_TYPE ;
	}
	
	@Override
  public boolean tokenAccepted(DateTokenWrapper dateTokenWrapper) {
		
		long value = dateTokenWrapper.getLongValue();
		String token = dateTokenWrapper.getToken(); 
		
		// Long.MAX_VALUE from the wrapper is treated as no value, so the token text is parsed
		// instead. Empty text or a leading non-digit, including a minus sign, is rejected.
		if (value == Long.MAX_VALUE) {
			if (token == null || token.length() == 0 
					|| !Character.isDigit(token.charAt(0))) {
				return false;
			}
			
			try {
				value = Long.parseLong(token);
			} catch (Exception e) {
				return false ;
			}			
		}
		
		// A -1 disables each length bound on its own. Length is measured on the raw text, so with
		// maxLength 3 the token "0042" fails although its value is 42.
		if (minLength != -1 || maxLength != -1) {
			int tokenLength = token.length();
			
			if ((minLength != -1 && tokenLength < minLength)
					|| (maxLength != -1 && tokenLength > maxLength)) {
				return false ;
			}
		}
		
		try {
			return tokenAccepted(value);
		} catch (Throwable e) {
			log.error("Failed to parse date token " + token, e);
			return false;
		}
		
	}

	/**
	 * Both bounds are inclusive.
	 */
	public boolean tokenAccepted(long value) {
		return (value >= minValue && value <= maxValue) ;
	}
	
	@Override
  public void setConfiguration(Element elem) {
		// The year reference needs all three attributes. With any other refValue nothing is set
		// here, so the value bounds keep their earlier values; if an attribute is missing, plain
		// minValue and maxValue are read instead.
		if (elem.hasAttribute(REF_VALUE_ATT) && elem.hasAttribute(LOWER_LIMIT_ATT) && elem.hasAttribute(UPPER_LIMIT_ATT)) {
			// In this case the min and max are obtains from reference
			String refValue = XMLUtil.getAttribute(elem, REF_VALUE_ATT, null);
			if (refValue != null &&  (refValue.equals("year2") || refValue.equals("year4")) ) {
				Calendar cal = Calendar.getInstance();
				int year = cal.get(Calendar.YEAR);
				
				if (refValue.equals("year2")) {
					// Bounds become year minus lowerLimit to year plus upperLimit; for example,
					// lowerLimit 5 and upperLimit 1 span five years back to one year ahead. year2
					// subtracts 2000 first to compare against two-digit years.
					year = year - 2000 ; 
				}

				String lowerLimitStr = XMLUtil.getAttribute(elem, LOWER_LIMIT_ATT, null);
				String upperLimitStr = XMLUtil.getAttribute(elem, UPPER_LIMIT_ATT, null);
				
				if (lowerLimitStr != null && lowerLimitStr.length() > 0
						&& upperLimitStr != null && upperLimitStr.length() > 0) {
					// A non-numeric limit makes Integer.parseInt throw NumberFormatException out
					// of this method.
					int lowerLimit = Integer.parseInt(lowerLimitStr);
					int upperLimit = Integer.parseInt(upperLimitStr);
					
					if (useLowerLimit) {
						setMinValue(year - lowerLimit);	
					} else {
						setMinValue(XMLUtil.getAttribute(elem, MIN_VALUE_ATT, Long.MIN_VALUE));
					}
					setMaxValue(year + upperLimit);
				}
			}
		} else {
			setMinValue(XMLUtil.getAttribute(elem, MIN_VALUE_ATT, Long.MIN_VALUE));
			setMaxValue(XMLUtil.getAttribute(elem, MAX_VALUE_ATT, Long.MAX_VALUE));
		}
		
		setMinLength(XMLUtil.getAttribute(elem, MIN_LENGTH_ATT, -1));
		setMaxLength(XMLUtil.getAttribute(elem, MAX_LENGTH_ATT, -1));
	}

	public long getMinValue() {
		return minValue;
	}
	
	public void setMinValue(long minValue) {
		this.minValue = minValue;
	}
	
	public long getMaxValue() {
		return maxValue;
	}
	
	public void setMaxValue(long maxValue) {
		this.maxValue = maxValue;
	}
	
	public int getMinLength() {
		return minLength;
	}
	
	public void setMinLength(int minLength) {
		this.minLength = minLength;
	}
	
	public int getMaxLength() {
		return maxLength;
	}
	
	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}
}
