/*
 * Holds one query term for a text match and turns it into two forms. One is a StringFilter that
 * tests records; update builds it lazily and keeps it in filter. The other is a SearchTerm for the
 * search engine, built by getFilterEntriesAsSearchTerm. Both read the same entry and flags, and
 * both can set regExp or isEquals on this object as a side effect. Until a filter exists,
 * isRecordAccepted returns false and getMarkFilters returns null.
 */
package zalmerio.eye.data.filters.query;

import java.util.ArrayList;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.data.filters.AbstractFilter;
import zalmerio.eye.data.filters.FilterField;
import zalmerio.eye.data.filters.StringFilter;
import zalmerio.eye.data.index.SearchEngineConfiguration;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.util.Constants;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.search.SearchTerm;
import zalmerio.eye.util.search.SearchTermConverter;

public class StringQueryFilter extends AbstractQueryFilter {

	public StringQueryFilter() {
	}

	/**
	 * Builds the filter only once, and a filter passed to setFilter is kept, so changing entry or
	 * the flags afterwards does not change matching.
	 */
	@Override
	public void update() {
		if (this.filter == null) {
			this.filter = createStringFilter();
		}
	}

	protected StringFilter createStringFilter() {
		StringFilter stringFilter = new StringFilter(this.mask);
		int[] cols = getFilterColumns();
		// Explicit filter columns take priority; the mask's index columns are used only when the
		// mask asks for them, and with neither no columns are set.
		if (cols != null && cols.length > 0) {
			stringFilter.setForColumns(cols);
		} else if (mask!=null && mask.isUseIgnoreColIndex()) {
			stringFilter.setForColumns(mask.getUseIndexColumns());
		}
		String fieldEntry = entry;
		// Op types 1 and 2 give an equals match; every other type, including the comparison types,
		// falls back to contains.
		boolean isEquals = this.getOpType() == 1 || this.getOpType() == 2;
		if (isEquals) {
			stringFilter.setOperation("equals");
		} else {
			stringFilter.setOperation("contains");
		}

		// Escaped quotes become plain quotes before the quote check, so with exactAllWords an
		// entry \"foo\" becomes "foo" and is then stripped to foo.
		if (fieldEntry.indexOf("\\\"") != -1) {
			fieldEntry = ZalmerioUtil.replaceAll(fieldEntry, "\\\"", "\"");
		}

		// Only the first matching branch applies: a quoted exact phrase, a regexp: prefix,
		// wildcards, the word NULL, or else a plain term with its Lucene escapes removed.
		if (exactAllWords && fieldEntry.length() > 1 && fieldEntry.startsWith("\"") && fieldEntry.endsWith("\"")) {
			fieldEntry = fieldEntry.substring(1, fieldEntry.length() - 1);
		} else if (fieldEntry.toLowerCase().startsWith(REG_EXP_PREFIX)) {
			fieldEntry = fieldEntry.substring(REG_EXP_PREFIX.length()).trim();
			this.regExp = true;
		} else if (!exactAllWords && (fieldEntry.indexOf("*") >= 0 || fieldEntry.indexOf("?") >= 0)) {
			// convert * and ? to regular expressions
			this.matchWholeWords = true;
			// For contains matches, a run of stars collapses to one, so a**b becomes a*b.
			if (!isEquals && fieldEntry.indexOf("**") >= 0) {
				fieldEntry = fieldEntry.replaceAll("\\*\\*+", "*");
			}
			if (fieldEntry.indexOf("*") >= 0 || fieldEntry.indexOf("?") >= 0) {
				if (fieldEntry.equals("*")) {
					fieldEntry = ".*";
				} else {
					boolean startsWithAnyWord = false;
					boolean startsWithAnySpecialChar = false;
					boolean endsWithAnyWord = false;
					boolean endsWithAnySpecialChar = false;
					SearchEngineConfiguration seConf = SearchEngineManager.getInstance().getConfiguration();
					fieldEntry = ZalmerioUtil.convertToRegexp(fieldEntry);
					// A leading or trailing star is judged by the character next to it: if the
					// search engine configuration counts that character as special, the edge
					// matches non-word characters and underscores, otherwise letters and digits
					// without underscore.
					if ((fieldEntry.length() >= 2) && (fieldEntry.startsWith("*"))) {
						if (seConf.isSpecialChar(fieldEntry.charAt(1))) {
							startsWithAnySpecialChar = true;
						} else {
							startsWithAnyWord = true;
						}
					}
					if ((fieldEntry.length() >= 2) && (fieldEntry.endsWith("*"))) {
						if (seConf.isSpecialChar(fieldEntry.charAt(fieldEntry.length() - 2))) {
							endsWithAnySpecialChar = true;
						} else {
							endsWithAnyWord = true;
						}
					}
					String partial = fieldEntry;
					String prefix = "";
					String suffix = "";
					if (startsWithAnyWord || startsWithAnySpecialChar) {
						partial = (fieldEntry.substring(1));
						prefix = startsWithAnyWord ? "[\\w&&[^_]]*" : "[\\W_]*";
					}
					if (endsWithAnyWord || endsWithAnySpecialChar) {
						partial = (partial.substring(0, partial.length() - 1));
						suffix = endsWithAnyWord ? "[\\w&&[^_]]*" : "[\\W_]*";
					}
					boolean found = false;
					// Marks the term as CJK when CJK support is on and some character of partial
					// is at or above the configured minimum and at or below the maximum, unless
					// the maximum is -1.
					if (ZalmerioUtil.isCJKEnable() && MIN_CHAR_CJK > 0) {
						for (int i = 0; i < partial.length(); i++) {
							char c = partial.charAt(i);
							if (c >= MIN_CHAR_CJK && (MAX_CHAR_CJK == -1 || c <= MAX_CHAR_CJK)) {
								found = true;
							}
						}
					}
					// A CJK term skips the prefix and suffix patterns, and every star in the whole
					// entry, edge stars included, becomes .*.
					if (found) {
						fieldEntry = (fieldEntry.replaceAll("\\*", ".*"));
					} else {
						// Inner wildcards: if partial is a*b?, the star becomes \S* and the
						// question mark \w, giving a\S*b\w between the prefix and the suffix.
						partial = (partial.replaceAll("\\*", "\\\\S*"));
						partial = (partial.replaceAll("[?]", "\\\\w"));
						fieldEntry = ((prefix + partial) + suffix);
					}
				}
				wildcard = true;
			}
		} else if (fieldEntry.equalsIgnoreCase("NULL")) {
			// NULL is matched as text that does not contain .+, that is, empty text, and
			// whole-word matching is turned off.
			fieldEntry = ".+";
			this.regExp = true;
			if (isEquals) {
				stringFilter.setOperation("not contain");
			} else {
				stringFilter.setOperation("not contain");
			}
			matchWholeWords = false;
		} else {
			// remove all lucene escape chars
			fieldEntry = SearchTermConverter.removeLuceneEscapeChars(fieldEntry);
		}
		// The field is treated as a regular expression when either regExp or wildcard is set.
		FilterField field = new FilterField(fieldEntry, caseSensative, regExp || wildcard, wildcard);
		field.setAddWordBoundaryToRegExpStart(this.addWordBoundaryToRegExpStart);
		field.setAddWordBoundaryToRegExpEnd(this.addWordBoundaryToRegExpEnd);
		field.setMatchWholeWords(this.matchWholeWords);
		stringFilter.addField(field);
		return stringFilter;

	}

	@Override
	public List getMarkFilters() {
		if (this.filter != null) {
			ArrayList list = new ArrayList();
			list.add(this.filter);
			return list;
		} else {
			return null;
		}
	}

	@Override
	public String toString() {
		return entry;
	}

	@Override
	public SearchTerm getFilterEntriesAsSearchTerm() {
		SearchTerm result = null;
		if (entry != null) {
			String ent = entry;
			int termType = SearchTerm.SEARCH_ENGINE_TERM_TYPE;
			int opType = SearchTerm.CONTAIN_OP_TYPE;
			// The regexp: prefix is stripped and sets regExp on this object, and it stays set
			// after this call.
			if (ent.toLowerCase().startsWith(REG_EXP_PREFIX)) {
				ent = ent.substring(REG_EXP_PREFIX.length()).trim();
				this.regExp = true;
			}
			boolean exactMatch = false;
			if (ent.equalsIgnoreCase("NULL")) {
				ent = "XPLGNULL";
			} else if (exactAllWords && ent.length() > 1 && ent.startsWith("\"") && ent.endsWith("\"")) {
				ent = ent.substring(1, ent.length() - 1);
				if (getOpType() == 0 || getOpType() == 1) {
					opType = 1;
					isEquals = true;
				}
				exactMatch = true;
			} else if (getOpType() != 1 && getOpType() != 2) {
				// map the query operation to the search term operation
				if (getOpType() == Constants.OperationTypes.LESS_THAN) {
					opType = SearchTerm.SMALLER_THAN_OP_TYPE;
				} else if (getOpType() == Constants.OperationTypes.LESS_THAN_OR_EQUALS) {
					opType = SearchTerm.SMALLER_THAN_OR_EQUALS_OP_TYPE;
				} else if (getOpType() == Constants.OperationTypes.GREATER_THAN) {
					opType = SearchTerm.GREATER_THAN_OP_TYPE;
				} else if (getOpType() == Constants.OperationTypes.GREATER_THAN_OR_EQUALS) {
					opType = SearchTerm.GREATER_THAN_OR_EQUALS_OP_TYPE;
				} else if (getOpType() == Constants.OperationTypes.BETWEEN) {
					opType = SearchTerm.RANGE_OP_TYPE;
				}
			} else {
				// Op types 1 and 2 use operation 1; the comparison types above map to their search
				// term operations, and any other type keeps contain.
				opType = 1;
			}
			if (!isEquals && !regExp && ent.indexOf("**") >= 0) {
				ent = ent.replaceAll("\\*\\*+", "*");
			}
			result = new SearchTerm(ent, termType, opType, 1, true);
			// Op type 2 is the negated form, so the term is flagged as not.
			result.setNot(this.getOpType() == 2);
			result.setRegExp(isRegExp());
			result.setExactMatch(exactMatch);
		}
		return result;
	}

	@Override
	public boolean isRecordAccepted(zalmerio.eye.data.Record rec) {
		return filter != null ? filter.isRecordAccepted(rec) : false;
	}

	public boolean isEquals() {
		return isEquals;
	}

	public void setEquals(boolean isEquals) {
		this.isEquals = isEquals;
	}

	public AbstractFilter getFilter() {
		return filter;
	}

	public void setFilter(StringFilter filter) {
		this.filter = filter;
	}

	public String getEntry() {
		return entry;
	}

	public void setEntry(String entry) {
		this.entry = entry;
	}

	public boolean isCaseSensative() {
		return caseSensative;
	}

	public void setCaseSensative(boolean caseSensative) {
		this.caseSensative = caseSensative;
	}

	public boolean isRegExp() {
		return regExp;
	}

	public void setRegExp(boolean regExp) {
		this.regExp = regExp;
	}

	public boolean isMatchWholeWords() {
		return matchWholeWords;
	}

	public void setMatchWholeWords(boolean matchWholeWords) {
		this.matchWholeWords = matchWholeWords;
	}

	public boolean isExactAllWords() {
		return exactAllWords;
	}

	public void setExactAllWords(boolean exactAllWords) {
		this.exactAllWords = exactAllWords;
	}

	public boolean isWildcard() {
		return wildcard;
	}

	public void setWildcard(boolean wildcard) {
		this.wildcard = wildcard;
	}

	/**
	 * Copies this query filter, cloning the wrapped filter as well.
	 */
	public Object clone() throws CloneNotSupportedException {
		StringQueryFilter result = (StringQueryFilter) super.clone();
		if (filter != null) {
			result.filter = (AbstractFilter) filter.clone();
		}
		return result;

	}

	public boolean isAllColumnsFilter() {
		return (getFilterColumns() == null && !entry.equals("*"));
	}

	/**
	 * Built by update or given through setFilter: a StringFilter here and a NumberFilter in the
	 * number subclass.
	 */
	protected AbstractFilter filter = null;

	/**
	 * boolean isEquals
	 */
	protected boolean isEquals = false;

	/**
	 * String entry
	 */
	protected String entry = "";

	/**
	 * boolean caseSensative
	 */
	protected boolean caseSensative = false;

	/**
	 * boolean regExp
	 */
	protected boolean regExp = false;

	/**
	 * boolean wildcard
	 */
	protected boolean wildcard = false;

	/**
	 * boolean matchWholeWords
	 */
	protected boolean matchWholeWords = true;

	/**
	 * boolean exactAllWords
	 */
	protected boolean exactAllWords = false;

	/**
	 * boolean addWordBoundaryToRegExpStart
	 */
	protected boolean addWordBoundaryToRegExpStart = true;

	/**
	 * boolean addWordBoundaryToRegExpEnd
	 */
	protected boolean addWordBoundaryToRegExpEnd = true;

	/**
	 * This prefix, matched case-insensitively, marks the rest of the entry, after trimming, as a
	 * regular expression.
	 */
	public static final String REG_EXP_PREFIX = "regexp:";

	/**
	 * Lower bound of the CJK character range, read once from configuration; 0 or below, including
	 * the default -1, turns CJK detection off.
	 */
	public static final int MIN_CHAR_CJK = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("internationalization.minCharCJK", -1);

	/**
	 * Upper bound of that range; -1 leaves it open.
	 */
	public static final int MAX_CHAR_CJK = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("internationalization.maxCharCJK", -1);


	/**
	 * long serialVersionUID
	 */
	private static final long serialVersionUID = -3410008424122037214L;
}
