/*
 * Maps number mask values to a DOUBLE column, normalising each value through Double parsing and
 * falling back to the default "0".
 */
package zalmerio.eye.data.util.converters;

import java.text.MessageFormat;

public class DefaultDoubleNumberMaskSqlConverter extends MaskSqlTypeConverter {

    public static final String TYPE_NUMBER = "number";
    private String SQL_TYPE_DOUBLE = "DOUBLE";
    
    public DefaultDoubleNumberMaskSqlConverter() {
	super();
	setType(TYPE_NUMBER);
	setSqlType(SQL_TYPE_DOUBLE);
	setDefaultValue("0");
    }

    public String getInsertValue(Object obj, String value) {
	
	try {
	    // If formatting fails, the raw value is returned unquoted.
	    return MessageFormat.format(insertExpression, new String[]{value});
	} catch (Exception e) {
	    return value;
	}
    }

    @Override
    public String getCreateType() {
	return sqlType;
    }
    
    
    
    @Override
    public Object formatInsertValue(Object obj) {
	// Blank or unparsable input yields the default "0". Parsable input is re-rendered as a double,
	// so "3" becomes "3.0".
	if (obj == null || obj.toString().trim().length() == 0)  {
	    return getDefaultValue();
	}
	
	
	try {
	    double d = Double.parseDouble(obj.toString());
	    return  "" + d;
	} catch (Exception e) {
	    return getDefaultValue();
	}
    }
    

}
