/*
 * String column converter that emits a "{index}" placeholder and a GAEDataTransformer for its
 * column index.
 */
package zalmerio.eye.admin.converters;

import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.masks.StringMask;
import zalmerio.eye.data.util.DataPatternTransformer;
import zalmerio.eye.data.util.transformers.GAEDataTransformer;

public class GAEZalmerioConverter extends ZalmerioConverter{

	public void setData(String data){			
		if (data != null && data.length()>0){
			setDataPattern(data);
			data = updateBasicData(data);
		}		
	}

	public MaskColumn getMaskColumn(){
		StringMask mask = new StringMask();
		updateColumnName(mask);
		return mask;
	}
	public String getPattern(){
		updateRefIndex();
		// After refIndex is refreshed, a reference to another column means no placeholder;
		// otherwise index 4, for example, gives "{4}".
		if (refIndex != -1 && refIndex != column_index)
			return "";
		return "{" + column_index + "}";
	}
	public String getType(){
		return "gae";
	}

	public DataPatternTransformer getDataTransformer(){
		return new GAEDataTransformer(column_index);
	}
}
