/*
 * Options for rendering a search graph: size, image map name, and whether to generate an image,
 * show zoom and show tooltips. All three flags default to true.
 */
package zalmerio.eye.search.ui;

public class SearchGraphQuery {

    /**
     * Width and height stay -1 unless set by the three-argument constructor or a setter.
     */
    protected int width = -1;
    protected int height = -1;
    protected String imageMapName = null;

    /**
     * True unless cleared; neither constructor touches these flags.
     */
    protected boolean generateImage = true;
    protected boolean showZoom = true;
    protected boolean showTooltip = true;


    public SearchGraphQuery() {}

    /**
     * Sets only size and map name; the flags keep their true defaults.
     */
    public SearchGraphQuery(int width, int height, String imageMapName) {
        this.width = width;
        this.height = height;
        this.imageMapName = imageMapName;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setImageMapName(String imageMapName) {
        this.imageMapName = imageMapName;
    }

    public void setGenerateImage(boolean generateImage) {
        this.generateImage = generateImage;
    }

    public void setShowZoom(boolean showZoom) {
        this.showZoom = showZoom;
    }

    public void setShowTooltip(boolean showTooltip) {
        this.showTooltip = showTooltip;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getImageMapName() {
        return imageMapName;
    }

    public boolean isGenerateImage() {
        return generateImage;
    }

    public boolean isShowZoom() {
        return showZoom;
    }

    public boolean isShowTooltip() {
        return showTooltip;
    }
}
