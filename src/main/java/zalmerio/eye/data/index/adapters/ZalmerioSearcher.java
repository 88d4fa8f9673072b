/*
 * Holds an untyped searcher object together with its sub-searcher count and temporary count;
 * callers must cast getSearcher's result themselves.
 */
package zalmerio.eye.data.index.adapters;

public class ZalmerioSearcher {
	
	protected Object searcher;
	
	/**
	 * The only constructor overwrites these initial values, so 1 and 0 never reach any instance.
	 */
	protected int numberOfSubSearchers=1;

	protected int numOfTemporary=0;
	
	public ZalmerioSearcher(Object searcher,int numberOfSubSearchers,int numOfTemporary) {
		super();
		this.searcher = searcher;
		this.numberOfSubSearchers = numberOfSubSearchers;
		this.numOfTemporary = numOfTemporary;
	}
	
	public Object getSearcher() {
		return searcher;
	}
	
	public void setSearcher(Object searcher) {
		this.searcher = searcher;
	}
	
	public int getNumberOfSubSearchers() {
		return numberOfSubSearchers;
	}
	
	public void setNumberOfSubSearchers(int numberOfSubSearchers) {
		this.numberOfSubSearchers = numberOfSubSearchers;
	}
	public int getNumOfTemporary() {
		return numOfTemporary;
	}
	public void setNumOfTemporary(int numOfTemporary) {
		this.numOfTemporary = numOfTemporary;
	}
	
	

}
