/*
 * Exports similarity results as one line per entry with a 1-based index, a cleaned-up name and a
 * total, after a matching three-column header. Values are wrapped in the formatter's pre and post
 * strings and each is followed by the delimiter, including the last. The result passed in must be
 * an AggSimilarityResult, or the constructor's cast throws ClassCastException.
 */
package zalmerio.eye.reports.agg.transformer;

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.eye.reports.agg.result.AggCaseResult;
import zalmerio.eye.reports.agg.result.AggSimilarityData;
import zalmerio.eye.reports.agg.result.AggSimilarityResult;

public class AggSimilarityResultTextTransformer extends
		AggCaseResultTextTransformer {

	protected static Logger log = Logger
			.getLogger(AggKnowledgeResultTextTransformer.class);
	protected AggSimilarityResult similarityResult;

	public AggSimilarityResultTextTransformer(AggCaseResult res) {
		super(res);
		similarityResult = (AggSimilarityResult) res;

	}

	public boolean hasData() {
		if (similarityResult == null)
			return false;
		AggSimilarityData[] data = similarityResult.getSimilarityResults();
		return (data != null && data.length > 0);

	}

	protected boolean hasMoreData() {
		AggSimilarityData[] data = similarityResult.getSimilarityResults();
		// Has no null check on the array, so it relies on hasData having returned true first.
		return getCurrPosition() < data.length;
	}

	public List transformResultBlock() {
		AggSimilarityData[] data = similarityResult.getSimilarityResults();

		LinkedList list = new LinkedList();
		StringBuffer buf = null;
		// Exclusive end of the block, capped below by the array length in the loop test.
		int blockEnd = getCurrPosition() + getBlockSize();
		for (int i = getCurrPosition(); i < data.length && i < blockEnd; i++) {
			buf = new StringBuffer();
			int index = i + 1;
			buf.append(getPreVal());
			buf.append(index);
			buf.append(getPostVal());
			buf.append(getDelim());
			String name = data[i].getSimilarityResult().getName() == null ? "&nbsp;"
					: data[i].getSimilarityResult().getName();
			// Each <TEXT> placeholder becomes an ellipsis, then any run of ellipses with trailing
			// whitespace is merged into one, so "a <TEXT> <TEXT> b" becomes "a ... ... b" and then
			// "a ...b".
			name = name.replaceAll("<TEXT>", "...");
			name = name.replaceAll("(\\.\\.\\.\\s*)+", "...");
			buf.append(getPreVal());
			buf.append(name);
			buf.append(getPostVal());
			buf.append(getDelim());

			long total = data[i].getTotal();
			buf.append(getPreVal());
			buf.append(total);
			buf.append(getPostVal());
			buf.append(getDelim());
			list.add(buf.toString());
		}
		return list;
	}

	/**
	 * Must list the same three columns, in the same order, as each row built in
	 * transformResultBlock.
	 */
	protected String createHeader() {
		StringBuffer buf = new StringBuffer();
		buf.append(getPreVal());
		buf.append("index");
		buf.append(getPostVal());
		buf.append(getDelim());
		buf.append(getPreVal());
		buf.append("name");
		buf.append(getPostVal());
		buf.append(getDelim());
		buf.append(getPreVal());
		buf.append("total");
		buf.append(getPostVal());
		buf.append(getDelim());

		return buf.toString();
	}

}
