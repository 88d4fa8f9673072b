/*
 * Holds one log type: id, display name with a lowercase copy used for ordering, tags string and
 * plugin key. Hashing uses only the id, equality compares ids when either contains '#' and tags
 * otherwise, and ordering puts named types first.
 */
package zalmerio.middleware.bl.manager.administration.Logtypes.pojo;

import zalmerio.eye.plugin.PluginKey;

public class LogType   implements Comparable<LogType> {

	
	protected String name;
	/**
	 * Updated only by setName and only for non-null names, so setName(null) keeps the previous
	 * lowercase value.
	 */
	protected String toLowerName;
	protected String tags;
	protected String id;
	protected PluginKey pluginKey;
	
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
		if (name!=null) toLowerName = name.toLowerCase();
	}
	
	public String getTags() {
		return tags;
	}

	public void setTags(String logTypes) {
		tags = logTypes;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	
	
	@Override
	public boolean equals(Object obj) {
		if (obj==null) return false;
		if (LogType.class.isAssignableFrom(obj.getClass()) ==false) return false;
		
		LogType other = (LogType)obj;
		
		// Example: "system#web" and "web" are unequal, since ids are compared exactly once either
		// has '#'.
		if (id.indexOf("#")>=0 || other.id.indexOf("#")>=0) {
			return id.equals(other.id);
		}

		if (tags==null ? other.tags!=null : !tags.equals(other.tags)) return false;
		
		return true;
	}
	
	
	@Override
	public int hashCode() {
	    int hash = 3;
	    hash = 53 * hash + (this.id != null ? this.id.hashCode() : 0);
	    return hash;
	}
	
	/**
	 * Named types compare by lowercase name, unnamed ones by tags; e.g. "Apache" sorts before
	 * "nginx", and both before any unnamed type.
	 */
	@Override
	public int compareTo(LogType o) {

		if (toLowerName==null || toLowerName.length()==0) {
			if (o.toLowerName!=null && o.toLowerName.length()>0) return 1;
			else return tags.compareTo(o.tags);
		} else if (o.toLowerName!=null && o.toLowerName.length()>0) {
			return toLowerName.compareTo(o.toLowerName);
		} else {
			return -1;
		}
	}

	/**
	 * Unnamed types get an empty string; otherwise the id without a non-empty prefix through the
	 * first '#', e.g. "system#web" gives "web".
	 */
	public String getIcon() {
		String id  = getId();
		if (getName()==null || getName().isEmpty()) return "";
		
		if (id !=null) {
			int index = id.indexOf("#");
			if (index >0) id = id.substring(index+1);
		}
		
		return id;
	}

	public PluginKey getPluginKey() {
		return pluginKey;
	}

	public void setPluginKey(PluginKey pluginKey) {
		this.pluginKey = pluginKey;
	}
	
	
	
}
