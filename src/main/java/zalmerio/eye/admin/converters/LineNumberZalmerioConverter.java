/*
 * Line-number converter with type "linenumber". Its mask is a LineNumberMask that starts with the
 * name "Line Number" and is then passed through updateColumnName.
 */
package zalmerio.eye.admin.converters;

import zalmerio.eye.data.masks.LineNumberMask;
import zalmerio.eye.data.masks.MaskColumn;

public class LineNumberZalmerioConverter extends TextZalmerioConverter {
    public LineNumberZalmerioConverter() {
    }

    public LineNumberZalmerioConverter(String columnName) {
        super();
        setColumnName(columnName);
    }

    public String getType() {
        return "linenumber";
    }
    
    public MaskColumn getMaskColumn() {
        LineNumberMask mask = new LineNumberMask("Line Number");
        updateColumnName(mask);
        return mask;
    }
}
