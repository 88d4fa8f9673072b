package zalmerio.eye.site.ui.charts.view.data.graph.pojo;

/**
 * Size of a label's image and its SVG aspect-ratio alignment (e.g. "xMinYMin"); sizes default to 0.
 */
public class ImageStyle
{
	protected int width;
	protected int height;
	protected String preserveAspectRatio;
	
	public ImageStyle(int width, int height, String preserveAspectRatio)
	{
		this.width = width;
		this.height = height;
		this.preserveAspectRatio = preserveAspectRatio;
	}
	
	public ImageStyle()
	{
	}
	
	public int getWidth()
	{
		return width;
	}
	
	public void setWidth(int width)
	{
		this.width = width;
	}
	
	public int getHeight()
	{
		return height;
	}
	
	public void setHeight(int height)
	{
		this.height = height;
	}
	
	public String getPreserveAspectRatio()
	{
		return preserveAspectRatio;
	}
	
	public void setPreserveAspectRatio(String preserveAspectRatio)
	{
		this.preserveAspectRatio = preserveAspectRatio;
	}
	
}
