/*
 * Matches a grid value only when its whole text equals the filter text, ignoring case by default,
 * and link values are compared by name instead of grid text. The filter data is turned into a
 * string with toString before comparing.
 */
package zalmerio.eye.site.ui.grid.filters;

import zalmerio.eye.site.ui.grid.GridColumnFilter;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.site.ui.grid.types.LinkGridValue;

public class EqualsGridColumnFilter extends GridColumnFilter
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
		
		// For example, Admin against filter admin passes unless caseSensitive is true.
		return caseSensitive ? txt.equals(filterData.toString()) : txt.equalsIgnoreCase(filterData.toString());
	}

	public boolean isCaseSensitive() {
		return caseSensitive;
	}

	public void setCaseSensitive(boolean caseSensitive) {
		this.caseSensitive = caseSensitive;
	}

}
