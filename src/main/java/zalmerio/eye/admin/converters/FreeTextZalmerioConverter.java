/*
 * Supplies a fixed text value for a column, with an optional display name. setData splits its
 * input into text and name, createDataPattern joins them back, and the stored text feeds both the
 * FreeTextDataTransformer and the choice mask.
 */
package zalmerio.eye.admin.converters;

import zalmerio.eye.data.masks.ChoiceMask;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.masks.NumberMask;
import zalmerio.eye.data.masks.StringMask;
import zalmerio.eye.data.util.DataPatternTransformer;
import zalmerio.eye.data.util.transformers.FreeTextDataTransformer;

public class FreeTextZalmerioConverter extends ZalmerioConverter {
	/** free text */
	protected String text = "";

	protected String name;

	public void setData(String data) {

		setDataPattern(data);

		if (data == null) {
			return;
		}
		if (data.length() > 0) {
			data = updateBasicData(data);
			// The split uses the last comma, so "hello,world,Label" gives the text "hello,world"
			// and the name "Label". A comma at the first or last position is not split, so ",x"
			// and "a," stay whole as text.
			int index = data.lastIndexOf(",");
			if (index > 0 && index < data.length() - 1) {
				String name = data.substring(index + 1);
				data = data.substring(0, index);
				setName(name);
			}
			text = data;
		}
	}

	/**
	 * the stored data pattern is the text, followed by the name when one is set
	 */
	protected String createDataPattern() {
		String result = text;		
		if (name != null && name.length() >0) result += "," + name;		
		return result;
	}

	public DataPatternTransformer getDataTransformer() {
		return new FreeTextDataTransformer(column_index, text);
	}

	public MaskColumn getMaskColumn() {
		MaskColumn mask = new StringMask("FreeText");
		String columnType = prop.getProperty("columnType");
		if (columnType != null && columnType.length() > 0) {
			if (columnType.equalsIgnoreCase("number")) {
				mask = new NumberMask();
			} else if (columnType.equalsIgnoreCase("choice")) {
				// The choice mask offers the text as its only option, or no options when the text
				// is empty.
				mask = new ChoiceMask(text == null || text.length() == 0? new String[0] : new String[]{text});
			}
		}
		// A name parsed from the data takes precedence over the name set by updateColumnName.
		if (name != null && name.length() != 0) {
			mask.setName(name);
		} else {
			updateColumnName(mask);
		}
		
		return mask;
	}

	public String getPattern() {
		return "";
	}

	public String getType() {
		return "freetext";
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFreeText() {
		return text;
	}	
}
