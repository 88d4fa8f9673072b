package zalmerio.eye.search.ui.model.plus;

import org.apache.log4j.Logger;

/**
 * A way to apply a selected search plus item to the search query, shown by name: its type is the
 * query update type (1 AND, 2 OR, 3 NOT, 4 replace, 5 and 6 the column functions; see
 * SearchAnalyticsHelper and UpdateQueryFilter).
 */
public class SearchPlusQueryFunction implements Cloneable
{
	private static final Logger log = Logger.getLogger(SearchPlusQueryFunction.class);

	protected int type;
	protected String name;

	public SearchPlusQueryFunction( int type, String name )
	{
		this.type = type;
		this.name = name;
	}

	public int getType()
	{
		return type;
	}

	public void setType( int type )
	{
		this.type = type;
	}

	public String getName()
	{
		return name;
	}

	public void setName( String name )
	{
		this.name = name;
	}

	public String toString(){
		return "type=" + type + ", name=" + name;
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
			log.error( "Failed to clone query function " + name, e );
			return null;
		}
	}
}
