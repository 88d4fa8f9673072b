package zalmerio.eye.admin.converters;

import java.io.Serializable;
import java.util.Properties;

import zalmerio.eye.data.masks.MaskColumn;

/**
 * What a converter knows about one data key: its field type, the column name to use, the mask
 * column built for it with the column type and properties it was built from, its position among
 * the keys, and a converter bound to it.
 */
public class KeyDataInfo implements Serializable {

	private static final long serialVersionUID = 2251093446217437806L;

	protected String key;
	protected String ftype;
	protected String columnName;
	protected String columnType;
	protected MaskColumn column;
	protected Properties prop = new Properties();
	protected int num = -1;
	protected ZalmerioConverter converter;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getFtype() {
		return ftype;
	}

	public void setFtype(String ftype) {
		this.ftype = ftype;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public String getColumnType() {
		return columnType;
	}

	public void setColumnType(String columnType) {
		this.columnType = columnType;
	}

	public MaskColumn getColumn() {
		return column;
	}

	public void setColumn(MaskColumn column) {
		this.column = column;
	}

	public Properties getProp() {
		return prop;
	}

	public void setProp(Properties prop) {
		this.prop = prop;
	}

	public int getNum() {
		return num;
	}

	public void setNum(int num) {
		this.num = num;
	}

	public ZalmerioConverter getConverter() {
		return converter;
	}

	public void setConverter(ZalmerioConverter converter) {
		this.converter = converter;
	}
}
