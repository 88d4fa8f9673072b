/*
 * Gathers system info units under the four key constants and renders them either as a joined
 * summary or as HTML. Both paths sort the array from getAllData in place with one shared
 * comparator, then skip units whose isVisibleInUi is not true. setUnit and getUnit only delegate
 * to the inherited setData and getData.
 */
package zalmerio.eye.system.health.repository.info;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import zalmerio.eye.system.health.SystemHealthDataDescriptionRequest;
import zalmerio.eye.system.health.SystemHealthRepositoryData;
import zalmerio.eye.system.health.SystemHealthRepositoryMultiData;
import zalmerio.eye.system.health.ui.SystemHealthUIRequest;

/**
 * Container of system info units, always shown in a fixed order: zalmerio, license, machine,
 * resources, then any others by name.
 */
public class SystemHealthRepositorySystemInfo extends SystemHealthRepositoryMultiData
{
	private static final long serialVersionUID = 3618977669670000370L;

	public static final String MACHINE_INFO_KEY = "machineInfo";
	
	public static final String ZALMERIO_INFO_KEY = "zalmerioInfo";

	public static final String RESOURCES_INFO_KEY = "resourcesInfo";
	
	public static final String LICENSE_INFO_KEY = "licenseInfo";
	
	/**
	 * Shared by all instances; its position map is filled once in the constructor and only read
	 * after that.
	 */
	private static final SystemInfoPropertiesComparator systemInfoPropertiesComparator = new SystemInfoPropertiesComparator();
	
	
	public SystemHealthRepositorySystemInfo()
	{
		super();
	}

	public SystemHealthRepositorySystemInfo(String key)
	{
		super(key);
	}


	/**
	 * Synchronized on this instance around the inherited setData call.
	 */
	public synchronized void setUnit(SystemHealthRepositoryData unit)
	{
		this.setData(unit);
	}
	
	public SystemHealthRepositoryData getUnit(String key)
	{
		return this.getData(key);
	}
	
	@Override
	public void updateTextDescription(SystemHealthDataDescriptionRequest request)
	{
		super.updateTextDescription(request);
	}
	
	/**
	 * Joins the non-empty summaries of visible units with ", ". For example, machine "A", a hidden
	 * unit "B" and resources "C" give "A, C"; with no units the result is empty.
	 */
	@Override
	public String getSummary()
	{
		StringBuilder buffer = new StringBuilder();
		
		SystemHealthRepositoryData[] allData = getAllData();
		if(allData != null && allData.length > 0)
		{
			if(allData.length > 1)
			{
				Arrays.sort(allData, systemInfoPropertiesComparator);
			}
			
			
			
			for(int i = 0; i < allData.length; i++)
			{
				if(allData[i].isVisibleInUi() == true)
				{
					String summary = allData[i].getSummary();
					if(summary != null && summary.length() > 0)
					{
						if(buffer.length() > 0)
						{
							buffer.append(", ");
						}
						
						buffer.append(summary);
					}
				}
			}
		}
		
		return buffer.toString();
	}
	
	/**
	 * With no units this falls back to the parent's updateHtmlDescriptionData instead of rendering
	 * each unit.
	 */
	@Override
	protected void updateMultiHtmlDescriptionData(SystemHealthDataDescriptionRequest request, SystemHealthUIRequest uiRequest, SystemHealthRepositoryData[] allData)
	{
		if(allData != null && allData.length > 0)
		{
			if(allData.length > 1)
			{
				Arrays.sort(allData, systemInfoPropertiesComparator);
			}
			
			for(int i = 0; i < allData.length; i++)
			{
				if(allData[i].isVisibleInUi() == true)
				{
					allData[i].updateHtmlDescriptionData(request,uiRequest);
				}
			}
		}
		else
		{
			super.updateHtmlDescriptionData(request, uiRequest);
		}
	}
	
	static class SystemInfoPropertiesComparator implements Comparator<SystemHealthRepositoryData>
	{
		/**
		 * Fixed positions for the four known keys; any other key has no entry.
		 */
		private HashMap<String,Integer> systemInfoKeyToPosition = new HashMap<String,Integer>();
		
		SystemInfoPropertiesComparator()
		{
			systemInfoKeyToPosition.put(ZALMERIO_INFO_KEY, new Integer(0));
			systemInfoKeyToPosition.put(LICENSE_INFO_KEY, new Integer(1));
			systemInfoKeyToPosition.put(MACHINE_INFO_KEY, new Integer(2));
			systemInfoKeyToPosition.put(RESOURCES_INFO_KEY, new Integer(3));
		}
		
		/**
		 * Known keys sort by position, and unknown keys come after every known one. Ties, meaning
		 * two unknown keys or equal positions, sort by lower-cased name. For example, licenseInfo,
		 * a custom "Disk" and zalmerioInfo are ordered as zalmerioInfo, licenseInfo, Disk.
		 */
		@Override
		public int compare(SystemHealthRepositoryData o1, SystemHealthRepositoryData o2)
		{
	        String key1 = o1.getKey();
	        String key2 = o2.getKey();
			
			Integer position1 = systemInfoKeyToPosition.get(key1);
			Integer position2 = systemInfoKeyToPosition.get(key2);
			
			if(position1 == null && position2 == null)
			{
				return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
			}
			
			if(position1 == null)
			{
				return 1;
			}
			
			if(position2 == null)
			{
				return -1;
			}

			int p1 = position1.intValue();
			int p2 = position2.intValue();
			
			return  p1 < p2 ? -1 : p1 > p2 ? 1 : o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
		}
	}
}
