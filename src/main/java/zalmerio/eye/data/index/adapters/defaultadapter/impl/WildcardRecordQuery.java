package zalmerio.eye.data.index.adapters.defaultadapter.impl;

import java.io.IOException;

import org.apache.lucene.index.Term;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.util.AttributeSource;
import org.apache.lucene.util.automaton.CompiledAutomaton;

/**
 * Record multi-term query over the terms that match a wildcard pattern ('*' any chars, '?' one
 * char, '\' escapes), as {@link WildcardQuery} matches them.
 */
public class WildcardRecordQuery extends RecordMultiTermQuery {
	
	protected final CompiledAutomaton compiled;

	public WildcardRecordQuery(Term term) {
		super(term.field(), term);
		this.compiled = new CompiledAutomaton(WildcardQuery.toAutomaton(term));
	}

	@Override
	protected TermsEnum getTermsEnum(Terms terms, AttributeSource atts) throws IOException {
		return compiled.getTermsEnum(terms);
	}
}
