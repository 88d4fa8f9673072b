/*
 * Value object for one viewed log: its id, its display name, and its last view time in
 * milliseconds as taken from Date.getTime.
 */
package zalmerio.eye;

public class UserActivityLogInfo {
	
	protected String id = "";
	protected String name = "";
	protected long lastViewTime = 0;
	
	public UserActivityLogInfo(String id,String name,long lastViewTime){
		this.id = id;
		this.name = name;
		this.lastViewTime = lastViewTime;
	}

	public String getId() {
		return id;
	}
	public long getLastViewTime() {
		return lastViewTime;
	}
	public String getName() {
		return name;
	}

}
