/*
 * Serializable registry of UI states in a HashMap by key; a missing key gives null.
 */
package zalmerio.eye.search.ui.state;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class SearchUIMultiStates  implements Serializable{

	private static final long serialVersionUID = 2368336074488330565L;
	
	protected Map<String, SearchUIAbstractState> states = new HashMap<String, SearchUIAbstractState>();
	
	public SearchUIMultiStates(){
	}

	/**
	 * Replaces any state under the same key, and the map key need not equal the state's own key.
	 */
	public void addState(String key, SearchUIAbstractState state){
		states.put(key, state);
	}
	
	public SearchUIAbstractState getState(String key){
		return states.get(key);
	}
	
	public void clear(){
	    states.clear();
	}
	
}
