/*
 * Holds an ordered list of SearchTerm objects tagged with an integer type; terms are appended one
 * at a time or copied in from another collection, and read back by index or as an array.
 */
package zalmerio.eye.util.search;

import java.util.ArrayList;

public class SearchTermsCollection {
	
	protected SearchTermsCollection root;
	
	protected ArrayList terms = new ArrayList();
	
	protected int termsType;
	
	public SearchTermsCollection(int termsType) {
		setTermsType(termsType);
	}

	public void addSearchTerm(SearchTerm term) {
		terms.add(term);
	}
	
	/**
	 * A null collection is ignored; otherwise its terms are appended in index order after any
	 * already held.
	 */
	public void addSearchTerms(SearchTermsCollection col) {
		if (col == null)
			return;
		
		for (int i=0; i<col.getSearchTermsCount(); i++)
			addSearchTerm(col.getSearchTermAt(i));
	}
	
	public SearchTerm[] getTerms() {
		return (SearchTerm[]) terms.toArray(new SearchTerm[ terms.size() ]);
	}
	
	public int getSearchTermsCount() {
		return terms.size();
	}
	
	public SearchTerm getSearchTermAt(int index) {
		return (SearchTerm) terms.get(index);
	}

	public int getTermsType() {
		return termsType;
	}

	public void setTermsType(int termsType) {
		this.termsType = termsType;
	}
	
	public void analyzeSearchTerm() {
		if (root == null)
			return;
	}
}
