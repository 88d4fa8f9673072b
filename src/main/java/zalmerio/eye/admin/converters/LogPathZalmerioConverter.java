/*
 * Adds a column named "Log Path", or the configured column name, whose value comes from a
 * LogPathPatternTransformer at this column index. getPattern is empty, so no placeholder is added
 * to the pattern text. The transformer is configured from the properties that setData loads.
 */
package zalmerio.eye.admin.converters;

import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.masks.StringMask;
import zalmerio.eye.data.util.DataPatternTransformer;
import zalmerio.eye.data.util.transformers.LogPathPatternTransformer;

public class LogPathZalmerioConverter extends ZalmerioConverter {
    public MaskColumn getMaskColumn() {
        MaskColumn mask = new StringMask("Log Path");
        if (columnName != null && columnName.length() > 0) {
            mask.setName(columnName);
        }
        return mask;
    }

    public String getPattern() {
        return "";
    }

    public String getType() {
        return "logpath";
    }

    public void setData(String data) {
        setDataPattern(data);
        updateBasicData(data);
    }

    public DataPatternTransformer getDataTransformer() {
        LogPathPatternTransformer result = new LogPathPatternTransformer(column_index);
        String isPathStr = prop.getProperty("fullpath");
        // Full path is on by default, and only a value that is exactly "false" after trimming
        // turns it off.
        boolean isPath = (isPathStr == null) ? true : !(isPathStr.trim().equals("false"));
        String regexp = prop.getProperty("regexp");
        // A missing or blank regexp or replaceAll is passed on as an empty string rather than
        // null.
        if (regexp == null || regexp.trim().length() == 0) {
        	regexp = "";
        }
        String replaceAll = prop.getProperty("replaceAll");
        if (replaceAll == null || replaceAll.trim().length() == 0) {
        	replaceAll = "";
        }
        result.setPath(isPath);
        result.setRegexp(regexp);
        result.setReplace(replaceAll);
        return result;
    }
}
