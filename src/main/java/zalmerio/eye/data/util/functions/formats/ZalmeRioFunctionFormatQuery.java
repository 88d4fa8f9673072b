package zalmerio.eye.data.util.functions.formats;

/**
 * What a function format formats: the function result data, its unit (may be null), and whether
 * the result is wanted as a table model rather than as text.
 */
public class ZalmeRioFunctionFormatQuery
{
	protected Object data;
	protected String unit;
	protected boolean tableModel = false;

	public ZalmeRioFunctionFormatQuery(Object data)
	{
		this.data = data;
	}

	public ZalmeRioFunctionFormatQuery(Object data, String unit)
	{
		this.data = data;
		this.unit = unit;
	}

	public Object getData()
	{
		return data;
	}

	public void setData(Object data)
	{
		this.data = data;
	}

	public String getUnit()
	{
		return unit;
	}

	public void setUnit(String unit)
	{
		this.unit = unit;
	}

	public boolean isTableModel()
	{
		return tableModel;
	}

	public void setTableModel(boolean tableModel)
	{
		this.tableModel = tableModel;
	}
}
