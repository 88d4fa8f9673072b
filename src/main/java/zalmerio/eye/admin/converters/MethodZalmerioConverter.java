/*
 * Method-name converter with type "method". Its mask is a MethodMask that starts with the name
 * "Method" and is then passed through updateColumnName.
 */
package zalmerio.eye.admin.converters;

import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.masks.MethodMask;

public class MethodZalmerioConverter extends TextZalmerioConverter {
    public MethodZalmerioConverter() {
    }

    public MethodZalmerioConverter(String columnName) {
        super();
        setColumnName(columnName);
    }

    public String getType() {
        return "method";
    }
    
    public MaskColumn getMaskColumn() {
        MethodMask mask = new MethodMask("Method");
        updateColumnName(mask);
        return mask;
    }
}
