/*
 * Describes the column layout of search results: an array of column descriptors, an optional key
 * column, and extra info about the source log. A lower-cased name-to-index map is rebuilt by
 * setColumns and kept in step by updateColumns, so getColumnIndexByMeta finds columns by name
 * case-insensitively. updateExtraData fills the extra info, which addExtraInfo stores under
 * lower-cased keys, from the result's log info when given and otherwise from the site and host
 * managers. clone copies the name map but shares the columns and extra info.
 */
package zalmerio.eye.search.data;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.search.SearchConstants;
import zalmerio.eye.search.SearchResultLogInfo;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.util.ModuleMembersUtil;
import zalmerio.eye.util.hosts.HostInfo;
import zalmerio.eye.util.hosts.HostsManager;

public class SearchDataModelMeta implements Serializable, Cloneable
{
	private static final long serialVersionUID = 8522921840964037715L;
	
	protected SearchDataMetaColumnInfo[] columns = null;
	/**
	 * Keys are lower-cased column names; lookups use the query's lower-cased name, so "Host" and
	 * "host" find the same column.
	 */
	protected HashMap<String, Integer> namesToIndexes = new HashMap<>();
	protected SearchDataMetaColumnInfo keyColumn = null;
	/**
	 * Raw map keyed by lower-cased names when filled through addExtraInfo; setExtraInfoMap
	 * replaces it as given without lower-casing existing keys.
	 */
	protected HashMap extraInfo = new HashMap();
	protected boolean includeLinkColumn = false;

	public int getColumnsCount()
	{
		return (columns == null) ? 0 : columns.length;
	}

	public SearchDataMetaColumnInfo getColumnInfoAt(int index)
	{
		if ((columns != null) && (index >= 0) && (index < columns.length))
		{
			return columns[index];
		}
		return null;
	}

	public SearchDataMetaColumnInfo[] getColumns()
	{
		return columns;
	}

	/**
	 * The map is cleared and rebuilt, so names from earlier columns vanish. Every column needs a
	 * non-null name. With duplicate names, ignoring case, the later index wins: "Host" at 0 and
	 * "host" at 3 map to 3.
	 */
	public void setColumns(SearchDataMetaColumnInfo[] columns)
	{
		this.columns = columns;
		namesToIndexes.clear();
		if (columns != null)
		{
			for (int i = 0; i < columns.length; i++)
			{
				SearchDataMetaColumnInfo searchDataMetaColumnInfo = columns[i];
				namesToIndexes.put(searchDataMetaColumnInfo.getColumnName().toLowerCase(), i);
			}
		}
	}

	/**
	 * Adds only names not yet present, so existing column names keep their indexes and nothing is
	 * removed.
	 */
	public void updateNamesToColumns(Map<String, Integer> namesToColsIndexes)
	{
		Map.Entry<String, Integer> entry;
		Iterator<Map.Entry<String, Integer>> iterator = namesToColsIndexes.entrySet().iterator();
		String lower;
		while (iterator.hasNext())
		{
			entry = iterator.next();
			lower = entry.getKey().toLowerCase();
			if (!namesToIndexes.containsKey(lower))
			{
				namesToIndexes.put(lower, entry.getValue());
			}
		}
	}

	/**
	 * Updates the existing columns that match the given columns by name.
	 */
	public void updateColumns(SearchComputationColumnInfo[] columns)
	{
		SearchComputationColumnInfo searchComputationColumnInfo;
		SearchDataMetaColumnInfo colInfo;
		if (columns != null)
		{
			int index;
			String oldName;
			for (int i = 0; i < columns.length; i++)
			{
				searchComputationColumnInfo = columns[i];
				// Computed columns match existing ones by name only; those with no matching column
				// are skipped.
				index = getColumnIndexByMeta(searchComputationColumnInfo.getMetaQuery());
				if (index >= 0)
				{
					colInfo = getColumnInfoAt(index);
					oldName = colInfo.getColumnName();
					// The update may rename the column, so the old lower-cased name is dropped and
					// the new one mapped to the same index; a null old name removes the null key,
					// which HashMap allows.
					searchComputationColumnInfo.updateSearchMetaColumn(colInfo);
					namesToIndexes.remove(oldName == null ? null : oldName.toLowerCase());
					namesToIndexes.put(colInfo.getColumnName().toLowerCase(), index);
				}
			}
		}
	}

	public SearchDataMetaColumnInfo getColumnInfoByMeta(SearchDataMetaQuery metaQuery)
	{
		int index = getColumnIndexByMeta(metaQuery);
		// An unknown name gives null rather than an index error.
		return index == -1 ? null : columns[index];
	}

	public int getColumnIndexByMeta(SearchDataMetaQuery metaQuery)
	{
		if (metaQuery == null)
		{
			return -1;
		}

		// Queries without a column name, or with an empty one, give -1 even if a column has an
		// empty name.
		if (metaQuery.getColumnName() != null && metaQuery.getColumnName().length() > 0)
		{
			Integer intValue = namesToIndexes.get(metaQuery.getColumnNameLowerCase());
			return intValue == null ? -1 : intValue.intValue();
		}
		return -1;
	}

	public SearchDataMetaColumnInfo getKeyColumn()
	{
		return keyColumn;
	}

	public void setKeyColumn(SearchDataMetaColumnInfo keyColumn)
	{
		this.keyColumn = keyColumn;
	}

	public HashMap getExtraInfoMap()
	{
		return extraInfo;
	}

	public void setExtraInfoMap(HashMap extraInfo)
	{
		this.extraInfo = extraInfo;
	}

	public void addExtraInfo(String key, Object value)
	{
		if (this.extraInfo == null)
		{
			this.extraInfo = new HashMap();
		}

		// The key must be non-null because it is lower-cased; getExtraInfoValue returns null for a
		// null key, while isContainsExtraInfo lower-cases it unchecked.
		this.extraInfo.put(key.toLowerCase(), value);
	}

	public Object getExtraInfoValue(String key)
	{
		return (this.extraInfo != null && key != null) ? extraInfo.get(key.toLowerCase()) : null;
	}

	public boolean isContainsExtraInfo(String key)
	{
		return this.extraInfo == null ? false : this.extraInfo.containsKey(key.toLowerCase());
	}

	public boolean isIncludeLinkColumn()
	{
		return includeLinkColumn;
	}

	public void setIncludeLinkColumn(boolean includeLinkColumn)
	{
		this.includeLinkColumn = includeLinkColumn;
	}

	/**
	 * Log ID and Log are always added and Folder only when a parent module is found. With log
	 * info, host, apps, log types, systems and path come from it, and the path falls back to the
	 * module path only with virtual hosts enabled. Without it, host, apps and log types come from
	 * the managers and the path always from the module path.
	 */
	public void updateExtraData(LinearBrowsingManager lbm, SearchResultLogInfo logInfo)
	{
		zalmerio.eye.Module parentModule;
		List applicationNames;
		List logTypes;
		List<String> systemsTypesName;
		String logPath;
		addExtraInfo(SearchConstants.getExtDataKey("Log ID"), lbm.getId());
		addExtraInfo(SearchConstants.getExtDataKey("Log"), lbm.getName());
		// An IOException here only leaves out the Folder entry; the remaining entries are still
		// added.
		try
		{
			parentModule = SiteManagment.getInstance().getParentModule(lbm.getId());
			if (parentModule != null)
			{
				addExtraInfo(SearchConstants.getExtDataKey("Folder"), parentModule.getName());
			}
		} catch (IOException e)
		{
		}

		if (logInfo != null)
		{
			String host = logInfo.getAccountHostName();
			if (host != null)
			{
				addExtraInfo(SearchConstants.getExtDataKey("Host"), host);
			}

			applicationNames = logInfo.getApplicationNames();
			if (applicationNames != null && applicationNames.size() > 0)
			{
				addExtraInfo(SearchConstants.getExtDataKey("Apps"), applicationNames);
			}

			logTypes = logInfo.getLogsTypes();
			if (logTypes != null && logTypes.size() > 0)
			{
				addExtraInfo(SearchConstants.getExtDataKey("LogTypes"), logTypes);
			}

			systemsTypesName = logInfo.getSystems();
			if (systemsTypesName != null && systemsTypesName.size() > 0)
			{
				addExtraInfo(SearchConstants.getExtDataKey("Systems"), systemsTypesName);
			}

			logPath = logInfo.getLogPath();
			if (logPath == null)
			{
				if (HostsManager.isVirtualHostEnabled())
				{
					logPath = ModuleMembersUtil.getPathToRoot(lbm.getId(), ",");
				}
			}
			if (logPath != null)
			{
				addExtraInfo(SearchConstants.getExtDataKey("LogPath"), logPath);
			}
		} else
		{
			// The host name stored is the HostInfo name, not the cached string; neither is stored
			// when the host or its info is missing.
			String host = HostsManager.getInstance().getCachedHostForLog(lbm.getId(), false);
			HostInfo hostInfo;
			if (host != null)
			{
				hostInfo = HostsManager.getInstance().getHostInfo(host);
				if (hostInfo != null)
				{
					addExtraInfo(SearchConstants.getExtDataKey("Host"), hostInfo.getName());
				}
			}
			ArrayList appsNames = new ArrayList();
			// Apps are the names of the metadata linked to this log; an empty or null set leaves
			// out the Apps entry.
			Set metaDatas = SiteManagment.getInstance().getMetaDataMgr().getMetaDatasByXplgObjectAndType("Log", lbm.getId(), true);
			if (metaDatas != null && metaDatas.size() > 0)
			{
				Iterator it = metaDatas.iterator();
				MetaData md = null;
				while (it.hasNext())
				{
					md = (MetaData) it.next();
					appsNames.add(md.getName());
				}
			}
			if (appsNames != null && appsNames.size() > 0)
			{
				addExtraInfo(SearchConstants.getExtDataKey("Apps"), appsNames);
			}

			List<String> list = lbm.getSourceTypesList();
			
			if (list != null && !list.isEmpty()) 
			{
				addExtraInfo(SearchConstants.getExtDataKey("LogTypes"), list);
			}

			logPath = ModuleMembersUtil.getPathToRoot(lbm.getId(), ",");
			if (logPath != null)
			{
				addExtraInfo(SearchConstants.getExtDataKey("LogPath"), logPath);
			}
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// Only the name map is copied, so setColumns or updateNamesToColumns on the copy leave the
		// original's lookups intact; the columns array, its descriptors, the key column and
		// extraInfo stay shared.
		SearchDataModelMeta result = (SearchDataModelMeta) super.clone();
		if (result != null && this.namesToIndexes != null)
		{
			result.namesToIndexes = (HashMap) namesToIndexes.clone();
		}
		return result;
	}

	/**
	 * Base layout has no additional columns; getAdditionalColumns returns null to match.
	 */
	public boolean hasAdditionalColumns()
	{
		return false;
	}

	public SearchDataMetaColumnInfo[] getAdditionalColumns()
	{
		return null;
	}

	public Collection<SearchDataMetaColumnInfo> getAllColumns()
	{
		// Arrays.asList gives a fixed-size view backed by the columns array, so setting an element
		// changes the array, and adding or removing elements throws.
		return columns == null ? null : Arrays.asList(columns);
	}
}
