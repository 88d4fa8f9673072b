/*
 * Builds the pattern text and XML configuration for a URL field. Configuration round-trips through
 * setConfiguration and getConfiguration, and getConfiguration tags the element with this builder's
 * class key and a URL converter key. The reference and params fields are set either by setters or
 * by updatePatternFromMap. update and updatePatternFromMap both end in updatePattern, which
 * rewrites the inherited zalmerioPattern from name, these fields and the inherited
 * generalAttributes. Callers that use the setters directly must call updatePattern themselves for
 * the pattern to reflect the new values.
 */
package zalmerio.eye.admin.patterns;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.admin.converters.ZalmerioConverter;

public class URLFieldBuilder extends FieldBuilder {

    
    public static final String TYPE             = "url";    
    
    
    // keys to attributes
    public static final String ATT_PARAMS_NAME = "paramsName";
    public static final String ATT_PARAMS_FTYPE = "paramsFtype";
    public static final String ATT_REF_INDX = "refIndex";
    public static final String ATT_REF_NAME = "refName";
    
    
    /**
     * A negative value means no reference index, and updatePattern then falls back to refName.
     * Non-numeric input from updatePatternFromMap stores -2, which is treated the same way.
     */
    protected int refIndex = -1;
    protected String refName = "";
    protected String paramsName = "";
    protected String paramsFtype = "";

    

    /**
     * Sets the configuration.
     * 
     * @param elem
     *            the new configuration
     */
    public void setConfiguration(Element elem) {
        // The type is forced to "url" after the superclass reads the element, so any type the
        // element carried is overridden.
        super.setConfiguration(elem);        
        setType(TYPE);
    }


    /**
     * Gets the configuration.
     * 
     * @param doc
     *            the doc
     * @return the configuration
     */
    public Element getConfiguration(Document doc) {
        Element elem = super.getConfiguration(doc);
        elem.setAttribute("type", getType());
        elem.setAttribute("classKey", "zalmerio.eye.admin.patterns.URLFieldBuilder");
        elem.setAttribute("converterKey", "zalmerio.eye.admin.converters.URLZalmerioConverter");

        
        return elem;
    }



    /**
     * Update the info associated with the converter.
     * 
     * @param converter
     *            the converter to read the info from
     */
    public void update(ZalmerioConverter converter) {
        super.update(converter);

        // Only a missing name gets a default, built from the converter's zero-based column index
        // shown one-based: column index 2 gives "URL 3". If the index lookup throws, the name
        // becomes "URL " with a trailing space.
        if (name == null || name.length() == 0) {
            String colIndxStr = "";
            try {
                colIndxStr = String.valueOf(converter.getColumnIndex() + 1);
            } catch (Exception e) {
                colIndxStr = "";
            }

            name = "URL " + colIndxStr;
        }

        updatePattern();
    }



    /**
     * Update pattern.
     */
    public void updatePattern() {
        zalmerioPattern = "{url";

        // A name that is still empty here falls back to "URL", so the pattern always has a
        // non-empty name part.
        if (name == null || name.length() == 0) {
            name = "URL";
        }
        zalmerioPattern = zalmerioPattern + ":" + name + ",";

        // ***** generate ref *****
        StringBuffer buffer = new StringBuffer();
        // refIndex wins over refName: with refIndex 0 and refName "x", only "refIndex=0" is
        // emitted.
        if( refIndex >= 0) {
            buffer.append("refIndex=" + String.valueOf(refIndex));
        }
        else if( refName != null && refName.length() > 0) {
            buffer.append("refName=" + refName);                
        }
        
        
        // ***** generate params attributes *****                
        if(paramsName != null && paramsName.length() > 0) {
            // A ";" is added only when an entry already precedes it, so the list never starts with
            // a separator.
            if( buffer.length() > 0) {
                buffer.append(";");
            }
            buffer.append("paramsName=" + paramsName);
        }
        if(paramsFtype != null && paramsFtype.length() > 0) {
            if( buffer.length() > 0) {
                buffer.append(";");
            }
            buffer.append("paramsFtype=" + paramsFtype);          
        }
                
        // ***** add other attributes *****        
        if (this.generalAttributes != null && this.generalAttributes.length() > 0) {
            if( buffer.length() > 0) {
                buffer.append(";");
            }
            // A leading comma on generalAttributes is dropped so that it does not break the
            // ";"-separated list.
            if (this.generalAttributes.startsWith(",")) {
                buffer.append(this.generalAttributes.substring(1));
            } else {
                buffer.append(this.generalAttributes);
            }
        }
        
        // ***** terminate the attribute list with ";," *****
        if( buffer.length() > 0) {
            // Example: name "Link", refIndex 2 and paramsName "q", with nothing else set, give
            // "{url:Link,refIndex=2;paramsName=q;,}". With no attributes at all the result is just
            // "{url:Link,}".
            buffer.append(";,");
        }
        
        // ***** add to final pattern *****
        if( buffer.length() > 0) {
            zalmerioPattern = zalmerioPattern + buffer.toString();
        }

        zalmerioPattern = zalmerioPattern + "}";

    }



    /**
     * Map values are read as String arrays, and only the first element is used. A null or empty
     * array clears refName, paramsName or paramsFtype to "", while keys absent from the map leave
     * their fields unchanged. The pattern is rebuilt at the end.
     */
    public void updatePatternFromMap(Map pattInfoMap) {
        super.updatePatternFromMap(pattInfoMap);

        // map params
        if( pattInfoMap.containsKey("refIndx")) {   
            String[] values = (String[]) pattInfoMap.get("refIndx");
            String _refIndx = (values == null || values.length == 0) ? "" : values[0];
            // An empty value leaves refIndex as it was; a value that fails to parse stores -2.
            if( _refIndx != null && _refIndx.length() > 0) {
                try {
                    refIndex = Integer.parseInt(_refIndx);
                }
                catch(Exception e) {
                    refIndex = -2;
                }
            }
        }
        
        
        if( pattInfoMap.containsKey(ATT_REF_NAME)) {   
            String[] values = (String[]) pattInfoMap.get(ATT_REF_NAME);
            refName = (values == null || values.length == 0) ? "" : values[0];
        }

        if( pattInfoMap.containsKey(ATT_PARAMS_NAME)) {   
            String[] values = (String[]) pattInfoMap.get(ATT_PARAMS_NAME);            
            paramsName = (values == null || values.length == 0) ? "" : values[0];
        }
        
        if( pattInfoMap.containsKey(ATT_PARAMS_FTYPE)) {   
            String[] values = (String[]) pattInfoMap.get(ATT_PARAMS_FTYPE);
            paramsFtype = (values == null || values.length == 0) ? "" : values[0];
        }
        

        updatePattern();
    }

    
    public Object clone() throws CloneNotSupportedException {               
        return super.clone();
    }
    
    
    

    public int getRefIndex() {
        return refIndex;
    }

    public void setRefIndex(int refIndex) {
        this.refIndex = refIndex;
    }

    public String getRefName() {
        return refName;
    }

    public void setRefName(String refName) {
        this.refName = refName;
    }

    public String getParamsName() {
        return paramsName;
    }

    public void setParamsName(String paramsName) {
        this.paramsName = paramsName;
    }

    public String getParamsFtype() {
        return paramsFtype;
    }

    public void setParamsFtype(String paramsFtype) {
        this.paramsFtype = paramsFtype;
    }

}
