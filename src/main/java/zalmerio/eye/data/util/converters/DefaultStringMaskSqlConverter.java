/*
 * Maps string mask values to a VARCHAR column and renders insert values through insertExpression,
 * after doubling single quotes.
 */
package zalmerio.eye.data.util.converters;

import java.text.MessageFormat;

public class DefaultStringMaskSqlConverter extends MaskSqlTypeConverter {

    public static final String TYPE_STRING = "string";
    private String SQL_TYPE_VARCHAR = "VARCHAR";
    private String defaultPrecision = "50";
    
    public DefaultStringMaskSqlConverter() {
	super();
	setType(TYPE_STRING);
	setSqlType(SQL_TYPE_VARCHAR);
	setDefaultValue("");
    }

    public String getInsertValue(Object obj, String value) {
	// Quotes are doubled before either path, so the fallback for it's is 'it''s'.
	value = value == null ? null : value.replace("'", "''");
	
	try {
	    return MessageFormat.format(insertExpression, new String[]{value});
	} catch (Exception e) {
	    return "'" + value + "'";
	}
	
    }

    @Override
    public String getCreateType() {
	return sqlType;
    }
    
    
    
    

}
