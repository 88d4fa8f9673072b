package zalmerio.eye.site.ui.charts.view.data.graph.pojo;

/**
 * Graph edge between two nodes, given by their positions in the chart's node list.
 */
public class D3GraphChartEdge extends D3GraphChartEntity 
{
	protected Integer from;
	protected Integer to;
	
	public D3GraphChartEdge(String key, String type) 
	{
		super(type);
		this.key = key;
	}
	
	public Integer getFrom() 
	{
		return from;
	}
	
	public void setFrom(Integer from) 
	{
		this.from = from;
	}
	
	public Integer getTo() 
	{
		return to;
	}
	
	public void setTo(Integer to) 
	{
		this.to = to;
	}
	
	/**
	 * Makes the given label the edge's only label.
	 */
	public void setLabel(Label label) 
	{
		labels.clear();
		labels.add(label);
	}
	
}
