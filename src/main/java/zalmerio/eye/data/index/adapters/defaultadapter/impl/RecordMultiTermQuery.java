package zalmerio.eye.data.index.adapters.defaultadapter.impl;

import java.io.IOException;
import java.util.Arrays;

import org.apache.log4j.Logger;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.MultiTermQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.util.AttributeSource;
import org.apache.lucene.util.BytesRef;

import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.index.adapters.defaultadapter.DateSearchResults;

/**
 * Record-level query over many terms of one field. This class matches numerical terms against the
 * operation type (4 less than, 5 less than or equals, 6 greater than, 7 greater than or equals,
 * 8 range "min - max", any other an equal number); subclasses match by wildcard, prefix or regular
 * expression. It rewrites to a RecordConstantScoreQuery over a RecordMultiTermQueryWrapperFilter,
 * which keeps the positions of the matching terms, and hands it the record settings held here.
 */
public class RecordMultiTermQuery extends MultiTermQuery implements ZalmerioRecordQuery {
	
	protected static final Logger log = Logger.getLogger(RecordMultiTermQuery.class);
	
	/**
	 * Separator of the two values of a range (opType 8), as written by the query builders.
	 */
	public static final String RANGE_SEPARATOR = " - ";

	/**
	 * Rewrites a record multi-term query to a constant score record query over its terms.
	 */
	protected static final MultiTermQuery.RewriteMethod RECORD_CONSTANT_SCORE_REWRITE = new MultiTermQuery.RewriteMethod() {
		@Override
		public Query rewrite(IndexReader reader, MultiTermQuery query) throws IOException {
			return ((RecordMultiTermQuery) query).createRecordConstantScoreQuery();
		}
	};
	
	protected Term term;
	protected RecordMask recordMask;
	protected int[] columns;
	protected boolean isNot = false;
	protected int opType = 3;
	protected DateSearchResults dateSearchResults;
	protected RecordQuery innerQuery;
	protected boolean includeMinValue = true;
	protected boolean includeMaxValue = true;
	
	public RecordMultiTermQuery(String field, Term term) {
		super(field);
		this.term = term;
		setRewriteMethod(RECORD_CONSTANT_SCORE_REWRITE);
	}
	
	/**
	 * Builds the constant score record query this query rewrites to, carrying the mask, columns,
	 * negation, operation type, date results and inner query of this one.
	 */
	protected RecordConstantScoreQuery createRecordConstantScoreQuery() {
		RecordConstantScoreQuery query = new RecordConstantScoreQuery(new RecordMultiTermQueryWrapperFilter<RecordMultiTermQuery>(this));
		query.setBoost(getBoost());
		query.setRecordMask(recordMask);
		query.setColumns(columns);
		query.setNot(isNot);
		query.setOpType(opType);
		query.setDateSearchResults(dateSearchResults);
		query.setInnerQuery(innerQuery);
		return query;
	}
	
	@Override
	protected TermsEnum getTermsEnum(Terms terms, AttributeSource atts) throws IOException {
		String text = (term == null || term.text() == null) ? "" : term.text().trim();
		double minValue = Double.NaN;
		double maxValue = Double.NaN;
		boolean includeMin = true;
		boolean includeMax = true;
		try {
			switch (opType) {
			case 4:
				maxValue = Double.parseDouble(text);
				includeMax = false;
				break;
			case 5:
				maxValue = Double.parseDouble(text);
				break;
			case 6:
				minValue = Double.parseDouble(text);
				includeMin = false;
				break;
			case 7:
				minValue = Double.parseDouble(text);
				break;
			case 8:
				// The separator is looked for after the first char, so a negative minimum such as
				// "-5 - 10" is kept whole.
				int ind = text.indexOf(RANGE_SEPARATOR, 1);
				int sepLen = RANGE_SEPARATOR.length();
				if (ind == -1) {
					ind = text.indexOf('-', 1);
					sepLen = 1;
				}
				if (ind == -1) {
					return TermsEnum.EMPTY;
				}
				minValue = Double.parseDouble(text.substring(0, ind).trim());
				maxValue = Double.parseDouble(text.substring(ind + sepLen).trim());
				includeMin = includeMinValue;
				includeMax = includeMaxValue;
				break;
			default:
				minValue = Double.parseDouble(text);
				maxValue = minValue;
			}
		} catch (NumberFormatException e) {
			log.debug("Not a numerical value: " + text);
			return TermsEnum.EMPTY;
		}
		// Numbers begin with '-' or a digit, and '-' sorts before the digits, so the walk starts there.
		return new NumericTermsEnum(terms.iterator(null), new Term(field, "-"), minValue, includeMin, maxValue, includeMax);
	}
	
	/**
	 * NumericRangeTermEnumerator whose first accepted term, read ahead by its constructor, is
	 * handed to the first next() call instead of being lost.
	 */
	protected static class NumericTermsEnum extends NumericRangeTermEnumerator {
		private boolean firstTermPending = false;
		
		public NumericTermsEnum(TermsEnum tenum, Term prefix, double minValue, boolean includeMinValue, double maxValue, boolean includeMaxValue) throws IOException {
			super(tenum, prefix, minValue, includeMinValue, maxValue, includeMaxValue);
			firstTermPending = initialTermFound;
		}
		
		@Override
		public BytesRef next() throws IOException {
			if (firstTermPending) {
				firstTermPending = false;
				return term();
			}
			return super.next();
		}
	}
	
	/**
	 * Returns the single column this query is bound to, or -1 when it has no columns or several.
	 */
	public int getColumn() {
		if (columns != null && columns.length == 1) {
			return columns[0];
		}
		return -1;
	}
	
	public Term getTerm() {
		return term;
	}
	
	@Override
	public Object deepClone() {
		return this.clone();
	}
	
	@Override
	public String toString(String field) {
		StringBuilder buffer = new StringBuilder();
		if (!getField().equals(field)) {
			buffer.append(getField());
			buffer.append(":");
		}
		buffer.append(term == null ? "" : term.text());
		if (getBoost() != 1.0f) {
			buffer.append("^");
			buffer.append(Float.toString(getBoost()));
		}
		return buffer.toString();
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((term == null) ? 0 : term.hashCode());
		result = prime * result + opType;
		result = prime * result + (isNot ? 1231 : 1237);
		result = prime * result + Arrays.hashCode(columns);
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!super.equals(obj)) {
			return false;
		}
		RecordMultiTermQuery other = (RecordMultiTermQuery) obj;
		return (term == null ? other.term == null : term.equals(other.term))
				&& opType == other.opType && isNot == other.isNot
				&& includeMinValue == other.includeMinValue && includeMaxValue == other.includeMaxValue
				&& Arrays.equals(columns, other.columns);
	}

	@Override
	public RecordMask getRecordMask() {
		return recordMask;
	}

	public void setRecordMask(RecordMask recordMask) {
		this.recordMask = recordMask;
	}

	@Override
	public int[] getColumns() {
		return columns;
	}

	public void setColumns(int[] columns) {
		this.columns = columns;
	}

	@Override
	public boolean isNot() {
		return isNot;
	}

	@Override
	public void setNot(boolean isNot) {
		this.isNot = isNot;
	}

	public int getOpType() {
		return opType;
	}

	public void setOpType(int opType) {
		this.opType = opType;
	}

	@Override
	public DateSearchResults getDateSearchResults() {
		return dateSearchResults;
	}

	@Override
	public void setDateSearchResults(DateSearchResults dateSearchResults) {
		this.dateSearchResults = dateSearchResults;
	}

	public RecordQuery getInnerQuery() {
		return innerQuery;
	}

	public void setInnerQuery(RecordQuery innerQuery) {
		this.innerQuery = innerQuery;
	}

	public boolean isIncludeMinValue() {
		return includeMinValue;
	}

	public void setIncludeMinValue(boolean includeMinValue) {
		this.includeMinValue = includeMinValue;
	}

	public boolean isIncludeMaxValue() {
		return includeMaxValue;
	}

	public void setIncludeMaxValue(boolean includeMaxValue) {
		this.includeMaxValue = includeMaxValue;
	}
}
