package zalmerio.eye.data.index.adapters.defaultadapter.impl;

import java.io.IOException;

import org.apache.lucene.index.Term;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.PrefixTermsEnum;
import org.apache.lucene.util.AttributeSource;

/**
 * Record multi-term query over the terms that start with the text of its term.
 */
public class PrefixRecordQuery extends RecordMultiTermQuery {

	public PrefixRecordQuery(String field, Term term) {
		super(field, term);
	}

	@Override
	protected TermsEnum getTermsEnum(Terms terms, AttributeSource atts) throws IOException {
		TermsEnum tenum = terms.iterator(null);
		if (term.bytes().length == 0) {
			// no prefix: every term matches
			return tenum;
		}
		return new PrefixTermsEnum(tenum, term.bytes());
	}
}
