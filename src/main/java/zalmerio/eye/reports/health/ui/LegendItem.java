package zalmerio.eye.reports.health.ui;

/**
 * One item of a HealthViewLegend: the name shown and the color of its image.
 */
public class LegendItem 
{
	String name;
	String color;
	
	public LegendItem()
	{
	}
	
	public LegendItem(String name, String color)
	{
		this.name = name;
		this.color = color;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}
}
