package zalmerio.eye.reports.health.ui;

/**
 * Holds paramaters for graphic query.
 */
public class HealthViewGraphQuery 
{
	/**
	 * Width of the result graph in pixels.
	 */
	protected int width = -1;
	
	/**
	 * Height of the result graph in pixels.
	 */
	protected int height = -1;
	
	/**
	 * Backgound color of the graph in netural format ("AA00FF")
	 */
	protected String backgroundColor = null;
	
	/**
	 * Optional. the name of the image map that will 
	 * be used in the returned html fragment.
	 */
	protected String imageMapName = null;
	
	/**
	 * To determine if to generate thr chart image.
	 */
	protected boolean generateImage = true;
	
	/**
	 * If true, zoom (in / out) links will be displayed.
	 */
	protected boolean showZoom = true;
	
	/**
	 * If true, the tooltip links will be generated.
	 */
	protected boolean showTooltip = true;
	
	
	/**
	 * If true, the measurments link will be generated.
	 */
	protected boolean showMeasurments = false;
	
	/**
	 * If not null, the specified time zone will be used to genrate the
	 * time axis in the graph. If null, the default timezone will be used.
	 */
	protected String timeZoneId = null;
	
	/**
	 * Default constructor,
	 */
	public HealthViewGraphQuery(){}
	
	/**
	 * Constructor.
	 * @param width
	 * @param height
	 * @param imageMapName
	 */
	public HealthViewGraphQuery(int width, int height, String imageMapName)
	{
		// Width and height stay -1 when the default constructor is used, so callers must set them
		// before rendering.
		this.width = width;
		this.height = height;
		// A null image map name is allowed here, since the map name is optional.
		this.imageMapName = imageMapName;
	}

	public boolean isGenerateImage() {
		return generateImage;
	}

	public void setGenerateImage(boolean generateImage) {
		// Setting this to false lets a caller skip producing the chart image while still using the
		// other query settings.
		this.generateImage = generateImage;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public String getImageMapName() {
		return imageMapName;
	}

	public void setImageMapName(String imageMapName) {
		this.imageMapName = imageMapName;
	}

	public boolean isShowZoom() {
		return showZoom;
	}

	public void setShowZoom(boolean showZoom) {
		this.showZoom = showZoom;
	}

	public boolean isShowTooltip() {
		return showTooltip;
	}

	public void setShowTooltip(boolean showTooltip) {
		this.showTooltip = showTooltip;
	}

	public boolean isShowMeasurments() {
		return showMeasurments;
	}

	public void setShowMeasurments(boolean showMeasurments) {
		this.showMeasurments = showMeasurments;
	}

	public String getTimeZoneId() {
		return timeZoneId;
	}

	public void setTimeZoneId(String timeZoneId) {
		// A null id means the default time zone is used for the time axis.
		this.timeZoneId = timeZoneId;
	}

	public String getBackgroundColor() {
		return backgroundColor;
	}

	/**
	 * The value is expected without a leading hash, for example "AA00FF".
	 */
	public void setBackgroundColor(String backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

}
