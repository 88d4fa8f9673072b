/*
 * Collects disk health entries and renders them three ways: as a "Storage Locations" table, as a
 * one-line-per-volume summary and as a two-value overview. All three views go through
 * getStoreDatas. It walks the entries from getAllData, looks one level into nested multi-data
 * holders, and keeps the first visible disk-store entry for each root path. A separate Hashtable
 * of disk-store entries is filled through setDataVolume and pruned in clearDataOnInit. Reads that
 * copy that map lock on the map instance.
 */
package zalmerio.eye.system.monitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.system.health.SystemHealthDataDescriptionRequest;
import zalmerio.eye.system.health.SystemHealthRepositoryData;
import zalmerio.eye.system.health.SystemHealthRepositoryMultiData;
import zalmerio.eye.system.health.ui.SystemHealthUIRequest;
import zalmerio.eye.system.health.ui.SystemHealthUIWidgetTableData;
import zalmerio.eye.system.health.ui.SystemHealthViewHelper;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.io.ZalmeRioFileStore;

public class SystemHealthRepositoryDiskSpaceData extends
		SystemHealthRepositoryMultiData
{
	private static final long serialVersionUID = 8831359416112048573L;

	/**
	 * Volume entries keyed by their own key, so setDataVolume replaces an entry that has the same
	 * key; multi-step reads below also lock on this instance.
	 */
	protected Hashtable<String, SystemHealthRepositoryDiskStoreData> dataVolumeMap = new Hashtable<String, SystemHealthRepositoryDiskStoreData>();	

	public SystemHealthRepositoryDiskSpaceData()
	{
		super();
	}

	public SystemHealthRepositoryDiskSpaceData(String key)
	{
		super(key);
	}

	/**
	 * Opens an outer row, writes a header and a grid of storage locations into it, and closes the
	 * row before the superclass appends its own part. With null or empty data it falls back to the
	 * single-entry description instead. Each grid row shows the root path (or the configured path
	 * when the volume has none), used space with its share of the total, and free and total space
	 * in GB.
	 */
	@Override
	protected void updateMultiHtmlDescriptionData(
			SystemHealthDataDescriptionRequest request, SystemHealthUIRequest uiRequest, SystemHealthRepositoryData[] allData)
	{
		if (allData!=null && allData.length>0)
		{
			StringBuilder buffer = request.getBuffer();

			buffer.append("<tr>");
			buffer.append("<td style=\"padding-top:15px;\">");
			buffer.append("<table border=\"0\" cellspacing=\"0\" width=\"100%\" height=\"100%\" cellpadding=\"0\">");

			buffer.append("<tr height=\"30px\">");
			buffer.append("<td class=\"SYSTEM_HEALTH_HEADER\">").append("Storage Locations").append("</td>");
			buffer.append("</tr>");

			buffer.append("<tr>");
			buffer.append("<td>");

			// Combines the current time in milliseconds with the machine uid, with dots turned
			// into underscores, so repeated renders or other machines get distinct ids; e.g. uid
			// "host.a" at 1000 ms gives "1000_host_a_storage_locations".
			String widgetTableIdSuffix = System.currentTimeMillis() + "_" + ZalmerioUtil.replaceAll(uiRequest.getMachineNameUid(),".","_")+ "_storage_locations";
			uiRequest.setWidgetTableIdSuffix(widgetTableIdSuffix);

			SystemHealthUIWidgetTableData widgetTableData = new SystemHealthUIWidgetTableData();
			widgetTableData.setWidgetTableId("widgetTable_"+ uiRequest.getWidgetTableIdSuffix());
			widgetTableData.setShowNumberOfResults(false);

			request.addWidgetTableData(widgetTableData);

			GridTableModel gridTableModel = new GridTableModel();

			String[] columnNames = new String[]{"Storage Location", "Used", "Free", "Total"};
			String[] columnWidths = new String[]{"", "120px", "100px", "100px"};

			SystemHealthViewHelper.updateGridTableModelColumns(gridTableModel, columnNames, columnWidths);

			List<GridValue[]> gridTableRows = new ArrayList<GridValue[]>();

			List<SystemHealthRepositoryDiskStoreData> storeData = getStoreDatas(allData);

			if (storeData!=null)
			{
				for(int i=0;i<storeData.size();i++)
				{
					SystemHealthRepositoryDiskStoreData d = storeData.get(i);

					ZalmeRioFileStore fs = d.getFileStore();

					// Entries without a file store produce no row, so the grid can have fewer rows
					// than storeData has entries.
					if (fs!=null)
					{
						String[] strings = new String[gridTableModel.getColumnsCount()];
						String[] styles = new String[gridTableModel.getColumnsCount()];

						int index = 0;

						strings[index++] = d.getRootPath(true);
						strings[index++] = formatDecimal(fs.getUsageInGB())+" GB ("+
								formatPercentage(fs.getUsage(), fs.getTotal())+"%)";
						strings[index++] = formatDecimal(fs.getFreeInGB())+" GB";
						strings[index++] = formatDecimal(fs.getTotalInGB())+" GB";
						
						SystemHealthViewHelper.addGridTableModelRow(gridTableRows, strings, styles);
					}
				}
			}

			// Rows are attached only after the loop; the helper then writes the grid markup into
			// the same buffer, inside the cell opened above.
			SystemHealthViewHelper.initGridTableModelData(gridTableModel, gridTableRows);

			SystemHealthViewHelper.updateGridTableModelHtmlDescriptionData(
					request.getBuffer(), uiRequest, gridTableModel, widgetTableData);


			buffer.append("</td>");
			buffer.append("</tr>");			
			buffer.append("</table>");
			buffer.append("</td>");
			buffer.append("</tr>");

			// Runs after the surrounding tags are closed, so the superclass output follows the
			// storage table rather than landing inside it.
			super.updateMultiHtmlDescriptionData(request, uiRequest, allData);
		}
		else
		{
			super.updateHtmlDescriptionData(request, uiRequest);
		}
	}

	/**
	 * Builds one "<root path> Used: <volume>" entry per volume that has a file store, joined by
	 * "<br>\n". The separator is written before any entry whose list index is above zero. With no
	 * volumes the result is an empty string.
	 */
	@Override
	public String getSummary()
	{
		StringBuilder buffer = new StringBuilder();
		
		SystemHealthRepositoryData[] datas = getAllData();
		
		List<SystemHealthRepositoryDiskStoreData> storeData = getStoreDatas(datas);
		
		for(int i=0;i<storeData.size();i++)
		{
			SystemHealthRepositoryDiskStoreData d = storeData.get(i);
			
			ZalmeRioFileStore fs = d.getFileStore();

			if (fs!=null)
			{				
				if (i>0)
				{
					buffer.append("<br>\n");
				}
				
				buffer.append(d.getRootPath(true));
				buffer.append(" Used: ");
				buffer.append(formatVolume(fs.getUsage(), fs.getTotal()));
			}			
		}

		return buffer.toString();
	}

	/**
	 * Returns a new, never-null list of visible disk-store entries in input order, unique by
	 * getRootPath(true), and the first entry met wins; e.g. paths /a and /b that are both on
	 * volume root / yield only the /a entry. Nested multi-data is searched one level deep, and its
	 * inner entries count only when the holder is visible too. The array must not be null.
	 */
	protected List<SystemHealthRepositoryDiskStoreData> getStoreDatas(SystemHealthRepositoryData[] datas)
	{
		List<SystemHealthRepositoryDiskStoreData> storeData = 
				new ArrayList<SystemHealthRepositoryDiskStoreData>() ;
		
		HashSet<String> pathSet = new HashSet<String>();

		for(int i=0;i<datas.length;i++)
		{
			SystemHealthRepositoryData systemHealthRepositoryData = datas[i];
			
			if (systemHealthRepositoryData.isVisibleInUi())
			{
				if (systemHealthRepositoryData instanceof SystemHealthRepositoryDiskStoreData)
				{
					SystemHealthRepositoryDiskStoreData d = (SystemHealthRepositoryDiskStoreData)systemHealthRepositoryData;
					String path = d.getRootPath(true);
	
					if (!pathSet.contains(path))
					{
						storeData.add(d);					
						pathSet.add(path);
					}					
				}
				else if (systemHealthRepositoryData instanceof SystemHealthRepositoryMultiData)
				{
					List<SystemHealthRepositoryData> innerDataList = ((SystemHealthRepositoryMultiData)systemHealthRepositoryData).getAllDataAsList();

					for(int j=0;j<innerDataList.size();j++)
					{
						SystemHealthRepositoryData systemHealthRepositoryData0 = innerDataList.get(j);
						
						if (systemHealthRepositoryData0.isVisibleInUi())
						{
							if (systemHealthRepositoryData0 instanceof SystemHealthRepositoryDiskStoreData)
							{
								SystemHealthRepositoryDiskStoreData d = (SystemHealthRepositoryDiskStoreData)systemHealthRepositoryData0;
								String path = d.getRootPath(true);
				
								if (!pathSet.contains(path))
								{
									storeData.add(d);
									pathSet.add(path);
								}					
							}					
						}
					}
				}
			}
		}

		return storeData;
	}

	public Hashtable<String, SystemHealthRepositoryDiskStoreData> getDataVolumeMap()
	{
		return dataVolumeMap;
	}

	public void setDataVolumeMap(Hashtable<String, SystemHealthRepositoryDiskStoreData> dataVolumeMap)
	{
		this.dataVolumeMap = dataVolumeMap;
	}

	/**
	 * Keys are gathered first and removed in a second loop, because removing through the map while
	 * walking its entry set would break the iteration.
	 */
	public void clearDataOnInit()
	{
		super.clearDataOnInit();

		ArrayList<String> keys = new ArrayList<String>();

		Iterator<Map.Entry<String, SystemHealthRepositoryDiskStoreData>> iterator = dataVolumeMap.entrySet().iterator();

		while(iterator.hasNext())
		{
			Map.Entry<String, SystemHealthRepositoryDiskStoreData> entry = iterator.next();

			if (!entry.getValue().isLoadedOnInit())
			{
				keys.add(entry.getKey());
			}
		}

		for(int i=0;i<keys.size();i++)
		{
			dataVolumeMap.remove(keys.get(i));
		}
	}

	/**
	 * Copies the given map into a fresh Hashtable, so later changes to the caller's map don't
	 * reach this object. A Hashtable argument resolves to the other overload, which keeps the
	 * caller's instance itself.
	 */
	public void setDataVolumeMap(Map<String, SystemHealthRepositoryDiskStoreData> map)
	{
		Hashtable<String, SystemHealthRepositoryDiskStoreData> tmpMap = new Hashtable<String, SystemHealthRepositoryDiskStoreData>();
		tmpMap.putAll(map);

		this.dataVolumeMap = tmpMap;
	}
	
	/**
	 * A null argument throws before anything is stored; otherwise the entry is added or replaced
	 * and the update time is recorded.
	 */
	public void setDataVolume(SystemHealthRepositoryDiskStoreData data)
	{
		dataVolumeMap.put(data.getKey(),data);
		updateLastTime();
	}

	public void removeDataVolume(String key)
	{
		dataVolumeMap.remove(key);
	}

	public SystemHealthRepositoryData getDataVolume(String key)
	{
		return dataVolumeMap.get(key);
	}

	public SystemHealthRepositoryDiskStoreData[] getAllDataVolume()
	{
		SystemHealthRepositoryDiskStoreData[] datas = null;

		// Holding the lock across size and toArray keeps both calls on the same contents while
		// other threads add or remove entries.
		synchronized (dataVolumeMap)
		{
			Collection<SystemHealthRepositoryDiskStoreData> col = dataVolumeMap.values();
			datas = col.toArray(new SystemHealthRepositoryDiskStoreData[col.size()]);
		}

		return datas;
	}

	public List<SystemHealthRepositoryData> getAllDataVolumeAsList()
	{
		ArrayList<SystemHealthRepositoryData>  list = null;

		// The copy is taken under the lock so that walking the values cannot fail when another
		// thread changes the map meanwhile.
		synchronized (dataVolumeMap)
		{
			list = new ArrayList<SystemHealthRepositoryData> (dataVolumeMap.values());
		}

		return list;
	}

	/**
	 * Each volume that has a file store overwrites both values, so only the last such volume in
	 * getStoreDatas order is reported. Both values stay null when no volume has a file store.
	 */
	public String[] getOverviewData()
	{
		String[] retVal = new String[2];

		List<SystemHealthRepositoryDiskStoreData> storeData = getStoreDatas(getAllData());

		if (storeData!=null)
		{
			for(int i=0;i<storeData.size();i++)
			{
				SystemHealthRepositoryDiskStoreData d = storeData.get(i);

				ZalmeRioFileStore fs = d.getFileStore();

				if (fs!=null)
				{
					retVal[0] = formatDecimal(fs.getUsageInGB())+" GB ";
					retVal[1] = formatDecimal(fs.getFreeInGB())+" GB";
				}
			}
		}

		return retVal;
	}
}
