/*
 * Describes one source category: an int type, a type string and a name set at construction, plus
 * total and selected source counts that start at 0 and change through their setters.
 */
package zalmerio.eye.search.ui.state;

import java.io.Serializable;

public class SearchUISourceState implements Serializable{
	private static final long serialVersionUID = 8124150582978476750L;
	
	protected int type;
	protected String zalmerioType;
	protected String name;
	
	protected int numberOfSources;
	protected int numberOfSelectedSources;
	
	/**
	 * This is the only constructor, and it takes just the identity fields. The counts are not set
	 * here, and no check keeps numberOfSelectedSources at or below numberOfSources.
	 */
	public SearchUISourceState(int type, String zalmerioType, String name) {
		this.type = type;
		this.zalmerioType = zalmerioType;
		this.name = name;
	}
	
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getZalmerioType() {
		return zalmerioType;
	}

	public void setZalmerioType(String zalmerioType) {
		this.zalmerioType = zalmerioType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public int getNumberOfSources() {
		return numberOfSources;
	}

	public void setNumberOfSources(int numberOfSources) {
		this.numberOfSources = numberOfSources;
	}

	public int getNumberOfSelectedSources() {
		return numberOfSelectedSources;
	}

	public void setNumberOfSelectedSources(int numberOfSelectedSources) {
		this.numberOfSelectedSources = numberOfSelectedSources;
	}
	
}
