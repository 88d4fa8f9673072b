/*
 * Holds three long settings, queryTimeRange, executionFrequency and expirationPeriod, and converts
 * them to and from attributes of a QueryTimeConfiguration element. setConfiguration reads an
 * element, and getConfiguration writes a new one in the given document.
 */
package zalmerio.eye.site.widgets;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class QueryTimeConfiguration {
	public static final String QUERY_TIME_CONFIGURATION_TAG = "QueryTimeConfiguration";
	public static final String QUERY_TIME_RANGE_ATT = "queryTimeRange";
	public static final String EXECUTION_FREQUENCY_ATT = "executionFrequency";
	public static final String EXPIRATION_PERIOD_ATT = "expirationPeriod";
	
	protected long queryTimeRange;
	protected long executionFrequency;
	protected long expirationPeriod;


	public void setConfiguration(Element elem) {
		// A missing or zero queryTimeRange leaves all three fields unchanged. For example,
		// queryTimeRange="0" with executionFrequency="5" changes nothing, while a non-zero range
		// also reloads the other two, which default to 0.
		long queryTimeRange = XMLUtil.getAttribute(elem, QUERY_TIME_RANGE_ATT, 0L);
		
		if (queryTimeRange != 0) {
			this.queryTimeRange = queryTimeRange;
			this.executionFrequency = XMLUtil.getAttribute(elem, EXECUTION_FREQUENCY_ATT, 0L);
			this.expirationPeriod = XMLUtil.getAttribute(elem, EXPIRATION_PERIOD_ATT, 0L);
		}
	}

	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(QUERY_TIME_CONFIGURATION_TAG);
		
		// All three values are always written, zeros included, so a written zero range is ignored
		// when the element is read back.
		elem.setAttribute(QUERY_TIME_RANGE_ATT, String.valueOf(this.queryTimeRange));
		elem.setAttribute(EXECUTION_FREQUENCY_ATT, String.valueOf(this.executionFrequency));
		elem.setAttribute(EXPIRATION_PERIOD_ATT, String.valueOf(this.expirationPeriod));
		
		return elem;
	}

	
	/**
	 * @return the queryTimeRange
	 */
	public long getQueryTimeRange() {
		return this.queryTimeRange;
	}

	/**
	 * @param queryTimeRange the queryTimeRange to set
	 */
	public void setQueryTimeRange(long queryTimeRange) {
		this.queryTimeRange = queryTimeRange;
	}

	/**
	 * @return the executionFrequency
	 */
	public long getExecutionFrequency() {
		return this.executionFrequency;
	}

	/**
	 * @param executionFrequency the executionFrequency to set
	 */
	public void setExecutionFrequency(long executionFrequency) {
		this.executionFrequency = executionFrequency;
	}

	/**
	 * @return the expirationPeriod
	 */
	public long getExpirationPeriod() {
		return this.expirationPeriod;
	}

	/**
	 * @param expirationPeriod the expirationPeriod to set
	 */
	public void setExpirationPeriod(long expirationPeriod) {
		this.expirationPeriod = expirationPeriod;
	}


	
	
}
