/*
 * Builds and holds the SQL converters for one database type from a shared XML file. The
 * constructor creates empty converters, then applies the file's "default" section. When a database
 * type is given, that type's section is applied on top, so entries with the same key or name are
 * replaced while the other defaults remain. setConfiguration hands each kind of subsection to its
 * converter, and the getters return those live objects.
 */
package zalmerio.eye.data.util.converters;

import java.io.File;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.config.XmlCofingFile;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class ZalmerioSqlConverterFactory implements XmlCofingFile {


    protected transient Logger log = Logger.getLogger(getClass());

    public final String ZALMERIO_SQL_CONVERTER_FACTORY_TAG = "ZalmerioSqlConverterFactory";

    /**
     * The path is resolved with File.getAbsolutePath, so a relative root path depends on the
     * working directory.
     */
    public final String ZALMERIO_SQL_CONVERTER_FILE = Configuration.ZALMERIO_ROOT_PATH +
            "conf/general/zalmerioSqlConverters.xml";

    public final String DEFAULT_CONVERTERS_TAG = "default";

    private HashMap converters;

    protected SqlColumnNameConverter colNameConv;
    protected SqlColumnQueryNameConverter colQueryNameConv;
    protected SqlStatmentsConverter statConv;
    protected SqlColumnTypeConverter colTypeConv;
    protected HashMap filterConverters;
    protected SqlProperties sqlProperties = null;


    public ZalmerioSqlConverterFactory() {
        this(null);
    }

    public ZalmerioSqlConverterFactory(String dbType) {
        converters = new HashMap();
        filterConverters = new HashMap();

        colNameConv = new SqlColumnNameConverter();
        colQueryNameConv = new SqlColumnQueryNameConverter();
        statConv = new SqlStatmentsConverter();
        colTypeConv = new SqlColumnTypeConverter();
        sqlProperties = new SqlProperties();

        // Instance fields such as the tag constants and the logger are set before this body runs,
        // so loading can use them here. The defaults have to load first so the database section
        // overrides them.
        loadSqlConverterFactory(DEFAULT_CONVERTERS_TAG);
        if (dbType != null)
            loadSqlConverterFactory(dbType);

    }

    public void loadSqlConverterFactory(String db) {

        try {
            // The file is parsed again on every call. Only the first ZalmerioSqlConverterFactory
            // element and the first element named db beneath it are used. A missing database
            // section yields null, and setConfiguration then returns without change. A missing
            // root element makes el null, and the resulting exception is logged.
            Document doc = XMLUtil.parseXML(new File(ZALMERIO_SQL_CONVERTER_FILE).getAbsolutePath());

            NodeList nl = doc.getElementsByTagName(ZALMERIO_SQL_CONVERTER_FACTORY_TAG);
            Element el = (Element) nl.item(0);

            nl = el.getElementsByTagName(db);

            setConfiguration((Element) nl.item(0));

        } catch (Exception e) {
            log.error("Failed to load sql converter factory " + db, e);
        }
    }

    public void setConfiguration(org.w3c.dom.Element elem) {
        if (elem == null)
            return;

        //parsing MaskSqlTypeConverter
        NodeList nl = elem.getElementsByTagName("MaskSqlTypeConverter");
        Element el = null;
        Object obj = null;
        MaskSqlTypeConverter converter = null;
        for (int i = 0; i < nl.getLength(); i++) {
            el = (Element) nl.item(i);
            String elName = el.getAttribute("name");

            // Configurator.createInstance builds the object from the element, and a null result
            // skips the entry. A result that is not a MaskSqlTypeConverter throws
            // ClassCastException, which stops parsing of the later sections; when the call comes
            // from loadSqlConverterFactory, that exception is logged there.
            obj = Configurator.createInstance(el);

            if (obj != null) {
                converter = (MaskSqlTypeConverter) obj;
                converter.setConfiguration(el);
                converters.put(elName, converter);
            }
        }


        //parsing SqlColumnNameConverter
        nl = elem.getElementsByTagName("SqlColumnNameConverter");

        // Only the first matching element, found at any depth, is applied.
        el = (Element) nl.item(0);
        if (el != null)
            colNameConv.setConfiguration(el);


        //parsing SqlColumnQueryNameConverter
        nl = elem.getElementsByTagName(SqlColumnQueryNameConverter.SQL_COLUMN_QUERY_NAME_CONVERTER_TAG);

        el = (Element) nl.item(0);
        if (el != null)
            colQueryNameConv.setConfiguration(el);

        //parsing statments converter

        el = XMLUtil.getElementByTagName(elem, SqlStatmentsConverter.SQL_STATEMENT_CONVERTER_TAG);
        if (el != null)
            statConv.setConfiguration(el);


        //parsing columns types converter
        el =  XMLUtil.getElementByTagName(elem, SqlColumnTypeConverter.SQL_COLUMN_TYPE_CONVERTER_TAG);
        if (el != null)
            colTypeConv.setConfiguration(el);

        //parsing filter converter
        nl = elem.getElementsByTagName("FilterConverter");
        FilterConverter filterConverter = null;
        for (int i = 0; i < nl.getLength(); i++) {
            el = (Element) nl.item(i);
            String elName = el.getAttribute("name");

            obj = Configurator.createInstance(el);

            if (obj != null) {
                filterConverter = (FilterConverter) obj;
                filterConverter.setConfiguration(el);
                filterConverters.put(elName, filterConverter);

            }
        }


        //parsing sql properties:
        nl = elem.getElementsByTagName(SqlProperties.PROPERTIES_TAG);
        // Every Properties element is applied in document order into the same SqlProperties, so a
        // later key wins.
        for (int i = 0; i < nl.getLength(); i++) {
            el = (Element) nl.item(i);
            sqlProperties.setConfiguration(el);
        }


    }

    public org.w3c.dom.Element getConfiguration(org.w3c.dom.Document doc) {
        return null;
    }

    public MaskSqlTypeConverter getConverterByType(String type) {
        if (type == null)
            return null;

        MaskSqlTypeConverter converter = (MaskSqlTypeConverter) converters.get(type);
        // Unknown types fall back to the converter named "string", and the result is null if that
        // one is also absent.
        if (converter == null)
            converter = (MaskSqlTypeConverter) converters.get("string");
        return converter;
    }

    public SqlColumnNameConverter getColNameConv() {
        return colNameConv;
    }

    public SqlColumnQueryNameConverter getColQueryNameConv() {
        return colQueryNameConv;
    }

    public SqlStatmentsConverter getSqlStatmentsConverter() {
        return statConv;
    }

    /**
     * return FilterConverter for
     * @param type
     * @return FilterConverter for type,
     * if converter isn't found return null
     */
    public FilterConverter getFilterConverterByType(String type) {
        if (type == null) {
            return null;
        }
        // There is no fallback here, unlike in getConverterByType.
        return (FilterConverter) filterConverters.get(type);
    }

    public SqlProperties getSqlProperties() {
        return sqlProperties;
    }

    public void setSqlProperties(SqlProperties sqlProperties) {
        this.sqlProperties = sqlProperties;
    }

    public SqlColumnTypeConverter getColTypeConv() {
        return colTypeConv;
    }

    public void setColTypeConv(SqlColumnTypeConverter colTypeConv) {
        // Replaces the held converter, and later configuration calls then fill the new object.
        this.colTypeConv = colTypeConv;
    }

}
