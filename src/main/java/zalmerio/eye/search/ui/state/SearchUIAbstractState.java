/*
 * Base for keyed UI states that track an update counter and a last-update time in epoch
 * milliseconds.
 */
package zalmerio.eye.search.ui.state;

import java.io.Serializable;

public abstract class SearchUIAbstractState implements Serializable{

	private static final long serialVersionUID = 5693526812773782877L;
	
	protected String key = null;
	protected int updateNum = 0;
	/**
	 * Stays -1 until updateLastUpdate or setLastUpdated runs.
	 */
	protected long lastUpdated = -1;
	
	public SearchUIAbstractState(){
	}
	
	public SearchUIAbstractState(String key){
		this.key = key;
	}
	
	public String getKey(){
		return this.key;
	}

	public void setKey(String key){
		this.key = key;
	}

	/**
	 * Past Integer.MAX_VALUE the counter wraps to a negative value.
	 */
	public void increaseUpdateNum(){
		updateNum++;
	}
	
	public int getUpdateNum(){
		return updateNum;
	}
	
	public void setUpdateNum(int updateNum){
		this.updateNum = updateNum;
	}

	public long getLastUpdated(){
		return lastUpdated;
	}
	
	public void setLastUpdated(long lastUpdated){
		this.lastUpdated = lastUpdated;
	}
	
	/**
	 * Stamps the current wall-clock time through setLastUpdated, so an override of that setter
	 * also sees it.
	 */
	public void updateLastUpdate(){
		setLastUpdated(System.currentTimeMillis());
	}
}
