/*
 * Matches records against one text entry. update builds a StringFilter from the entry once, and
 * isRecordAccepted delegates to it, so update must run before records are tested or none are
 * accepted. createStringFilter turns the entry into a filter field: a quoted exact phrase, a
 * regexp: prefix, wildcards converted to a regular expression, or NULL as a not-contain match.
 * getFilterEntriesAsSearchTerm maps the same entry and op type to a SearchTerm; both methods set
 * regExp when they see the prefix, and the latter can also set isEquals.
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
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.search.SearchTerm;
import zalmerio.eye.util.search.SearchTermConverter;

public class StringQueryFilter extends AbstractQueryFilter
{
	private static final long	serialVersionUID	= -3410008424122037214L;

	/**
	 * Read once when the class loads; the default -1 turns the CJK check off for the minimum and
	 * removes the upper limit for the maximum.
	 */
	public static final int MIN_CHAR_CJK = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("internationalization.minCharCJK", -1);
	public static final int MAX_CHAR_CJK = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("internationalization.maxCharCJK", -1);


	protected AbstractFilter filter = null;
	protected boolean isEquals = false;
	protected String  entry = "";
	protected boolean caseSensative = false;
	protected boolean regExp = false;
	protected boolean wildcard = false;
	protected boolean matchWholeWords = true;
	protected boolean exactAllWords = false;
	protected boolean addWordBoundaryToRegExpStart = true;
	protected boolean addWordBoundaryToRegExpEnd = true;

	public static final String REG_EXP_PREFIX = "regexp:";


	/**
	 * Recreate filters
	 */
	public void update()
	{
		// Built only once: later changes to the entry or columns take effect only if the filter is
		// reset to null first.
		if(filter == null)
		    filter = (AbstractFilter)createStringFilter();
	}


    /**
    * creates  string filter
    */
	protected StringFilter createStringFilter()
	{
        StringFilter stringFilter = new StringFilter(mask);

        // Explicit filter columns win; otherwise the mask's index columns are used when the mask
        // asks for them.
        int cols[] = getFilterColumns();
        if(cols != null  && cols.length > 0)
            stringFilter.setForColumns(cols);
		else if(mask != null && mask.isUseIgnoreColIndex())
            stringFilter.setForColumns(mask.getUseIndexColumns());

		String fieldEntry = entry;
		// Op types 1 and 2 both select equals; any other type gives contains.
		boolean isEquals = getOpType() == 1 || getOpType() == 2;
		if(isEquals)
		    stringFilter.setOperation("equals");
		else
		    stringFilter.setOperation("contains");


		// Escaped quotes are unescaped first so the quote checks below see literal quote
		// characters.
		if(fieldEntry.indexOf("\\\"") != -1)
			fieldEntry = ZalmerioUtil.replaceAll(fieldEntry, "\\\"", "\"");

		// Under exactAllWords a quoted entry only loses its outer quotes, e.g. "a b" becomes a b,
		// and skips the wildcard handling.
		if(exactAllWords && fieldEntry.length() > 1 && fieldEntry.startsWith("\"") && fieldEntry.endsWith("\"")){
			fieldEntry = fieldEntry.substring(1, fieldEntry.length()-1);
		}
		else if(fieldEntry.toLowerCase().startsWith(REG_EXP_PREFIX)){
			// The prefix check ignores case; e.g. REGEXP: err.* leaves err.* as the regular
			// expression.
			fieldEntry = fieldEntry.substring(REG_EXP_PREFIX.length()).trim();
			regExp = true;
		} else if(!exactAllWords && (fieldEntry.indexOf("*") >= 0 || fieldEntry.indexOf("?") >= 0)){
			matchWholeWords = true;

			if(!isEquals && fieldEntry.indexOf("**") >= 0){
				// For contains, runs of stars collapse to one, e.g. a***b becomes a*b.
				fieldEntry = fieldEntry.replaceAll("\\*\\*+", "*");
			}

			if(fieldEntry.indexOf("*") >= 0 || fieldEntry.indexOf("?") >= 0){
				if(fieldEntry.equals("*"))
					fieldEntry = ".*";
				else {
					boolean startsWithAnyWord = false;
					boolean startsWithAnySpecialChar = false;
					boolean endsWithAnyWord = false;
					boolean endsWithAnySpecialChar = false;
					SearchEngineConfiguration seConf = SearchEngineManager.getInstance().getConfiguration();

					fieldEntry = ZalmerioUtil.convertToRegexp(fieldEntry);
					// A leading star becomes a prefix pattern: letters and digits when the next
					// char is not special to the search engine configuration, otherwise non-word
					// chars or underscore; a trailing star is handled the same way using the char
					// before it.
					if(fieldEntry.length() >= 2 && fieldEntry.startsWith("*")){
						if(seConf.isSpecialChar(fieldEntry.charAt(1))) startsWithAnySpecialChar = true;
						else startsWithAnyWord = true;
					}

					if(fieldEntry.length() >= 2 && fieldEntry.endsWith("*")){
						if(seConf.isSpecialChar(fieldEntry.charAt(fieldEntry.length() - 2))) endsWithAnySpecialChar = true;
						else endsWithAnyWord = true;
					}

					String partial = fieldEntry;
					String prefix = "";
					String suffix = "";
					if(startsWithAnyWord || startsWithAnySpecialChar){
						partial = fieldEntry.substring(1);
						prefix = startsWithAnyWord ? "[\\w&&[^_]]*" : "[\\W_]*";
					}

					if(endsWithAnyWord || endsWithAnySpecialChar){
						partial = partial.substring(0, partial.length() - 1);
						suffix = endsWithAnyWord ? "[\\w&&[^_]]*" : "[\\W_]*";
					}

					boolean found = false;
					// When CJK is enabled and a char of partial falls in the configured range, the
					// whole entry switches to a looser form where every star becomes .*.
					if(ZalmerioUtil.isCJKEnable() && MIN_CHAR_CJK > 0){
						for(int i = 0; i < partial.length(); i++){
							char c = partial.charAt(i);
							if(c >= MIN_CHAR_CJK && (MAX_CHAR_CJK == -1 || c <= MAX_CHAR_CJK)){
								found = true;
							}
						}
					}

					if(found){
						fieldEntry = fieldEntry.replaceAll("\\*", ".*");
					}
					else{
						// Otherwise an inner star matches any run of non-space chars and each ?
						// matches one word char, and the prefix and suffix patterns are put back
						// around it.
						partial = partial.replaceAll("\\*", "\\\\S*");
						partial = partial.replaceAll("[?]", "\\\\w");
						fieldEntry = prefix + partial + suffix;
					}
				}

				// Marks the field as wildcard, which also makes it a regular expression field
				// below.
				wildcard = true;
			}
		}
		//null support
		else if(fieldEntry.equalsIgnoreCase("NULL")){
			// NULL becomes a not-contain match of any non-empty text, so only records with nothing
			// in the field pass; whole-word matching is turned off for it.
			fieldEntry = ".+";
			regExp = true;
			if(isEquals)
				stringFilter.setOperation("not contain");
			else
				stringFilter.setOperation("not contain");

			matchWholeWords = false;
		}
		else{
			// Plain entries only have Lucene escape characters removed.
			fieldEntry = SearchTermConverter.removeLuceneEscapeChars(fieldEntry);
		}


		// The third argument is true for both regexp and wildcard entries, so a wildcard entry is
		// built as a regular expression.
		FilterField field = new FilterField(fieldEntry, caseSensative, regExp || wildcard, wildcard);
		field.setAddWordBoundaryToRegExpStart(addWordBoundaryToRegExpStart);
		field.setAddWordBoundaryToRegExpEnd(addWordBoundaryToRegExpEnd);
		field.setMatchWholeWords(matchWholeWords);
		stringFilter.addField(field);

		return stringFilter;
	}

	/**
	 * Return Filter instances.
	 */
	public List<AbstractFilter> getMarkFilters()
	{
		// Null until update has built the filter.
		if(filter != null){
			List<AbstractFilter> list = new ArrayList<AbstractFilter>();
			list.add(filter);
			return list;
		}
		else
			return null;
	}


	/**
	 * Return text representation of the query
	 */
	public String toString()
	{
	    return entry;
	}




	/**
	 * @see zalmerio.eye.data.filters.query.AbstractQueryFilter#getFilterEntriesAsSearchTerm()
	 */
	public SearchTerm getFilterEntriesAsSearchTerm()
	{
		SearchTerm result = null;
		if(entry != null){
			String ent = entry;
			// Both start at 3; opType stays 3 for op types not mapped below.
			int termType = 3;
			int opType = 3;
			if(ent.toLowerCase().startsWith(REG_EXP_PREFIX)){
				ent = ent.substring(REG_EXP_PREFIX.length()).trim();
				regExp = true;
			}

			boolean exactMatch = false;
			if(ent.equalsIgnoreCase("NULL")){
				// NULL becomes a fixed marker term, and the op type mapping below is skipped for
				// it.
				ent = "XPLGNULL";
			}
			else if(exactAllWords && ent.length() > 1 && ent.startsWith("\"") && ent.endsWith("\"")){
				ent = ent.substring(1, ent.length()-1);
				// A quoted exact entry with op type 0 or 1 becomes an equals term and sets
				// isEquals on this filter; other op types keep opType 3.
				if(getOpType() == 0 || getOpType() == 1){
					opType = 1;
					isEquals = true;
				}
				exactMatch = true;
			}
			// map the query op type to the search term operation
			else if(getOpType() == 1 || getOpType() == 2)
				opType = 1;
			else if(getOpType() == 4)
				opType = 10;
			else if(getOpType() == 5)
				opType = 11;
			else if(getOpType() == 6)
				opType = 8;
			else if(getOpType() == 7)
				opType = 9;
			else if(getOpType() == 8)
				opType = 12;


			// The same star collapse as in the filter path, skipped for equals and regexp entries.
			if(!isEquals && !regExp && ent.indexOf("**") >= 0){
				ent = ent.replaceAll("\\*\\*+", "*");
			}

			result = new SearchTerm(ent, termType, opType, 1, true);
			// Op type 2 is the only one that marks the term as negated.
			result.setNot(getOpType() == 2);
			result.setRegExp(isRegExp());
			result.setExactMatch(exactMatch);
		}

		return result;
	}

	/**
	 * Return true if log line is accepted by the query.
	 */
	public boolean isRecordAccepted(zalmerio.eye.data.Record rec)
	{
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

	public boolean isMatchWholeWords(){ return matchWholeWords;}
	public void  setMatchWholeWords(boolean matchWholeWords){this.matchWholeWords = matchWholeWords;}
	public boolean isExactAllWords(){return exactAllWords; }
	public void setExactAllWords(boolean exactAllWords){this.exactAllWords = exactAllWords;}

	public boolean isWildcard() {
		return wildcard;
	}

	public void setWildcard(boolean wildcard) {
		this.wildcard = wildcard;
	}


	public Object clone() throws CloneNotSupportedException {
		StringQueryFilter result = (StringQueryFilter)super.clone();
		if(filter != null)
			result.filter = (AbstractFilter)filter.clone();
		return result;
	}

	/**
	 * Return true if this filter is applied to all columns.
	 */
	public boolean isAllColumnsFilter()
	{
		// A single-star entry never counts as an all-columns filter, even with no columns set.
		return getFilterColumns() == null && !entry.equals("*");
	}
}
