package zalmerio.eye.admin.builders;

import zalmerio.eye.admin.converters.ZalmerioConverter;
import zalmerio.eye.data.masks.MaskColumn;

/**
 * One source (parent head converter of one pattern) of a log builder:
 * its id and display name and the columns it produces.
 */
public class BuilderSourceInfo {

	/**
	 * id of the source, e.g. "pattern_0"
	 */
	protected String sourceId;

	/**
	 * display name of the source, e.g. "pattern_1"
	 */
	protected String sourceName;

	/**
	 * the columns the source produces, in record order
	 */
	protected MaskColumn[] columns = new MaskColumn[0];

	/**
	 * the head converter of the source
	 */
	protected ZalmerioConverter source;

	public String getSourceId() {
		return sourceId;
	}

	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}

	public String getSourceName() {
		return sourceName;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	public MaskColumn[] getColumns() {
		return columns;
	}

	public void setColumns(MaskColumn[] columns) {
		this.columns = columns;
	}

	public ZalmerioConverter getSource() {
		return source;
	}

	public void setSource(ZalmerioConverter source) {
		this.source = source;
	}
}
