/*
 * Holds the shared state and default behaviour for record filters: an Indexing reference, a column
 * index into the record mask, and two flags. accept sends Record objects to the subclass's
 * isRecordAccepted and lets everything else through. filter(List) and the entry getters are
 * pass-through defaults. Protected helpers turn a filter term into search-engine syntax through
 * the SearchEngineManager singletons. Equality and column matching depend on getName and the
 * column index.
 */
package zalmerio.eye.data.filters;

import java.io.Serializable;
import java.util.List;

import zalmerio.eye.data.Indexing;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.util.search.SearchTerm;
import zalmerio.eye.util.search.SearchTermConverter;
import zalmerio.eye.util.search.SearchTermsCollection;
import zalmerio.eye.util.search.SearchTermsCoverter;

public abstract class AbstractFilter implements Filter, Serializable {
    static final long serialVersionUID = 8399914906766894392L;
    
    
    
    public AbstractFilter() {
    }
    

    @Override
    public abstract String getName();
    
	public static final String COL_INDEX_ATT="colIndex";
	
	
	protected Indexing indexing;

	/**
	 * Index of column in column mask and record according to
	 * the record mask
	 *  
	 * @see zalmerio.eye.data.RecordMask
	 */
	protected int colInd;

	
	
	protected boolean ignoreListFilter=false;
	
	protected boolean searchEngineResultsOnly = false;

	
	
	
	public AbstractFilter(Indexing _indexing, int colIndex) {
		super();
		setIndexing(_indexing);
		this.colInd = colIndex;
	}

	public void setIndexing(Indexing _indexing) {
		this.indexing = _indexing;
	}

	@Override
	public int getColIndex() {
		return colInd;
	}
	/**
	 * setColIndex and setColInd both write colInd, and getColIndex and getColInd both read it, so
	 * either pair can be used.
	 */
	public void setColIndex(int _colInd) {
		this.colInd =  _colInd;
	}
	


    @Override
    public boolean accept(Object obj) {
        // Only Record instances are tested; any other object, including null, is accepted.
        if (obj instanceof zalmerio.eye.data.Record) {
            return isRecordAccepted((zalmerio.eye.data.Record)obj);
        } else {
            return true;
        }
    }
    
    /**
     * Makes a shallow copy via Object.clone, so the copy shares the same Indexing object; returns
     * null instead of throwing when the runtime class is not Cloneable.
     */
    @Override
    public Object clone(){
		AbstractFilter filter=null;
		try {
			filter=(AbstractFilter) super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
		
		return filter;
	}
    

    @Override
    public String getFilterEntries() {
        return "";
    }
    
    /**
     * Implement this method to provide a search term
     * representation of a filter. 
     */
    @Override
    public SearchTerm getFilterEntriesAsSearchTerm() {
    	return null;
    }

    
    /**
	 * Makes the necessary conversions on the term/regular expression
	 * such that it could be used for indexing search
	 */
	protected String updateFilterEntry(String term) {	
		return SearchEngineManager.getInstance().getSingeltonIndexer().updateToTermSupported(term);
	}
	
	/**
	 * Builds a search string in steps: normalize the term through the indexer, build a term
	 * collection with the two modes, let the default search adapter convert it, and serialize it
	 * back; a null collection from the adapter gives an empty string.
	 */
	protected String updateSearchEntry(String term, int _mode, int _mode2) {
		String terms = updateFilterEntry(term);
		SearchTermsCollection col = SearchTermsCoverter.createSearchTerms(terms, _mode, _mode2);
		col = SearchEngineManager.getInstance().getDefaultSearchAdapter().convertSearchTermsToSearcher(col);
		terms= col==null ? "" :  SearchTermsCoverter.convertCollectionToString(col) ;
		
		return terms;
	}
	
	
	/**
	 * Uses a search term type of 1 and passes false for both boolean flags of
	 * SearchTermConverter.createSearchTerm.
	 */
	protected SearchTerm createSearchTerm(String terms, int comparatorScope, int sign) {
		return createSearchTerm(terms, comparatorScope, sign, 1);	
	}
	
	protected SearchTerm createSearchTerm(String terms, int comparatorScope, int sign, int stType) {
		return SearchTermConverter.createSearchTerm(terms, comparatorScope, sign, false, stType, false);
	}
	
	
	
	
    
    
    @Override
    public String toString() {
        // Calls the subclass's getFilterEntries and getName, so it reflects their current output;
        // toDisplayString returns the same text.
        StringBuffer stbf= new StringBuffer();
        stbf.append(" colInd ");stbf.append(colInd);
        stbf.append(" getFilterEntries "); stbf.append(getFilterEntries());
        stbf.append(" getName ");stbf.append(getName());
        return stbf.toString();
    }
    public String toDisplayString() {
        return toString();
    }

    /**
     * @return the colInd
     */
    public int getColInd() {
        return colInd;
    }

    /**
     * @param colInd the colInd to set
     */
    public void setColInd(int colInd) {
        this.colInd = colInd;
    }

    /**
     * @return the indexing
     */
    public Indexing getIndexing() {
        return indexing;
    }
    
    /*
     * Equal when filter names and column indexes match
     */
    @Override
    public boolean equals(Object obj) {
    	// Concrete class and other settings are ignored, so two different subclasses returning the
    	// same name on the same column are equal.
    	if ( obj==null ||  !(obj instanceof AbstractFilter)) {
    		return false;
    	}
    	AbstractFilter f = (AbstractFilter) obj;
    	return (getName().equals(f.getName()) && colInd == f.colInd);
    }
    
    /*
     * Compares the mask columns of both filters by type and name
     */
    public boolean matchByColumnAttributes(RecordMask recMask, Filter f, RecordMask fRecMask) {
    	// Each filter's own column index is looked up in its own record mask, so filters at
    	// different positions still match when the column type and name agree; a null argument or
    	// a non-AbstractFilter gives false.
    	if (f==null || !(f instanceof  AbstractFilter) || recMask==null || fRecMask==null) {
    		return false;
    	}
    	MaskColumn col = recMask.getMaskColumn(colInd);
    	
    	AbstractFilter af = (AbstractFilter) f ;
    	MaskColumn matchedCol = fRecMask.getMaskColumn(af.colInd);
    	return MaskColumn.compareByTypeAndName(col, matchedCol);
     }

	@Override
	public List filter(List list) {
		// Returns the same list instance unchanged.
		return list;
	}

    
    public boolean isIgnoreListFilter() {
		return ignoreListFilter;
	}

	@Override
	public void setIgnoreListFilter(boolean ignoreListFilter) {
		this.ignoreListFilter = ignoreListFilter;
	}

	@Override
	public boolean isSearchEngineResultsOnly() {
		return searchEngineResultsOnly;
	}

	public void setSearchEngineResultsOnly(boolean searchEngineResultsOnly) {
		this.searchEngineResultsOnly = searchEngineResultsOnly;
	}

}
