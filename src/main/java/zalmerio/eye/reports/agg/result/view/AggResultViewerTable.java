package zalmerio.eye.reports.agg.result.view;

/**
 * A table shown in an aggregation report result: its name, table model and a message shown with
 * it (e.g. why it is empty).
 */
public class AggResultViewerTable
{
	protected String name;
	protected AggCaseTableModel tableModel;
	protected String message;

	public AggResultViewerTable()
	{
	}

	public AggResultViewerTable(AggCaseTableModel tableModel, String name)
	{
		this.tableModel = tableModel;
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public AggCaseTableModel getTableModel()
	{
		return tableModel;
	}

	public void setTableModel(AggCaseTableModel tableModel)
	{
		this.tableModel = tableModel;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}
}
