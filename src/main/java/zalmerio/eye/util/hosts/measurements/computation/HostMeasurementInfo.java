/*
 * Holds one computed result for a measurement window: its ids, the average, minimum and maximum
 * value and sample count, the matched alert's id, text and risk weight, and the time range it
 * covers. updateValues fills the statistics from a multi-computation window; the computation logic
 * later sets the alert fields and the start and end times. getHostMeasurementInfo builds an
 * instance by measurement type from a fixed table of class names.
 */
package zalmerio.eye.util.hosts.measurements.computation;

import java.util.HashMap;
import java.util.List;

import zalmerio.eye.util.Configurator;

public class HostMeasurementInfo
{
	protected String measurementType;
	protected String alertId;
	protected String id;
	protected String alertText;
	protected int count = 0;
	/**
	 * NaN until updateValues or a constructor sets it; a risk weight of -1 likewise marks that no
	 * alert definition has been applied.
	 */
	protected double value = Double.NaN;
	protected double minValue = Double.NaN;
	protected double maxValue = Double.NaN;
	protected double riskWeight = -1;
	protected long startTime;
	protected long endTime;
	
	/**
	 * Maps a measurement type to the class name to instantiate: "cpu" and "memory" use this class,
	 * and "diskSpace" uses DiskSpaceInfo.
	 */
	protected static final HashMap classesMap = new HashMap();
	
	static
	{
		classesMap.put("cpu", "zalmerio.eye.util.hosts.measurements.computation.HostMeasurementInfo");
		classesMap.put("memory", "zalmerio.eye.util.hosts.measurements.computation.HostMeasurementInfo");
		classesMap.put("diskSpace", "zalmerio.eye.util.hosts.measurements.computation.DiskSpaceInfo");
	}
	
	public HostMeasurementInfo()
	{
	}
	
	public HostMeasurementInfo(String measurementType, String alertId, String id, String alertText, double value, double riskWeight)
	{
		this.measurementType = measurementType;
		this.alertId = alertId;
		this.id = id;
		this.alertText = alertText;
		this.value = value;
		this.riskWeight = riskWeight;
	}
	
	/**
	 * Returns null for a type missing from classesMap; otherwise the instance comes from
	 * Configurator.createInstance.
	 */
	public static HostMeasurementInfo getHostMeasurementInfo(String measurementType)
	{
		HostMeasurementInfo hostMeasurementInfo = null;
		String clsName = (String)classesMap.get(measurementType);
		
		if(clsName != null)
		{
			hostMeasurementInfo = (HostMeasurementInfo) Configurator.createInstance(clsName);
		}
		
		return hostMeasurementInfo;
	}
	
	/**
	 * Computes the mean, minimum and maximum of the window's measurement values and copies the
	 * window's id and type. For example, values 2, 4 and 9 give value 5, min 2, max 9 and count 3.
	 * An empty window gives 0/0, so value, min and max are all NaN and count is 0.
	 */
	public void updateValues(HostMeasurementsMultiComputationInfo multiComputationInfo)
	{
		double minValue = Double.NaN;
		double maxValue = Double.NaN;
		double totalMeasurementValues = 0;
		
		List computationInfos = multiComputationInfo.getComputationInfos();
		int count = computationInfos.size();
		HostMeasurementComputationInfo computationInfo = null;
		double measurementValue;
		
		for(int i = 0; i < count; i ++)
		{
			computationInfo = (HostMeasurementComputationInfo) computationInfos.get(i);
			
			measurementValue = computationInfo.getMeasurementValue();
			
			// The NaN test seeds min and max from the first value, because every comparison with
			// NaN is false.
			if(Double.isNaN(minValue) || measurementValue < minValue)
				minValue = measurementValue;

			if(Double.isNaN(maxValue) || measurementValue > maxValue)
				maxValue = measurementValue;
			
			totalMeasurementValues += measurementValue;
		}
		
		setId(multiComputationInfo.getId());
		setMeasurementType(multiComputationInfo.getMeasurementType());
		setValue(totalMeasurementValues/count);
		setMinValue(minValue);
		setMaxValue(maxValue);
		setCount(count);
	}
	
	@Override
	public String toString()
	{
		return "alert id = " + alertId + ", id = " + id + ", value = " + value + ", risk = " + riskWeight + ", alert = " + alertText;
	}

	public String getMeasurementType()
	{
		return measurementType;
	}

	public void setMeasurementType(String measurementType)
	{
		this.measurementType = measurementType;
	}

	public String getAlertId()
	{
		return alertId;
	}

	public void setAlertId(String alertId)
	{
		this.alertId = alertId;
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getAlertText()
	{
		return alertText;
	}

	public void setAlertText(String alertText)
	{
		this.alertText = alertText;
	}

	public int getCount()
	{
		return count;
	}

	public void setCount(int count)
	{
		this.count = count;
	}

	public double getValue()
	{
		return value;
	}

	public void setValue(double value)
	{
		this.value = value;
	}

	public double getMinValue()
	{
		return minValue;
	}

	public void setMinValue(double minValue)
	{
		this.minValue = minValue;
	}

	public double getMaxValue()
	{
		return maxValue;
	}

	public void setMaxValue(double maxValue)
	{
		this.maxValue = maxValue;
	}

	public double getRiskWeight()
	{
		return riskWeight;
	}

	public void setRiskWeight(double riskWeight)
	{
		this.riskWeight = riskWeight;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public long getEndTime()
	{
		return endTime;
	}

	public void setEndTime(long endTime)
	{
		this.endTime = endTime;
	}
}
