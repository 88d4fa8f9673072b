/*
 * Base for clustering strategies: a subclass supplies a commons-math Clusterer, and this class
 * runs it on the request's rows. It also writes each row back into the table model with its
 * clustering values appended. setClusteringRequest must be called first, since it copies the table
 * model, rows, column arrays and evaluator out of the request. cluster keeps its result in the
 * clusters field for subclasses to use.
 */
package zalmerio.eye.search.computation.function.cluster;

import java.util.List;

import org.apache.commons.math3.ml.clustering.Cluster;
import org.apache.commons.math3.ml.clustering.Clusterable;
import org.apache.commons.math3.ml.clustering.Clusterer;
import org.apache.commons.math3.ml.distance.DistanceMeasure;

import zalmerio.config.Configuration;
import zalmerio.eye.search.computation.function.cluster.common.ClusterableRow;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;

public abstract class ClusteringHandler {

	public final static String NO_CLUSTER_NAME = String.valueOf(-1);
	protected ClusteringRequest clusteringRequest;
	protected SearchResultTableDataModel tableModel;
	protected List<ClusterableRow> clusterableRows;
	protected SearchDataMetaColumnInfo[] oldColumns, newColumns;
	protected List<? extends Cluster<ClusterableRow>> clusters;
	protected double clusteringScore;
	protected DefaultClusterEvaluator evaluator;

	protected abstract Clusterer<ClusterableRow> getClusterer();

	public abstract void processAllClusterablePoints();

	protected abstract String debugInfo();

	public List<? extends Cluster<ClusterableRow>> cluster() {

		Clusterer<ClusterableRow> clusterer = getClusterer();
		clusters = clusterer.cluster(clusterableRows);
		// Sorts largest first in place, e.g. sizes 3, 10, 5 become 10, 5, 3, so the stored list is
		// sorted as well.
		clusters.sort((c1, c2) -> Integer.compare(c2.getPoints().size(), c1.getPoints().size()));
		return clusters;
	}

	protected int getMaxNumOfIterations() {
		int maxNumOfIterations = clusteringRequest.getMaxNumOfIterations();
		// A negative request value falls back to configuration, which defaults to 20.
		if (maxNumOfIterations < 0) {
			maxNumOfIterations = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("complexQuery.computation.cluster.maxNumOfIterations", 20);
		}
		return maxNumOfIterations;
	}

	private void processOneClusterablePoint0(ClusterableRow clusterablePoint, Object... clusteringColData) {
		Object[] newData = new Object[newColumns.length];
		// The first oldColumns.length entries of the source row are copied unchanged, and the
		// slots after them are left for the clustering values.
		System.arraycopy(clusterablePoint.getRow().getRealData(), 0, newData, 0, oldColumns.length);
		if (clusteringColData != null) {
			// Values fill the slots after the copied columns and stop at the array end, e.g. 3 old
			// and 6 new columns take only the first 3 of 4 values, so the debug value is dropped
			// when there is no Debug column.
			for (int i = 0; i < clusteringColData.length && i <= newColumns.length - oldColumns.length && oldColumns.length + i < newColumns.length; i++) {
				newData[oldColumns.length + i] = clusteringColData[i];
			}
		}
		SearchResultTableDataRow row = new SearchResultTableDataRow();
		row.setData(newData);
		tableModel.addRow(row);
	}

	protected void processOneClusterablePoint(ClusterableRow clusterablePoint, double distance, int clusterSize, String clusterName) {
		// Values go in Distance, Cluster ID, Cluster Size, Debug order, matching the columns the
		// computation function adds.
		processOneClusterablePoint0(clusterablePoint, distance, clusterName, clusterSize, debugInfo());
	}

	public void setClusteringRequest(ClusteringRequest clusteringRequest) {
		// Caches the request's shared objects; calling this before the request is filled leaves
		// these fields null.
		this.clusteringRequest = clusteringRequest;
		this.tableModel = clusteringRequest.getTableModel();
		this.clusterableRows = clusteringRequest.getClusterableRows();
		this.oldColumns = clusteringRequest.getOldColumns();
		this.newColumns = clusteringRequest.getNewColumns();
		this.evaluator = clusteringRequest.getEvaluator();
	}

	public double getClusteringScore() {
		return clusteringScore;
	}

	public void setClusteringScore(double clusteringScore) {
		this.clusteringScore = clusteringScore;
	}

	public DefaultClusterEvaluator getEvaluator() {
		return evaluator;
	}

	public void setEvaluator(DefaultClusterEvaluator evaluator) {
		this.evaluator = evaluator;
	}

	protected Clusterable getCenter(Cluster<ClusterableRow> cluster) {
		// The centroid comes from the evaluator, so setClusteringRequest or setEvaluator must run
		// first.
		return evaluator.centroidOf(cluster);
	}

	public DistanceMeasure getDistanceMeasure() {
		return evaluator.getDistanceMeasure();
	}
}
