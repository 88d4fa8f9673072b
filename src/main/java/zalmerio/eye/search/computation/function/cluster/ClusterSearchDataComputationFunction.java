/*
 * Collects table rows as clusterable points and, at the end, clusters them and writes each row
 * back with clustering result columns. The first row fixes the column layout. Its meta is cloned,
 * group columns and a time column are located, and the kept and extended column lists go to the
 * shared ClusteringRequest. Each row then becomes a point made of its numeric values after the
 * group and time columns, keyed by its group values. doFinal runs either the requested handler or
 * the best scoring of all handlers, and that handler fills the table model.
 */
package zalmerio.eye.search.computation.function.cluster;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.math3.ml.clustering.Cluster;

import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationFunctionQuery;
import zalmerio.eye.search.computation.function.SearchDataDoFinalRequest;
import zalmerio.eye.search.computation.function.cluster.common.ClusterableRow;
import zalmerio.eye.search.computation.function.cluster.common.ClusteringType;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.impl.table.SearchDataModelTableMeta;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;

public class ClusterSearchDataComputationFunction extends SearchDataComputationFunction {

	protected List<ClusterableRow> clusterableRows = new ArrayList<>();
	protected SearchDataModelMeta oldMeta = null;
	protected SearchDataMetaColumnInfo[] oldColumns, newColumns;
	protected List<Integer> groupIndices;
	protected SearchResultTableDataModel tableModel;
	protected ClusteringRequest clusteringRequest;
	/**
	 * Counts values above zero across all rows; handed to the request as the non-empty count
	 * before clustering.
	 */
	protected Integer nonEmptyCellCount = 0;
	protected boolean isDebug = false;
	/**
	 * Index of the column named "time" in any letter case in the first row's meta, or -1 when
	 * there is none.
	 */
	protected int timeColumnIndex = -1;

	public ClusterSearchDataComputationFunction(ClusteringRequest clusteringRequest) {
		this.clusteringRequest = clusteringRequest;
		isDebug = clusteringRequest.isDebug();
	}

	@Override
	public void init() {
		// Until a row arrives the result meta holds only the clustering columns;
		// updateInfoFromMeta later replaces it with the cloned row meta.
		tableModel = new SearchResultTableDataModel();

		List<SearchDataMetaColumnInfo> newColsList = new ArrayList<>();

		addClusteringColumns(newColsList);
		SearchDataMetaColumnInfo[] searchDataMetaColumnInfos = newColsList.toArray(new SearchDataMetaColumnInfo[0]);
		tableModel.setMeta(searchDataMetaColumnInfos);
		this.resultModel = tableModel;

		super.init();

	}

	@Override
	public void processEvent(SearchDataComputationFunctionQuery query) throws Exception {
		SearchDataModelEvent event = query.getEvent();
		SearchResultTableDataRow row = (SearchResultTableDataRow) event;
		// Only the first row sets up the column info and the shared request.
		if (oldMeta == null) {
			updateInfoFromMeta(row);
		}
		Object[] realData = row.getRealData();
		ClusterableRow clusterableRow = new ClusterableRow();
		clusterableRow.setRow(row);

		// group columns (and the time column, if any) precede the numeric values
		int offset = groupIndices.size();
		if (isOverTime()) {
			offset++;
		}
		// Sized to hold only the entries after the offset.
		double[] point = new double[realData.length - offset];
		// Every entry past the offset must be a Number or the cast throws; e.g. 2 group columns, a
		// time column and 7 entries give offset 3 and a point of 4 values.
		for (int i = offset; i < realData.length; i++) {
			double value = ((Number) realData[i]).doubleValue();
			point[i - offset] = value;
			if (value > 0) {
				nonEmptyCellCount++;
			}
		}
		clusterableRow.setPoint(point);
		// The key joins the group values with "_", e.g. "eu" and "web" give "eu_web".
		clusterableRow.setKey(groupIndices.stream().map(groupIndex -> String.valueOf(realData[groupIndex])).collect(Collectors.joining("_")));
		// The index is the row's position in arrival order, matching its slot in clusterableRows.
		clusterableRow.setIndex(clusterableRows.size());
		clusterableRows.add(clusterableRow);
	}

	private boolean isOverTime() {
		return timeColumnIndex >= 0;
	}

	protected void updateInfoFromMeta(SearchResultTableDataRow row) {
		try {
			oldMeta = (SearchDataModelMeta) row.getMeta().clone();
		} catch (CloneNotSupportedException e) {
			log.error("Could not clone meta in clustering func", e);
		}
		if (oldMeta == null) {
			return;
		}

		oldColumns = oldMeta.getColumns();
		groupIndices = new ArrayList<>();
		// Records the column count before any columns are dropped.
		clusteringRequest.setOrigNumOfOldColumns(oldColumns.length);
		List<SearchDataMetaColumnInfo> newColsList = new ArrayList<>();
		boolean showOnlyGroup = clusteringRequest.isShowOnlyGroup();
		// More than 100 columns forces group-only output, whatever the request says.
		if (oldColumns.length > 100) {
			showOnlyGroup = true;
		}
		for (int i = 0; i < oldColumns.length; i++) {
			SearchDataMetaColumnInfo oldColumn = oldColumns[i];
			boolean idGroupColumn = oldColumn.isGroupColumn();
			if (idGroupColumn) {
				groupIndices.add(i);
			}
			if (showOnlyGroup) {
				if (idGroupColumn) {
					newColsList.add(oldColumn);
				}
			} else {
				newColsList.add(oldColumn);
			}
            // Matched by name in any case, and the last match wins; when set, processEvent skips
            // one extra leading entry.
            if ("time".equals(oldColumn.getColumnName().toLowerCase())) {
                timeColumnIndex = i;
            }
		}
		// oldColumns becomes the kept columns only and newColumns adds the clustering columns
		// after them, so handlers copy the first oldColumns.length entries of each row and append
		// results after them.
		oldColumns = newColsList.toArray(new SearchDataMetaColumnInfo[0]);
		addClusteringColumns(newColsList);

		newColumns = newColsList.toArray(new SearchDataMetaColumnInfo[0]);
		// The table model takes the cloned meta; updateColumns later sets its columns to
		// newColumns, after the handler has added rows.
		tableModel.setMeta((SearchDataModelTableMeta) oldMeta);
		// The request carries these objects to whichever handler runs; clusterableRows is the same
		// list that processEvent keeps filling.
		clusteringRequest.setNewColumns(newColumns);
		clusteringRequest.setOldColumns(oldColumns);
		clusteringRequest.setTableModel(tableModel);
		clusteringRequest.setClusterableRows(clusterableRows);
		clusteringRequest.setGroupIndices(groupIndices);
	}

	/**
	 * Distance, Cluster ID, Cluster Size and, in debug mode, Debug; this order matches the values
	 * a handler writes for each row.
	 */
	protected void addClusteringColumns(List<SearchDataMetaColumnInfo> newColsList) {
		newColsList.add(createClusteringColumn("Distance", "number"));
		newColsList.add(createClusteringColumn("Cluster ID", "string"));
		newColsList.add(createClusteringColumn("Cluster Size", "number"));

		if (isDebug) {
			newColsList.add(createClusteringColumn("Debug", "string"));
		}
	}

	private SearchDataMetaColumnInfo createClusteringColumn(String name, String type) {
		SearchDataMetaColumnInfo searchDataMetaColumnInfo = new SearchDataMetaColumnInfo(name, type, "");
		searchDataMetaColumnInfo.setLinkable(false);
		searchDataMetaColumnInfo.setLinkableName(null);
		return searchDataMetaColumnInfo;
	}

	protected void performClustering() {
		ClusteringHandler clusteringHandler = null;
		// The evaluator uses the distance measure from the request and reaches every handler
		// through the request.
		DefaultClusterEvaluator evaluator = new DefaultClusterEvaluator(clusteringRequest.getDistanceType().getDistanceMeasure());
		clusteringRequest.setEvaluator(evaluator);
		clusteringRequest.setNonEmptyCount(nonEmptyCellCount);
		// In ALL mode every handler clusters the same rows and gets a score; the first is the
		// starting best, and a later one replaces it only when isBetterScore favours its score.
		if (clusteringRequest.getClusteringType() == ClusteringType.ALL) {
			List<ClusteringHandler> clusteringHandlers = ClusteringType.getAllActualHandlers().stream().map(clusteringType -> {

				ClusteringHandler currClusteringHandler = null;
				try {
					currClusteringHandler = clusteringType.getClusteringHandler();
					currClusteringHandler.setClusteringRequest(clusteringRequest);
					List<? extends Cluster<ClusterableRow>> clusters = currClusteringHandler.cluster();
					double score = evaluator.score(clusters);
					currClusteringHandler.setClusteringScore(score);

				} catch (Throwable t) {
					log.error("Could not cluster using " + clusteringType.name(), t);
				}
				return currClusteringHandler;
			}).collect(Collectors.toList());

			clusteringHandler = clusteringHandlers.get(0);
			for (int i = 1; i < clusteringHandlers.size(); i++) {
				ClusteringHandler currClusteringHandler = clusteringHandlers.get(i);
				if (evaluator.isBetterScore(currClusteringHandler.getClusteringScore(), clusteringHandler.getClusteringScore())) {
					clusteringHandler = currClusteringHandler;
				}
			}
		} else {
			// A single requested type is clustered without scoring; a failure is logged, and a
			// handler obtained before the failure is still used.
			try {
				clusteringHandler = clusteringRequest.getClusteringType().getClusteringHandler();
				clusteringHandler.setClusteringRequest(clusteringRequest);
				clusteringHandler.cluster();
			} catch (Throwable t) {
				log.error("Could not cluster using " + (clusteringRequest == null || clusteringRequest.getClusteringType() == null ? "null" : clusteringRequest.getClusteringType().name()), t);
			}
		}
		if (clusteringHandler == null) {
			log.error("Can not evaluate clustering, clusteringHandler == null");
			return;
		}

		// An empty row list is only logged; the handler still runs.
		if (clusteringRequest.getClusterableRows().isEmpty()) {
			log.error("No event rows to cluster");
		}
		// The handler writes one output row per point into the shared table model, then the meta
		// switches to the extended columns.
		clusteringHandler.processAllClusterablePoints();

		updateColumns();

	}

	protected void updateColumns() {
		// With no rows oldMeta is null, and the meta set in init stays.
		if (oldMeta == null) {
			return;
		}
		oldMeta.setColumns(newColumns);
	}

	@Override
	public void doFinal(SearchDataDoFinalRequest request) {
		// Clustering runs before the parent's doFinal, so the table model is filled by then.
		performClustering();
		super.doFinal(request);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// The clone gets its own request and a new list holding the same rows, so adding rows to
		// one copy leaves the other's list unchanged.
		ClusterSearchDataComputationFunction clusterFunction = (ClusterSearchDataComputationFunction) super.clone();
		clusterFunction.clusteringRequest = (ClusteringRequest) clusteringRequest.clone();
		clusterFunction.clusterableRows = new ArrayList<>(clusterableRows);
		return clusterFunction;
	}
}
