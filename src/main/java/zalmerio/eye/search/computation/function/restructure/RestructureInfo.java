/*
 * Holds the settings and working state of one restructure step. The x-column infos and parameters
 * are given at construction; the column indices, x-value map, per-row maps, count column and
 * initialized flag are filled in later through setters. The class does no computation of its own.
 * Each getter returns the stored array or map itself, so a caller that changes a returned object
 * changes this instance's state.
 */
package zalmerio.eye.search.computation.function.restructure;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.data.SearchDataModelMeta;

public class RestructureInfo {
	
	/**
	 * Stays null until setMetaData is called, and RestructureUtil.getColumnIndices needs a
	 * non-null meta to resolve column positions.
	 */
	protected SearchDataModelMeta metaData = null;
	/**
	 * Starts as an empty array rather than null, so a loop over it before the setter runs sees
	 * zero columns instead of failing.
	 */
	protected int[] notChangedColIndices = new int[0];
	/**
	 * Also starts empty rather than null, for the same reason as the unchanged-column indices.
	 */
	protected int[] xColIndices = new int[0];
	/**
	 * LinkedHashMap keeps keys in first-insertion order, so iterating it yields x values in the
	 * order they were added.
	 */
	protected LinkedHashMap<String,Integer> xValsMap = new LinkedHashMap<>();
	
	protected Properties restructureParams = null;
	protected SearchComputationColumnInfo[] restructureXColumnInfos = null;
	/**
	 * Keyed by row wrapper in insertion order, so rows come back out in the order they were first
	 * put in.
	 */
	protected Map<RestructureRowWrapper,Map<String,Object>> rowWrapperToCols = new LinkedHashMap<>();
	/**
	 * Unlike the other maps this has no default and stays null until its setter is called.
	 */
	protected Map<RestructureRowWrapper,XValsAndCounts> rowWrappersWithXValsAndCountsMap;
	
	protected boolean isInitialized = false;
	/**
	 * Index of the count column in the original rows; -1 until set.
	 */
	protected int countColIndex = -1;

	/**
	 * Stores both references as given without copying; every other field keeps its default until
	 * set.
	 */
	public RestructureInfo(SearchComputationColumnInfo[] restructureXColumnInfos, Properties restructureParams) {
		this.restructureXColumnInfos = restructureXColumnInfos;
		this.restructureParams = restructureParams;
	}

	public SearchDataModelMeta getMetaData() {
		return metaData;
	}

	public void setMetaData(SearchDataModelMeta metaData) {
		this.metaData = metaData;
	}

	public int[] getNotChangedColIndices() {
		return notChangedColIndices;
	}

	public void setNotChangedColIndices(int[] notChangedColIndices) {
		this.notChangedColIndices = notChangedColIndices;
	}

	public int[] getxColIndices() {
		return xColIndices;
	}

	public void setxColIndices(int[] xColIndices) {
		this.xColIndices = xColIndices;
	}
	public LinkedHashMap<String, Integer> getxValsMap() {
		return xValsMap;
	}

	public void setxValsMap(LinkedHashMap<String, Integer> xValsMap) {
		this.xValsMap = xValsMap;
	}
	public SearchComputationColumnInfo[] getRestructureXColumnInfos() {
		return restructureXColumnInfos;
	}

	public void setRestructureXColumnInfos(SearchComputationColumnInfo[] restructureXColumnInfos) {
		this.restructureXColumnInfos = restructureXColumnInfos;
	}

	public Properties getRestructureParams() {
		return restructureParams;
	}

	public void setRestructureParams(Properties restructureParams) {
		this.restructureParams = restructureParams;
	}

	public int getCountColIndex() {
		return countColIndex;
	}

	public void setCountColIndex(int countColIndex) {
		this.countColIndex = countColIndex;
	}

	public boolean isInitialized() {
		return isInitialized;
	}

	public void setInitialized(boolean initialized) {
		isInitialized = initialized;
	}

	public Map<RestructureRowWrapper, Map<String, Object>> getRowWrapperToCols() {
		return rowWrapperToCols;
	}

	public void setRowWrapperToCols(Map<RestructureRowWrapper, Map<String, Object>> rowWrapperToCols) {
		this.rowWrapperToCols = rowWrapperToCols;
	}
	
	
	public Map<RestructureRowWrapper, XValsAndCounts> getRowWrappersWithXValsAndCountsMap() {
		return rowWrappersWithXValsAndCountsMap;
	}

	public void setRowWrappersWithXValsAndCountsMap(Map<RestructureRowWrapper, XValsAndCounts> rowWrappersWithXValsAndCountsMap) {
		this.rowWrappersWithXValsAndCountsMap = rowWrappersWithXValsAndCountsMap;
	}
}
