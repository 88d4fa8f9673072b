package zalmerio.eye.data.util.functions.formats;

/**
 * A function result formatted as a table: the column header names and the rows of cell texts.
 */
public class FunctionFormatTableModel
{
	protected String[] headerNames;
	protected String[][] data;

	public FunctionFormatTableModel()
	{
	}

	public String[] getHeaderNames()
	{
		return headerNames;
	}

	public void setHeaderNames(String[] headerNames)
	{
		this.headerNames = headerNames;
	}

	public String[][] getData()
	{
		return data;
	}

	public void setData(String[][] data)
	{
		this.data = data;
	}
}
