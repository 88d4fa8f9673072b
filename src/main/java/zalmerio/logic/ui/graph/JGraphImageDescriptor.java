package zalmerio.logic.ui.graph;

/**
 * Holds the size, file path and URL of a rendered graph image together with the JGraphImage it
 * describes; width and height stay 0 and path and URL stay null until set.
 */
public class JGraphImageDescriptor {

	protected JGraphImage jgraphImage;
	
	/** The image width. */
	protected int imageGraphWidth;

	/** The image height. */
	protected int imageGraphHeight;

	/** The image path. */
	protected String imageGraphPath;

	protected String imageGraphURL;
	

	public JGraphImageDescriptor(JGraphImage jgraphImage) {
		this.jgraphImage=jgraphImage;
	}
	
	/**
	 * Chains to the single-argument constructor so the image is stored first; the URL is not taken
	 * here and stays null until setImageGraphURL is called.
	 */
	public JGraphImageDescriptor(JGraphImage jgraphImage, int imageGraphWidth,
			int imageGraphHeight, String imageGraphPath) {
		this(jgraphImage);
		this.imageGraphWidth = imageGraphWidth;
		this.imageGraphHeight = imageGraphHeight;
		this.imageGraphPath = imageGraphPath;
	}

	/**
	 * Gets the imageGraphHeight.
	 * 
	 * @return int
	 */
	public int getImageGraphHeight() {
		return imageGraphHeight;
	}

	/**
	 * Sets the imageGraphHeight.
	 * 
	 * @param height
	 *            The imageGraphHeight to set
	 */
	public void setImageGraphHeight(int height) {
		this.imageGraphHeight = height;
	}

	/**
	 * Gets the imageGraphPath.
	 * 
	 * @return String
	 */
	public String getImageGraphPath() {
		return imageGraphPath;
	}

	/**
	 * Sets the imageGraphPath.
	 * 
	 * @param path
	 *            The imageGraphPath to set
	 */
	public void setImageGraphPath(String path) {
		this.imageGraphPath = path;
	}

	/**
	 * Gets the imageGraphURL.
	 * 
	 * @return String
	 */
	public String getImageGraphURL() {
		return imageGraphURL;

	}

	/**
	 * Sets the imageGraphURL.
	 * 
	 * @param url
	 *            The imageGraphURL to set
	 */
	public void setImageGraphURL(String url) {
		this.imageGraphURL = url;
	}

	/**
	 * Gets the imageGraphWidth.
	 * 
	 * @return int
	 */
	public int getImageGraphWidth() {
		return imageGraphWidth;
	}

	/**
	 * Sets the imageGraphWidth.
	 * 
	 * @param width
	 *            The imageGraphWidth to set
	 */
	public void setImageGraphWidth(int width) {
		this.imageGraphWidth = width;
	}

	public JGraphImage getJgraphImage() {
		return jgraphImage;
	}
	
	

	
	
	
	
}
