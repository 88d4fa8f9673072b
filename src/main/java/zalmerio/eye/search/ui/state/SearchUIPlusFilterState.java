/*
 * Serializable filter UI state that carries no fields.
 */
package zalmerio.eye.search.ui.state;

import java.io.Serializable;

public class SearchUIPlusFilterState implements Serializable{

	private static final long serialVersionUID = 5489278772227678376L;

	public SearchUIPlusFilterState(){
	}
	
}
