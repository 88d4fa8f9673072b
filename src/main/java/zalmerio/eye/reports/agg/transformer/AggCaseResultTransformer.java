/*
 * Base for transformers that walk an aggregated result in fixed-size blocks. currPosition marks
 * the first row of the next block; reset sets it to zero and the concrete transformResult advances
 * it by getBlockSize after each transformResultBlock call.
 */
package zalmerio.eye.reports.agg.transformer;

import java.util.List;

import zalmerio.eye.reports.agg.result.AggCaseResult;

abstract public class AggCaseResultTransformer {

	protected AggCaseResult result;
	/**
	 * Zero-based index of the first row that the next transformResultBlock call will produce.
	 */
	protected int currPosition;

	public AggCaseResultTransformer(AggCaseResult res) {
		this.result = res;

	}

	/**
	 * Rows per block; 100 unless setBlockSize is called before the transform.
	 */
	protected int blockSize = 100;

	public int getCurrPosition() {
		return currPosition;
	}

	public void setCurrPosition(int currPosition) {
		this.currPosition = currPosition;
	}

	public void reset() {
		currPosition = 0;
	}

	public abstract void transformResult();

	public abstract List transformResultBlock();

	public abstract boolean hasData();

	public int getBlockSize() {
		return blockSize;
	}

	public void setBlockSize(int blockSize) {
		this.blockSize = blockSize;
	}

	public AggCaseResult getResult() {
		return result;
	}

	public void setResult(AggCaseResult result) {
		this.result = result;
	}

}
