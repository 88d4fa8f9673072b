/*
 * A cell whose value is shown as a link, tagged with the link type and carrying an href plus an
 * optional image path, id and extra data string.
 */
package omega.ui.html.table.data;

public class OLinkedCellData extends OCellData {
	public static final String LINK_CELL_DATA		= "link";
	
	
	protected String href;
	/**
	 * No constructor sets the image path, so isUsedImage stays false until setImage gets a
	 * non-null path.
	 */
	protected String imagePath;
	protected String id;

	protected String extraData;
	
	/**
	 * Leaves id and extraData null, so useExtraData returns false until setExtraData is called.
	 */
	public OLinkedCellData(String href, String value, String tooltip)	{
		this(href, value, tooltip, null, null);
	}
	public OLinkedCellData(String href, String value, String tooltip, String id, String extraData)	{
		super(LINK_CELL_DATA, value, tooltip);
		this.href = href;
		this.id = id;
		this.extraData = extraData;
	}

	
	public String getHref() {
		return href;
	}	
	
	public String getImagePath() {
		return imagePath;
	}

	public void setImage(String imagePath) {
		this.imagePath = imagePath;
	}
		
	public boolean isUsedImage() {
		return imagePath != null;
	}
	
	public String getExtraData() {
		return extraData;
	}
	
	
	public void setExtraData(String extraData) {
		this.extraData = extraData;
	}
	
	
	public boolean useExtraData() {
		return extraData != null;
	}
	
	
	
	
	public String getId() {
		return id;
	}
	
	
	public void setId(String id) {
		this.id = id;
	}
	
	
}
