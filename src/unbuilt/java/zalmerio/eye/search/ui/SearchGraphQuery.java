/*
 * Mutable parameter object for drawing a search graph, holding size, image map name and display
 * flags. It has no logic beyond storing and returning these values.
 */
package zalmerio.eye.search.ui;

public class SearchGraphQuery {

	/**
	 * Both dimensions stay at -1 unless given through the three-argument constructor or the
	 * setters.
	 */
	protected int width=-1, height=-1;
	protected String imageMapName = null;
	/**
	 * All three flags start true, and neither constructor changes them.
	 */
	protected boolean generateImage = true;
	protected boolean showZoom=true, showTooltip=true;
	
	
	/**
	 * Leaves width and height at -1 and imageMapName null.
	 */
	public SearchGraphQuery()
	{
		
	}
	
	/**
	 * Sets only size and map name, and the three flags keep their true defaults.
	 */
	public SearchGraphQuery( int width, int height, String imageMapName ) {
		this.width = width;
		this.height = height;
		this.imageMapName = imageMapName;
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

	public boolean isGenerateImage() {
		return generateImage;
	}

	public void setGenerateImage(boolean generateImage) {
		this.generateImage = generateImage;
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
	
	
}
