package zalmerio.eye.reports.health.ui;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import zalmerio.eye.data.filters.DateFilter;

/**
 * Settings for the health view: time filter, measurement types, thresholds and the ids of
 * computation results to show.
 */
public class HealthViewFilter implements Cloneable {
	
	protected DateFilter timeFilter;
	protected Set types;
	protected HashMap thresholds;
	protected Set idsSet;
	
	/**
	 * Constructs a new instance.
	 */
	public HealthViewFilter() {
		super();
	}
	
	public Object clone() {
		HealthViewFilter result = null;
		try {
			// The copy is shallow; sets, map, time filter and properties are shared with the
			// original.
			result = (HealthViewFilter)super.clone();
		} catch(Exception e) {			
		}
		// Returns null if the parent clone throws.
		return result;
	}
	/**
	 * check if type is used by filter
	 * @param type
	 * @return
	 */
	public boolean usesType(String type) {
		// A null type set accepts every type; an empty set accepts none.
		return types == null || types.contains(type);
	}
	/**
	 * Getter of the property <tt>timeFilter</tt>
	 * @return  Returns the timeFilter.
	 * 
	 */
	public DateFilter getTimeFilter() {
		return timeFilter;
	}
	/**
	 * Setter of the property <tt>timeFilter</tt>
	 * @param timeFilter  The timeFilter to set.
	 * 
	 */
	public void setTimeFilter(DateFilter timeFilter) {
		this.timeFilter = timeFilter;
	}
	/**
	 * Getter of the property <tt>thresholds</tt>
	 * @return  Returns the thresholds.
	 * 
	 */
	public HashMap getThresholds() {
		return thresholds;
	}
	/**
	 * Setter of the property <tt>thresholds</tt>
	 * @param thresholds  The thresholds to set.
	 * 
	 */
	public void setThresholds(HashMap thresholds) {
		this.thresholds = thresholds;
	}
	/**
	 * Getter of the property <tt>types</tt>
	 * @return  Returns the types.
	 * 
	 */
	public Set getTypes() {
		return types;
	}
	/**
	 * Setter of the property <tt>types</tt>
	 * @param types  The types to set.
	 * 
	 */
	public void setTypes(Set types) {
		this.types = types;
	}
	/**
	 * Getter of the property <tt>idsSet</tt>
	 * @return  Returns the idsSet.
	 * 
	 */
	public Set getIdsSet() {
		return idsSet;
	}
	/**
	 * Setter of the property <tt>idsSet</tt>
	 * @param compResultsPaths  The idsSet to set.
	 * 
	 */
	public void setIdsSet(Set compResultsPaths) {
		this.idsSet = compResultsPaths;
	}
	
	public void clearCompResultsPaths() {
		// Null, not an empty set, so addCompResultPath creates a new set on its next call.
		this.idsSet = null;
	}
	
	public void addCompResultPath(String compResultPath) {
		// Created on first add so a cleared filter can collect paths again.
		if (idsSet == null) idsSet = new HashSet();
		idsSet.add(compResultPath);
	}
	/**
	 * Getter of the property <tt>currentRoot</tt>
	 * @return  Returns the currentRoot.
	 * 
	 */
	public String getCurrentRoot() {
		return currentRoot;
	}
	/**
	 * Setter of the property <tt>currentRoot</tt>
	 * @param currentRoot  The currentRoot to set.
	 * 
	 */
	public void setCurrentRoot(String currentRoot) {
		this.currentRoot = currentRoot;
	}
	/**
	 * Getter of the property <tt>currentRootNamePath</tt>
	 * @return  Returns the currentRootNamePath.
	 * 
	 */
	public String getCurrentRootNamePath() {
		return currentRootNamePath;
	}
	/**
	 * Setter of the property <tt>currentRootNamePath</tt>
	 * @param currentRootName  The currentRootNamePath to set.
	 * 
	 */
	public void setCurrentRootNamePath(String currentRootName) {
		this.currentRootNamePath = currentRootName;
	}
	/**
	 * Getter of the property <tt>currentRootIdPath</tt>
	 * @return  Returns the currentRootIdPath.
	 * 
	 */
	public String getCurrentRootIdPath() {
		return currentRootIdPath;
	}
	/**
	 * Setter of the property <tt>currentRootIdPath</tt>
	 * @param currentRootIdPath  The currentRootIdPath to set.
	 * 
	 */
	public void setCurrentRootIdPath(String currentRootIdPath) {
		this.currentRootIdPath = currentRootIdPath;
	}
	/**
	 * Getter of the property <tt>props</tt>
	 * @return  Returns the props.
	 * 
	 */
	public Properties getProps() {
		return props;
	}
	/**
	 * Setter of the property <tt>props</tt>
	 * @param props  The props to set.
	 * 
	 */
	public void setProps(Properties props) {
		this.props = props;
	}
	/**
	 * Getter of the property <tt>searchTerm</tt>
	 * @return  Returns the searchTerm.
	 * 
	 */
	public String getSearchTerm() {
		return searchTerm;
	}
	/**
	 * Setter of the property <tt>searchTerm</tt>
	 * @param searchTerm  The searchTerm to set.
	 * 
	 * 
	 */
	public void setSearchTerm(String searchTerm) {
		this.searchTerm = searchTerm;
	}
	
	protected String currentRoot;
	protected String currentRootNamePath;
	protected String currentRootIdPath;
	protected Properties props;
	protected String searchTerm;
	
	/**
	 * Key name kept here as a constant so code using the thresholds map shares one spelling.
	 */
	public static final String THRESHOLD_ALL = "threshold_all";

}
