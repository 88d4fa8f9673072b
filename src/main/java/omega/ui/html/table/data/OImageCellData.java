/*
 * A cell whose value is an image path, tagged with the image type so a renderer can tell it apart.
 */
package omega.ui.html.table.data;

public class OImageCellData extends OCellData {
	public static final String IMAGE_CELL_DATA		= "image";
	
	public OImageCellData(String imagePath, String tooltip)	{
		super(IMAGE_CELL_DATA, imagePath, tooltip);
	}
	
	
	public String getImagePath() {
		return getValue();
	}

	
	
	
}
