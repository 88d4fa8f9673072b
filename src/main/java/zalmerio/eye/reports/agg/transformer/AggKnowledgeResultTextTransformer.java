/*
 * Exports the knowledge results of type "syntax", one line per result, after a six-column header.
 * Each line holds the 1-based index, name, description, subjects, messages and total; every value
 * is wrapped in the pre and post strings and followed by the delimiter, so lines end with a
 * trailing delimiter. The result passed in must be an AggKnowledgeResult, or the constructor's
 * cast throws ClassCastException.
 */
package zalmerio.eye.reports.agg.transformer;

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.eye.reports.agg.result.AggCaseResult;
import zalmerio.eye.reports.agg.result.AggKnowledgeData;
import zalmerio.eye.reports.agg.result.AggKnowledgeResult;

public class AggKnowledgeResultTextTransformer extends
		AggCaseResultTextTransformer {

	protected static Logger log = Logger
			.getLogger(AggKnowledgeResultTextTransformer.class);
	protected AggKnowledgeResult knowledgeResult;

	public AggKnowledgeResultTextTransformer(AggCaseResult res) {
		super(res);
		knowledgeResult = (AggKnowledgeResult) res;

	}

	public boolean hasData() {
		if (knowledgeResult == null)
			return false;
		// Only the "syntax" type counts; results of other types alone make this return false and
		// produce no file.
		AggKnowledgeData[] data = knowledgeResult
				.getKnowledgeResultsByType("syntax");
		return (data != null && data.length > 0);

	}

	protected boolean hasMoreData() {
		AggKnowledgeData[] data = knowledgeResult
				.getKnowledgeResultsByType("syntax");
		// Fetches the array again on each call and dereferences it without a null check, so it
		// relies on transformResult having already seen hasData return true.
		return getCurrPosition() < data.length;
	}

	public List transformResultBlock() {
		AggKnowledgeData[] data = knowledgeResult
				.getKnowledgeResultsByType("syntax");
		LinkedList list = new LinkedList();
		StringBuffer buf = null;
		// Exclusive end of this block; at position 200 with block size 100 it covers rows 200 to
		// 299, or fewer if the array is shorter.
		int blockEnd = getCurrPosition() + getBlockSize();
		for (int i = getCurrPosition(); i < data.length && i < blockEnd; i++) {
			buf = new StringBuffer();
			// The index column is 1-based, so array row 0 is written as 1.
			int index = i + 1;
			buf.append(getPreVal());
			buf.append(index);
			buf.append(getPostVal());
			buf.append(getDelim());
			// A missing name is written as the HTML non-breaking-space entity, while a missing
			// description below becomes an empty string.
			String name = data[i].getKnowledgeResult().getName() == null ? "&nbsp;"
					: data[i].getKnowledgeResult().getName();
			buf.append(getPreVal());
			buf.append(name);
			buf.append(getPostVal());
			buf.append(getDelim());
			String desc = data[i].getKnowledgeResult().getDescription() == null ? ""
					: data[i].getKnowledgeResult().getDescription();
			buf.append(getPreVal());
			buf.append(desc);
			buf.append(getPostVal());
			buf.append(getDelim());
			String[] groups = data[i].getKnowledgeResult().getSubjects();
			String group = "";
			if (groups != null && groups.length > 0) {
				StringBuffer sb = new StringBuffer();
				for (int k = 0; k < groups.length; k++) {
					// Empty subjects are skipped, and the separator is added only between kept
					// items, so {"a", "", "b"} becomes "a*;*b".
					if (groups[k].length() <= 0)
						continue;
					if (sb.length() > 0)
						sb.append("*;*");

					sb.append(groups[k]);
				}
				group = sb.toString();
			}
			buf.append(getPreVal());
			buf.append(group);
			buf.append(getPostVal());
			buf.append(getDelim());
			String message = "";
			StringBuffer msgBuf = new StringBuffer();
			List messages = data[i].getKnowledgeResult().getMessages();
			if (messages != null && messages.size() > 0) {
				for (int k = 0; k < messages.size(); k++) {
					String msg = (String) messages.get(k);
					// Trimming comes before the emptiness check, so blank messages are dropped and
					// kept ones lose surrounding whitespace; if every message is blank the column
					// stays empty.
					msg = msg.trim();
					if (msg.length() == 0)
						continue;
					if (msgBuf.length() > 0)
						msgBuf.append("*;*");
					msgBuf.append(msg);
				}

				if (msgBuf.length() > 0)
					message = msgBuf.toString();
			}
			buf.append(getPreVal());
			buf.append(message);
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
	 * Column order and count here must match the fields appended in transformResultBlock.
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
		buf.append("description");
		buf.append(getPostVal());
		buf.append(getDelim());

		buf.append(getPreVal());
		buf.append("groups");
		buf.append(getPostVal());
		buf.append(getDelim());

		buf.append(getPreVal());
		buf.append("messages");
		buf.append(getPostVal());
		buf.append(getDelim());

		buf.append(getPreVal());
		buf.append("total");
		buf.append(getPostVal());
		buf.append(getDelim());

		return buf.toString();
	}

}
