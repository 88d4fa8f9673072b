/*
 * Describes one column: type, name, position, a priority that defaults to 50, an ftypes array, a
 * visible flag that defaults to true, and an ordered list of source models. Sources are added one
 * at a time or in bulk, or the list is replaced. clone copies each source through its own clone,
 * so changing the copy's list or its sources leaves the original alone; the ftypes array is shared
 * by reference.
 */
package zalmerio.eye.search.ui.model.plus.column;

import java.util.ArrayList;
import java.util.List;

public class SearchPlusColumnModel implements Cloneable {
	public static final int DEFAULT_PRIORITY = 50;
	protected String type;
	protected String name;
	protected int originalPosition;

	protected int priority = DEFAULT_PRIORITY;
	
	protected String[] ftypes;
	
	protected List<SearchPlusColumnSourceModel> sources = new ArrayList<SearchPlusColumnSourceModel>();
	
	protected boolean visible = true;
	
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public String[] getFtypes() {
		return ftypes;
	}

	public void setFtypes(String[] ftypes) {
		this.ftypes = ftypes;
	}

	public int getOriginalPosition() {
		return originalPosition;
	}

	public void setOriginalPosition(int originalPosition) {
		this.originalPosition = originalPosition;
	}
	
	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public List<SearchPlusColumnSourceModel> getSources() {
		return sources;
	}

	/**
	 * Stores the caller's list itself, so later addSource or addSources calls also change that
	 * caller's list. Passing null makes addSource, addSources and getNumberOfSources throw
	 * NullPointerException.
	 */
	public void setSources(List<SearchPlusColumnSourceModel> sources) {
		this.sources = sources;
	}
	
	public void addSources(List<SearchPlusColumnSourceModel> sources) {
		this.sources.addAll(sources);
	}
	
	public void addSource(SearchPlusColumnSourceModel source) {
		this.sources.add(source);
	}
	
	public int getNumberOfSources() {
		return this.sources.size();
	}
	
	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("type=");
		buffer.append(type);
		buffer.append(", name=");
		buffer.append(name);
		buffer.append(", priority=");
		buffer.append(priority);
		buffer.append(", originalPosition=");
		buffer.append(originalPosition);
		buffer.append(", sources=");
		buffer.append(sources);
		return buffer.toString();
	}
	
	/**
	 * Returns null if the superclass refuses to clone, because the exception is swallowed.
	 */
	public Object clone() {
		SearchPlusColumnModel result = null;
		try {
			result = (SearchPlusColumnModel)super.clone();
			
			List<SearchPlusColumnSourceModel> sources = new ArrayList<SearchPlusColumnSourceModel>();
			List<SearchPlusColumnSourceModel> origSources = this.sources;
			// A null source list in the original becomes an empty list in the copy.
			if(origSources != null) {
				for(int i = 0; i < origSources.size(); i++) {
					sources.add((SearchPlusColumnSourceModel)origSources.get(i).clone());
				}
			}
			result.sources = sources;
			
		} catch (CloneNotSupportedException e) {}
		
		return result;
	}
}
