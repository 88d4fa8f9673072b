/*
 * Collects the system status card: a fixed set of three unit rows kept as the most severe units
 * offered, the overall severity text and colour, and the storage summary.
 * SystemStatusOverviewBEExecuter fills it by calling updateElements once per unit and then setting
 * the remaining fields. severityColor is shared with SystemStatusElement so rows and totals use
 * the same palette.
 */
package zalmerio.middleware.bl.manager.overview.pojo;

public class SystemStatusOverviewResponse
{
	private static final int NUMBER_OF_ELEMENTS = 3;
	/**
	 * Starts as three null slots; updateElements fills them front to back, so any nulls are always
	 * at the end and stay null when fewer than three units report.
	 */
	private SystemStatusElement[] statuses = new SystemStatusElement[NUMBER_OF_ELEMENTS];
	private String overview;
	private String overviewColor;
	private String storageUsedMsg;
	private String storageFreeMsg;
	private String storageSeverity;
	private String storageSeverityColor;

	public String getStorageUsedMsg()
	{
		return storageUsedMsg;
	}

	public void setStorageUsedMsg(String storageUsedMsg)
	{
		this.storageUsedMsg = storageUsedMsg;
	}

	public String getStorageFreeMsg()
	{
		return storageFreeMsg;
	}

	public void setStorageFreeMsg(String storageFreeMsg)
	{
		this.storageFreeMsg = storageFreeMsg;
	}

	public String getStorageSeverity()
	{
		return storageSeverity;
	}

	public void setStorageSeverity(String storageSeverity)
	{
		this.storageSeverity = storageSeverity;
	}

	public String getStorageSeverityColor()
	{
		return storageSeverityColor;
	}

	public void setStorageSeverityColor(String storageSeverityColor)
	{
		this.storageSeverityColor = storageSeverityColor;
	}

	public SystemStatusElement[] getStatuses()
	{
		return statuses;
	}

	public void setStatuses(SystemStatusElement[] statuses)
	{
		this.statuses = statuses;
	}

	public String getOverview()
	{
		return overview;
	}

	public void setOverview(String overview)
	{
		this.overview = overview;
	}

	public String getOverviewColor()
	{
		return overviewColor;
	}

	public void setOverviewColor(String overviewColor)
	{
		this.overviewColor = overviewColor;
	}

	// keeps the elements with the highest severities; fills empty slots first
	public void updateElements(String key, String name, long lastExecution, int severity)
	{
		// Remains -1 when a free slot was filled, which makes the method return before any
		// replacement.
		int minValIndex = -1;
		int minVal = Integer.MAX_VALUE;

		for (int i = 0; i < NUMBER_OF_ELEMENTS; i++)
		{
			// Slots are scanned in order while tracking the least severe one; for a tie, the
			// earlier slot is kept because the test is strict.
			if (statuses[i] == null)
			{
				statuses[i] = new SystemStatusElement(key, name, lastExecution, severity);
				minValIndex = -1;
				break;
			} else if (statuses[i].getseverity() < minVal)
			{
				minVal = statuses[i].getseverity();
				minValIndex = i;
			}
		}
		if (minValIndex == -1)
			return;

		// Only a strictly higher severity replaces. With slots [2,4,1] and a new severity 3, slot
		// 2 (severity 1) is overwritten; a new severity 1 changes nothing.
		if (statuses[minValIndex].getseverity() < severity)
		{
			statuses[minValIndex].setName(name);
			statuses[minValIndex].setLastExecution(lastExecution);
			statuses[minValIndex].setseverity(severity);
			statuses[minValIndex].setKey(key);
		}
	}

	/**
	 * Severities 0 and 1 share the same green, 99 maps to grey, and -1 or any unlisted value gives
	 * an empty string.
	 */
	public static String severityColor(int severity)
	{
		switch (severity)
		{
		case -1:
			return "";
		case 0:
			return "#74c164";
		case 1:
			return "#74c164";
		case 2:
			return "#ffcd1f";
		case 3:
			return "#FF9933";
		case 4:
			return "#EE3132";
		case 99:
			return "#BDCCD3";
		default:
			return "";
		}
	}

}
