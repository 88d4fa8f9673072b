/*
 * Builds a grid of syslog configuration entries for one syslog id, with a boolean first column,
 * the selector and the action. init runs columns, filters, entries and data in that order.
 * initEntries asks the syslog manager for entries only when none were set beforehand. It keeps
 * LogToFile entries whose rule key no collection unit uses yet, and sorts them by selector.
 * initData turns each entry into a row with user-data properties. getChildren maps external keys
 * of the syslog's collection units to those units, and both steps call it. Deleting a row writes
 * an audit record, then defers to the base class.
 */
package zalmerio.eye.site.ui.grid.models.collection;

import com.zalmerio.logcollection.CollectionUnit;
import com.zalmerio.logcollection.CollectionUnitsManager;
import com.zalmerio.logcollection.LogCollectionManager;
import com.zalmerio.logcollection.collection.adapters.services.syslog.Syslog;
import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogConfData;
import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogConfEntry;
import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogConfiguration;
import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogsManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import zalmerio.config.Configuration;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;

public class SyslogEntriesGridTableModel extends GridTableModel 
{
	/**
	 * Null means not loaded yet; initEntries queries the manager only while this is null, so
	 * entries set through the setters are shown as they are.
	 */
	protected SyslogConfEntry[] entries;
	protected String syslogId;
	protected boolean isEdit = true;
	protected boolean isExecute = true;	
	protected SimpleDateFormat sdf = new 
		SimpleDateFormat(Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat","MM/dd/yyyy HH:mm:ss"));
	
	public SyslogEntriesGridTableModel()
	{
		
	}
	
	public SyslogConfEntry[] getEntries()
	{
		return entries;
	}

	public void setEntries(SyslogConfEntry[] entries)
	{
		this.entries = entries;
	}
	
	/**
	 * A null list becomes an empty array, which also stops initEntries from loading. Every element
	 * must be a SyslogConfEntry, or toArray throws ArrayStoreException.
	 */
	public void setCollectionUnits(List entries)
	{
		setEntries(entries == null ? 
			new SyslogConfEntry[0] : (SyslogConfEntry[])entries.toArray(new 
				SyslogConfEntry[entries.size()]));
	}	
	
	/**
	 * initData sizes each row by columns.length and reads entries, so initColumns and initEntries
	 * must both run before it.
	 */
	public void init()
	{		
		initColumns();
		initFilters();
		initEntries();
		initData();		
	}
	
	protected void initColumns()
	{
		ArrayList list = new ArrayList();
		
		// initData fills these three columns by index 0, 1 and 2, so their order here must match.
		list.add(GridTableHelper.createGridColumn(5,"",40));		
		list.add(GridTableHelper.createGridColumn(1,"Selector",300));
		list.add(GridTableHelper.createGridColumn(1,"Action", -1));
		
		setColumns((GridColumn[])list.toArray(new GridColumn[list.size()]));
	}
	
	protected void initFilters()
	{
	}	
	
	protected void initEntries()
	{
		if(entries == null)
		{
			SyslogsManager syslogsMgr = SyslogsManager.getInstance();
			
			Syslog syslog = syslogsMgr.getSyslog(syslogId);
			
			if(syslog == null)
			{
				// Only this id gets a syslog created on demand; any other unknown id leaves
				// entries null and the grid empty.
				if ( syslogId!=null && syslogId.equals("defaultSyslogDaemon"))
				{
				   syslog= syslogsMgr.createDefaultSyslog();				
				}
			}			
				
			if(syslog == null) return;

			SyslogConfiguration syslogConfiguration = syslog.getConf();	
		
			if ( syslogConfiguration == null )
			{
				// When the syslog carries no configuration of its own, it is looked up by the
				// syslog's id instead.
				syslogConfiguration = syslogsMgr.getSyslogConfiguration(syslog.getId());
			}
			
			if(syslogConfiguration==null)return;
				
			SyslogConfData syslogConfData =syslogConfiguration.getSyslogConfData();
			
			if ( syslogConfData == null ) return;
				
			SyslogConfEntry[] syslogConfEntries = syslogConfData.getEntries( 3 );
				
			HashMap hashMapOfIdsOfChildren = getChildren();
			
			HashMap hashMapOfEntries = new HashMap();

			List listOfEntries = new LinkedList();
			
			if ( syslogConfEntries!=null)
			{
				for(int i = 0; i < syslogConfEntries.length; i++)
				{
					String key = syslogConfEntries[i].getKey();					

					// The entry key is converted to this syslog's rule-key form before checking it
					// against the collection units' external keys; a null key stays null.
					if ( key!=null) key = SyslogsManager.createRuleKey(syslogId,key);
					
					boolean isAvailable = 
						syslogConfEntries[i] != null && 
						syslogConfEntries[i].isFromActionType("LogToFile") && 
						!hashMapOfIdsOfChildren.containsKey(key);				

					if(isAvailable)
					{
						listOfEntries.add(syslogConfEntries[i]);
						hashMapOfEntries.put(key,syslogConfEntries[i]);	
					}				
				}
			}

			// Sorts ascending by selector; when the first entry's selector is null, that entry is
			// placed before the other.
			Collections.sort(listOfEntries, new Comparator(){
				public int compare(Object obj1,Object obj2)
				{
					SyslogConfEntry entry1 = (SyslogConfEntry)obj1;
					SyslogConfEntry entry2 = (SyslogConfEntry)obj2;					
					
					String name1 = entry1.getSelector();
					String name2 = entry2.getSelector();
					
					if(name1 == null)return -1;					
					return name1.compareTo(name2);
				}			
			});	
			
			setEntries( (SyslogConfEntry[])listOfEntries.toArray(new SyslogConfEntry[listOfEntries.size()]));
		}
	}
	
	protected void initData()
	{
		// If initEntries returned early and left entries null, the grid is built with no rows.
		if(entries == null) entries = new SyslogConfEntry[0];
		// One row per entry, with as many cells as initColumns created.
		GridValue[][] data = new GridValue[entries.length][columns.length];
		GridRow[] rows = new GridRow[data.length];
			
		HashMap childs = getChildren();
		
		for(int i = 0; i < entries.length; i++)
		{		
			SyslogConfEntry entry = entries[i];
			
			// Row ids are positional, "0", "1" and so on, matching the index deleteAction
			// receives.
			rows[i] = new GridRow(String.valueOf(i));
			Properties prop = new Properties();
			
			// Properties rejects null values, so each entry needs a non-null key, selector and
			// action here.
			prop.setProperty("key",entry.getKey());
			prop.setProperty("selector",entry.getSelector());
			prop.setProperty("action",entry.getAction());
			prop.setProperty("zalmerioEntry",String.valueOf(entry.isZalmerioEntry()));
			
			rows[i].setUserData(prop);
				
			// The flag looks up the entry's raw key, without the rule-key conversion that
			// initEntries applies.
			boolean available = childs.containsKey(entry.getKey());
			
			data[i][0] = new GridValue(new Boolean(available));
			data[i][1] = new GridValue(entry.getSelector());
			data[i][2] = new GridValue(entry.getAction());
		}
		
		setData(data);
		setRows(rows);
	}
	
	/**
	 * Returns an empty map when the id is null or empty or the syslog is unknown. Ids with no
	 * collection unit and units without an external key are skipped. If two units share an
	 * external key, the later one wins.
	 */
	protected HashMap getChildren()
	{	
		HashMap childrenHashMap = new HashMap();		
		
		if(syslogId != null && syslogId.length() > 0)
		{
			SyslogsManager syslogsMgr = SyslogsManager.getInstance();
					
			Syslog syslog = syslogsMgr.getSyslog(syslogId);
					
			if(syslog != null)
			{			
				String[] ids = syslog.getCollectionUnits();
	
				CollectionUnitsManager cuMgr = 
					LogCollectionManager.getInstance().getCollectionUnitsManager();
				
				for(int i = 0; ids != null && i < ids.length; i++)
				{
					String id = ids[i];							
						
					CollectionUnit child = cuMgr.getCollectionUnit(id);
						
					if(child != null)
					{
						String extKey = child.getExtKey();
						
						if ( extKey!=null)
						{					
							childrenHashMap.put(extKey,child);
						}
					}
				}			
			}
		}
		
		return childrenHashMap;
	}

	public boolean deleteAction(int row) throws Exception
	{		
		// Any failure while resolving the row is rethrown as IllegalArgumentException. An
		// out-of-range index names the entry as "N/A", because entry is still null then.
		if(entries == null)throw new IllegalArgumentException("No data for log collection");
		
		boolean result = false;			
		SyslogConfEntry entry = null;
		
		try
		{
			entry = entries[row];
							
			result = removeSyslogConfEntry(entry);				
		}
		catch(Exception e)
		{
			e.printStackTrace();
			
			result = false;
			
			throw new IllegalArgumentException(
				"Failed to delete log collection " + (entry == null ? "N/A" : entry.getSelector() + " , "));				
		}
		
		// The base deletion runs only when the audit step did not throw, and its result replaces
		// the one from removeSyslogConfEntry.
		result = super.deleteAction(row);

		return result;
	}
	
	/**
	 * Writes a basic-level CHANGE audit record naming the selector and returns true; a null entry
	 * returns true with no record.
	 */
	protected boolean removeSyslogConfEntry(SyslogConfEntry entry) throws Exception 	 
	{
		if ( entry==null ) return true;
		String name ="";
		if ( entry!=null ) name=entry.getSelector();
		AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, userContext, "CHANGE", "remove report", 
				"LOG_COLLECTION","remove log collection " + name);
		return true;
	}

	public String getSyslogId() {
		return syslogId;
	}

	public void setSyslogId(String syslogId) {
		this.syslogId = syslogId;
	}

	public boolean isEdit() {
		return isEdit;
	}

	public void setEdit(boolean isEdit) {
		this.isEdit = isEdit;
	}

	public boolean isExecute() {
		return isExecute;
	}

	public void setExecute(boolean isExecute) {
		this.isExecute = isExecute;
	}	
}
