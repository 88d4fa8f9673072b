/*
 * Turns a NumberFilter into a condition string using operation templates looked up by name.
 * between, equals and not_equals are expanded over the filter's discrete ranges, while every other
 * operation fills a single template with the column and one double value.
 */
package zalmerio.eye.data.util.converters;

import java.text.MessageFormat;

import zalmerio.eye.data.filters.AbstractFilter;
import zalmerio.eye.data.filters.NumberFilter;

public class DefaultNumberFilterConverter extends FilterConverter {

    public String getFilterAsString(AbstractFilter filter, String colName) {
	if (!(filter instanceof NumberFilter)) {
	    return null;
	}
	NumberFilter nFilter = (NumberFilter) filter;
	
	// Spaces become underscores so the operation text matches the configured names, for example
	// "not equals" becomes "not_equals".
	String operation = nFilter.getOperation().replaceAll(" ", "_");
	if (operation.equals("between") || operation.equals("not_equals") || operation.equals("equals")) {
	    return createInRangeValues(nFilter, colName, operation);
	} 
	
	// An operation with no configured template yields null instead of a condition.
	OperationConverter opConverter = getOperationConverterByOpName(operation);
	if (opConverter == null) {
	    return null;
	}
	
	String filterExpression = opConverter.getFilterExpression();
	Object[] values = {colName, new Double(nFilter.getValueAsDouble())};
	
	return MessageFormat.format(filterExpression, values);
    }
    

    /**
     * Builds an expression over the filter's discrete ranges, joined by "or"
     * for between/equals and by "and" for not_equals.
     */
    private String createInRangeValues(NumberFilter nFilter, String colName, String op) {
	StringBuffer sb = new StringBuffer("");
	
	// ranges[0] holds the lower bounds and ranges[1] the upper bounds at the same index, so both
	// rows must have equal length.
	double[][] ranges = nFilter.getDescreteRanges();
	String nextSubExpression = null;
	
	// The op, equals, between and not_equals_2 templates must all be configured for the branch in
	// use, because they are used without null checks.
	OperationConverter opConverter = getOperationConverterByOpName(op);
	OperationConverter equalsConverter = getOperationConverterByOpName("equals");
	OperationConverter betweenConverter = getOperationConverterByOpName("between");
	OperationConverter notEquals2Converter = getOperationConverterByOpName("not_equals_2");
	
	String filterExpression = opConverter.getFilterExpression();
	
	if (opConverter.getName().equals("between") || opConverter.getName().equals("equals")) {
	    for(int i =0; i < ranges[0].length; i++) {
		double from = ranges[0][i];
		double to = ranges[1][i];
		
		// Equal bounds describe a single value. For ranges {{1,5},{1,9}}, the result is "((equals
		// 1) or (between 5..9))", each part written with its template.
		if (from == to) {
		    filterExpression = equalsConverter.getFilterExpression();
		    Object[] values = {colName, new Double(from)};
		    nextSubExpression =  MessageFormat.format(filterExpression, values);
		} else {
		    filterExpression = betweenConverter.getFilterExpression();
		    Object[] values = {colName, new Double(from), new Double(to)};
		    nextSubExpression =  MessageFormat.format(filterExpression, values);
		}
		
		if (sb.length() != 0) {
		    sb.append(" or ");
		} 
		sb.append("(" + nextSubExpression + ")");
	    }
	} else if (opConverter.getName().equals("not_equals")) {
	    // Each single value uses the not_equals template and each span uses not_equals_2, joined
	    // with "and". With no ranges at all, the method returns "()".
	    for(int i =0; i < ranges[0].length; i++) {
		double from = ranges[0][i];
		double to = ranges[1][i];
		
		if (from == to) {
		    filterExpression = opConverter.getFilterExpression();
		    Object[] values = {colName, new Double(from)};
		    nextSubExpression =  MessageFormat.format(filterExpression, values);
		} else {
		    filterExpression = notEquals2Converter.getFilterExpression();
		    Object[] values = {colName, new Double(from), new Double(to)};
		    nextSubExpression =  MessageFormat.format(filterExpression, values);
		}
		
		if (sb.length() != 0) {
		    sb.append(" and ");
		}
		sb.append("(" + nextSubExpression + ")");
	    }
	}
	
	return "(" + sb.toString() + ")";
    }

}
