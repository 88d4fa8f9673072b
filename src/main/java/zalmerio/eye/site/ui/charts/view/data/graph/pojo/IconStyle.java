package zalmerio.eye.site.ui.charts.view.data.graph.pojo;

/**
 * Text style of the icons of an icon label (icons are font glyphs, so they are
 * styled by font family, size, weight and style).
 */
public class IconStyle extends TextStyle
{
	public IconStyle(String fontFamily, int fontSize, int fontWeight, String fontStyle)
	{
		super(fontFamily, fontSize, fontWeight, fontStyle);
	}

	public IconStyle()
	{
	}
}
