/*
 * A StringFilter for quick searches: the search string is split into terms by
 * FilterTermsConverter, and each term becomes a FilterField. A record is accepted only when every
 * field matches and the optional external filter also accepts it. The matching itself is done by
 * opToRun, which the no-argument constructor sets to the inherited StringContainOperation. The
 * inner QuickStringContainOperation offers contain, whole-word and regular-expression matching
 * over a record's column values, formatted through the mask when one is set. equals compares the
 * search string, the cs and re flags and the external filter, while clone deep-copies the external
 * filter, the last reference and filterField.
 */
package zalmerio.eye;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.regex.Matcher;

import zalmerio.eye.data.RecordFilter;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.FilterField;
import zalmerio.eye.data.filters.StringFilter;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.util.search.FilterTermsConverter;
import zalmerio.eye.util.search.SearchTerm;

/**
 * <p>
 *  Represent a quick search of a record.  This class will look for all strings that are contained in the
 *  search string.  Another filter can also be given to test (we will do <b>AND</b> logic).
 * </p>
 */
public class QuickSearchFilter extends StringFilter {

	private static final long serialVersionUID = -2998762740573566117L;

	/**
	 * Combined with AND: it is checked before the search terms, and a rejection ends the check.
	 */
	protected RecordFilter externalFilter;
	protected String searchStr;
	protected DataReference lastRef;
	protected FilterField filterField;
	protected boolean cs;
	protected boolean re;
	
	/** Decide if we should match to whole words only. */
	protected boolean matchWholeWord = false;
	
	
	/**
	 * Every other constructor chains here, so opToRun is set before any field is added.
	 */
	public QuickSearchFilter() {
		opToRun = new StringFilter.StringContainOperation();
	}
	
	public QuickSearchFilter(String searchStr, boolean re , RecordMask masking) {
		this(searchStr, re , false,masking);
	}
	
	/**
	 * The flags are set before setSearchStr because parseSearchString reads isMatchWholeWord for
	 * each field it builds. Calling setMatchWholeWord later does not change fields already built.
	 */
	public QuickSearchFilter(String searchStr, boolean re, boolean matchWholeWord, RecordMask masking){
		this();
		this.re = re;	
		this.matchWholeWord = matchWholeWord;		
		setSearchStr(searchStr, re );
		setMasking(masking);
	}


	/**
	 * The string is lowercased before parsing, so the stored searchStr is lowercase as well. A
	 * null string throws NullPointerException here.
	 */
	public QuickSearchFilter(String searchStr, RecordMask masking) {
		this();
		this.re = false;
		setSearchStr(searchStr.toLowerCase(), false);
		setMasking(masking);
	}
	
	public void setSearchStr( String searchStr ,boolean re){
		this.searchStr = searchStr;
		parseSearchString(searchStr,re);
	}


	public String getSearchString() {
		return searchStr;
	}
	
	public void setMasking(RecordMask masking){
		this.masking = masking;
	}

	/**
	 * This method will split the string to fields <br>
	 * and it will parse it so the right <i>pattern</i> will be created. 
	 */
	protected void parseSearchString(String str, boolean re){
		// A null string adds no fields, and with no fields isRecordAccepted returns false.
		if (str != null){
			LinkedList list = new LinkedList();
			// The cast expects the converter to return a LinkedList; any other List type throws
			// ClassCastException.
			list = (LinkedList) FilterTermsConverter.getFormattedTermAsList(str);
			
			Iterator iter = list.iterator();
			FilterField f = null;				
			boolean isCaseSensitive = false;
			while (iter.hasNext() ) {
				isCaseSensitive = false;
				String term = (String) iter.next();
				// A term containing the marker text has the marker removed, and only that term's
				// field becomes case sensitive.
				if ( term != null && term.indexOf("CASE_SENSITIVE_TERM_PREFIX") > -1 ){
					term = term.replaceAll("CASE_SENSITIVE_TERM_PREFIX","");
					isCaseSensitive = true;
				}
				// The re parameter is reused, so once a term turns it on it stays on for all later
				// terms. A '|' after a term's first character turns it on; for the terms "a",
				// "b|c", "d", re is false, true, true.
				re = re? true : term.indexOf("|") > 0;
				f = new FilterField(term, false, re );
				if (isCaseSensitive)
					f.setCaseSensitive(true);
				f.setMatchWholeWords(isMatchWholeWord());
				this.addField(f);
			}

		}

	}
	

	public void setExternalFilter(RecordFilter filter) {
		this.externalFilter = filter;
	}

	/**
	 * Check if the record accepted.
	 */
	public boolean isRecordAccepted(zalmerio.eye.data.Record rec) {
		// Returns false when there is no operation, no record or no search field, and also when
		// the record has no column values.
		if (opToRun != null && rec != null && fields.size() > 0) {
			Object[] af = rec.getAllFields();
			if ( af == null || af.length == 0 )
				return false;
			boolean result = (externalFilter == null)? true: externalFilter.isRecordAccepted(rec);
			Iterator i = fields.iterator();
			// AND over the fields: the loop stops at the first field that fails. Each field is
			// checked against every column, or only against the chosen column indexes.
			while (i.hasNext() && result) {
				FilterField f = (FilterField) i.next();
				if (isForAllColumns()){
					result = result && opToRun.checkIfAccept(f, af);
				}else{
					result = result && opToRun.checkIfAcceptForSpecific(f, af,getColumnsIndexes());
				}
			}
			return result;
		}

		return false;
	}

	public void setLastReference(DataReference ref) {
		this.lastRef = ref;
	}

	public DataReference getLastReference() {
		return lastRef;
	}
	
	/**
	 * Check whether the filters are equal.
	 * We check the search string, the case sensitive and RE flags and the external filter.
	 */
	public boolean equals(Object obj){
		boolean result = false;
		
		if ( obj != null && obj instanceof QuickSearchFilter){
			QuickSearchFilter filter2 = (QuickSearchFilter) obj;
			result = this.searchStr.equals(filter2.searchStr) && 
			this.cs == filter2.cs && this.re == filter2.re;
			if ( this.externalFilter != null )
				result = result && this.externalFilter.equals(filter2.externalFilter);
			else 
				result = result && filter2.externalFilter == null;
		}
		return result;
	}
	
	/**
	 * Returns "" when there are no fields.
	 */
	public String getFilterEntries(){
		if (opToRun != null && fields.size() != 0){
			return opToRun.getOPFilterEntries((FilterField[])fields.toArray(new FilterField[fields.size()]));
		}
		
		return "";
	}

	/**
	 * Returns null when there are no fields.
	 */
	public SearchTerm getFilterEntriesAsSearchTerm(){
		if (opToRun != null && fields.size() != 0){
			FilterField[] filterFields = (FilterField[]) fields.toArray(new FilterField[fields.size()]);
			return opToRun.getOPFilterEntriesAsSearchTerm(filterFields);
		}
		
		return null;
	}

	/**
	 * Search by checking string contain.<br>
	 * it can look for a collections of words.<br>
	 * it supports RE.
	 */
	public class QuickStringContainOperation implements StringOperation {

		private static final long serialVersionUID = 7560429960939374014L;
				
		/**
		 * Returns true at the first column that matches. Date columns are skipped unless a mask is
		 * set, because the mask formats them into text. A plain entry has its double quotes
		 * removed and is searched in the lowercased column text; the entry itself is not
		 * lowercased here. For example, "\"error\"" matches "Fatal ERROR here". A regular
		 * expression only needs find(), so a partial match is enough.
		 */
		public boolean checkIfAccept(FilterField f, Object[] fileds) {
			String contstr = null;
			Object obj = null;
				for (int i = 0; i < fileds.length; i++){
					if (fileds[i] != null) {
						// Dates are skipped unless masking is set.
						if ( masking != null || !(fileds[i] instanceof java.util.Date)){
							obj = fileds[i];
							if ( masking != null ){
								obj = masking.getMaskColumn(i).format(obj);								
							}
							contstr = (obj == null) ? "" : obj.toString();
							if (f.getPattern() == null) {
								String val = f.getEntry().replaceAll("\"", "");
	
								if ( f.isMatchWholeWords() ){
									if ( wholeWordMatched(contstr, val) )
										return true;
										
								} else {
									if (contstr.toLowerCase().indexOf(val) != -1)
										return true;
								}
	
							} else {
								// including RE .
								Matcher m = f.getPattern().matcher(contstr.toLowerCase());
								if (m.find())
									return true;
							}
						}
					}
				}

			return false;
		}

		/**
		 * map holds the record's column indexes, and -1 entries are skipped. The mask column is
		 * chosen by the position i in map, not by map[i]: with map {3,5}, column 5 is formatted by
		 * mask column 1.
		 */
		public boolean checkIfAcceptForSpecific(FilterField f, Object[] fileds, int[] map) {

			String contstr = null;
			Object obj = null;
			for (int i = 0; i < map.length; i++){
				if ( map[i] != -1 && fileds[map[i]] != null) {
					// Dates are skipped unless masking is set.
					if ( masking != null || !(fileds[map[i]] instanceof java.util.Date)){
						
						obj = fileds[map[i]];
						
						if ( masking != null ){
							obj = masking.getMaskColumn(i).format(obj);								
						}
						
						contstr = (obj == null)? "" : obj.toString();						
						if (f.getPattern() == null) {
							String val = f.getEntry().replaceAll("\"", "");
	
							if ( f.isMatchWholeWords() ){
								if ( wholeWordMatched(contstr, val) )
									return true;
									
							} else {
								if (contstr.toLowerCase().indexOf(val) != -1)
									return true;
							}
	
						} else {
							// including RE .
							Matcher m = f.getPattern().matcher(contstr.toLowerCase());
							if (m.find())
								return true;
						}
					}
				}
			}

			return false;
		}

		public String getOPFilterEntries(FilterField[] fields) {
			return QuickSearchFilter.this.getFilterEntries(fields,true);
		}

		/**
		 * Always returns null.
		 */
		public String getOPFilterEntries(FilterField[] fields, int index) {
			// not in use.
			return null;
		}
		
		public SearchTerm getOPFilterEntriesAsSearchTerm(FilterField[] fields) {
			return QuickSearchFilter.this.getFilterEntriesAsSearchTerm(fields,SearchTerm.CONTAIN_OP_TYPE);
		}
	}

	public boolean isMatchWholeWord() {
		return matchWholeWord;
	}

	public void setMatchWholeWord(boolean matchWholeWord) {
		this.matchWholeWord = matchWholeWord;
	}

	/**
	 * @see java.lang.Object#clone()
	 */
	public Object clone() {
		QuickSearchFilter result = null;
		
		result = (QuickSearchFilter) super.clone();
		
		if(result != null) {
			result.externalFilter = this.externalFilter != null? (RecordFilter)this.externalFilter.clone(): null;
			result.lastRef = this.lastRef != null? DataReference.createInstanceFromKey(this.lastRef.getKey()): null;
			result.filterField = this.filterField != null? (FilterField)this.filterField.clone(): null;
		}
		
		return result;
	}

}
