/*
 * Extends host measurement totals with a drive capacity, so that disk usage from several drives
 * can be merged, each drive weighted by its size. getAsString writes seven semicolon-separated
 * fields, and updateFromString reads the seventh back as the capacity. udpate folds another totals
 * object into this one. updateFromComputationInfo takes the capacity from a DiskSpaceInfo.
 * updateMemoryCache swaps driveType for the object that ZalmeRioMemoryCache returns for it.
 */
package zalmerio.eye.util.hosts.measurements.computation;

import zalmerio.eye.util.ZalmeRioMemoryCache;

public class HostDiskSpaceTotals extends HostMeasurementTotals
{
	private static final long serialVersionUID = -5923494886378107562L;
	/**
	 * -1 means the capacity is unknown until it is parsed, merged or copied from a DiskSpaceInfo.
	 */
	protected double totalDiskSpace = -1;
	protected String driveType;

	public HostDiskSpaceTotals()
	{
	}

	public HostDiskSpaceTotals(String measurementType, String measurementId, double value, double minValue, double maxValue, int count)
	{
		super(measurementType, measurementId, value, minValue, maxValue, count);
	}

	public void updateFromString(String data)
	{
		super.updateFromString(data);

		if(data != null  && data.length() > 0)
		{
			String values[]  = data.split(";");
			// Index 6 is the capacity, matching the field order of getAsString. Shorter strings
			// leave totalDiskSpace unchanged.
			if(values.length >= 7)
			{
				String totalDiskSpaceStr = values[6];

				try
				{
					setTotalDiskSpace(Double.parseDouble(totalDiskSpaceStr));
				}
				catch(Exception exc)
				{
					log.error("Failed to update host measurement totals from string " + data, exc);
				}
			}
		}
	}

	/**
	 * The value becomes a capacity-weighted mean, so 50 on a 100 drive merged with 80 on a 300
	 * drive gives (5000+24000)/400 = 72.5. If the capacities sum to zero or less, this object
	 * keeps its own value.
	 */
	public void udpate(HostMeasurementTotals totals)
	{
		if(totals instanceof HostDiskSpaceTotals)
		{
			int count = getCount();
			int otherCount = totals.getCount();

			double totalDisk = getTotalDiskSpace();
			double otherTotalDisk = ((HostDiskSpaceTotals)totals).getTotalDiskSpace();

			double weightedValue = totalDisk*getValue();
			double otherWeightedValue = otherTotalDisk * totals.getValue();
			if(totalDisk + otherTotalDisk > 0)
			{
				double value = (weightedValue + otherWeightedValue) / (totalDisk + otherTotalDisk);
				setValue(value);
			}

			String measurementId = getMeasurementId();
			String otherMeasurementId = totals.getMeasurementId();


			// If the ids differ or this id is null, the two objects are different drives. Their
			// capacities are added, the result is relabelled "total", and the max is forced. The
			// same id counts as the same drive, so its capacity is not doubled.
			boolean forceMaxSet = false;
			if(measurementId == null ||
					(measurementId != null && !measurementId.equals(otherMeasurementId)))
			{
				setTotalDiskSpace(totalDisk + otherTotalDisk);
				setMeasurementId("total");
				forceMaxSet = true;
			}

			setCount(count + otherCount);

			double min = getMinValue();
			double otherMin = totals.getMinValue();

			// Keeps the smaller minimum and ignores NaN on either side.
			if(Double.isNaN(min) || (!Double.isNaN(otherMin) && otherMin < min))
			{
				setMinValue(otherMin);
			}

			double max = getMaxValue();
			double otherMax = totals.getMaxValue();

			if(Double.isNaN(max))
			{
				setMaxValue(otherMax);
			}
			else if(!Double.isNaN(otherMax))
			{
				// This uses the capacity captured before any summing. For max 90 on 100 and 60 on
				// 300 the weighted max is 67.5. That is kept only when it is larger, or when
				// merging different drives.
				double weightedMax = max*totalDisk;
				double otherWeightedMax = otherMax * otherTotalDisk;
				double newMax = (weightedMax + otherWeightedMax) / (totalDisk + otherTotalDisk);

				if(newMax > max || forceMaxSet)
					setMaxValue(newMax);
			}

		}
			
	}


	public void updateFromComputationInfo(HostMeasurementInfo info, String measurementId, boolean useValues)
	{
		super.updateFromComputationInfo(info, measurementId, useValues);

		if(info instanceof DiskSpaceInfo)
			setTotalDiskSpace(((DiskSpaceInfo)info).getTotalDiskSpace());
	}


	public String getAsString()
	{
		// A null id is written as "-" so the field count stays at seven.
		String measurementId = getMeasurementId() != null ? getMeasurementId() : "-";

		return getMeasurementType() + ";" + measurementId + ";" + getValue() + ";" + getMinValue() + ";" 
			+ getMaxValue() + ";" + getCount() + ";" + getTotalDiskSpace();
	}


	public double getTotalDiskSpace() {
		return totalDiskSpace;
	}

	public void setTotalDiskSpace(double totalDiskSpace) {
		this.totalDiskSpace = totalDiskSpace;
	}

	public String getDriveType()
	{
		return driveType;
	}

	public void setDriveType(String driveType)
	{
		this.driveType = driveType;
	}
	
	@Override
	protected void updateMemoryCache() {
		ZalmeRioMemoryCache memory = ZalmeRioMemoryCache.getInstance();
		driveType = (String)memory.getObject(driveType, driveType, 1, true);
	}

}
