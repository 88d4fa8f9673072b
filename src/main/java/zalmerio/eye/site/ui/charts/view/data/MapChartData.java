package zalmerio.eye.site.ui.charts.view.data;

/**
 * One point of a map chart: the id of its area (such as a country code), its value, tooltip and
 * label, the scale it is drawn with, and its location. Latitude and longitude are NaN until set.
 */
public class MapChartData extends ZalmeRioChartData
{
	protected String id = null;
	protected double value = 0;
	protected String tooltip = null;
	protected String label = null;
	protected double scale = 1;
	protected double latitude = Double.NaN;
	protected double longitude = Double.NaN;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public double getValue() {
		return value;
	}

	public void setValue(double value) {
		this.value = value;
	}

	public String getTooltip() {
		return tooltip;
	}

	public void setTooltip(String tooltip) {
		this.tooltip = tooltip;
	}

	/**
	 * The label to show; the id when no label was set.
	 */
	public String getLabel() {
		return label != null ? label : id;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public double getScale() {
		return scale;
	}

	public void setScale(double scale) {
		this.scale = scale;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
}
