package zalmerio.eye.data.index.adapters.defaultadapter.impl;

import java.io.IOException;

import org.apache.lucene.index.Term;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.sandbox.queries.regex.RegexCapabilities;
import org.apache.lucene.sandbox.queries.regex.RegexTermsEnum;
import org.apache.lucene.util.AttributeSource;

/**
 * Record multi-term query over the terms that match, as a whole, the java.util.regex expression
 * given as the text of its term.
 */
public class RegExpRecordQuery extends RecordMultiTermQuery {
	
	protected RegexCapabilities regexImpl = new ZalmerioJavaUtilRegexCapabilities();

	public RegExpRecordQuery(String field, Term term) {
		super(field, term);
	}

	@Override
	protected TermsEnum getTermsEnum(Terms terms, AttributeSource atts) throws IOException {
		return new RegexTermsEnum(terms.iterator(null), term, regexImpl);
	}
}
