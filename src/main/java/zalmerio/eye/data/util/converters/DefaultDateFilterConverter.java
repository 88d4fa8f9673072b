/*
 * Turns a DateFilter into a condition string. It picks the configured min_max_date, min_date or
 * max_date template according to which bounds are set, then fills it with MessageFormat.
 */
package zalmerio.eye.data.util.converters;

import java.text.MessageFormat;
import java.util.Date;

import zalmerio.eye.data.filters.AbstractFilter;
import zalmerio.eye.data.filters.DateFilter;

public class DefaultDateFilterConverter extends FilterConverter {

    @Override
    public String getFilterAsString(AbstractFilter filter, String colName) {
	if (!(filter instanceof DateFilter)) {
	    return null;
	}
	
	DateFilter dFilter = (DateFilter) filter;
	dFilter.updateMinTime();
	Date minDate = dFilter.getMinDate();
	Date maxDate = dFilter.getMaxDate();
	
	String op = null;
	Object[] values = null;
	
	// Both bounds set gives "min_max_date" with {0} as the column, {1} as the minimum and {2} as
	// the maximum. With neither bound set, the method returns null.
	if (minDate != null) {
	    if (maxDate != null){
		op = "min_max_date";
		Object[] vals = {colName, minDate, maxDate};
		values = vals;
	    } else {
		op = "min_date";
		Object[] vals = {colName, minDate};
		values = vals;
	    }
	} else if (maxDate != null) {
	    op = "max_date";
	    Object[] vals = {colName, maxDate};
	    values = vals;
	}
	
	if (op == null || values == null) {
	    return null;
	}
	
	// The chosen operation must be configured for this converter, because the result is used
	// without a null check.
	OperationConverter opConverter = getOperationConverterByOpName(op);
	String filterExpression = opConverter.getFilterExpression();
	return MessageFormat.format(filterExpression, values);
	
    }

}
