/*
 * Builds a grid table model that lists log collection units, one row per unit, in twelve columns:
 * name, description, policy, schedule mode, schedule, log, log path, host, app tags, status,
 * collected size and last execution. init must run its four steps in order, because the filters
 * index the columns, and the data arrays are sized from both the columns and the unit array. For
 * each unit, getCollectionHandlerWrapper reduces the handler's adapters, active file writers and
 * last collection result to a small summary. initData turns that summary into cell values and
 * per-row properties. The shared dateFormat field renders collection start times inside the
 * wrapper step.
 */
package zalmerio.eye.site.ui.grid.models.support;

import com.zalmerio.logcollection.CollectionUnit;
import com.zalmerio.logcollection.CollectionUnitsManager;
import com.zalmerio.logcollection.LogCollectionManager;
import com.zalmerio.logcollection.collection.CollectionAdapter;
import com.zalmerio.logcollection.collection.CollectionHandler;
import com.zalmerio.logcollection.collection.CollectionHandlersManager;
import com.zalmerio.logcollection.collection.CollectionResult;
import com.zalmerio.logcollection.collection.adapters.ReaderAdapter;
import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogsManager;
import com.zalmerio.logcollection.data.writers.FilePacketWriter;
import com.zalmerio.logcollection.data.writers.PacketWriter;
import com.zalmerio.logcollection.locations.LocationInfo;
import com.zalmerio.logcollection.locations.files.FileLocationInfo;
import com.zalmerio.logcollection.system.LogCollectionPolicy;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import zalmerio.config.Configuration;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.logcollection.data.ZalmerioLogLocationInfo;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.ModuleMembersUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.hosts.HostsManager;

public class SupportLogCollectionsGridTableModel extends GridTableModel{
	/**
	 * Binary size units (KB = 1024, MB = 1,048,576, GB = 1,073,741,824), which formatSize uses
	 * both as range limits and as divisors.
	 */
	protected static final long KB = 1024;
	protected static final long MB = 1024 * KB;
	protected static final long GB = 1024 * MB;
	
	protected CollectionUnit[] collectionUnits;
	protected HashMap collectionUnitsToMeta 	= new HashMap();
	
	/**
	 * The date pattern comes from configuration and falls back to the given pattern when none is
	 * set; it formats the start time shown in the Last Execution column.
	 */
	protected String format = Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat","MM/dd/yyyy HH:mm:ss");
	protected SimpleDateFormat dateFormat	= new SimpleDateFormat(format);
	
	public  CollectionUnit[] getCollectionUnits() {
		return collectionUnits;
	}
	public  void setCollectionUnits(CollectionUnit[] collectionUnits) {
		this.collectionUnits = collectionUnits;
	}
	
	/**
	 * A null list becomes an empty array, so initData builds a grid with zero rows.
	 */
	public void setCollectionUnits(List collUnits)
	{
		setCollectionUnits(collUnits == null? new CollectionUnit[0]: 
		    (CollectionUnit[])collUnits.toArray(new CollectionUnit[collUnits.size()]));
	}
	
	/**
	 * Order matters: initFilters touches columns created by initColumns, and initData needs both
	 * columns and collectionUnits to be set.
	 */
	public void init()
	{
		initColumns();
		initFilters();
		initCollectionUnits();
		initData();	
	}
	
	protected void initColumns()
	{
		ArrayList list = new ArrayList();
		
		// The order of this list fixes the column indexes used in initFilters and initData, from 0
		// Name through 11 Last Execution.
		list.add(GridTableHelper.createGridColumn(1,"Name",150));
		list.add(GridTableHelper.createGridColumn(1,"Description",100));
		list.add(GridTableHelper.createGridColumn(1,"Collection Policy",130));
		
		list.add(GridTableHelper.createGridColumn(6,"Mode",50));
		list.add(GridTableHelper.createGridColumn(1,"Schedule",100));
		list.add(GridTableHelper.createGridColumn(1,"Log (ID)",-1));
		list.add(GridTableHelper.createGridColumn(1,"Log Path",100));
		list.add(GridTableHelper.createGridColumn(1,"Host",100));
		list.add(GridTableHelper.createGridColumn(1,"AppTags",120));
		list.add(GridTableHelper.createGridColumn(1,"Status",100));
		list.add(GridTableHelper.createGridColumn(1,"Size",80));
		list.add(GridTableHelper.createGridColumn(1,"Last Execution",130));
		
		setColumns((GridColumn[])list.toArray(new GridColumn[list.size()]));
		
		// Only Schedule (index 4) and AppTags (index 8) are flagged as HTML.
		columns[4].setHTML(true);
		columns[8].setHTML(true);
	}
	
	protected void initFilters()
	{
		// Columns 1, 3 and 11 get no filter, and the policy column uses a select filter instead of
		// text.
		if (columns != null)
		{
			columns[0].setClientColumnFilter("text");
			columns[2].setClientColumnFilter("select");
			columns[4].setClientColumnFilter("text");
			columns[5].setClientColumnFilter("text");
			columns[6].setClientColumnFilter("text");
			columns[7].setClientColumnFilter("text");
			columns[8].setClientColumnFilter("text");
			columns[9].setClientColumnFilter("text");
			columns[10].setClientColumnFilter("text");
		}
	}
	
	protected void initCollectionUnits()
	{
		// Units passed to setCollectionUnits before init are kept; otherwise every unit visible to
		// the current user context is loaded.
		if (collectionUnits == null)
		{
			CollectionUnitsManager cuMgr = LogCollectionManager.getInstance().getCollectionUnitsManager();
			setCollectionUnits(cuMgr.getAllCollectionUnits(getUserContext()));
		}
	}
	
	protected void initData()
	{
		CollectionHandlersManager chMgr = LogCollectionManager.getInstance().getCollectionHandlersMgr();
		GridValue[][] data = new GridValue[collectionUnits.length][columns.length];
		GridRow[] rows = new GridRow[data.length];
		
		SiteManagment mgmt = SiteManagment.getInstance();
		HostsManager hostsMgr = HostsManager.getInstance();
		MetaDataManager metaDataMgr = new MetaDataManager();
		
		for (int i = 0; i < collectionUnits.length; i++)
		{
			CollectionUnit cu = collectionUnits[i];
			
			CollectionHandler ch = cu.getCollectionHandler();
			// The wrapper is null when the unit has no handler; source, status, size and last
			// execution then fall back to empty strings.
			CollectionHandlerWrapper wrapper = getCollectionHandlerWrapper(chMgr,ch);
			
			String source = (wrapper != null)? wrapper.sourceDesc: "";
			
			String lbmId = null;
			String lbmName = null;
			String path = null;
			
			// An id is taken only when the description starts with lbm:, which happens when every
			// adapter shares one type; for example, lbm:42 gives lbmId 42. A description led by a
			// type label leaves the log cells Not Available.
			if (source != null && source.startsWith("lbm:"))
			{
				lbmId = source.substring(4); // removing lbm:
				// An IOException is ignored, so lbmName or path stays null and the cell shows Not
				// Available.
				try 
				{
					ModuleMember mm = mgmt.getModuleMember(lbmId);
					if (mm != null)
					{
						lbmName = mm.getName();
					}
					
					path = ModuleMembersUtil.getPathToRoot(lbmId);
				} catch (IOException e) {}
			}
			
			String status 				= ((wrapper != null)? wrapper.status: "");
			// formatSize turns the -1 set for handlers without active file writers into N/A.
			String size 				= ((wrapper != null)? formatSize(wrapper.collectedSize): "");
			String lastExecution 		= ((wrapper != null)? wrapper.lastExecution: "");
			
			LogCollectionPolicy policy = cu.getLogCollectionPolicy();
			XpoScheduledOperation schedOp = null;
			
			if (policy != null)
			{
				schedOp = policy.getSchedOp();
			}
			
			// Three modes are possible: an active schedule is Scheduled (type 1), an inactive one
			// is Suspended (type 2), and no schedule at all is Undefined (type 0).
			boolean schedActive = schedOp != null && schedOp.isActive();
			
			String activeImg = "";
			String activeStr = "";
			int activeType = 0;
			
			if (schedActive)
			{
				activeImg = baseDirectory +"images/grid/schedClockEnable.gif";
				activeStr = "Scheduled";
				activeType = 1;
			}
			else if (schedOp != null)
			{
				activeImg = baseDirectory +"images/grid/schedClockDisable.gif";
				activeStr = "Suspended";
				activeType = 2;
			}
			else
			{
				activeImg = "";
				activeStr = "Undefined";
			}
			
			Properties prop = new Properties();
			
			prop.setProperty("hasFileWriters", wrapper != null && wrapper.hasFileWriters? "true" : "false");
			
			// stoppable is set only for the exact status Running, and runnable for any other
			// non-null status. Both use the handler status before the syslog override below, so
			// that override never changes them.
			boolean stoppable 			= status != null && status.equals("Running");
			boolean runnable 			= status != null && !status.equals("Running");
			
			String id = cu.getId();
			boolean isInternalSyslog = id.equals("defaultSyslogDaemon");
			
			// If specified CU is an Internal Syslog CU, we should assign its status according its running flag
			if (isInternalSyslog)
			{
				SyslogsManager sysMgr = SyslogsManager.getInstance();
				if (sysMgr.isSyslogDaemonRunning())
				{
					status = "Started";
					prop.setProperty("internalSyslogRunning", "true");
				} 
				else
				{
					status = "Stopped";
					prop.setProperty("internalSyslogRunning", "false");
				}
			}
			
			// Each row is keyed by the unit id and carries prop as its user data; keys added to
			// prop afterwards, such as activeType, are set on that same object.
			rows[i] 					= new GridRow(id);
			prop.setProperty("stoppable", stoppable? "true" : "false");
			prop.setProperty("runnable", runnable? "true" : "false");
			rows[i].setUserData(prop);
			
			String schedDesc= ZalmerioUtil.convertSchedulerCronToDisplayFormat(schedOp);
			
			data[i][0]  = new GridValue(cu.getName());
			data[i][1]  = new GridValue(cu.getDesc());
			data[i][2]  = new GridValue(policy == null? "N/A" : policy.getName());
			
			prop.setProperty("activeType",String.valueOf(activeType));
			// Only the Scheduled mode fills the cell, as image path and label joined by ^;
			// Suspended and Undefined leave it blank even though an image and label were chosen.
			if (activeType == 1)
			{
				data[i][3] = new GridValue(activeImg + "^" + activeStr);
			}
			else
			{
				data[i][3] = new GridValue("");
			}
			
			data[i][4]  = new GridValue(schedDesc);
			if (lbmName != null)
			{
				data[i][5]  = new GridValue(getDisplayLogName(lbmName,lbmId));
			}
			else
			{
				data[i][5]  = new GridValue("<span class=\"RESULT_COL_FAIL\">Not Available</span>");
			}
			
			if (path != null)
			{
				data[i][6]  = new GridValue(path);
			}
			else
			{
				data[i][6]  = new GridValue("<span class=\"RESULT_COL_FAIL\">Not Available</span>");
			}
			
			data[i][7]  = new GridValue(getHostForLog(hostsMgr,lbmId));
			data[i][8]  = new GridValue(getApplicationsForReport(metaDataMgr,lbmId));
			
			// Only this exact status is wrapped in the failure style; any other status is shown as
			// plain text.
			if (status != null && status.equals("File Integrity Error")){
				data[i][9]  = new GridValue( "<span class=\"RESULT_COL_FAIL\">" + status + "</span>" );
			}else{
				data[i][9]  = new GridValue(status);
			}
			
			data[i][10] = new GridValue(size);
			data[i][11] = new GridValue(lastExecution);
			
		}
		
		// The two arrays line up: rows[i] gives the id and properties for data[i].
		setData(data);
		setRows(rows);
	}
	
	
	
	/**
	 * Picks the largest unit the size reaches and keeps at most one fractional digit, using the
	 * default locale's number format. For example, 1536 is at least KB but below MB, giving 1.5
	 * KB, and 5,000,000 / 1,048,576 gives 4.8 MB.
	 */
	protected String formatSize(long size)
	{
		if (size == -1)
		{
			return "N/A";
		}
		
		NumberFormat nf = NumberFormat.getNumberInstance();
		nf.setMaximumFractionDigits(1);
		
		double d = size;
		
		if (d < SupportLogCollectionsGridTableModel.KB)
		{
			return nf.format(d) + " Bytes";
		}
		else if (d < SupportLogCollectionsGridTableModel.MB)
		{
			return nf.format(d / SupportLogCollectionsGridTableModel.KB) + " KB";
		}
		else if (d < SupportLogCollectionsGridTableModel.GB)
		{
			return nf.format(d / SupportLogCollectionsGridTableModel.MB) + " MB";
		}
		else
		{		
			return nf.format(d / SupportLogCollectionsGridTableModel.GB)  + " GB";
		}
	}
	
	/**
	 * Per-handler summary passed from getCollectionHandlerWrapper to initData; its fields are read
	 * directly within this class.
	 */
	static class CollectionHandlerWrapper
	{
		String type;
		String sourceDesc;
		String status;
		String lastExecution;
		/**
		 * Stays 0 until getCollectionHandlerWrapper sets the summed size, or -1 when no file
		 * writer is active.
		 */
		long collectedSize 			= 0;
		String storageLbmId;
		
		boolean hasFileWriters		= false;
		
		public CollectionHandlerWrapper(String type,String sourceDesc,String status,String lastExecution,String nextExecution, String storageLbmId)
		{
			this.type 				= type;
			this.sourceDesc 		= sourceDesc;
			this.status 			= status;
			this.lastExecution 		= lastExecution;
			this.storageLbmId		= storageLbmId;
		}
	}
	
	/**
	 * Returns null for a null handler. The status is Idle unless a collection result exists for
	 * the handler id, and the source description joins lbm ids from ZalmerioLogLocationInfo
	 * adapter entries.
	 */
	protected CollectionHandlerWrapper getCollectionHandlerWrapper(CollectionHandlersManager mgr,CollectionHandler ch)
	{
		if (ch == null)
		{
			return null;
		}
		
		CollectionAdapter[] adapters = ch.getAdapters();
		String sourceDesc = "";
		String type = "";
		String status = "Idle";
		HashMap adapterInfos = new HashMap();
		long size = 0;
		
		String storageLbmId = null;
		boolean hasFileWriters = false;
		
		if (adapters != null)
		{
			// Writers are looked up by these type names, and each one returned is then cast to
			// FilePacketWriter.
			HashSet fileWriterTypes = new HashSet();
			fileWriterTypes.add("FilePacketWriter");
			fileWriterTypes.add("ZipFilePacketWriter");

			for (int i = 0; i < adapters.length; i++)
			{
				// Reset for each adapter, so it ends as the target id of the last active file
				// writer of the last adapter, or null if that adapter has none.
				storageLbmId = null;
				LocationInfo adapterInfo = adapters[i].getAdapterInformation();
				
				if (adapters[i] instanceof ReaderAdapter)
				{
					PacketWriter []fileWriters = 
						((ReaderAdapter) adapters[i]).getWritersByTypes(fileWriterTypes);
					
					if (fileWriters != null && fileWriters.length > 0)
					{
						for (int j = 0; j < fileWriters.length; j++)
						{
							FilePacketWriter writer = 
								(FilePacketWriter) fileWriters[j];
							
							// Only active writers set hasFileWriters and add to the size.
							if (writer.isActive())
							{
								hasFileWriters = true;
								
								LocationInfo li = writer.getLocationInfo();
								
								if (li != null && li instanceof FileLocationInfo fli)
								{
									fli.init();

									String path = fli.getPath();
									// Each writer's usage is measured in a subdirectory named
									// after the handler id under the writer's path (path /data
									// with id h1 gives /data/h1), and the usage of all writers is
									// summed.
									File dir = new File(new File(path), ch.getId());
									size += FileUtil.getFileSize(dir);
								}
					
								storageLbmId = writer.getTargetId();	
							}
						}
					}	
				}

				// Adapters are grouped by type, and a type gets its list even when its location
				// info is null, so it still counts toward numTypes.
				LinkedList list = (LinkedList) adapterInfos.get(adapters[i].getType());
				if (list == null)
				{
					list = new LinkedList();
					adapterInfos.put(adapters[i].getType(),list);
				}
				
				if (adapterInfo != null)
				{
					list.add(adapterInfo);
				}
			}
		}
		
		int numTypes = adapterInfos.keySet().size();
		// The type is set only when exactly one adapter type is present; otherwise it stays empty.
		if (numTypes == 1)
		{
			Iterator it = adapterInfos.keySet().iterator();
			type = (String)it.next();
		}
		
		// HashMap iteration order is unspecified, so the order of type groups in the description
		// is not fixed.
		Iterator it = adapterInfos.entrySet().iterator();
		StringBuffer sb = new StringBuffer();
		while (it.hasNext())
		{
			Map.Entry entry = (Map.Entry) it.next();
			// With several types, each entry is prefixed by its type, as in A: lbm:7,B: lbm:9;
			// with one type it reads lbm:7.
			String t = numTypes <= 1 ? "" : entry.getKey() + ": ";
			
			List list = (List) entry.getValue();
			
			for (int i = 0; i < list.size(); i++)
			{
				LocationInfo adapterInfo= (LocationInfo) list.get(i);
				// Only ZalmerioLogLocationInfo entries reach the description. Other location kinds
				// are grouped by type but produce no text.
				if(adapterInfo != null && adapterInfo instanceof ZalmerioLogLocationInfo)
				{
					String info = "lbm:" + ((ZalmerioLogLocationInfo)adapterInfo).getLbmId();
					if (sb.length() > 0)
					{
						sb.append(",");
					}
					sb.append(t + info);
				}
			}
		}
		
		sourceDesc = sb.toString(); 
		
		// The start time is shown only when it is positive, and the result's status replaces Idle
		// whenever a result exists.
		CollectionResult cr = mgr.getResult(ch.getId());
		
		String last = "";
		if (cr != null)
		{
			if (cr.getCollectionStartTime() > 0)
			{
				last = dateFormat.format(new Date(cr.getCollectionStartTime()));
			}
			
			status = cr.getStatusString();
		}
		
		String next = "";
		
		CollectionHandlerWrapper wrapper = new CollectionHandlerWrapper(type,sourceDesc,status,last,next,storageLbmId);
		// -1 marks that no file writer was active, and formatSize renders it as N/A.
		wrapper.collectedSize = hasFileWriters? size : -1;
		wrapper.hasFileWriters = hasFileWriters;
		
		return wrapper;
	}
	
	
}
