package zalmerio.eye.search.ui.model.plus.analytics;

import java.util.HashSet;

import org.apache.log4j.Logger;

/**
 * One analytics insight offered by the search plus panel (a knowledge or filter result found in
 * the searched logs): its type, id and name, weight and total (used for ordering), the time range
 * and steps of the results it came from, the logs it was found in, and once computed, the search
 * query that selects its events. The key, type and id joined by ":", identifies it in the panel.
 */
public class SearchPlusAnalyticsModel implements Cloneable
{
	private static final Logger log = Logger.getLogger(SearchPlusAnalyticsModel.class);

	public static final String KEY_SEPARATOR = ":";

	protected String type;
	protected String id;
	protected String name;
	protected long total;
	protected short weight;
	protected long startTime;
	protected long endTime;
	protected long steps;
	protected HashSet<String> sources = new HashSet<String>();
	protected String searchQuery;
	protected boolean selected = false;
	protected boolean visible = true;

	public String getKey()
	{
		if( type == null && id == null ){
			return null;
		}
		return type + KEY_SEPARATOR + id;
	}

	public String getType()
	{
		return type;
	}

	public void setType( String type )
	{
		this.type = type;
	}

	public String getId()
	{
		return id;
	}

	public void setId( String id )
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName( String name )
	{
		this.name = name;
	}

	public long getTotal()
	{
		return total;
	}

	public void setTotal( long total )
	{
		this.total = total;
	}

	public short getWeight()
	{
		return weight;
	}

	public void setWeight( short weight )
	{
		this.weight = weight;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime( long startTime )
	{
		this.startTime = startTime;
	}

	public long getEndTime()
	{
		return endTime;
	}

	public void setEndTime( long endTime )
	{
		this.endTime = endTime;
	}

	public long getSteps()
	{
		return steps;
	}

	public void setSteps( long steps )
	{
		this.steps = steps;
	}

	public HashSet<String> getSources()
	{
		return sources;
	}

	/**
	 * Stored without copying; a null set becomes an empty one.
	 */
	public void setSources( HashSet sources )
	{
		this.sources = sources == null ? new HashSet<String>() : sources;
	}

	public void addSources( HashSet<String> sources )
	{
		if( sources != null ){
			this.sources.addAll( sources );
		}
	}

	public String getSearchQuery()
	{
		return searchQuery;
	}

	public void setSearchQuery( String searchQuery )
	{
		this.searchQuery = searchQuery;
	}

	public boolean isSelected()
	{
		return selected;
	}

	public void setSelected( boolean selected )
	{
		this.selected = selected;
	}

	public boolean isVisible()
	{
		return visible;
	}

	public void setVisible( boolean visible )
	{
		this.visible = visible;
	}

	public String toString(){
		return "key=" + getKey() + ", name=" + name + ", weight=" + weight + ", total=" + total + ", sources=" + sources;
	}

	/**
	 * The copy gets its own sources set; null if the copy fails.
	 */
	public Object clone(){
		SearchPlusAnalyticsModel result = null;
		try
		{
			result = (SearchPlusAnalyticsModel)super.clone();
			result.sources = new HashSet<String>( this.sources );
		} catch (CloneNotSupportedException e)
		{
			log.error( "Failed to clone analytics model " + getKey(), e );
		}
		return result;
	}
}
