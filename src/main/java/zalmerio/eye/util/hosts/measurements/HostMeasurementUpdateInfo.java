/*
 * Holds three column positions for reading a measurement from tabular data: the date, the id and
 * the measurement value. Each position starts at -1 and changes only through its setter.
 */
package zalmerio.eye.util.hosts.measurements;

public class HostMeasurementUpdateInfo {

	protected int dateColumnIndex;
	protected int idColumnIndex;
	protected int measurementValueColumnIndex;
	
	public HostMeasurementUpdateInfo() {
		// -1 lies outside the zero-based index range, so a caller can tell a column that was never
		// set from column 0.
		this.dateColumnIndex = -1;
		this.idColumnIndex = -1;
		this.measurementValueColumnIndex = -1;
	}
	
	public int getDateColumnIndex() {
		return dateColumnIndex;
	}
	public void setDateColumnIndex(int dateColumnIndex) {
		this.dateColumnIndex = dateColumnIndex;
	}
	public int getIdColumnIndex() {
		return idColumnIndex;
	}
	public void setIdColumnIndex(int idColumnIndex) {
		this.idColumnIndex = idColumnIndex;
	}
	public int getMeasurementValueColumnIndex() {
		return measurementValueColumnIndex;
	}
	public void setMeasurementValueColumnIndex(int measurementValueColumnIndex) {
		this.measurementValueColumnIndex = measurementValueColumnIndex;
	}
}
