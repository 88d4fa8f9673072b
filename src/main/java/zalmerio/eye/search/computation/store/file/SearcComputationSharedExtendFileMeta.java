package zalmerio.eye.search.computation.store.file;

/**
 * A file meta for data written with its own time range: the start, end and step of the request
 * that wrote it; -1 means not set.
 */
public class SearcComputationSharedExtendFileMeta extends SearcComputationSharedFileMeta {
	private static final long serialVersionUID = -2306381927452735581L;
	protected long startTime = -1;
	protected long endTime = -1;
	protected long step = -1;

	public SearcComputationSharedExtendFileMeta() {
		super();
	}

	@Override
	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	@Override
	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	@Override
	public long getStep() {
		return step;
	}

	public void setStep(long step) {
		this.step = step;
	}
}
