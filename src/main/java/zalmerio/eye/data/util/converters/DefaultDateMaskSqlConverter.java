/*
 * Maps date mask values to a DATETIME column and renders insert values through the configured
 * insertExpression. The default value is a Date, normally the epoch.
 */
package zalmerio.eye.data.util.converters;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class DefaultDateMaskSqlConverter extends MaskSqlTypeConverter {

    public static final String TYPE_DATE = "date";
    private String SQL_TYPE_DATETIME = "DATETIME";
    
    SimpleDateFormat sdf = new SimpleDateFormat();
    
    protected transient Logger log = Logger.getLogger(getClass());
    
    public DefaultDateMaskSqlConverter() {
	super();
	setType(TYPE_DATE);
	setSqlType(SQL_TYPE_DATETIME);
	// A Date argument selects the Object overload, not the String override below, so no parsing
	// happens here.
	setDefaultValue(new Date(0));
    }

    public String getInsertValue(Object obj, String value) {
	
	try {
	    // The Date object itself is passed, so the template's format for {0} decides how it
	    // prints. If formatting throws, the raw text is returned in single quotes.
	    return MessageFormat.format(insertExpression, new Object[]{obj});
	} catch (Exception e) {
	    return "'" + value + "'";
	}
	
    }
    
    @Override
    public String getCreateType() {
	return sqlType;
    }
    
    // The configured default value is a time in milliseconds
    @Override
    protected void setDefaultValue(String obj) {
	if (obj != null) {
	    try {
		// For example, "86400000" gives one day after the epoch. Non-numeric text is logged and
		// the previous default is kept.
		long time = Long.parseLong(obj);
		setDefaultValue(new Date(time));
	    } catch (Exception e) {
		log.error("Failed to set default value " + obj, e);
	    }
	}
    }
    
    

}
