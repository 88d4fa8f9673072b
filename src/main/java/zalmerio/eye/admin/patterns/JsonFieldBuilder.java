/*
 * Keeps a JSON column's settings and builds its pattern string from them. The settings can come
 * from three places: a JSON converter through update, a request-style map of String arrays through
 * updatePatternFromMap, or the setters. update copies the converter's name, data pattern,
 * reference and array settings, but does not rebuild the pattern. updatePatternFromMap ends by
 * calling updatePattern, so its output always reflects the values just read. validateFormat
 * reports the -2 marker that updatePatternFromMap leaves in refIndex when it cannot parse the
 * index.
 */
package zalmerio.eye.admin.patterns;

import java.util.Map;

import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.admin.converters.JsonZalmerioConverter;
import zalmerio.eye.admin.converters.ZalmerioConverter;

/**
 * Field builder for JSON columns; renders its settings into an zalmerio pattern of the form
 * {json:name,attrs;,pattern}.
 */
public class JsonFieldBuilder extends FieldBuilder {


    public static final String TYPE = "json";


    public static final String ATT_KEYS = "keys";
    public static final String ATT_REF_INDX = "refIndex";
    public static final String ATT_REF_NAME = "refName";
    public static final String ATT_COL_TYPE = "columnType";

    /**
     * -1 means no index reference, and updatePattern then falls back to refName. -2 marks a value
     * that could not be parsed.
     */
    protected int refIndex = -1;
    protected String refName = "";
    protected String keys = "";
    /**
     * These defaults are read from the configuration properties when the builder is created.
     * update and updatePatternFromMap replace them.
     */
    protected boolean isFlattenArrays = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("pattern.json.shouldFlattenArrays", false);
    /**
     * Any value of zero or more is written into the pattern. A negative value leaves the attribute
     * out.
     */
    protected int maxNumOfItemsInArray = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("pattern.json.maxNumOfItemsInArray", 50);


    @Override
    public void update(ZalmerioConverter converter) {
        super.update(converter);
        // super.update runs for every converter. For converters that are not JSON, only the base
        // fields change.
        if (converter == null || !(converter instanceof JsonZalmerioConverter jsonCoverter)) {
            return;
        }

        id = jsonCoverter.getType();
        type = jsonCoverter.getType();
        if (name == null || name.length() == 0) {
            String colIndxStr = "";
            try {
                // The converter's column index is zero-based, so index 2 gives the name "Text 3".
                // If the lookup throws, the name becomes "Text " with no number.
                colIndxStr = String.valueOf(converter.getColumnIndex() + 1);
            } catch (Exception e) {
                colIndxStr = "";
            }
            name = "Text " + colIndxStr;
        }
        pattern = jsonCoverter.getDataPattern();

        // Drops everything up to and including the first comma, so "name,body" becomes "body". A
        // comma at position 0 fails the > 0 test, so the text is kept whole.
        if (pattern != null && pattern.length() > 0 && pattern.indexOf(",") > 0) {
            int indx = pattern.indexOf(",");
            pattern = pattern.substring(indx + 1, pattern.length());
        }

        zalmerioPattern = jsonCoverter.getZalmerioPattern();
        prop = jsonCoverter.getProp();

        // refName is updated only when the converter has properties. Otherwise the earlier value
        // stays, while refIndex is always replaced below.
        if (prop != null && !prop.isEmpty()) {
            refName = prop.getProperty(ATT_REF_NAME);
            if (refName == null) {
                refName = "";
            }
        }
        refIndex = jsonCoverter.getRefIndex();

        isFlattenArrays = jsonCoverter.isFlattenArrays();
        maxNumOfItemsInArray = jsonCoverter.getMaxNumOfItemsInArray();
    }

    @Override
    public void updatePattern() {
        zalmerioPattern = "{" + TYPE + ":" + name + ",";

        StringBuffer buffer = new StringBuffer();
        // A reference index of zero or more wins over refName, so at most one of the two ever
        // appears.
        if (refIndex >= 0) {
            buffer.append(ATT_REF_INDX + "=" + String.valueOf(refIndex));
        } else if (refName != null && refName.length() > 0) {
            buffer.append(ATT_REF_NAME + "=" + refName);
        }
        if (generalAttributes != null && generalAttributes.length() > 0) {
            if (buffer.length() > 0) {
                buffer.append(";");
            }
            // A leading comma is dropped so that it does not clash with the comma that ends the
            // attribute block.
            if (generalAttributes.startsWith(",")) {
                buffer.append(generalAttributes.substring(1));
            } else {
                buffer.append(generalAttributes);
            }
        }
        if(isFlattenArrays) {
            if (buffer.length() > 0) {
                buffer.append(";");
            }
            buffer.append("isFlattenArrays").append("=").append("true");
        }
        if(maxNumOfItemsInArray >= 0) {
            if (buffer.length() > 0) {
                buffer.append(";");
            }
            buffer.append("maxNumOfItemsInArray").append("=").append(maxNumOfItemsInArray);
        }


        // Trace with name "Text 3", refIndex 2, generalAttributes ",x=1", flattening off, maximum
        // 50 and pattern "p". The result is {json:Text
        // 3,refIndex=2;x=1;maxNumOfItemsInArray=50;,p}.
        if (buffer.length() > 0) {
            buffer.append(";,");
        }
        zalmerioPattern += buffer.toString() + pattern + "}";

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
        // The index is read under the key "refIndx". An empty value leaves refIndex as it was, and
        // text that does not parse stores -2.
        if (pattInfoMap.containsKey("refIndx")) {
            String[] values = (String[]) pattInfoMap.get("refIndx");
            String _refIndx = (values == null || values.length == 0) ? "" : values[0];
            if (_refIndx != null && _refIndx.length() > 0) {
                try {
                    refIndex = Integer.parseInt(_refIndx);
                } catch (Exception e) {
                    refIndex = -2;
                }
            }
        }
        if (pattInfoMap.containsKey(ATT_REF_NAME)) {
            String[] values = (String[]) pattInfoMap.get(ATT_REF_NAME);
            refName = (values == null || values.length == 0) ? "" : values[0];

        }

        if (pattInfoMap.containsKey("isFlattenArrays")) {
            String[] values = (String[]) pattInfoMap.get("isFlattenArrays");
            String shouldFlattenArrays = (values == null || values.length == 0) ? "" : values[0];
            // Only the exact text "true" turns flattening on. Any other value, an empty one
            // included, turns it off.
            isFlattenArrays = shouldFlattenArrays != null && shouldFlattenArrays.equals("true");
        }

        if (pattInfoMap.containsKey("maxNumOfItemsInArray")) {
            String[] values = (String[]) pattInfoMap.get("maxNumOfItemsInArray");
            String maxNumOfItemsInArray = (values == null || values.length == 0) ? "" : values[0];
            try {
                // An empty or non-numeric value throws here. It is logged and the earlier maximum
                // is kept.
                this.maxNumOfItemsInArray = Integer.parseInt(maxNumOfItemsInArray);
            } catch (NumberFormatException e) {
                log.error("Could not parse maxNumOfItemsInArray", e);
            }
        }


        // Rebuild zalmerioPattern so it reflects the values just read.
        updatePattern();
    }

    @Override
    public String validateFormat() {
        final String ok = "";
        // Errors from the superclass are returned first. An empty string means the format is
        // valid.
        String result = super.validateFormat();
        if (result != null && result.length() > 0) {
            return result;
        }
        if (refIndex == -2) {
            return "Ref index input value is illegal";
        }
        return ok;
    }

    @Override
    public void setConfiguration(Element elem) {
        super.setConfiguration(elem);
        // The type is set after the superclass has read the element, so it is "json" whatever the
        // element holds.
        setType(TYPE);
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

    public String getKeys() {
        return keys;
    }

    public void setKeys(String keys) {
        this.keys = keys;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public boolean isFlattenArrays() {
        return isFlattenArrays;
    }

    public void setFlattenArrays(boolean flattenArrays) {
        isFlattenArrays = flattenArrays;
    }

    public int getMaxNumOfItemsInArray() {
        return maxNumOfItemsInArray;
    }

    public void setMaxNumOfItemsInArray(int maxNumOfItemsInArray) {
        this.maxNumOfItemsInArray = maxNumOfItemsInArray;
    }

}
