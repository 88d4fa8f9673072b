/*
 * Number that prints itself with a percent format read once from configuration when the class
 * loads, defaulting to two decimals and a percent sign, so 12.5 prints as 12.50%.
 */
package zalmerio.eye.search.computation.core;

import zalmerio.config.Configuration;

public class SearchPercentNumber extends SearchNumberFormatter {

	private static final long serialVersionUID = 2700333150300720144L;

	protected static final String SEARCH_PERCENT_DISPLAY_FORMAT = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.search.percent.format", "%.2f%%"); 
	
	public SearchPercentNumber()
	{
		
	}
	
	public SearchPercentNumber(Number number)
	{
		super(SEARCH_PERCENT_DISPLAY_FORMAT, number);
	}

	
	
}
