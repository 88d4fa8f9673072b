/*
 * Concrete form of the abstract UI state, with or without a key.
 */
package zalmerio.eye.search.ui.state;

public class DefaultSearchUIState extends SearchUIAbstractState{

	public DefaultSearchUIState(){
		super();
	}
	
	public DefaultSearchUIState(String key){
		super(key);
	}
	
}
