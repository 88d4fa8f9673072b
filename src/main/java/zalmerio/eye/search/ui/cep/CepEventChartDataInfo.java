package zalmerio.eye.search.ui.cep;

import java.io.Serializable;

/**
 * The real time range of a CEP events chart, in milliseconds, with its step and the length of one
 * split slot when the chart is drawn by slot index rather than by time.
 */
public class CepEventChartDataInfo implements Serializable {

	private static final long serialVersionUID = 2851390572961447203L;

	protected long startTime = -1;
	protected long endTime = -1;
	protected long step = -1;
	protected double splitStep = -1;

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

	public double getSplitStep() {
		return splitStep;
	}

	public void setSplitStep(double splitStep) {
		this.splitStep = splitStep;
	}
}
