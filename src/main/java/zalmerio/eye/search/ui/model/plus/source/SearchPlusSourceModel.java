package zalmerio.eye.search.ui.model.plus.source;

import java.util.HashSet;

import org.apache.log4j.Logger;

/**
 * One source offered by the search plus panel (a log, folder, application or host): its id, name,
 * type name ("Log", "Module", "MetaData", "Host") and source type (SearchPlusModel.SOURCE_TYPE_*),
 * the search term that selects it, how many matches it had, whether it is selected or visible,
 * and the ids of the logs it stands for and of those now visible.
 */
public class SearchPlusSourceModel implements Cloneable
{
	private static final Logger log = Logger.getLogger(SearchPlusSourceModel.class);

	protected String id;
	protected String name;
	protected String type;
	protected int sourceType;
	protected String searchTerm;
	protected long frequency;
	protected boolean selected = false;
	protected boolean visible = true;
	protected HashSet<String> logIds = new HashSet<String>();
	protected HashSet<String> visibleLogIds = new HashSet<String>();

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

	public String getType()
	{
		return type;
	}

	public void setType( String type )
	{
		this.type = type;
	}

	public int getSourceType()
	{
		return sourceType;
	}

	public void setSourceType( int sourceType )
	{
		this.sourceType = sourceType;
	}

	public String getSearchTerm()
	{
		return searchTerm;
	}

	public void setSearchTerm( String searchTerm )
	{
		this.searchTerm = searchTerm;
	}

	public long getFrequency()
	{
		return frequency;
	}

	public void setFrequency( long frequency )
	{
		this.frequency = frequency;
	}

	public void increaseFrequency( long frequency )
	{
		this.frequency += frequency;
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

	public HashSet<String> getLogIds()
	{
		return logIds;
	}

	/**
	 * A null id is not recorded.
	 */
	public void addLogId( String logId )
	{
		if( logId != null ){
			this.logIds.add( logId );
		}
	}

	public int getNumberOfLogs()
	{
		return logIds.size();
	}

	public HashSet<String> getVisibleLogIds()
	{
		return visibleLogIds;
	}

	/**
	 * Stored without copying; null counts as no visible logs.
	 */
	public void setVisibleLogIds( HashSet<String> visibleLogIds )
	{
		this.visibleLogIds = visibleLogIds;
	}

	public int getNumberOfVisibleLogs()
	{
		return visibleLogIds == null ? 0 : visibleLogIds.size();
	}

	public String toString(){
		return "id=" + id + ", name=" + name + ", type=" + type + ", frequency=" + frequency + ", selected=" + selected
				+ ", visible=" + visible + ", logs=" + logIds;
	}

	/**
	 * The copy gets its own log id sets; null if the copy fails.
	 */
	public Object clone(){
		SearchPlusSourceModel result = null;
		try
		{
			result = (SearchPlusSourceModel)super.clone();
			result.logIds = new HashSet<String>( this.logIds );
			result.visibleLogIds = this.visibleLogIds == null ? null : new HashSet<String>( this.visibleLogIds );
		} catch (CloneNotSupportedException e)
		{
			log.error( "Failed to clone source model " + id, e );
		}
		return result;
	}
}
