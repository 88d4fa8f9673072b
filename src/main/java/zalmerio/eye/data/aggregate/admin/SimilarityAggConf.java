/*
 * Holds the settings for the similarity step: a show-all flag, a threshold, and sets of column
 * numbers to include and to exclude. These are stored in XML attributes, with each column set
 * written as a comma-separated list. Both sets start empty, and setConfiguration replaces a set
 * only when its attribute is non-empty, so an absent attribute keeps the current contents. Written
 * lists follow HashSet iteration order, which is not fixed, whereas getIncludeColumnsArr and
 * getExcludeColumnsArr return sorted copies.
 */
package zalmerio.eye.data.aggregate.admin;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.util.similarity.admin.SimilarityManager;
import zalmerio.eye.util.XMLUtil;

public class SimilarityAggConf implements Serializable {
	
	private static final long serialVersionUID = 8574465333421247873L;
	
	public static final String SHOW_ALL_RESULTS_ATT="showAllResults";
	public static final String THRESHOLD_ATT="threshold";
	public static final String INCLUDE_COLUMNS_ATT="includeColumns";
	public static final String EXCLUDE_COLUMNS_ATT="excludeColumns";
	
	protected boolean showAllResults = false;
	/**
	 * Starts at -1; setConfiguration sets it to SimilarityManager.DEFAULT_THRESHOLD when the
	 * threshold attribute is absent.
	 */
	protected double threshold = -1;
	protected Set includeColumns = new HashSet();
	protected Set excludeColumns = new HashSet();
	
	
	public void setConfiguration(Element elem){
		setShowAllResults(XMLUtil.getAttribute(elem,SHOW_ALL_RESULTS_ATT,false));
		setThreshold(XMLUtil.getAttribute(elem,THRESHOLD_ATT,SimilarityManager.DEFAULT_THRESHOLD));
		// DOM getAttribute returns "" for an absent attribute, so the length check skips both the
		// missing and the empty case.
		String includeColsStr = elem.getAttribute(INCLUDE_COLUMNS_ATT);
		if (includeColsStr != null && includeColsStr.length() > 0){
			includeColumns = new HashSet();
			String[] cols = includeColsStr.split(",");
			for (int i=0;i<cols.length;i++){
				// Parts are not trimmed, so "1,2" parses but "1, 2" throws NumberFormatException
				// on " 2". Repeated numbers collapse: "3,3" gives one entry.
				includeColumns.add(new Integer(cols[i]));
			}
		}
		String excludeColsStr = elem.getAttribute(EXCLUDE_COLUMNS_ATT);
		if (excludeColsStr != null && excludeColsStr.length() > 0){
			excludeColumns = new HashSet();
			String[] cols = excludeColsStr.split(",");
			for (int i=0;i<cols.length;i++){
				excludeColumns.add(new Integer(cols[i]));
			}
		}
	}
	
	protected void updateConfiguration(Document doc,Element elem){
		elem.setAttribute(SHOW_ALL_RESULTS_ATT,String.valueOf(isShowAllResults()));
		// A double is written in Java's decimal form, so the initial -1 becomes "-1.0".
		elem.setAttribute(THRESHOLD_ATT,String.valueOf(getThreshold()));
		// Null or empty sets write no attribute, which setConfiguration reads as "leave the set
		// unchanged".
		if (includeColumns != null && includeColumns.size() > 0){
			StringBuffer sb = new StringBuffer();
			Iterator it = includeColumns.iterator();
			while(it.hasNext()){
				if (sb.length() > 0){
					sb.append(",");
				}
				sb.append(((Integer)it.next()).toString());
			}
			elem.setAttribute(INCLUDE_COLUMNS_ATT,sb.toString());
		}
		if (excludeColumns != null && excludeColumns.size() > 0){
			StringBuffer sb = new StringBuffer();
			Iterator it = excludeColumns.iterator();
			while(it.hasNext()){
				if (sb.length() > 0){
					sb.append(",");
				}
				sb.append(((Integer)it.next()).toString());
			}
			elem.setAttribute(EXCLUDE_COLUMNS_ATT,sb.toString());
		}
	}

	public boolean isShowAllResults() {
		return showAllResults;
	}

	public void setShowAllResults(boolean showAllResults) {
		this.showAllResults = showAllResults;
	}

	public double getThreshold() {
		return threshold;
	}

	public void setThreshold(double threshold) {
		this.threshold = threshold;
	}

	/**
	 * Returns a sorted copy, e.g. {7, 2} gives [2, 7]; changing the array does not touch the set,
	 * and a null set gives null.
	 */
	public Integer[] getExcludeColumnsArr(){
		if (excludeColumns == null){
			return null;
		}
		LinkedList list = new LinkedList(excludeColumns);
		Collections.sort(list);
		return (Integer[])list.toArray(new Integer[list.size()]);
	}
	
	public Set getExcludeColumns() {
		return excludeColumns;
	}

	/**
	 * Setting null is allowed; addColumnToExclude recreates the set before adding.
	 */
	public void setExcludeColumns(HashSet excludeColumns) {
		this.excludeColumns = excludeColumns;
	}

	public Integer[] getIncludeColumnsArr(){
		if (includeColumns == null){
			return null;
		}
		LinkedList list = new LinkedList(includeColumns);
		Collections.sort(list);
		return (Integer[])list.toArray(new Integer[list.size()]);
	}	
	
	/**
	 * A HashSet argument selects this overload over setIncludeColumns(Set), but both store into
	 * the same field.
	 */
	public void setIncludeColumns(HashSet includeColumns) {
		this.includeColumns = includeColumns;
	}

	/**
	 * Recreates the set if a setter left it null, so adding always succeeds.
	 */
	public void addColumnToInclude(Integer col){
		if (includeColumns == null){
			includeColumns = new HashSet();
		}
		includeColumns.add(col);
	}
	
	public void addColumnToExclude(Integer col){
		if (excludeColumns == null){
			excludeColumns = new HashSet();
		}
		excludeColumns.add(col);
	}
	
	public Set getIncludeColumns() {
		return includeColumns;
	}

	public void setIncludeColumns(Set includeColumns) {
		this.includeColumns = includeColumns;
	}
}
