/*
 * IP address column converter: it always emits a "{index}" placeholder, uses an IPMask and
 * supplies an IPZalmerioFormat for its column index. setData ignores null input and passes the
 * trimmed text to updateBasicData.
 */
package zalmerio.eye.admin.converters;

import zalmerio.eye.data.masks.IPMask;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.util.formats.IPZalmerioFormat;
import zalmerio.eye.data.util.formats.ZalmerioFormat;

public class IPZalmerioConverter extends ZalmerioConverter{

	public String getPattern(){
		return "{" + column_index + "}";
	}
	public void setData(String data){
		if (data == null) return;
		setDataPattern(data);
		data = data.trim();
		data = updateBasicData(data);
	}
	public String getType(){
		return "ip";
	}

	public MaskColumn getMaskColumn(){
		IPMask mask = new IPMask();
		updateColumnName(mask);
		return mask;
	}
	public ZalmerioFormat getZalmerioFormat(){
		return new IPZalmerioFormat(getColumnIndex());
	}

}
