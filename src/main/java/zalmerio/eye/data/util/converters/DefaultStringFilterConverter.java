/*
 * Turns a StringFilter into a condition string by filling the operation's configured template with
 * the column name and the filter value, with single quotes doubled.
 */
package zalmerio.eye.data.util.converters;

import java.text.MessageFormat;

import zalmerio.eye.data.filters.AbstractFilter;
import zalmerio.eye.data.filters.StringFilter;

public class DefaultStringFilterConverter extends FilterConverter {

    public DefaultStringFilterConverter() {
	super();
    }

    public String getFilterAsString(AbstractFilter filter, String colName) {
	if (!(filter instanceof StringFilter)) {
	    return null;
	}
	StringFilter sFilter = (StringFilter) filter;
	
	// Spaces become underscores to match configured names. An unknown operation yields null.
	String operation = sFilter.getOperation().replaceAll(" ", "_");
	OperationConverter opConverter = getOperationConverterByOpName(operation);
	if (opConverter == null) {
	    return null;
	}
	
	String filterExpression = opConverter.getFilterExpression();
	Object[] values = {colName, quoteLiteral(sFilter.getValue())};
	
	return MessageFormat.format(filterExpression, values);
    }

    private static Object quoteLiteral(Object value) {
	if (value == null) {
	    return null;
	}
	// Doubles each single quote, so O'Brien becomes O''Brien. A null value stays null, and
	// MessageFormat prints it as "null".
	return value.toString().replace("'", "''");
    }

}
