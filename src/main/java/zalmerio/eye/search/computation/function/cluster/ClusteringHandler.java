/*
 * Clusters search result rows and writes the outcome back as new table rows. setClusteringRequest
 * must run first: it copies the table model, the rows to cluster, the old and new column layouts
 * and the evaluator from the request into fields that the other methods read. cluster() runs the
 * subclass's clusterer and stores the clusters sorted largest first. processAllClusterablePoints()
 * then walks those clusters, building for each point a row that holds its original values followed
 * by clustering columns, and adds it to the shared table model.
 */
package zalmerio.eye.search.computation.function.cluster;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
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


	/**
	 * Cluster name made from -1, outside the 0-based index names that cluster positions produce.
	 */
	public static final String NO_CLUSTER_NAME = String.valueOf(-1);

	protected ClusteringRequest clusteringRequest;

	protected SearchResultTableDataModel tableModel;

	protected List<ClusterableRow> clusterableRows;

	protected SearchDataMetaColumnInfo[] oldColumns;

	protected SearchDataMetaColumnInfo[] newColumns;

	protected List<? extends Cluster<ClusterableRow>> clusters;

	protected double clusteringScore;

	protected DefaultClusterEvaluator evaluator;

	/**
	 * Supplies the algorithm that cluster() runs; it is fetched even when there are no rows.
	 */
	protected abstract Clusterer<ClusterableRow> getClusterer();

	//table data processing
	public abstract void processAllClusterablePoints();

	/**
	 * Text written into the last clustering column of every output row.
	 */
	protected abstract String debugInfo();

	public List<? extends Cluster<ClusterableRow>> cluster() {
		Clusterer<ClusterableRow> clusterer = getClusterer();
		// With no rows the clusterer is not run and an empty list is stored, so later loops over
		// the clusters do nothing.
		if (CollectionUtils.isNotEmpty(clusterableRows)) {
			clusters = clusterer.cluster(clusterableRows);
			if (CollectionUtils.isNotEmpty(clusters)) {
				// Sorted by point count, descending, so index 0 is the largest cluster; subclasses
				// that name clusters by index rely on this order.
				clusters.sort((c1, c2) -> Integer.compare(c2.getPoints().size(), c1.getPoints().size()));
			}
		} else {
			 clusters = new ArrayList<Cluster<ClusterableRow>>();
		}
		return clusters;
	}

	protected int getMaxNumOfIterations() {
		int maxNumOfIterations = clusteringRequest.getMaxNumOfIterations();
		// A negative request value means unset: the configured property is used instead, or 20 if
		// it is absent.
		if (maxNumOfIterations < 0) {
			maxNumOfIterations = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("complexQuery.computation.cluster.maxNumOfIterations", 20);
		}
		return maxNumOfIterations;
	}



	private void processOneClusterablePoint0(ClusterableRow clusterablePoint, Object... clusteringColData) {
		Object[] newData = new Object[newColumns.length];

		// Copies the first oldColumns.length values, so the row's real data must hold at least
		// that many or arraycopy throws.
		System.arraycopy(clusterablePoint.getRow().getRealData(),0 ,newData, 0, oldColumns.length);

		if (clusteringColData != null) {
			// Extras fill slots from oldColumns.length on, and the bounds stop at
			// newColumns.length: with 3 old and 5 new columns, only the first two extras are kept.
			for (int i=0; i < clusteringColData.length && (i <= newColumns.length - oldColumns.length) && ((oldColumns.length + i) < newColumns.length); i++) {
				newData[oldColumns.length + i] = clusteringColData[i];
			}
		}

		SearchResultTableDataRow row = new SearchResultTableDataRow();
		row.setData(newData);

		tableModel.addRow(row);
	}

	protected void processOneClusterablePoint(ClusterableRow clusterablePoint, double distance, int clusterSize, String clusterName) {
		// The new columns must be laid out in this order: distance, cluster name, cluster size,
		// debug text.
		processOneClusterablePoint0(clusterablePoint, distance, clusterName, clusterSize, debugInfo());
	}

	public void setClusteringRequest(ClusteringRequest clusteringRequest) {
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

	protected Clusterable  getCenter(Cluster<ClusterableRow> cluster) {
		return evaluator.centroidOf(cluster);
	}

	public DistanceMeasure getDistanceMeasure() {
		return evaluator.getDistanceMeasure();
	}
}
