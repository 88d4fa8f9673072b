/*
 * Holds key/value SQL settings read from Property elements and exposes two of them through typed
 * getters.
 */
package zalmerio.eye.data.util.converters;

import java.util.List;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.XmlCofingFile;
import zalmerio.eye.util.XMLUtil;

public class SqlProperties implements XmlCofingFile {

    public static final String PROPERTIES_TAG = "Properties";

    public static final String PROPERTY_TAG = "Property";

    public static final String KEY_ATT = "key";

    public static final String VALUE_ATT = "value";


    protected Properties prop = new Properties();

    /**
     *
     * @param elem   <Property key="maxRowsSupported" value="true"/>
     */
    public void setConfiguration(Element elem) {
        // Entries are added to the existing Properties, so a repeated key keeps the last value and
        // keys from earlier calls remain.
        List list = XMLUtil.getChildsElementsByTagName(elem, PROPERTY_TAG);

        for (int i = 0; i < list.size(); i++) {
            Element e = (Element) list.get(i);
            prop.setProperty(e.getAttribute(KEY_ATT),e.getAttribute(VALUE_ATT));
        }
    }

    public Element getConfiguration(Document doc) {
        return null;
    }

    public Properties getProp() {
        // Returns the held object itself, so changes made to it are seen by the getters below.
        return prop;
    }

    public void setProp(Properties prop) {
        this.prop = prop;
    }

    public String getDbRowIdName() {
        return prop.getProperty("rowIdName", null);
    }

    public boolean isFetchSizeSupported() {
        String maxRowsSupportedStr = prop.getProperty("fetchSizeSupported", null);
        // A missing setting counts as supported. Otherwise only the exact text "true" does, so
        // "TRUE" or "yes" give false.
        return maxRowsSupportedStr == null || maxRowsSupportedStr.equals("true");
    }

}
