package zalmerio.eye.search.ui.model.plus.column;

/**
 * A source a column was found in: its type name (such as "Log"), id and name. A column is shown
 * while one of its sources is among the filtered logs.
 */
public class SearchPlusColumnSourceModel implements Cloneable
{
	protected String type;
	protected String id;
	protected String name;

	public SearchPlusColumnSourceModel()
	{
	}

	public SearchPlusColumnSourceModel( String type, String id, String name )
	{
		this.type = type;
		this.id = id;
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

	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}

	public String toString()
	{
		return "type=" + type + ", id=" + id + ", name=" + name;
	}
}
