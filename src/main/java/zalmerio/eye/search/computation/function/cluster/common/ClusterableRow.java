package zalmerio.eye.search.computation.function.cluster.common;

import org.apache.commons.math3.ml.clustering.Clusterable;

import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;

/**
 * A table row given to the clustering: the row itself, its numeric values as the point the
 * clusterer works on, the key of its group values and its position in the list of rows.
 */
public class ClusterableRow implements Clusterable {

	protected SearchResultTableDataRow row;
	protected double[] point;
	protected String key;
	protected int index = -1;

	public SearchResultTableDataRow getRow() {
		return row;
	}

	public void setRow(SearchResultTableDataRow row) {
		this.row = row;
	}

	@Override
	public double[] getPoint() {
		return point;
	}

	public void setPoint(double[] point) {
		this.point = point;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	@Override
	public String toString() {
		return "ClusterableRow [key=" + key + ", index=" + index + "]";
	}
}
