/*
 * Adds three image-output settings to the chart query: a flag to generate an image, on by default,
 * an image map name that starts empty, and an image file path that starts null. Both constructors
 * only delegate to the parent, so passing a model still runs that model's update on this query.
 */
package zalmerio.eye.site.ui.charts.view;

import zalmerio.eye.site.ui.charts.ZalmeRioChartModel;

public class ZalmeRioChartImageQuery extends ZalmeRioChartQuery
{
	protected boolean generateImage    = true;
	protected String imageMapName      = "";
	protected String imageFilePath     = null;

	
	public ZalmeRioChartImageQuery()
	{
		super();
	}
	
	public ZalmeRioChartImageQuery(ZalmeRioChartModel chartModel)
	{
		super(chartModel);
	}
	

	public boolean isGenerateImage()
	{
		return generateImage;
	}

	public void setGenerateImage(boolean generateImage)
	{
		this.generateImage = generateImage;
	}

	public String getImageMapName()
	{
		return imageMapName;
	}

	public void setImageMapName(String imageMapName)
	{
		this.imageMapName = imageMapName;
	}

	public String getImageFilePath()
	{
		return imageFilePath;
	}

	public void setImageFilePath(String imageFilePath)
	{
		this.imageFilePath = imageFilePath;
	}

}
