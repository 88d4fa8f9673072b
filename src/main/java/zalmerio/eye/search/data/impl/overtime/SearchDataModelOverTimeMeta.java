package zalmerio.eye.search.data.impl.overtime;

import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataModelMeta;

/**
 * Meta of an over time model: on top of the columns, the time range and step of its slots (-1
 * when unset) and the extra columns added beside the computed ones (null when there are none).
 */
public class SearchDataModelOverTimeMeta extends SearchDataModelMeta {

	private static final long serialVersionUID = -4102275863319754028L;

	protected long startTime = -1;
	protected long endTime = -1;
	protected long step = -1;
	protected SearchDataMetaColumnInfo[] extraColumns = null;

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public long getStep() {
		return step;
	}

	public void setStep(long step) {
		this.step = step;
	}

	public SearchDataMetaColumnInfo[] getExtraColumns() {
		return extraColumns;
	}

	public void setExtraColumns(SearchDataMetaColumnInfo[] extraColumns) {
		this.extraColumns = extraColumns;
	}
}
