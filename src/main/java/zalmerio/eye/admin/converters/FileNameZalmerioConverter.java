/*
 * Converter for a file-name column: setData records the raw pattern and passes the trimmed text to
 * updateBasicData. The mask is a StringMask named "FileName" unless a column name is set, and the
 * transformer is a FileNamePatternTransformer for column_index.
 */
package zalmerio.eye.admin.converters;

import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.masks.StringMask;
import zalmerio.eye.data.util.DataPatternTransformer;
import zalmerio.eye.data.util.transformers.FileNamePatternTransformer;

/**
 * Converter object to handle FileName column type which store file name of the
 * processing log
 */
public class FileNameZalmerioConverter extends ZalmerioConverter {

	public MaskColumn getMaskColumn() {
		MaskColumn mask = new StringMask("FileName");
		if (columnName != null && columnName.length() > 0) {
			mask.setName(columnName);
		}
		return mask;
	}

	public String getPattern() {
		return "";
	}

	public String getType() {
		return "filename";
	}

	public void setData(String data) {
		// Null input changes nothing, not even the stored data pattern.
		if (data == null) {
			return;
		}
		setDataPattern(data);
		data = data.trim();
		data = updateBasicData(data);
	}

	public DataPatternTransformer getDataTransformer() {
		return new FileNamePatternTransformer(column_index);
	}

}
