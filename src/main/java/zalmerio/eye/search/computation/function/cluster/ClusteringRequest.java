/*
 * Carries everything one clustering run needs: which algorithm and distance to use, the tuning
 * values, the rows to cluster and the table and column data the results relate to. Numeric tuning
 * fields start at -1, and the handlers read a negative value as unset, falling back to a
 * configured value or, for k, an estimate from the data. Building an instance reads the
 * configuration twice, through the two fromString(null) calls, so the configuration must be
 * available before any request is created.
 */
package zalmerio.eye.search.computation.function.cluster;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.search.computation.function.cluster.common.ClusterableRow;
import zalmerio.eye.search.computation.function.cluster.common.ClusteringType;
import zalmerio.eye.search.computation.function.cluster.common.DistanceType;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataModel;

public class ClusteringRequest implements Cloneable {
	/**
	 * A null key makes fromString return the type named in configuration, which defaults to all;
	 * the lookup runs for each new instance, so a changed setting affects only requests created
	 * afterwards.
	 */
	protected ClusteringType clusteringType = ClusteringType.fromString(null);

	protected DistanceType distanceType = DistanceType.fromString(null);

	/**
	 * Negative means the k-means handlers estimate k from the data; any value is later capped at
	 * the number of rows, so 10 requested over 4 rows gives 4.
	 */
	protected int k = -1;

	/**
	 * Read by the multi-run k-means handler; a negative value takes the configured count, which
	 * defaults to 3.
	 */
	protected int numTrials = -1;

	/**
	 * A negative value takes the configured value; the fuzzy handler then turns anything at or
	 * below 1 into 2.0 and caps the result at 4.
	 */
	protected double fuzziness = -1d;

	/**
	 * DBSCAN neighbourhood radius; a negative value takes the configured radius, which defaults to
	 * 10.
	 */
	protected double eps = -1d;

	/**
	 * Neighbours a DBSCAN core point needs; a negative value takes the configured count, which
	 * defaults to 3.
	 */
	protected int minPoints = -1;

	protected List<ClusterableRow> clusterableRows = new ArrayList<>();

	protected SearchDataMetaColumnInfo[] oldColumns;

	protected SearchDataMetaColumnInfo[] newColumns;

	/**
	 * Must be set before a k-means run with negative k and a positive nonEmptyCount, because the k
	 * estimate calls size() on it.
	 */
	protected List<Integer> groupIndices;

	/**
	 * Combined with groupIndices, this gives the per-row factor in the k estimate: 6 columns and 2
	 * group indices give 6 - 2 + 1 = 5.
	 */
	protected int origNumOfOldColumns;

	protected SearchResultTableDataModel tableModel;

	/**
	 * Boxed, so it must not be null when k is negative: the estimate compares it with zero and
	 * divides by it, both of which unbox it. A value of zero or less makes the estimate start from
	 * the default k of 5.
	 */
	protected Integer nonEmptyCount=0;

	protected DefaultClusterEvaluator evaluator;

	protected int maxNumOfIterations = -1;
	protected boolean isDebug = false;
	protected boolean showOnlyGroup = false;

	@Override
	protected Object clone() throws CloneNotSupportedException {
		ClusteringRequest clusteringRequest = null;
		// Object.clone copies fields shallowly, so the clone shares the row list, column arrays,
		// group indices, table model and evaluator with the original; replace them with new
		// objects before changing either copy on its own.
		clusteringRequest = (ClusteringRequest)super.clone();
		return clusteringRequest;
	}

	public ClusteringType getClusteringType() {
		return clusteringType;
	}

	public void setClusteringType(ClusteringType clusteringType) {
		this.clusteringType = clusteringType;
	}

	public DistanceType getDistanceType() {
		return distanceType;
	}

	public void setDistanceType(DistanceType distanceType) {
		this.distanceType = distanceType;
	}

	public int getK() {
		return k;
	}

	public void setK(int k) {
		this.k = k;
	}

	public int getNumTrials() {
		return numTrials;
	}

	public void setNumTrials(int numTrials) {
		this.numTrials = numTrials;
	}

	public double getFuzziness() {
		return fuzziness;
	}

	public void setFuzziness(double fuzziness) {
		this.fuzziness = fuzziness;
	}

	public double getEps() {
		return eps;
	}

	public void setEps(double eps) {
		this.eps = eps;
	}

	public int getMinPoints() {
		return minPoints;
	}

	public void setMinPoints(int minPoints) {
		this.minPoints = minPoints;
	}

	public List<ClusterableRow> getClusterableRows() {
		return clusterableRows;
	}

	public void setClusterableRows(List<ClusterableRow> clusterableRows) {
		this.clusterableRows = clusterableRows;
	}

	public SearchDataMetaColumnInfo[] getOldColumns() {
		return oldColumns;
	}

	public void setOldColumns(SearchDataMetaColumnInfo[] oldColumns) {
		this.oldColumns = oldColumns;
	}

	public SearchDataMetaColumnInfo[] getNewColumns() {
		return newColumns;
	}

	public void setNewColumns(SearchDataMetaColumnInfo[] newColumns) {
		this.newColumns = newColumns;
	}

	public List<Integer> getGroupIndices() {
		return groupIndices;
	}

	public void setGroupIndices(List<Integer> groupIndices) {
		this.groupIndices = groupIndices;
	}

	public int getOrigNumOfOldColumns() {
		return origNumOfOldColumns;
	}

	public void setOrigNumOfOldColumns(int origNumOfOldColumns) {
		this.origNumOfOldColumns = origNumOfOldColumns;
	}

	public SearchResultTableDataModel getTableModel() {
		return tableModel;
	}

	public void setTableModel(SearchResultTableDataModel tableModel) {
		this.tableModel = tableModel;
	}

	public Integer getNonEmptyCount() {
		return nonEmptyCount;
	}

	public void setNonEmptyCount(Integer nonEmptyCount) {
		this.nonEmptyCount = nonEmptyCount;
	}

	public DefaultClusterEvaluator getEvaluator() {
		return evaluator;
	}

	public void setEvaluator(DefaultClusterEvaluator evaluator) {
		this.evaluator = evaluator;
	}

	public int getMaxNumOfIterations() {
		return maxNumOfIterations;
	}

	public void setMaxNumOfIterations(int maxNumOfIterations) {
		this.maxNumOfIterations = maxNumOfIterations;
	}

	public boolean isDebug() {
		return isDebug;
	}

	public void setDebug(boolean debug) {
		isDebug = debug;
	}

	public boolean isShowOnlyGroup() {
		return showOnlyGroup;
	}

	public void setShowOnlyGroup(boolean showOnlyGroup) {
		this.showOnlyGroup = showOnlyGroup;
	}
}
