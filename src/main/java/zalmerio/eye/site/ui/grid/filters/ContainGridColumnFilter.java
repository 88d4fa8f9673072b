/*
 * Matches a grid value when its text contains the filter text as a substring, ignoring case unless
 * caseSensitive is set, and link values are matched on their name rather than their grid text.
 */
package zalmerio.eye.site.ui.grid.filters;

import zalmerio.eye.site.ui.grid.GridColumnFilter;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.site.ui.grid.types.LinkGridValue;

public class ContainGridColumnFilter extends GridColumnFilter
{

	protected boolean caseSensitive = false;
	
	public boolean accept(GridValue value, Object filterData)
	{
		
		if (value == null)
			return false;
		
		String txt = value.getGridText();

		if (value instanceof LinkGridValue)
		{
			txt = ((LinkGridValue)value).getName();
		}
		
		String filter = filterData.toString();
		
		if (!caseSensitive)
		{
			txt = txt.toLowerCase();
			filter = filter.toLowerCase();
		}
		
		// For example, text Server01 and filter ver are both lower-cased and match at index 3, and
		// an empty filter matches any text because indexOf of an empty string is 0.
		return txt.indexOf(filter) >= 0;
	}

	public boolean isCaseSensitive()
	{
		return caseSensitive;
	}

	public void setCaseSensitive(boolean caseSensitive)
	{
		this.caseSensitive = caseSensitive;
	}

}
