/*
 * Builds collection-unit packet writers (file, SSH and database) and a log-source policy from
 * admin form parameters, whose names are keyed by a suffix, and also resolves the adapter and log
 * id behind a collection unit. It also removes storage logs, renders file location patterns as
 * placeholder strings, gathers log ids from lists, modules or a policy, and applies log collection
 * policies to logs. Several methods borrow a LogBrowsingManager from SiteManagment to read its
 * name and data-source type, and release it with dispose once they have read it.
 * getUpdatedLbmsOfLogCollectionPolicy returns a map with "add", "remove" and "update" lists, which
 * updateLbmsLogCollectionPolicy takes as input.
 */
package zalmerio.eye.logcollection.admin.helpers;

import com.zalmerio.logcollection.CollectionUnit;
import com.zalmerio.logcollection.CollectionUnitsManager;
import com.zalmerio.logcollection.LogCollectionManager;
import com.zalmerio.logcollection.admin.CollectionUnitAdminRequest;
import com.zalmerio.logcollection.admin.CollectionUnitAdminStatus;
import com.zalmerio.logcollection.admin.builders.CollectionAdapterBuilder;
import com.zalmerio.logcollection.admin.helpers.LogCollectionAdminHelper;
import com.zalmerio.logcollection.admin.helpers.LogCollectionHelper;
import com.zalmerio.logcollection.collection.CollectionAdapter;
import com.zalmerio.logcollection.collection.CollectionAdapterTask;
import com.zalmerio.logcollection.collection.CollectionFlow;
import com.zalmerio.logcollection.collection.CollectionHandler;
import com.zalmerio.logcollection.data.writers.DbPacketWriter;
import com.zalmerio.logcollection.data.writers.FilePacketWriter;
import com.zalmerio.logcollection.data.writers.PacketWriter;
import com.zalmerio.logcollection.data.writers.SshPacketWriter;
import com.zalmerio.logcollection.locations.LocationInfo;
import com.zalmerio.logcollection.locations.db.DbLocationInfo;
import com.zalmerio.logcollection.locations.files.FileLocationInfo;
import com.zalmerio.logcollection.locations.files.FileLocationInfoPattern;
import com.zalmerio.logcollection.locations.files.FileRotationPolicy;
import com.zalmerio.logcollection.locations.files.patterns.DatePattern;
import com.zalmerio.logcollection.locations.files.patterns.FileNamePattern;
import com.zalmerio.logcollection.locations.files.patterns.FileSeqIdPattern;
import com.zalmerio.logcollection.locations.files.patterns.SimpleFileLocationInfoPattern;
import com.zalmerio.logcollection.system.LogCollectionPolicy;
import com.zalmerio.logcollection.system.LogCollectionSystemManager;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.SiteAdministrator;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.LogBrowserBuilderFactory;
import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.automation.tasks.mail.MailTask;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.log.winevent.WinEventDataSource;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.xml.XMLElementDataSource;
import zalmerio.eye.error.ErrorModel;
import zalmerio.eye.logcollection.ZalmerioCollectionUnitAdminRequest;
import zalmerio.eye.logcollection.adapters.LogSourcePolicy;
import zalmerio.eye.logcollection.adapters.ZalmerioCollectionAdapter;
import zalmerio.eye.remote.ProxyLinearDataSource;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.site.main.MainViewModel;
import zalmerio.eye.site.main.MainViewTabModel;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.crypto.DataEncryptionInfo;

public class ZalmerioCollectionAdminHelper {

	/**
	 * Shared by the static methods below to log failures that are caught rather than thrown.
	 */
	protected static final Logger log = Logger.getLogger(ZalmerioCollectionAdminHelper.class);

	
	/**
	 * Passes a null type, so the result is a plain file writer, and no log collection policy.
	 */
	public static FilePacketWriter createFilePacketWriter(HttpServletRequest request,String lbmId,String suffix,ErrorModel errModel)
	{
		return createFilePacketWriter(request,lbmId,suffix,errModel,null);
	}
	/**
	 * Passes a null log collection policy, so the writer's policy is set to null.
	 */
	public static FilePacketWriter createFilePacketWriter(HttpServletRequest request,String lbmId,String suffix,ErrorModel errModel,String type)
	{
		return createFilePacketWriter(request,lbmId,suffix,errModel,type,null);
	}
	/**
	 * Returns null after recording "No log was specified" when the log has no name, returns null
	 * when an SSH writer is turned off, and returns null when no location can be built. Otherwise
	 * it returns a writer with state 1 (active) or state 2 (inactive). An inactive writer can only
	 * be a plain file writer, because an inactive SSH writer is never built.
	 */
	public static FilePacketWriter createFilePacketWriter(HttpServletRequest request,String lbmId,String suffix,ErrorModel errModel,String type,LogCollectionPolicy logCollectionPolicy)
	{
		LogBrowsingManager lbm=null;
		// A failed lookup is only logged and leaves lbm null, so the call ends at the missing-name
		// check below.
		if (lbmId != null)
			try 
			{
				lbm=SiteManagment.getInstance().getLogBrowserManager(lbmId,false,true);
			}
			catch (Exception e) {
				log.error("Failed to get log browsing manager for "+lbmId,e);
			}
		// Only the exact string "SshPacketWriter" selects the SSH path; null or any other value
		// builds a plain file writer.
		boolean isSsh=(type!=null && type.equals("SshPacketWriter"));
		
		// advancedSuffix keeps the plain suffix for the checksum fields, while SSH forms qualify
		// the other field names. For example, suffix "A" reads
		// "fileLocationInfoCheckBox_ASshPacketWriter" but "checkSumAlgorithm_A".
		String advancedSuffix=suffix;
		if (isSsh)
			suffix+=type;
		
		String lbmName=lbm!=null?lbm.getName():null;
		
		//if no name is specified then exit
		if (lbmName == null)
		{
				// The caller sees this error in errModel and gets null, with no writer built.
				errModel.addError("No log was specified");
				return null;
		}

		lbmName=ZalmerioUtil.removeSpecialCharsFromLogName(lbmName);
		
		// Runs of whitespace collapse to one underscore, e.g. "App  Server" becomes "App_Server".
		lbmName=lbmName.replaceAll("\\s+", "_");

		// Only a checkbox value of exactly "true" makes the use flag count. With the checkbox
		// absent, a file writer stays active but an SSH writer becomes inactive.
		String checkBoxEnabledStr=request.getParameter("fileLocationInfoCheckBox_"+suffix);
		boolean checkBoxEnabled=(checkBoxEnabledStr!=null && checkBoxEnabledStr.equals("true"));
		boolean active=true;
		
		if (checkBoxEnabled)
		{
			//get whether we should use file location info
			String useFileLocationInfoStr=request.getParameter("useFileLocationInfo_"+suffix);
			active=(useFileLocationInfoStr!=null && useFileLocationInfoStr.equals("true"));
		}
		else if (isSsh)
			active=false;
		
		//if no file location info is specified then exit
		if (!active && isSsh)
		{
			// An SSH writer that is turned off is dropped entirely, so it gets no state-2 writer
			// as a file writer would.
			lbm.dispose();
			return null;
		}
			
		
		//replace dashes and | characters with underscores
		String fileName=lbmName.replaceAll("[\\s|\\-@]+","_");
		
		// fileName, computed just above, collapses runs of whitespace, '|', '-' and '@' into one
		// underscore, e.g. "web-01@host" gives "web_01_host". It is the base name given to the
		// location builder.
		FileLocationInfo locationInfo=LogCollectionAdminHelper.getFileLocationInfo(request,suffix,advancedSuffix,fileName,type,errModel,logCollectionPolicy);
				
		// lbm is released here because it was obtained and its name read, but no writer will use
		// it.
		if (locationInfo == null || (!active && isSsh))
		{
			lbm.dispose();
			return null;
		}


		// SshPacketWriter is stored in the FilePacketWriter variable, so both share every setter
		// used below.
		FilePacketWriter writer=isSsh?new SshPacketWriter():new FilePacketWriter();
		// State 1 marks an active writer and state 2 an inactive one.
		if (active)
			writer.setState(1);
		else
			writer.setState(2);
		
		// A missing or empty algorithm leaves the writer's own default untouched.
		String checkSumAlgorithm=request.getParameter("checkSumAlgorithm_"+advancedSuffix);
		
		if (checkSumAlgorithm!=null && checkSumAlgorithm.length()>0) {
			writer.setCheckSumAlgorithm(checkSumAlgorithm);
		}
		
		writer.setLocationInfo(locationInfo);
		
		// Checksum location fields use advancedSuffix plus "Checksum", e.g. "AChecksum", even for
		// SSH writers.
		FileLocationInfo checksumLocationInfo=LogCollectionAdminHelper.getChecksumFileLocationInfo(request,advancedSuffix + "Checksum",errModel);
		
		writer.setChecksumLocationInfo(checksumLocationInfo);
		
		// This must run before the data-source checks below, because it may set
		// writeToInitialTarget to true and those checks must be able to turn it back to false.
		updateFilePacketWriterFromLocationInfo(writer,locationInfo);



		// The first matching source type decides line feeds and initial-target use: multi-file and
		// XML sources get no added line feed; Windows event and online database logs get line
		// feeds and are written to a file target instead.
		if (lbm!=null)
		{
			LinearDataSource linearDS=lbm.getLinearDataBuilder().getLinearDataSource();
			if (linearDS instanceof MultiFilesDataSource)
				//multi file source logs get no added line feeds
				writer.setAddLineFeed(false);
			else
			if (linearDS instanceof XMLElementDataSource)
				//xml source logs get no added line feeds
				writer.setAddLineFeed(false);
			else
			if (linearDS instanceof WinEventDataSource)
			{
				//if source log was configured as windows event log then we can't use the windows event log directly to write data but write to a file target instead
				writer.setAddLineFeed(true);
				writer.setWriteToInitialTarget(false);
			}
			else
			if (lbm.getType().equals("ONLINE_DB_LOG_TYPE") || lbm.getType().equals("ONLINE_DB_CACHE_LOG_TYPE"))
			{
				//if source log was configured as online database log then we do the same as windows event log
				writer.setAddLineFeed(true);
				writer.setWriteToInitialTarget(false);
			}
			
			// This check stands outside the else-if chain, so a proxy source gets line feeds
			// whatever branch matched above.
			if (linearDS instanceof ProxyLinearDataSource)
			{
				//proxy source logs (for example a TCP log) get added line feeds
				writer.setAddLineFeed(true);
			}
			
			// Releases the manager once its name and data source have been read.
			lbm.dispose();
		}
		
		// Writers get fixed ids: "2" for SSH, "0" for file, and "1" for the database writer built
		// in createDbPacketWriter.
		if (type != null && type.equals("SshPacketWriter"))
		{
			writer.setId("2");
			writer.setName("ssh writer");
		}
		else
		{
			writer.setId("0");
			writer.setName("file writer");
		}
		
		
		// For SSH writers the target field name also carries the type; a missing field gives a
		// null target id.
		String targetId=request.getParameter("fileLocationTarget_"+suffix);
		writer.setTargetId(targetId);
		
		// The policy may be null when called through the shorter overloads.
		writer.setLogCollectionPolicy(logCollectionPolicy);
		
		return writer;	
	}
	
	/**
	 * Copies compression from the location and always sets append. Without a rotation policy,
	 * writes go to the initial target. With a policy that has neither date nor size rotation, the
	 * writer's current writeToInitialTarget is left as it was.
	 */
	public static void updateFilePacketWriterFromLocationInfo(FilePacketWriter writer,FileLocationInfo locationInfo)
	{
		writer.setCompressed(locationInfo.isCompress());
		
		//always append
		writer.setAppend(true);
		
		FileRotationPolicy rotationPolicy=locationInfo.getRotationPolicy();
		
		if (rotationPolicy!=null)
		{
			if (rotationPolicy.isDateRotation() || rotationPolicy.isSizeRotation())
				//with date or size rotation don't write to the initial target
				writer.setWriteToInitialTarget(false);
		}
		else
		{
			writer.setWriteToInitialTarget(true);
		}

	}
	
	/**
	 * Always replaces the builder's tasks. When "mailTo" is missing or empty, the list is empty,
	 * so any earlier tasks are cleared.
	 */
	public static void updateBuilderTasksFromRequest(CollectionAdapterBuilder builder,HttpServletRequest request,ErrorModel errmodel)
	{
		String mailTo=request.getParameter("mailTo");
		String mailSubject=request.getParameter("mailSubject");
		
		ArrayList tasks=new ArrayList();
		
		if (mailTo!=null && mailTo.length() >0)
		{
			MailTask task=new MailTask();
			
			task.setToId(mailTo);
			task.setFromId("systemAddress");
			 
			// The value "CUSTOM" means the subject comes from the free-text "subjectCustom" field.
			if (mailSubject!=null  && mailSubject.equals("CUSTOM"))
				 mailSubject=request.getParameter("subjectCustom");
			 
			// A missing or empty subject, including an empty custom one, falls back to the
			// "[CU_NAME]" placeholder.
			if (mailSubject==null || mailSubject.length() ==0)
				mailSubject="[CU_NAME]"; //default subject
			 
			task.setSubject(mailSubject);
			
			// The body is only the "[MESSAGE]" placeholder.
			task.setBody("[MESSAGE]");
			
			tasks.add(task);
		}
		
		builder.setTasks(tasks);
	}
	
	/**
	 * Walks from the unit to its handler, its flow and the first task's adapter. A null at any
	 * step, an empty task array, or an adapter of another class gives null.
	 */
	public static ZalmerioCollectionAdapter getZalmerioCollectionAdapter(CollectionUnit cu)
	{
		if (cu != null)
		{
			CollectionHandler ch=cu.getCollectionHandler();
			
			if (ch != null)
			{
				CollectionFlow flow=ch.getFlow();
				
				if (flow != null)
				{
					CollectionAdapterTask[] tasks=flow.getTasks();
					if (tasks != null && tasks.length >0)
					{
						// Only the first task's adapter is looked at; later tasks are ignored.
						CollectionAdapter ca=tasks[0].getAdapter();
						if (ca != null && ca instanceof ZalmerioCollectionAdapter)
						{
							return (ZalmerioCollectionAdapter)ca;
						}
					}
				}
			}
		}
		
		return null;
	}
	
	
	/**
	 * Returns null when the unit has no ZalmerioCollectionAdapter.
	 */
	public static String getLbmId(CollectionUnit cu)
	{
		ZalmerioCollectionAdapter ca=getZalmerioCollectionAdapter(cu);
		if (ca!=null)
			return ca.getLbmId();
		
		return null;
	}
	
	/**
	 * Maps the location type to a builder type: "File" gives "xmlLog" for the XML log types and
	 * "simple" otherwise, "SSH" gives "SshLog", "HDFS" gives "HdfsLog", and "db" gives
	 * "OnlineDBLog". Any other type returns null. A null lbm is treated as a non-XML log.
	 */
	protected static SimpleLogBrowserBuilder getBuilder(LogBrowsingManager lbm,LocationInfo info)
	{
		   
		boolean isXML=false;
		
		if (lbm!=null)
		{
			if (lbm.getType().equals("xmlLog") || lbm.getType().equals("FtpXmlLog") || lbm.getType().equals("HttpXmlLog"))
			{
				isXML=true;
			}
		}
		
		String type=null;
		// A null location returns null before getType is called on it.
		if (info==null)
			return null;
		
		if (info.getType().equals("File"))
		{
			if (isXML) 
			{
				type="xmlLog";
			}
			else
			{
				type="simple";
			}
				
				
		}
		else if (info.getType().equals("SSH"))
		{
			type="SshLog";
		}
		else if (info.getType().equals("HDFS"))
		{
			type="HdfsLog";
		}
		else 
		if (info.getType().equals("db"))
		{
			type="OnlineDBLog";
		}
		if (type!=null)		
			return (SimpleLogBrowserBuilder)LogBrowserBuilderFactory.getLogBroserBuilderByType(type);
		
		return null;
	}
	
	/**
	 * Creates the status and attaches it on first use, so repeated calls return the same object
	 * for callers to fill.
	 */
	protected static CollectionUnitAdminStatus getRequestStatus(CollectionUnitAdminRequest request)
	{
		CollectionUnitAdminStatus requestStatus=request.getStatus();
		
		if (requestStatus==null)
		{
			requestStatus=new CollectionUnitAdminStatus();
			request.setStatus(requestStatus);
		}
		
		return requestStatus;
	}
	
	/**
	 * Does nothing unless both cuId and lbmId are non-null. The work happens only when
	 * removeStorageLbm is true and storageLbmIds is non-null: each non-null value in the map is a
	 * storage log id to delete.
	 */
	public static void removeCollectionUnitFromLbm(String cuId,String lbmId,HashMap storageLbmIds,boolean removeStorageLbm,boolean save,HttpServletRequest request)
	{
		if (lbmId == null || cuId==null)
			return;
		
		LogBrowsingManager lbm=null;
		
		SiteAdministrator admin=SiteManagment.getAdminInstance();

		try
		{
	
			if (removeStorageLbm)
			{
				if (storageLbmIds != null)
				{
					// The request is used only to reach the user's main view, so that open tabs of
					// deleted logs can be closed.
					UserEnvironment env=UserEnvironment.getUserEnvironment(request);
					MainViewModel model=env.getMainViewModel();
					
					
					Iterator it=storageLbmIds.values().iterator();
					String storageLbmId=null;
					while (it.hasNext())
					{
						storageLbmId=(String)it.next();
					
						
						//now remove storage lbm if exists based on LbmId
						if (storageLbmId!=null)
						{
							
							if (model!=null)
							{
								// An open tab showing the storage log is removed and disposed
								// before the log itself is deleted.
								MainViewTabModel tab=model.getOnlineTabByDataId(storageLbmId);
			
								if (tab != null)
								{
									model.removeTab(tab);
									tab.dispose();
								}
							}
							
							// The parent is looked up before removal, so it can be checked for
							// emptiness once the log is gone.
							zalmerio.eye.Module parent=SiteManagment.getInstance().getParentModule(storageLbmId);
							admin.removeLogBrowser(storageLbmId,parent);
							
							// Example: if the deleted log was the only child of module M,
							// getParentWithThisChildOnly gives the top ancestor whose single line
							// of descent leads to M. That ancestor is removed with its own parent,
							// unless it is a root.
							if (parent != null && (zalmerio.eye.Module.getChildrenCount(parent.getId(),false)==0))
							{
								//parent is empty
								//find get top parent
								parent=SiteManagment.getInstance().getParentWithThisChildOnly(parent);
								
								HashSet roots=SiteManagment.getInstance().getRootsIds();
								
								//if it is not a root then remove tree
								if (parent!=null && (!roots.contains(parent.getId())))
								{
									admin.removeModule(parent,SiteManagment.getInstance().getParentModule(parent.getId()));
								}
							}
						}
					}
				}
			}			
		}
		catch (Exception e)
		{
			// Any exception stops the remaining storage ids and is logged, not rethrown.
			log.error("Failed to remove collection unit "+cuId+" from log browsing manager "+lbmId,e);
		}
		finally
		{
			if (lbm!=null)
				lbm.dispose();
		}

	}
	
	/**
	 * Works on a clone so that init does not change the caller's info. Example: sub-patterns
	 * "app_", date, "_", sequence id and ".log" give "app_{0}_{1}" when zalmerioPattern is false,
	 * and "app_{string}_{string}" when it is true.
	 */
	public static String getPattern(FileLocationInfo info, boolean zalmerioPattern)
	{
		
		StringBuffer sb = new StringBuffer();
		
		FileLocationInfo fli = (FileLocationInfo) info.clone();
		
		fli.init();
				
		FileLocationInfoPattern[] subPatterns= fli.getSubPatterns();
		
		PatternInfo patternInfo = new PatternInfo();
		int n = 0;
		
		// Only the last sub-pattern is checked, and it is skipped only when it is a simple pattern
		// equal to ".log".
		for (int i = 0; i < subPatterns.length; i++)
		{
			if (i == subPatterns.length - 1)
			{
				if (subPatterns[i] instanceof SimpleFileLocationInfoPattern)
				{
					SimpleFileLocationInfoPattern p = (SimpleFileLocationInfoPattern)subPatterns[i];
					
					if (p.getPattern() != null && p.getPattern().equals(".log"))
						continue;
				}
			}
			
			sb.append(getPattern(subPatterns[i], zalmerioPattern, n, patternInfo));
			
			// n counts only placeholder sub-patterns, so positional indexes stay consecutive
			// across literal text.
			if (!patternInfo.simple)
			{
				n++;
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Output holder that getPattern fills on each call, telling the caller whether that
	 * sub-pattern was literal.
	 */
	static class PatternInfo
	{
		boolean simple;	
	}
	
	/**
	 * Date, file-name and sequence-id sub-patterns become "{string}" or "{pos}"; any other kind
	 * returns its own pattern text as a literal.
	 */
	public static String getPattern(FileLocationInfoPattern pattern, boolean zalmerioPattern, int pos, PatternInfo patternInfo)
	{
		if (pattern instanceof DatePattern)
		{
			patternInfo.simple = false;
			return zalmerioPattern ? "{string}" : "{" + pos + "}";
		}
		else if (pattern instanceof FileNamePattern)
		{
			patternInfo.simple = false;
			return zalmerioPattern ? "{string}" : "{" + pos + "}";
		}
		else if (pattern instanceof FileSeqIdPattern)
		{
			patternInfo.simple = false;
			return zalmerioPattern ? "{string}" : "{" + pos + "}";
		}
		
		patternInfo.simple = true;
		
		return pattern.getPattern();
	}	
	
	/**
	 * Uses the same checkbox scheme as file writers but with the db field names: with the checkbox
	 * absent the writer is active, and with it checked only a "useDbLocationInfo" value of "true"
	 * keeps it active. lbmId is stored as given, without being looked up.
	 */
	public static DbPacketWriter createDbPacketWriter(HttpServletRequest request,String lbmId,String suffix,ErrorModel errModel)
	{
		String checkBoxEnabledStr=request.getParameter("dbLocationInfoCheckBox_"+suffix);
		boolean checkBoxEnabled=(checkBoxEnabledStr!=null && checkBoxEnabledStr.equals("true"));
		boolean active=true;
		
		if (checkBoxEnabled)
		{
			//get whether we should use db location info
			String useFileLocationInfoStr=request.getParameter("useDbLocationInfo_"+suffix);
			active=(useFileLocationInfoStr!=null && useFileLocationInfoStr.equals("true"));
		}
		
		//if no db location info is specified then exit
		if (!active)
			return null;
		
		// Returns null when the database location cannot be built from the request.
		DbLocationInfo locationInfo=LogCollectionAdminHelper.getDbLocationInfo(request,suffix,errModel);
		
		if (locationInfo == null)
			return null;

		DbPacketWriter writer=new DbPacketWriter();
		if (active)
			writer.setState(1);
		else
			writer.setState(2);
		
		
		//attache lbm
		writer.setLbmId(lbmId);
		//attach location info
		writer.setLocationInfo(locationInfo);
		
		// The fixed id "1" sets database writers apart from file ("0") and SSH ("2") writers.
		writer.setId("1");
		writer.setName("database writer");
		
		String targetId=request.getParameter("dbLocationTarget_"+suffix);
		writer.setTargetId(targetId);
		
		return writer;	
	}
	
	/**
	 * A null suffix becomes "", so the fields read are "disableIndexing_" and "disableDashboard_".
	 * Each flag is true only for the exact value "true".
	 */
	public static LogSourcePolicy getSourcePolicy(HttpServletRequest request,String suffix) throws Exception
	{
		if (suffix==null)
			suffix="";
		
		String disableIndexingStr=request.getParameter("disableIndexing_"+suffix);
		boolean disableIndexing=(disableIndexingStr!=null && disableIndexingStr.equals("true"));
		
		String disableDashboardStr=request.getParameter("disableDashboard_"+suffix);
		boolean disableDashboard=(disableDashboardStr!=null && disableDashboardStr.equals("true"));
		
		LogSourcePolicy policy=new LogSourcePolicy();
		
		policy.setDisableIndexingOfSourceLogs(disableIndexing);
		policy.setDisableDashboardForSourceLogs(disableDashboard);
				
		return policy;
	}
	
	/**
	 * Returns true as soon as one listed unit id has its configuration file. For example,
	 * "cu1,cu2" checks cu1.xml and then cu2.xml in the collection units directory.
	 */
	public static boolean isAlreadyCollected(String logId)
	{
		Element elem=LogAdminHelper.getBrowserElem(logId);
		
		if (elem != null)
		{
			String collectionUnits=elem.getAttribute("collectionUnits");
			
			if (collectionUnits!=null && collectionUnits.length()>0)
			{
				// Ids are split on commas without trimming, so any spaces become part of the file
				// name.
				String []collectionUnitsArr=collectionUnits.split(",");
				
				for (int i=0;i<collectionUnitsArr.length;i++)
				{
					String cuId=collectionUnitsArr[i];
					
					File file=new File(CollectionUnitsManager.COLLECTION_UNITS_CONF_DIR,cuId+".xml");
					if (file.exists())
						return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Builds a per-log file writer from a template. The location comes from the default writer's
	 * location and the cleaned log name. Checksum settings, append, id and name are copied from
	 * the template. The result is never an SSH writer, and no state or target id is set.
	 * defaultWriter must be non-null.
	 */
	public static FilePacketWriter createFilePacketWriterFromDefault(FilePacketWriter defaultWriter,String lbmId,ErrorModel errModel,LogCollectionPolicy logCollectionPolicy)
	{
		
		LogBrowsingManager lbm=null;
		if (lbmId != null)
			try 
			{
				lbm=SiteManagment.getInstance().getLogBrowserManager(lbmId,false,true);
			}
			catch (Exception e) {
				log.error("Failed to get log browsing manager for "+lbmId,e);
			}
		
		// If the lookup failed, lbmName stays null and is passed as null to
		// createFileLocationInfoFromDefault.
		String lbmName=lbm!=null?lbm.getName():null;
		

		if (lbmName!=null)
		{
			lbmName=ZalmerioUtil.removeSpecialCharsFromLogName(lbmName);
			
			lbmName=lbmName.replaceAll("\\s+", "_");
		}
		
		FileLocationInfo locationInfo=LogCollectionAdminHelper.createFileLocationInfoFromDefault(defaultWriter.getFileLocationInfo(),lbmName,errModel);
		
		if (locationInfo == null)
		{
			if (lbm!=null)
				lbm.dispose();
			return null;
		}
		

		// Compression comes from the new location, but append is copied from the template rather
		// than forced on.
		FilePacketWriter writer=new FilePacketWriter();
		writer.setCompressed(locationInfo.isCompress());
		writer.setCheckSumAlgorithm(defaultWriter.getCheckSumAlgorithm());
		writer.setLocationInfo(locationInfo);
		writer.setChecksumLocationInfo(defaultWriter.getChecksumLocationInfo());
		writer.setAppend(defaultWriter.isAppend());
		
		
		// Same rotation rule as updateFilePacketWriterFromLocationInfo: with no policy, writes go
		// to the initial target.
		FileRotationPolicy rotationPolicy=locationInfo.getRotationPolicy();
		
		if (rotationPolicy!=null)
		{
			if (rotationPolicy.isDateRotation() || rotationPolicy.isSizeRotation())
				//with date or size rotation don't write to the initial target
				writer.setWriteToInitialTarget(false);
		}
		else
		{
			writer.setWriteToInitialTarget(true);
		}
		
		// Same data-source overrides as in createFilePacketWriter; the proxy check again applies
		// after the chain.
		if (lbm!=null)
		{
			LinearDataSource linearDS=lbm.getLinearDataBuilder().getLinearDataSource();
			if (linearDS instanceof MultiFilesDataSource)
				//multi file source logs get no added line feeds
				writer.setAddLineFeed(false);
			else
			if (linearDS instanceof XMLElementDataSource)
				//xml source logs get no added line feeds
				writer.setAddLineFeed(false);
			else
			if (linearDS instanceof WinEventDataSource)
			{
				//if source log was configured as windows event log then we can't use the windows event log directly to write data but write to a file target instead
				writer.setAddLineFeed(true);
				writer.setWriteToInitialTarget(false);
			}
			else
			if (lbm.getType().equals("ONLINE_DB_LOG_TYPE") || lbm.getType().equals("ONLINE_DB_CACHE_LOG_TYPE"))
			{
				//if source log was configured as online database log then we do the same as windows event log
				writer.setAddLineFeed(true);
				writer.setWriteToInitialTarget(false);
			}
			
			if (linearDS instanceof ProxyLinearDataSource)
			{
				//proxy source logs (for example a TCP log) get added line feeds
				writer.setAddLineFeed(true);
			}
			
			lbm.dispose();
		}
		
		
		writer.setId(defaultWriter.getId());
		writer.setName(defaultWriter.getName());
				
		writer.setLogCollectionPolicy(logCollectionPolicy);
	
		
		return writer;	
	}
	
	/**
	 * Returns the non-empty target ids of the packet writers of the policy's collection units, in
	 * unit order. Duplicates are kept, and the list is empty when there is no units manager or no
	 * matching unit.
	 */
	public static List getLogIdsByLogCollectionPolicyId(String logCollectionPolicyId,UserContext userContext)
	{
		List storageLogIds=new ArrayList();
		CollectionUnitsManager logCollectionManager=LogCollectionManager.getInstance().getCollectionUnitsManager();
		
		List collectionUnits=logCollectionManager==null?null:logCollectionManager.getCollectionUnitsByLogCollectionPolicy(logCollectionPolicyId, userContext);
		
		if (collectionUnits != null && collectionUnits.size() >0)
		{
			CollectionUnit cu=null;
			
			for (int i=0;i<collectionUnits.size();i++)
			{
				cu=(CollectionUnit)collectionUnits.get(i);
				
				PacketWriter pw=LogCollectionHelper.getPacketWriterFromCollectionUnit(cu);
				if (pw != null)
				{
					String targetId=pw.getTargetId();
					if (targetId != null && targetId.length() >0)
					{
						storageLogIds.add(targetId);
					}
				}
				
			}
		}
		
		return storageLogIds;
		
	}
	
	/**
	 * Example: logs "a,b" and mods "m1*,m2" give a, b and the children of m1. m2 adds nothing,
	 * because only ids ending in "*" are expanded.
	 */
	public static List getLogIds(String logs,String mods,UserContext userContext)
	{
		List storageLogIds=new ArrayList();
		
		String []logsArr=null;
		
		if (logs!=null && logs.length()>0)
		{
			logsArr=logs.split(",");
		}
		
		if (logsArr != null)
			for (int i=0;i<logsArr.length;i++)
				storageLogIds.add(logsArr[i]);
		
		
		String []modsArr=null;
		
		if (mods!=null && mods.length()>0)
		{
			modsArr=mods.split(",");
		}
		
		if (modsArr != null)
			for (int i=0;i<modsArr.length;i++)
			{
				String id=modsArr[i];
				
				// if it is recursive
				if (modsArr[i].endsWith("*"))
				{
					// Strips the trailing "*" to get the module id, e.g. "m1*" becomes "m1".
					id=id.substring(0,id.length()-1);
					
					try 
					{
						zalmerio.eye.Module mod=SiteManagment.getInstance().getModuleFromId(id);
						
						if (mod!=null)
						{
							HashSet moduleLogs=mod.getAllChildren(userContext,true);
							
							if (moduleLogs != null && moduleLogs.size() >0)
							{
								Iterator it=moduleLogs.iterator();
								String logId=null;
								while (it.hasNext())
								{
									logId=(String)it.next();
									// Module logs are added only if absent, but duplicates within
									// the explicit logs list are kept.
									if (!storageLogIds.contains(logId))
									{
										storageLogIds.add(logId);
									}
								}
							}
						}
					}
					catch (Exception e)
					{
						// A failure on one module is logged and that module is skipped; the others
						// are still processed.
						log.error("Failed to get module from id "+id,e);
					}
				}
			}
		
		return storageLogIds;
	}
	
	/**
	 * Delegates to LogCollectionHelper with the same arguments.
	 */
	public static List<String> getLbmsByLogCollectionPolicy(String logCollectionPolicyId,UserContext userContext)
	{
		return LogCollectionHelper.getLbmsByLogCollectionPolicy(logCollectionPolicyId,userContext);
	}
	
	/**
	 * Delegates to LogCollectionHelper, passing includeListener through.
	 */
	public static List<String> getLbmsByLogCollectionPolicy(String logCollectionPolicyId,UserContext userContext,boolean includeListener)
	{
		return LogCollectionHelper.getLbmsByLogCollectionPolicy(logCollectionPolicyId,userContext,includeListener);
	}
	
	/**
	 * Sorts each log visible to the user into lists: logs to move to this policy, logs to return
	 * to the default policy, and logs to re-apply because the encryption changed. Returns null for
	 * a null policy or when the log ids cannot be listed. currentLogIds must be non-null, since
	 * the HashSet constructor rejects null.
	 */
	public static HashMap getUpdatedLbmsOfLogCollectionPolicy(LogCollectionPolicy policy,List currentLogIds,UserContext userContext,LogCollectionPolicy origLogCollectionPolicy)
	{
		if (policy==null)
			return null;
		
		String logCollectionPolicyId=policy.getId();
		
		HashMap result=new HashMap();
		
		List addToLogCollectionPolicy=new ArrayList();
		List removeFromLogCollectionPolicy=new ArrayList();
		List updateFromLogCollectionPolicy=new ArrayList();
		
		Set lbmIds=null;
		
		try 
		{
			lbmIds=SiteManagment.getInstance().getAllLogBrowsersIdsSet(userContext,false);
		}
		catch (Exception e) {
			log.error("Failed to get all log browser ids",e);
			return null;
		}
		
		DataEncryptionInfo currentDataEncyptionInfo=policy.getDataEncryptionInfo();
		DataEncryptionInfo origDataEncyptionInfo=null;
		// Stays false when no original policy is given, so in that case the "update" list is
		// always empty.
		boolean encryptionInfoChanged=false;
		if (origLogCollectionPolicy!=null)
		{
			origDataEncyptionInfo=origLogCollectionPolicy.getDataEncryptionInfo();
			encryptionInfoChanged=!DataEncryptionInfo.dataEncryptionInfosEqual(currentDataEncyptionInfo,origDataEncyptionInfo);
		}
		
		HashSet currentLogIdsSet=new HashSet(currentLogIds);
		
		
		//go over all log browser ids and determine which ones should be added, removed or updated from log collection policy
		if (lbmIds != null && lbmIds.size() >0)
		{
			String lbmId=null;
			LogInfo logInfo=null;
			
			String lbmLogCollectionPolicyId=null;

			
			LogsManager logsMgr=LogsManager.getInstance();
			
			Iterator it=lbmIds.iterator();
			

			//in all lbms id's
			while (it.hasNext())
			{
				lbmId=(String)it.next();
				
				if (lbmId==null || lbmId.length()==0)
					continue;
				
				logInfo=logsMgr.getLogInfo(lbmId);
				
				// A log without LogInfo, or without a policy id, has a null policy id here and so
				// lands in none of the lists.
				lbmLogCollectionPolicyId=logInfo!=null?logInfo.getLogCollectionPolicyId():null;
				
				
				//check for addition/update
				if (currentLogIdsSet.contains(lbmId))
				{
					// Example with policy P and selected L1 (policy Q) and L2 (policy P): L1 goes
					// to "add", and L2 goes to "update" only if the encryption changed. An
					// unselected L3 with P goes to "remove", and an unselected L4 with Q is left
					// alone.
					if (logCollectionPolicyId!=null && lbmLogCollectionPolicyId!=null)
					{
						if (!logCollectionPolicyId.equals(lbmLogCollectionPolicyId))
						{
							//current policy is different than lbm log collection policy so the lbm should be added to current policy
							addToLogCollectionPolicy.add(lbmId);
						}
						else
						{
							//need update if data encryption info changed
							if (encryptionInfoChanged)
							{
								//current policy is the same as lbm log collection policy so the lbm should be updated only if there was a change in data encryption info
								updateFromLogCollectionPolicy.add(lbmId);
							}
						}
					}
					// Selected logs never reach the removal check.
					continue;
				}
									
				//check for removal
				if (logCollectionPolicyId != null && lbmLogCollectionPolicyId !=null && logCollectionPolicyId.equals(lbmLogCollectionPolicyId))
				{
					//current policy is the same as lbm log collection policy so the lbm should be removed since it is not in the list of current lbms
					removeFromLogCollectionPolicy.add(lbmId);
				}
			}
		}
		
		
		// These three keys are the ones updateLbmsLogCollectionPolicy reads.
		result.put("add",addToLogCollectionPolicy);
		result.put("remove",removeFromLogCollectionPolicy);
		result.put("update",updateFromLogCollectionPolicy);
		
		return result;
	}
	
	/**
	 * Applies the lists in the order add, remove, update. Added and updated logs get the given
	 * policy, and removed logs get the system default policy. Missing or empty lists are skipped.
	 */
	public static void updateLbmsLogCollectionPolicy(LogCollectionPolicy logCollectionPolicy,HashMap lbms)
	{
		if (lbms != null && lbms.size() > 0)
		{
			SiteAdministrator siteAdmin=SiteManagment.getAdminInstance();
			ZalmerioCollectionUnitAdminRequest request=new ZalmerioCollectionUnitAdminRequest(1);
			request.setUpdateStorageLbmLocation(true);
			
			List addToLogCollectionPolicy=(List)lbms.get("add");
			
			if (addToLogCollectionPolicy != null && addToLogCollectionPolicy.size() >0)
			{
				siteAdmin.updateLogLogCollectionPolicy(addToLogCollectionPolicy, logCollectionPolicy);
			}
			
			List removeFromLogCollectionPolicy=(List)lbms.get("remove");
			
			if (removeFromLogCollectionPolicy != null && removeFromLogCollectionPolicy.size() >0)
			{
				//get the default log collection policy
				LogCollectionPolicy defaultLogCollectionPolicy=LogCollectionSystemManager.getInstance().getDefaultLogCollectionPolicy();
				// Removed logs are not left without a policy; they are moved to the default one.
				siteAdmin.updateLogLogCollectionPolicy(removeFromLogCollectionPolicy, defaultLogCollectionPolicy);
			}
			
			List updateFromLogCollectionPolicy=(List)lbms.get("update");
			
			if (updateFromLogCollectionPolicy != null && updateFromLogCollectionPolicy.size() >0)
			{
				// Updated logs already carry this policy; applying it again passes its changed
				// encryption settings on to them.
				siteAdmin.updateLogLogCollectionPolicy(updateFromLogCollectionPolicy, logCollectionPolicy);
			}
		}
	}
	
}
