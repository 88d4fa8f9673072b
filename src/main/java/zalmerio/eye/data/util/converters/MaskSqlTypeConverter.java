/*
 * Base for converters that map a mask value type to a SQL column type and an insert expression.
 * Subclass constructors set the type, SQL type and default. setConfiguration then overwrites the
 * name, SQL type, database key and insert expression from XML, and replaces the default only when
 * the attribute is present.
 */
package zalmerio.eye.data.util.converters;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.XmlCofingFile;

public abstract class MaskSqlTypeConverter implements XmlCofingFile {
    
    public static final String MASK_SQL_TYPE_CONVERTER_TAG = "MaskSqlTypeConverter";
    public static final String NAME_ATT = "name";
    public static final String SQL_TYPE_ATT = "sqlType";
    public static final String INSERT_EXP_ATT = "insertExpression";
    public static final String DEFAULT_VALUE_ATT = "defaultValue";
    
    protected String name;
    protected String type;
    protected String sqlType;
    protected String insertExpression;
    protected String db;
    protected Object defaultValue;

    public MaskSqlTypeConverter() {
	super();
    }
    
    public abstract String getInsertValue(Object obj, String value);
    
    public abstract String getCreateType();
    
    public void setConfiguration(Element elem) {
	name = elem.getAttribute(NAME_ATT);
	// getAttribute returns "" for a missing attribute, so an element without sqlType replaces the
	// constructor's SQL type with an empty string.
	sqlType = elem.getAttribute(SQL_TYPE_ATT);
	db = ((Element)elem.getParentNode()).getNodeName();
	insertExpression = elem.getAttribute(INSERT_EXP_ATT);
	
	// The text goes to the String overload, which subclasses such as the date converter override
	// to parse it.
	if (elem.hasAttribute(DEFAULT_VALUE_ATT))
	    setDefaultValue(elem.getAttribute(DEFAULT_VALUE_ATT));
    }

    public Element getConfiguration(Document doc) {
	return null;
    }

    public String getDb() {
        return db;
    }

    public void setDb(String db) {
        this.db = db;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
    
    public String getSqlType() {
        return sqlType;
    }

    public void setSqlType(String sqlType) {
        this.sqlType = sqlType;
    }

    public String getInsertExpression() {
        return insertExpression;
    }

    public void setInsertExpression(String insertExpression) {
        this.insertExpression = insertExpression;
    }
    
    /**
     * @param obj - the new default value
     */
    protected void setDefaultValue(Object obj) {
	this.defaultValue = obj;
    }
    
    /**
     * @param obj - the new default value
     */
    protected void setDefaultValue(String obj) {
	setDefaultValue((Object)obj);
    }
    
    /**
     * @return the defaultValue
     */
    public Object getDefaultValue() {
        return defaultValue;
    }
   
    /**
     * @return the given value, or the default value when it is null
     */
    public Object formatInsertValue(Object obj) {
	// Only null is replaced here. Subclasses also replace blank or unparsable values.
	return (obj == null)? getDefaultValue() : obj;
    }

}
