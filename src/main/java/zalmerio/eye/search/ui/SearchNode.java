package zalmerio.eye.search.ui;

/**
 * A node of the search sources tree; its type names the kind of source it stands for ("Module",
 * "Log", "MetaData" or "Host").
 */
public class SearchNode
{
	protected String type;

	public SearchNode()
	{
	}

	public SearchNode(String type)
	{
		this.type = type;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}
}
