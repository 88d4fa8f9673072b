/*
 * Numeric column with a NumberMask. It keeps the given type string and takes its column name from
 * the constructor or from the text left after setData reads the basic data.
 */
package zalmerio.eye.admin.converters;

import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.masks.NumberMask;

public class NumberZalmerioConverter extends ZalmerioConverter {
    public final static String INTEGER_TYPE = "integer";	
    public final static String DOUBLE_TYPE = "double";	

    protected String type;
    
	public NumberZalmerioConverter() {
        this(null);
	}

	public NumberZalmerioConverter(String type) {
	    this(type, null);
	}
    
    public NumberZalmerioConverter(String type, String name) {
        this.type = type;
        setColumnName(name);
    }

	
	public String getPattern() {
		return "{" + column_index + "}";
	}

	@Override
	public void setData(String data) {
		if (data != null && data.length() > 0) {
			data = data.trim();
            setDataPattern(data);
			data = updateBasicData(data);
			// Only non-empty leftover text replaces the column name. Null or empty input leaves
			// everything, including the data pattern, unchanged.
			if (data.length() > 0) {
				columnName = data;
			}
		}
	}

	public String getType() {
		return "number";
	}

	public MaskColumn getMaskColumn() {
		MaskColumn mask = new NumberMask();
		// An explicit column name is set on the mask directly; otherwise updateColumnName decides
		// the name.
		if (columnName != null) {
			mask.setName(columnName);
		} else {
			updateColumnName(mask);
		}
		return mask;
	}
}
