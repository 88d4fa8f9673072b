/*
 * Serializable request carrying a single preference, records per page, stored as given with no
 * range check and 0 by default.
 */
package zalmerio.eye.search.ui.state;

import java.io.Serializable;

public class SearchPrefsRequest implements Serializable{

	protected int recordsPerPage;
	
	public SearchPrefsRequest(){
	    
	}

	public int getRecordsPerPage(){
	    return recordsPerPage;
	}

    public void setRecordsPerPage(int recordsPerPage){
        this.recordsPerPage = recordsPerPage;
    }
}
