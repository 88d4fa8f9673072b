/*
 * Graph node that adds a key, cluster membership and an optional fixed position to the shared
 * entity fields.
 */
package zalmerio.eye.site.ui.charts.view.data.graph.pojo;

import com.fasterxml.jackson.annotation.JsonInclude;

public class D3GraphChartNode extends D3GraphChartEntity 
{
	protected Boolean isCentroid;
	protected Integer clusterIndex;
	/**
	 * Left out of the JSON while null, so an unplaced node sends no pos field.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	protected Integer[] pos;
	
	/**
	 * Starts as a non-centroid outside any cluster, marked by index -1, with no position.
	 */
	public D3GraphChartNode(String key, String type) 
	{
		super(type);
		isCentroid = false;
		clusterIndex = -1;
		this.key = key;
		this.pos = null;
	}
	
	public Integer[] getPos() 
	{
		return pos;
	}

	public void setPos(Integer[] pos) 
	{
		this.pos = pos;
	}

	public Boolean getCentroid() 
	{
		return isCentroid;
	}

	public void setCentroid(Boolean centroid) 
	{
		isCentroid = centroid;
	}

	public Integer getClusterIndex() 
	{
		return clusterIndex;
	}

	public void setClusterIndex(Integer clusterIndex) {
		this.clusterIndex = clusterIndex;
	}
	
}
