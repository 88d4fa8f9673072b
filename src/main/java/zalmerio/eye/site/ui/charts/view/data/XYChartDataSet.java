/*
 * Data set bound to an X and a Y axis, tagged with a data type that marks it as a plain series or
 * as the low or high side of a range, plus a stored merge flag.
 */
package zalmerio.eye.site.ui.charts.view.data;

import zalmerio.eye.site.ui.charts.view.axis.ZalmeRioChartAxis;

public class XYChartDataSet extends ZalmeRioChartDataSet
{
	/**
	 * dataType holds one of these values; isRangeLow and isRangeHigh only compare against them, so
	 * any other value counts as neither.
	 */
	public static final int DATA_TYPE_DEFAULT = 0;
	public static final int DATA_TYPE_RANGE_LOW = 1;
	public static final int DATA_TYPE_RANGE_HIGH = 2;
	
	/**
	 * Both axes start null until their setters are called.
	 */
	protected ZalmeRioChartAxis xChartAxis = null;
	protected ZalmeRioChartAxis yChartAxis = null;
	
	protected int dataType = DATA_TYPE_DEFAULT;
	
	protected boolean mergeData = false;

	public XYChartDataSet(){}
	
	public XYChartDataSet(String name)
	{
		super(name);
	}
	
	public boolean isRangeLow()
	{
		return (dataType==DATA_TYPE_RANGE_LOW);
	}
	
	public boolean isRangeHigh()
	{
		return (dataType==DATA_TYPE_RANGE_HIGH);
	}

	public ZalmeRioChartAxis getxChartAxis()
	{
		return xChartAxis;
	}

	public void setxChartAxis(ZalmeRioChartAxis xChartAxis)
	{
		this.xChartAxis = xChartAxis;
	}

	public ZalmeRioChartAxis getyChartAxis()
	{
		return yChartAxis;
	}

	public void setyChartAxis(ZalmeRioChartAxis yChartAxis)
	{
		this.yChartAxis = yChartAxis;
	}

	public int getDataType()
	{
		return dataType;
	}

	public void setDataType(int dataType)
	{
		this.dataType = dataType;
	}

	public boolean isMergeData()
	{
		return mergeData;
	}

	public void setMergeData(boolean mergeData)
	{
		this.mergeData = mergeData;
	}
	
}
