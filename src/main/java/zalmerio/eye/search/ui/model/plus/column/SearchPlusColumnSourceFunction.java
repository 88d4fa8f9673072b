package zalmerio.eye.search.ui.model.plus.column;

import org.apache.log4j.Logger;

/**
 * A function offered on a column of the search plus panel, read from the
 * "searchPlus.columnSourceModelFunctions" setting: its id, the name shown and the query it runs.
 * Name and query may hold placeholders such as [COLUMN_NAME] that the model replaces.
 */
public class SearchPlusColumnSourceFunction implements Cloneable
{
	private static final Logger log = Logger.getLogger(SearchPlusColumnSourceFunction.class);

	protected String id;
	protected String name;
	protected String query;

	public SearchPlusColumnSourceFunction( String id, String name, String query )
	{
		this.id = id;
		this.name = name;
		this.query = query;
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

	public String getQuery()
	{
		return query;
	}

	public void setQuery( String query )
	{
		this.query = query;
	}

	public String toString(){
		return "id=" + id + ", name=" + name + ", query=" + query;
	}

	/**
	 * Null if the copy fails.
	 */
	public Object clone(){
		try
		{
			return super.clone();
		} catch (CloneNotSupportedException e)
		{
			log.error( "Failed to clone column function " + id, e );
			return null;
		}
	}
}
