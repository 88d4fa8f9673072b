/*
 * Builds a value-mapping field whose pattern is a semicolon-separated list of key=value pairs
 * wrapped as {map:name,pairs}. update and updatePatternFromMap both take in the pairs and rebuild
 * the pattern right away. validateFormat checks every pair before it defers to the superclass
 * checks.
 */
package zalmerio.eye.admin.patterns;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.admin.converters.MapZalmerioConverter;
import zalmerio.eye.admin.converters.ZalmerioConverter;

public class MapFieldBuilder extends FieldBuilder {

    public static final String TYPE = "map";

    @Override
    public void setConfiguration(Element elem) {
        super.setConfiguration(elem);
        setType(TYPE);
    }

    @Override
    public Element getConfiguration(Document doc) {
        Element elem = super.getConfiguration(doc);
        elem.setAttribute("type", getType());
        elem.setAttribute("classKey", "zalmerio.eye.admin.patterns.MapFieldBuilder");
        elem.setAttribute("converterKey", "zalmerio.eye.admin.converters.MapZalmerioConverter");
        return elem;
    }

    @Override
    public void update(ZalmerioConverter converter) {
        super.update(converter);

        if (converter == null || !(converter instanceof MapZalmerioConverter)) {
            return;
        }
        MapZalmerioConverter mapCoverter = (MapZalmerioConverter) converter;
        prop = mapCoverter.getProp();
        // When the converter has no column name, the name "converter" is used. An empty name is
        // kept, and updatePattern then leaves out the colon part.
        name = mapCoverter.getColumnName();
        if(name == null) {
        	name = "converter";
        }
        
        pattern = mapCoverter.getDataPattern();
        updatePattern();
    }

    @Override
    public void updatePattern() {
        zalmerioPattern = "{map";
        // For example, name "Status" with pairs "1=On;0=Off" gives {map:Status,1=On;0=Off}. An
        // empty name gives {map,1=On;0=Off}.
        zalmerioPattern += (name == null || name.length() <= 0) ? "," : ":" + name + ",";
        zalmerioPattern += pattern + "}";
    }

    @Override
    public void updatePatternFromMap(Map pattInfoMap) {
        super.updatePatternFromMap(pattInfoMap);

        if (pattInfoMap == null || pattInfoMap.isEmpty()) {
            return;
        }
        if (pattInfoMap.containsKey("Pattern")) {
            String[] values = (String[]) pattInfoMap.get("Pattern");
            pattern = (values == null || values.length == 0) ? "" : values[0];
        }
        updatePattern();
    }

    @Override
    public String validateFormat() {
        final String ok = "";
        if (pattern == null || pattern.length() == 0) {
            return "Please insert converter values";
        }

        if (pattern != null && pattern.length() > 0) {
            String[] values = pattern.split(";");
            if (values == null || values.length == 0) {
                return "Please check the converter values";
            }

            for (int i = 0; i < values.length; i++) {
                // Each pair needs text on both sides of "=". "a=" splits to a single element and
                // is rejected, while "a=b=c" passes. The index in the message starts at 0.
                String[] value = values[i].split("=");
                if (value == null || value.length < 2 || value[0] == null || value[0].length() == 0 || value[1] == null || value[1].length() == 0) {
                    return "Please check your " + i + " value in converter";
                }
            }
        }

        // Superclass checks run only after the pairs have passed.
        String result = super.validateFormat();
        if (result != null && result.length() > 0) {
            return result;
        }
        return ok;
    }
    
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }    
    
    @Override
    public String getDisplayName(){
        return  "conv";
    }    
    
}
