/*
 * Walks Lucene terms starting at the prefix and keeps those whose text parses as a double within
 * optional minimum and maximum bounds. Each bound can be inclusive or exclusive. A NaN bound means
 * that side has no limit. The constructor seeks and calls next() once to probe, and if that probe
 * finds nothing, every later next() returns null.
 */
package zalmerio.eye.data.index.adapters.defaultadapter.impl;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.apache.lucene.index.FilteredTermsEnum;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.util.BytesRef;

public class NumericRangeTermEnumerator extends FilteredTermsEnum {
	protected Term prefix;
	protected double minValue = Double.NaN;
	protected double maxValue = Double.NaN;
	protected boolean includeMinValue = true;
	protected boolean includeMaxValue = true;
	protected boolean initialized = false;
	protected boolean initialTermFound = false;
	
	protected static final Logger log = Logger.getLogger(NumericRangeTermEnumerator.class);
	
	public NumericRangeTermEnumerator(TermsEnum tenum, Term prefix) throws IOException {
		// With both bounds NaN, every term that parses as a number is accepted.
		this(tenum, prefix, Double.NaN, false, Double.NaN, false);
	}
	
	
	public NumericRangeTermEnumerator(TermsEnum tenum, Term prefix, double minValue, boolean includeMinValue, double maxValue, boolean includeMaxValue) throws IOException {
		super(tenum, false);
		this.prefix = prefix;
		this.minValue = minValue;
		this.includeMinValue = includeMinValue;
		this.maxValue = maxValue;
		this.includeMaxValue = includeMaxValue;
		
		// The prefix is used only as the seek start. accept() never checks it, and it returns NO,
		// not END, so the scan goes past the prefix range.
		this.setInitialSeekTerm(prefix.bytes());
		
		BytesRef term = next();

		// Set only after the probe, so the probe itself still reaches super.next().
		initialized= true;
		initialTermFound = (term != null);
	}
	
	@Override
	public BytesRef next() throws IOException {
		if (initialized && !initialTermFound) {
			return null;
		}
		
		return super.next();
	}
	
	@Override
	protected AcceptStatus accept(BytesRef term) throws IOException {
		boolean result = false;
		
		if (term != null) {
			String text = term.utf8ToString();
			try { 
				if (text != null && text.length() > 0) {
					// Only text that starts with '-' or a digit is parsed. For example, ".5" and
					// "+5" are rejected, while "1e3" parses as 1000.
					char c = text.charAt(0);
					if (c == '-' || 
						Character.isDigit( c ) ) {
					
						try {
							double value = Double.parseDouble(text);
							// Example: with min 10 exclusive and max 20 inclusive, "10" is
							// rejected, "15.5" is accepted and "20" is accepted. The setters
							// change these bounds for later accept calls.
							result = 
								(Double.isNaN(minValue) || 
								 (includeMinValue && value >= minValue) ||
								 (!includeMinValue && value > minValue)
									) &&
						   (Double.isNaN(maxValue) || 
								(includeMaxValue && value <= maxValue) ||
								(!includeMaxValue && value < maxValue)
									   );
						} catch (Throwable th) {
						}
					}
				}
				
			} catch (Throwable th) {
				log.error("Failed to parse value " + text, th);
			}
		}
		
		if (result) {
			return AcceptStatus.YES;
		}
		
		return AcceptStatus.NO;
	}

	public double getMinValue() {
		return minValue;
	}


	public void setMinValue(double minValue) {
		this.minValue = minValue;
	}


	public double getMaxValue() {
		return maxValue;
	}


	public void setMaxValue(double maxValue) {
		this.maxValue = maxValue;
	}


	public boolean isIncludeMinValue() {
		return includeMinValue;
	}


	public void setIncludeMinValue(boolean includeMinValue) {
		this.includeMinValue = includeMinValue;
	}


	public boolean isIncludeMaxValue() {
		return includeMaxValue;
	}


	public void setIncludeMaxValue(boolean includeMaxValue) {
		this.includeMaxValue = includeMaxValue;
	}


	public boolean isInitialTermFound() {
		return initialTermFound;
	}


	/**
	 * Setting this to false after construction makes next() return null from then on.
	 */
	public void setInitialTermFound(boolean initialTermFound) {
		this.initialTermFound = initialTermFound;
	}
	
	
}
