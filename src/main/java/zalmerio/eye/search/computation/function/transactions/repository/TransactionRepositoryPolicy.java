package zalmerio.eye.search.computation.function.transactions.repository;

import java.io.Serializable;

/**
 * Time frame a transaction repository is filled for: start and end time of the searched data and
 * the step of its time slots, all in milliseconds; -1 when unknown.
 */
public class TransactionRepositoryPolicy implements Serializable {

	private static final long serialVersionUID = -3380469927365021457L;

	protected long startTime = -1;
	protected long endTime = -1;
	protected long step = -1;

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
}
