/*
 * Builds the pattern for a number column as {number:name} plus any general attributes. update sets
 * the id, type and a default name from the column index, then calls updatePattern.
 * updatePatternFromMap leaves field reading to the superclass and then rebuilds the pattern.
 */
package zalmerio.eye.admin.patterns;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.admin.converters.NumberZalmerioConverter;
import zalmerio.eye.admin.converters.ZalmerioConverter;

public class NumberFieldBuilder extends FieldBuilder {

    public static final String TYPE = "number";

    @Override
    public void setConfiguration(Element elem) {
        super.setConfiguration(elem);
        setType(TYPE);
    }    
    
    @Override
    public Element getConfiguration(Document doc) {
        Element elem = super.getConfiguration(doc);
        elem.setAttribute("type", getType());
        elem.setAttribute("classKey", "zalmerio.eye.admin.patterns.NumberFieldBuilder");
        elem.setAttribute("converterKey", "zalmerio.eye.admin.converters.NumberZalmerioConverter");
        return elem;
    }    

    @Override
    public void update(ZalmerioConverter converter) {
        super.update(converter);
        
        if (converter == null || !(converter instanceof NumberZalmerioConverter)) {
            return;
        }       
        
        NumberZalmerioConverter numCoverter =(NumberZalmerioConverter) converter;
        id = numCoverter.getType();
        type = numCoverter.getType();
        // updatePattern at the end of this method replaces this value and the fallback below.
        zalmerioPattern = numCoverter.getDataPattern();
        if (zalmerioPattern == null || zalmerioPattern.length() == 0) {
            zalmerioPattern = getType();
        }
        if (name == null || name.length() == 0) {
            String colIndxStr = "";
            try {
                // The column index is zero-based, so index 0 gives "Number 1". If the lookup
                // throws, the name is "Number " with no number.
                colIndxStr = String.valueOf(converter.getColumnIndex() + 1);
            } catch (Exception e) {
                colIndxStr = "";
            }
            name = "Number " + colIndxStr;
        }
        updatePattern();
    }

    @Override
    public void updatePattern() {
        zalmerioPattern = "{number";
        if (name != null && name.length() > 0) {
            zalmerioPattern += ":" + name;
        }
        if (generalAttributes != null && generalAttributes.length() > 0) {
            // generalAttributes is appended as is, with no separator added. Name "Qty" with
            // ",min=0" gives {number:Qty,min=0;,}, and with no attributes the result is
            // {number:Qty}.
            zalmerioPattern += generalAttributes + ";,";
        }
        zalmerioPattern += "}";
    }

    @Override
    public void updatePatternFromMap(Map pattInfoMap) {
        super.updatePatternFromMap(pattInfoMap);
        // The superclass fills the fields from the map, and the pattern is then rebuilt from them.
        updatePattern();
    }
    
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }    
}
