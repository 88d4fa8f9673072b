/*
 * Keeps reports as directories on disk, each holding a conf/report.xml, and turns them into Report
 * objects. Reports are listed and filtered by type and user permission, created by copying a
 * template directory, saved, removed, and pruned of old runtime data. Every read goes through
 * getReportByDirectory. Save, add and remove also refresh the report's scheduler entry through
 * updateReportScheduler. In a cluster, these writes record a cluster activity, which
 * checkForChanged later consumes on the master node. There is no shared mutable state: each
 * getInstance call builds a new manager, and all paths come from the configured root.
 */
package zalmerio.eye.reports;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.quartz.Trigger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.config.PropertyManager;
import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.automation.tasks.TaskData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.pack.ArchiveService;
import zalmerio.eye.scheduler.MultiScheduledOperation;
import zalmerio.eye.scheduler.SchedulingMgr;
import zalmerio.eye.scheduler.XpoCronTrigger;
import zalmerio.eye.scheduler.ZalmeRioScheduleFactory;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.cluster.ClusterUtil;

public class ReportsManager {
	
	static Logger log = Logger.getLogger(ReportsManager.class);
	
	/**
	 * Root holding the saved, system and templates subdirectories; java.io.File collapses the
	 * doubled "//" used when those paths are joined below.
	 */
	public static final String reportsPath = Configuration.ZALMERIO_ROOT_PATH + "reports";
	public static final String reportsExportPath = Configuration.ZALMERIO_ROOT_PATH + "reports/saved/export";
	
	/**
	 * Read once when the class loads. When false, every directory listing comes back empty and
	 * scheduler updates do nothing, but direct loading by directory still works.
	 */
	public static final boolean IS_ACTIVE = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("reports.isActive", false);
	
	/**
	 * An instance field, so it is read from configuration again on each getInstance call.
	 */
	public final boolean USE_UTF8 = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("reports.view.useUTF8", false);
	
	/**
	 * Applied to every cron trigger that updateReportScheduler registers; defaults to 1 when the
	 * property is absent.
	 */
	protected final int REPORTS_MISFIRE_INSTRUCTION = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("reports.quartz.misfireInstruction", 1);
	
	/**
	 * Builds a new manager each time rather than caching one, so the instance fields above reflect
	 * configuration at call time.
	 */
	public static ReportsManager getInstance()
	{
		return new ReportsManager();
	}
	
	/**
	 * The overload chains below fill in defaults: a null user context means no permission
	 * filtering, and the type defaults to "log".
	 */
	public List getAllReports() 
	{
		return getAllReports((UserContext)null, false);
	}
	
	public List getAllReports(String type) 
	{
		return getAllReports((UserContext)null, false, type);
	}
	
	public List getAllReports(UserContext userContext, boolean onlyEditable) 
	{
		return getAllReports(userContext, onlyEditable, "log");
	}
	
	public List getAllReports(UserContext userContext, boolean onlyEditable, String type) 
	{	
		// Saved reports are loaded with full configuration here, unlike the basic variants further
		// down.
		File reportsDir = new File(reportsPath + "//saved");
		return getAllReports(reportsDir, false, userContext, onlyEditable, type);
	}

	public List getAllBasicReports() 
	{
		return getAllBasicReports(null, false);
	}
	
	public List getAllBasicReports(String type) 
	{
		return getAllBasicReports(null, false, type);
	}
	
	public List getAllBasicReports(UserContext userContext, boolean onlyEditable) 
	{
		return getAllBasicReports(userContext, onlyEditable, "log");
	}
	
	public List getAllBasicReports(UserContext userContext, boolean onlyEditable, String type) 
	{	
		// Basic loading calls setBasicConfiguration instead of the full setConfiguration on each
		// report.
		File reportsDir = new File(reportsPath + "//saved");
		return getAllReports(reportsDir, true, userContext, onlyEditable, type);
	}
	
	public List getAllSystemReports(UserContext userContext, boolean onlyEditable) 
	{
		return getAllSystemReports(userContext, onlyEditable, "log");
	}

	public List getAllSystemReports(UserContext userContext, boolean onlyEditable, String type) 
	{	
		// System reports sit beside saved ones under the reports root and are always loaded in
		// basic form.
		File reportsDir = new File(reportsPath + "//system");
		return getAllReports(reportsDir, true, userContext, onlyEditable, type);
	}
	
	public List getAllReports(File reportsDir) 
	{
		return getAllReports(reportsDir, false);
	}
	
	public List getAllReports(File reportsDir, boolean onlyBasic) 
	{
		return getAllReports(reportsDir, onlyBasic, null, false);
	}
	
	public List getAllReports(File reportsDir, boolean onlyBasic, UserContext userContext, boolean onlyEditable) 
	{
		return getAllReports(reportsDir, onlyBasic, userContext, onlyEditable, "log");
	}

	/**
	 * Loads the reports found in the given directory. A type containing '|' matches any of the listed types.
	 */
	public List getAllReports(File reportsDir, boolean onlyBasic, UserContext userContext, boolean onlyEditable, String type) 
	{
		// A missing directory or an inactive module yields an empty list, never null.
		if(!reportsDir.exists() || !IS_ACTIVE)
			return new ArrayList();
		
		// The set is built only when '|' appears after the first character. For example,
		// "log|audit" becomes {log, audit}, while "|log" has indexOf 0 and is matched literally as
		// a single type.
		HashSet set = null;
		if(type != null && type.length() > 0 && type.indexOf("|") > 0)
		{
		 set = new HashSet ();
		 String [] types = type.split("\\|");
		 if(types != null)
		 for(int i =0;i<types.length;i++)
			 set.add(types[i]);
		}
		
		List reportsList = new ArrayList();
		// listFiles returns null when the path is not a readable directory. Plain files inside the
		// directory are passed on too, but getReportByDirectory returns null for them because they
		// have no conf/report.xml.
		File[] reportsDirectories = reportsDir.listFiles();
		if(reportsDirectories != null)
		{
			for (int i = 0; i < reportsDirectories.length; i++) 
			{
				Report rep = getReportByDirectory(reportsDirectories[i], onlyBasic);
				// With no set, a null type accepts every report and any other type needs an exact
				// match; with a set, the report's type must be one of the listed entries.
				if (rep!=null && ((set == null && (type == null || rep.getReportType().equals(type))) || (set!= null && set.contains(rep.getReportType())))) // add if same type
				{
					// A null context adds no permission check. Otherwise onlyEditable selects
					// isReportEditable, and the default is isReportVisible.
					if (userContext==null) 
						reportsList.add(rep);
					else if (onlyEditable) 
					{
						if (userContext.isReportEditable(rep.getId())) reportsList.add(rep);
					}	
					else 
					{
						if (userContext.isReportVisible(rep.getId())) reportsList.add(rep);
					}	
				}
			}
		}
		
		// Results are ordered by report name, ignoring case, whatever order listFiles returned.
		Collections.sort(reportsList, new ReportsComparator());
		return reportsList;
	}
	
	public Report getReportById(String reportId) 
	{
		return getReportById(reportId, false);
	}
	
	public Report getReportById(String reportId, boolean onlyBasic) 
	{
		// The lookup tries the directory named after the id under saved, then under system, then
		// scans both listings comparing the id read from each XML.
		if (reportId == null || reportId.length()==0) return null;
		
		File reportsDir = new File(reportsPath + "//saved");
		File reportDir = new File(reportsDir, reportId);
		// isInsideDirectory rejects ids that resolve outside the base folder. For example,
		// "../templates/x" canonicalises outside saved and is skipped.
		if (isInsideDirectory(reportsDir, reportDir) && reportDir.exists()) 
		{
			Report rep = getReportByDirectory(reportDir, onlyBasic);
			if (rep != null) return rep;
		}
		
		reportsDir = new File(reportsPath + "//system");
		reportDir = new File(reportsDir, reportId);
		if (isInsideDirectory(reportsDir, reportDir) && reportDir.exists()) 
		{
			Report rep = getReportByDirectory(reportDir, onlyBasic);
			if (rep != null) return rep;
		}
		
		Report report = null;
		// The one-argument overload takes a type, so null here matches every report type.
		List reportsList = getAllBasicReports(null);
		for (int i = 0; i < reportsList.size(); i++) 
		{
			report = (Report) reportsList.get(i);
			// The listing was loaded in basic form, so the match is reloaded from its directory
			// with the detail the caller asked for.
			if (report.getId().equals(reportId)) {return getReportByDirectory(report.getBaseFile(), onlyBasic);}
		}
		
		reportsList = getAllSystemReports(null, false, null);
		for (int i = 0; i < reportsList.size(); i++) 
		{
			report = (Report) reportsList.get(i);
			if (report.getId().equals(reportId)) {return getReportByDirectory(report.getBaseFile(), onlyBasic);}
		}
		return null;
	}
	
	public Report getReportByName(String reportName) 
	{
		return getReportByName(reportName, false);
	}
	
	public Report getReportByName(String reportName, boolean onlyBasic) 
	{
		if (reportName == null || reportName.length()==0) return null;
		
		Report report = null;
		// Saved reports are matched by the name read from their XML; the first match in name order
		// wins.
		List reportsList = getAllBasicReports(null);
		for (int i = 0; i < reportsList.size(); i++) 
		{
			report = (Report) reportsList.get(i);
			if (report.getReportName().equals(reportName)) {return getReportByDirectory(report.getBaseFile(), onlyBasic);}
		}
		
		reportsList = getAllSystemReports(null, false, null);
		for (int i = 0; i < reportsList.size(); i++) 
		{
			report = (Report) reportsList.get(i);
			if (report.getId().equals(reportName)) {return getReportByDirectory(report.getBaseFile(), onlyBasic);}
		}
		return null;
	}
	
	/**
	 * Returns null when conf/report.xml is absent or fails to parse; only the first Report element
	 * in the file is used.
	 */
	public Report getReportByDirectory(File dir, boolean onlyBasic) 
	{
		File source = null;
		Element elem = null;
		Document doc = null;
		try 
		{
			source = new File(dir, "conf/report.xml");
			if (!source.exists()) return null;
			doc = XMLUtil.parseXML(source.getAbsolutePath());
			NodeList nl = doc.getElementsByTagName("Report");
			elem = (Element) nl.item(0);
		}
		catch (Exception e) 
		{
			log.error("Cannot load the report from dir - " + dir.getAbsolutePath(), e);
			return null;
		}

		// The base file is the absolute report directory, which later saves, runtime paths and
		// template copies are resolved against.
		Report rep = Report.createReportInstanceFromElement(elem);
		rep.setBaseFile(dir.getAbsoluteFile());
		
		if (onlyBasic) 
		{
			rep.setBasicConfiguration(elem);
		}	
		else 
		{
			// A failure in the full configuration is logged, but the report is still returned with
			// whatever configuration was applied.
			try 
			{
				rep.setConfiguration(elem);
			}
			catch (Exception e) 
			{
				e.printStackTrace();
				log.error("Cannot set configuration for report - " + rep, e);
			}	
		}
		// Keeping the parsed document lets saveReport and addNewReport write back into it instead
		// of building a new one.
		rep.setDoc(doc);
		return rep;
	}
	
	/**
	 * Lists templates in full configuration with the default "log" type, via the single-directory
	 * overload chain.
	 */
	public List addReprot()
	{
		File reportsDir = new File(reportsPath + "//templates");
		return getAllReports(reportsDir);
	}
	
	/**
	 * Scans basic templates by id. When the template's XML carries no template id, the template's
	 * own id is filled in so reports created from it can point back.
	 */
	public Report getReportTemplateById(String reportId) 
	{
		if (reportId == null || reportId.length()==0) return null;
		
		Report report = null;
		List reportsList = getAllBasicReportsTemplates(null);
		for (int i = 0; i < reportsList.size(); i++) 
		{
			report = (Report) reportsList.get(i);
			if (report.getId().equals(reportId))
			{
				Report result = getReportByDirectory(report.getBaseFile(), false);
				if(result != null && (result.getTemplateId() == null || result.getTemplateId().length() == 0))
				{
					result.setTemplateId(reportId);
				}
				return result;
			} 
		}
		return null;
	}
	
	/**
	 * Returns the first template of the given type in name order, filled in the same way as
	 * getReportTemplateById.
	 */
	public Report getReportTemplateByReportType(String reportType) 
	{
		if (reportType == null || reportType.length()==0) return null;
		
		Report report = null;
		List reportsList = getAllBasicReportsTemplates(null);
		for (int i = 0; i < reportsList.size(); i++) 
		{
			report = (Report) reportsList.get(i);
			if (report.getReportType().equals(reportType)) 
			{
				Report result = getReportByDirectory(report.getBaseFile(), false);
				if(result != null && (result.getTemplateId() == null || result.getTemplateId().length() == 0))
				{
					result.setTemplateId(report.getId());
				}
				return result;
			} 
		}
		return null;
	}

	public List getAllReportsTemplates() 
	{
		return getAllReportsTemplates("log");
	}
	
	public List getAllReportsTemplates(String type) 
	{
		File reportsDir = new File(reportsPath + "//templates");
		return getAllReports(reportsDir, false, null, false, type);
	}
	
	public List getAllBasicReportsTemplates() 
	{
		return getAllBasicReportsTemplates("log");
	}
	
	public List getAllBasicReportsTemplates(String type) 
	{
		File reportsDir = new File(reportsPath + "//templates");
		return getAllReports(reportsDir, true, null, false, type);
	}
	
	public void addNewReport(String templateId, Report report)
	{
		addNewReport(templateId, report, null);
	}
	
	public void addNewReport(String templateId, Report report, UserContext userContext)
	{
		// By default, new reports are extracted into the saved directory.
		addNewReport(templateId, report, userContext, reportsPath + "//saved");
	}
	
	public void addNewReport(String templateId, Report report, UserContext userContext, String extractionDir)
	{
		addNewReport(templateId, report, userContext, extractionDir, null);
	}
	
	/**
	 * Copies the template's directory into the extraction directory under the new report id and saves the report configuration there.
	 */
	public void addNewReport(String templateId, Report report, UserContext userContext, String extractionDir, String externalId)
	{
		// Without an external id, the id is the template id, an underscore, and the current
		// milliseconds, e.g. "Tpl_12345".
		long reportTime = System.currentTimeMillis();
		if(externalId == null)
			report.setId(templateId + "_" + reportTime);
		else
			report.setId(externalId);
		
		report.setTemplateId(templateId);

		Report templateReport = getReportTemplateById(templateId);

		String dirStr = templateReport.getBaseFile().getParentFile().getAbsolutePath();
		
		// The temporary archive is created in the templates' parent directory. Entries are stored
		// relative to that parent, so extraction recreates a folder named after the template
		// directory.
		ArchiveService arcService = new ArchiveService(dirStr, "reports_temp_archive");
		File dir = templateReport.getBaseFile();
		try
		{
			arcService.createArchive();
			arcService.addAllFromDirectory(dir, dir.getParentFile(), true);
			File arc = arcService.getArchiveFile();
			arcService.closeArchive();
			
			arcService = new ArchiveService(arc);
			arcService.extractAllToLocation(extractionDir);
			File f = arcService.getArchiveFile();
			// The temporary archive is deleted once its contents have been extracted.
			f.delete();
			
			// The extracted folder still carries the template's directory name and is renamed to
			// the new report id.
			File newReportDir = new File(extractionDir + File.separator + templateReport.getBaseFile().getName());
			File reportFile = new File(newReportDir.getParentFile().getAbsolutePath() + File.separator + report.getId());
			newReportDir.renameTo(reportFile);
			report.setBaseFile(reportFile);
			
			File source = null;
			Document doc = null;
			
			if (report.getSchedOp()!=null) report.getSchedOp().updateId(report.getId()); // keep the scheduled operation bound to the new report id
			
			try 
			{
				source = new File(reportFile.getAbsolutePath() + File.separator + "conf/report.xml");
				// Reuses the document held by the report when present so its other content is
				// kept; otherwise a new one is built.
				doc = (report.getDoc()==null) ? XMLUtil.buildXml() : report.getDoc();
				Element e = report.getConfiguration(doc);
				if (e != null) 
				{
					// Serialising and reparsing makes the element the root of its own document
					// before it is written.
					e = XMLUtil.parseString(XMLUtil.getXml(e, true));
					if (e != null) 
					{
						XMLUtil.saveXml(e.getOwnerDocument(), source);
						// Metadata for the new report is recorded only when a user context is
						// given.
						if (userContext!=null) 
						{
							MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
							mdMgr.addXplgObjMetaData("Report", report.getId(), userContext, true, true);
						}
						// The scheduler is refreshed only after the configuration has been
						// written.
						updateReportScheduler(report);
					}
				}
				else 
				{
					log.error("Failed to save new report " + templateId + " to directory " + source);
				}
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				log.error("Failed to save new report " + templateId + " to directory " + source);
			}
			// This runs whether or not the inner save succeeded, since that block catches its own
			// exceptions.
			if(Configuration.getInstance().isCluster())
			{
				ClusterUtil.saveClsuterActivity("Report", report.getId());
			}
		}
		catch(Exception e)
		{
			// Failures in copying or extracting the template end up here and are logged without
			// the exception.
			log.error("Failed to add new report " + templateId);
		}
	}
	
	public void saveReport(Report report)
	{
		// A null report is ignored. Otherwise conf and data are created if missing, so the write
		// below has a target.
		if (report == null) return;
		String dir = report.getBaseFile().getAbsolutePath();
		File reportDir = new File(dir);
		File source = null;
		File confDir = new File(reportDir.getAbsolutePath() + File.separator + "conf");
		File dataDir = new File(reportDir.getAbsolutePath() + File.separator + "data");
		if(!confDir.exists())
			confDir.mkdirs();
		if(!dataDir.exists())
			dataDir.mkdirs();
		Document doc = null;
		try 
		{
			source = new File(reportDir.getAbsolutePath() + File.separator + "conf/report.xml");
			doc = (report.getDoc()==null) ? XMLUtil.buildXml() : report.getDoc();
			Element e = report.getConfiguration(doc);
			if (e != null) 
			{
				// Same serialise-and-reparse step as addNewReport, and the scheduler is likewise
				// updated only after a successful write.
				e = XMLUtil.parseString(XMLUtil.getXml(e, true));
				if (e != null) 
				{
					XMLUtil.saveXml(e.getOwnerDocument(), source);
					updateReportScheduler(report);
				}
			}
			else 
			{
				log.error("Failed to save report " + report.getId() + " to directory " + source);
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			log.error("Failed to save report " + report.getId() + " to directory " + source);
		}
		
		// The cluster activity is recorded even when the save above failed.
		if(Configuration.getInstance().isCluster())
		{
			ClusterUtil.saveClsuterActivity("Report", report.getId());
		}
	}
	
	public void removeReport(String reportId)
	{
		removeReport(reportId, null);
	}
	
	public void removeReport(String reportId, UserContext userContext)
	{
		// Nothing is done when the report or its directory cannot be found.
		Report report = getReportById(reportId, true);
		if( report == null || report.getBaseFile() == null)
			return;
		String dir = report.getBaseFile().getAbsolutePath();
		File reportDir = new File(dir);
		try
		{
			// Order matters: files first, then the scheduler entry, then metadata. An exception at
			// any step skips the ones after it.
			FileUtil.deleteFile(reportDir);
			removeReportScheduler(report.getId());
			MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
			mdMgr.removeXplgObjectMetaData("Report", reportId, userContext, true);
			if(Configuration.getInstance().isCluster())
			{
				ClusterUtil.saveClsuterActivity("Report", report.getId());
			}
		}	
		catch(Exception e)
		{
			log.error("Failed to remove report - " + e.getMessage());
		}
	}
	
	public void removeReportRuntime(String reportId, String reportRuntimeId)
	{
		// A runtime lives in data/<runtimeId> under the report directory.
		Report report = getReportById(reportId, true);
		String reportRuntimeDirPath = report.getBaseFile().getAbsolutePath()  + "//data//" + reportRuntimeId;
		File reportRuntimeDir = new File(reportRuntimeDirPath);
		// The path must stay inside the data folder; for example, a runtime id of "../conf"
		// resolves outside it and is refused.
		if (!isInsideDirectory(new File(report.getBaseFile().getAbsoluteFile(), "data"), reportRuntimeDir))
		{
			log.error("Failed to remove report runtime - " + reportRuntimeDirPath);
			return;
		}
		try
		{
			FileUtil.deleteFile(reportRuntimeDir);
		}
		catch(Exception e)
		{
			log.error("Failed to remove report runtime - " + reportRuntimeDirPath, e);
		}
	}
	
	/**
	 * Canonical paths resolve ".." and symbolic links before comparing. A separator is appended so
	 * that "/reports/saved2" does not count as inside "/reports/saved". The base directory itself
	 * is not inside itself, and an IOException yields false.
	 */
	private static boolean isInsideDirectory(File baseDir, File file)
	{
		try
		{
			String basePath = baseDir.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return filePath.startsWith(prefix);
		}
		catch(IOException e)
		{
			return false;
		}
	}
	
	/**
	 * Deletes the whole data folder of the report, not only its contents.
	 */
	public void removeAllReportRuntimes(String reportId)
	{
		Report report = getReportById(reportId, true);
		String reportRuntimeDirPath = report.getBaseFile().getAbsolutePath()  + "//data//";
		File reportRuntimeDir = new File(reportRuntimeDirPath);
		try
		{
			FileUtil.deleteFile(reportRuntimeDir);
		}
		catch(Exception e)
		{
			log.error("Failed to remove all report runtimes - " + reportRuntimeDirPath, e);
		}
	}
	
	/**
	 * Deletes all but the newest count runtimes of the report.
	 */
	public void keepLastReportRuntimes(String reportId, int count)
	{
		Report report = getReportById(reportId, true);
		ReportRuntime[] runtimes = report.getRuntimeReports();
		// Nothing is deleted when the report has count or fewer runtimes.
		if(runtimes == null || runtimes.length <= count)
		{
			return;
		}
		
		// After sorting newest first, entries from index count onward are the older ones. For
		// example, 5 runtimes with count 2 give a result of 3, and indices 2 to 4 are deleted.
		Arrays.sort(runtimes, new RuntimeTimeComparator());
		ReportRuntime[] result = new ReportRuntime[runtimes.length - count];
		System.arraycopy(runtimes, count, result, 0, result.length);
		for(int i = 0;i<result.length;i++)
		{
			// Each deletion is tried on its own, so one failure does not stop the rest.
			String reportRuntimeDirPath = report.getBaseFile().getAbsolutePath()  + "//data//" + result[i].getId();
			File reportRuntimeDir = new File(reportRuntimeDirPath);
			try
			{
				FileUtil.deleteFile(reportRuntimeDir);
			}
			catch(Exception e)
			{
				log.error("Failed to remove all report runtimes - " + reportRuntimeDirPath, e);
			}
		}
	}
	
	public ReportRuntime getLastReportRuntime(String reportId)
	{
		if (reportId == null || reportId.length()==0) return null;
		
		Report report = getReportById(reportId, true);
		if(report == null)
			return null;
		ReportRuntime[] reportRuntimes = report.getRuntimeReports();
		// Starting at -1 means any runtime with a non-negative time can win. Ties keep the earlier
		// entry, and with no winner the empty id is passed on.
		long maxRunningTime = -1;
		String lastRuntimeId = "";
		for(int i = 0;i<reportRuntimes.length;i++)
		{
			if(reportRuntimes[i].getRunningTime() > maxRunningTime)
			{
				maxRunningTime = reportRuntimes[i].getRunningTime(); 	
				lastRuntimeId = reportRuntimes[i].getId();
			}
		}
		return report.getReportRuntimeById(lastRuntimeId);
	}
	
	public ModuleMemberPermissions getTransactionDefaultPermissions()
	{
		ModuleMemberPermissions permissions = new ModuleMemberPermissions();
		// By default, edit rights go to the "All" and "administrators" members.
		String[] editNames = {"All", "administrators"};	
		permissions.setEditMembers(Arrays.asList(editNames));
		return permissions;
	}
	
	public ReportRuntimeWrapper[] getLastReportsRuntimes(UserContext context, int max)
	{
		return getLastReportsRuntimes(context, max, false);
	}
	
	public ReportRuntimeWrapper[] getLastReportsRuntimes(UserContext context, int max, boolean basicOnly)
	{
		return getLastReportsRuntimes(context, max, basicOnly, "log");
	}
	
	/**
	 * Returns the last runtime of each visible report, newest first, limited to max entries (-1 for no limit).
	 */
	public ReportRuntimeWrapper[] getLastReportsRuntimes(UserContext context, int max, boolean basicOnly, String type)
	{
		// Only reports visible to the context are considered, loaded in basic form.
		List list = getAllBasicReports(context, false, type);
		ArrayList wrappersList = new ArrayList();
		for(int i = 0;i<list.size();i++)
		{
			Report rep = (Report)list.get(i);
			ReportRuntime runtime = rep.getLastReportRuntime(basicOnly);
			if(runtime != null)
			{
				wrappersList.add(new ReportRuntimeWrapper(rep, runtime));
			}
		}
		ReportRuntimeWrapper[] wrappers = (ReportRuntimeWrapper[])wrappersList.toArray(new ReportRuntimeWrapper[wrappersList.size()]);
		// With fewer than two entries, both the sort and the max limit are skipped.
		if(wrappers.length < 2)
		{
			return wrappers;
		}
		Arrays.sort(wrappers, new WrapperTimeComparator());
		
		// A max of -1 means no limit. For example, 10 wrappers with max 3 return the 3 newest.
		if(max != -1 && wrappers.length > max)
		{
			ReportRuntimeWrapper[] result = new ReportRuntimeWrapper[max];
			System.arraycopy(wrappers, 0, result, 0, max);
			return result;
		}
		return wrappers;
	}
	
	/**
	 * Orders runtime wrappers by running time, newest first.
	 */
	public class WrapperTimeComparator implements Comparator
	{
		/**
		 * Identical references compare equal and nulls sort last. The sign is taken from the long
		 * difference rather than cast to int, so large time gaps keep the right order.
		 */
		public int compare(Object o1, Object o2)
		{
			if(o1 == o2)
				return 0;
			if(o1 == null)
				return 1;
			if(o2 == null)
				return -1;
			long time1 = ((ReportRuntimeWrapper)o1).getRuntime().getRunningTime();			
			long time2 = ((ReportRuntimeWrapper)o2).getRuntime().getRunningTime();			
			long diff = time2 - time1;
			return (diff > 0)? 1 :((diff < 0)? -1 : 0);
		}
	}
	
	/**
	 * Orders runtimes by running time, newest first.
	 */
	public class RuntimeTimeComparator implements Comparator
	{
		/**
		 * Same ordering rules as WrapperTimeComparator, applied directly to runtimes.
		 */
		public int compare(Object o1, Object o2)
		{
			if(o1 == o2)
				return 0;
			if(o1 == null)
				return 1;
			if(o2 == null)
				return -1;
			long time1 = ((ReportRuntime)o1).getRunningTime();			
			long time2 = ((ReportRuntime)o2).getRunningTime();			
			long diff = time2 - time1;
			return (diff > 0)? 1 :((diff < 0)? -1 : 0);
		}
	}
	
	/**
	 * Orders reports by name, ignoring case.
	 */
	public class ReportsComparator implements Comparator
	{
		/**
		 * Nulls sort last, and names are lowercased before comparing so case does not affect
		 * order.
		 */
		public int compare(Object o1, Object o2)
		{
			if(o1 == o2)
				return 0;
			if(o1 == null)
				return 1;
			if(o2 == null)
				return -1;
			
			return ((Report)o1).getReportName().toLowerCase().compareTo(((Report)o2).getReportName().toLowerCase());
		}
	}
	
	/**
	 * Manual run: loads one saved report by a fixed id and prints the id of its last runtime.
	 */
	public static void main(String [] args)
	{
		System.out.println("start");
		ReportsManager mgr = ReportsManager.getInstance();
		Report report = mgr.getReportById("DailyReport_1125397622155");
		ReportRuntime runtime = mgr.getLastReportRuntime(report.getId());
		System.out.println("id - " + runtime.getId());
		System.out.println("end");
	}
	
	public void initReportsScheduler()
	{
		// Covers basic reports of every type, since the type is null; only reports with a
		// scheduled operation are registered.
		List list = getAllBasicReports(null);
		for(int i = 0;i<list.size();i++)
		{
			Report rep = (Report)list.get(i);
			if(rep.getSchedOp() != null)
				updateReportScheduler(rep);
		}
	}
	
	/**
	 * A multi-operation is flattened into its child operations. A report with no operation passes
	 * an empty list, which clears its registration.
	 */
	protected void updateReportScheduler(Report rep)
	{
		if(rep == null)
			return;
		List scheduledOpsList = new ArrayList();
		if(rep.getSchedOp() != null)
		{
			XpoScheduledOperation op = rep.getSchedOp();
			if(op instanceof MultiScheduledOperation)
			{
				List schedOps = ((MultiScheduledOperation)op).getSchedOps();
				if(schedOps != null)
					scheduledOpsList.addAll(schedOps);
			}
			else 
			{
				scheduledOpsList.add(op);
			}
		}
		updateReportScheduler(rep.getId(), scheduledOpsList);
	}
	
	/**
	 * An empty list replaces whatever was registered under the report's key, which removes the
	 * report from scheduling.
	 */
	protected void removeReportScheduler(String reportId)
	{
		updateReportScheduler(reportId, new ArrayList());
	}
	
	/**
	 * Registers the report's scheduled operations; cron triggers start at their next fire time.
	 */
	protected void updateReportScheduler(String reportId, List scheduledOpsList)
	{
		// When the module is inactive, nothing is registered or cleared.
		if(!IS_ACTIVE)
			return;
		// Schedules are keyed as "Report-" plus the report id, so each report owns exactly one
		// entry.
		String id = "Report-" + reportId;
		SchedulingMgr mgr = ZalmeRioScheduleFactory.getSchdulingManager();
		if(scheduledOpsList != null)
		{
			XpoScheduledOperation op = null;
			for(int i = 0;i<scheduledOpsList.size();i++)
			{
				op = (XpoScheduledOperation)scheduledOpsList.get(i);
				List triggers = op.getTriggers();
				if(triggers != null)
				{
					for(int j = 0;j<triggers.size();j++)
					{
						Trigger trigger = (Trigger)triggers.get(j);
						if(trigger instanceof XpoCronTrigger)
						{
							XpoCronTrigger cronTrigger = (XpoCronTrigger)trigger;
							// The start moves to the next fire time after now, so the trigger does
							// not fire for times already past. The configured misfire instruction
							// then governs later missed fires.
							Date startTime = cronTrigger.getFireTimeAfter(new Date());
							cronTrigger.setStartTime(startTime);
							cronTrigger.setMisfireInstruction(REPORTS_MISFIRE_INSTRUCTION);
						}
					}
				}
			}
		}
		// Replaces the operations stored under the key with this list.
		mgr.setScheduledOps(id, scheduledOpsList);
	}
	
	/**
	 * On a cluster master, refreshes the schedulers of reports changed by other cluster nodes.
	 */
	public void checkForChanged() 
	{
		// Only the cluster master acts. Each recorded id is reloaded: found reports are
		// rescheduled, missing ones are unscheduled, and the activity entry is then cleared.
		if(Configuration.getInstance().isCluster() && Configuration.getInstance().isMaster())
		{
			String [] clusterActivities = ClusterUtil.getClusterActivities("Report");
			if(clusterActivities != null && clusterActivities.length > 0)
			{
				String reportId = null;
				for(int i = 0;i<clusterActivities.length;i++)
				{
					reportId = clusterActivities[i];
					Report rep = getReportById(reportId);
					if(rep != null)
					{
						updateReportScheduler(rep);
					}
					else 
					{
						removeReportScheduler(reportId);
					}
					ClusterUtil.removeClusterActivity("Report", reportId);
				}
			}
		}
	}
	
	/**
	 * Reports Deletion Maintenance Management
	 */
	
	public String getReportsDeletionInterval()
	{
		// The interval is kept as a string, defaulting to "1", and passed as-is to DateUtil.
		return Configuration.getInstance().getPropertiesManager().getProperty("reports.maintanence.deletionInterval", String.valueOf(1));
	}
	
	public int getReportsDeletionIntervalUnit()
	{
		// The unit defaults to 8 when the property is absent.
		return Configuration.getInstance().getPropertiesManager().getPropertyAsInt("reports.maintanence.deletionIntervalUnit", 8);
	}
	
	public long getReportDeletionTimestamp()
	{
		String reportsDeletionInterval = getReportsDeletionInterval();
		int reportsDeletionIntervalUnit = getReportsDeletionIntervalUnit();
		return getReportDeletionTimestamp(reportsDeletionInterval, reportsDeletionIntervalUnit);
	}
	
	public static long getReportDeletionTimestamp(String reportsDeletionInterval, int reportsDeletionIntervalUnit)
	{
		// Converts the interval and unit into a timestamp through DateUtil.getTimestampFromNow.
		return DateUtil.getTimestampFromNow(reportsDeletionInterval, reportsDeletionIntervalUnit);
	}
	
	public void saveReportsDeletionPolicy(String reportsDeletionInterval,int reportsDeletionIntervalUnit)
	{
		// An update happens when both intervals are non-null and differ, or when the unit differs.
		// For example, stored "1"/8 with new "1"/8 saves nothing, while new "2"/8 saves both
		// properties.
		boolean shouldUpdate = ((getReportsDeletionInterval() != null) && (reportsDeletionInterval != null));
		shouldUpdate = shouldUpdate && (!getReportsDeletionInterval().equals(reportsDeletionInterval));
		shouldUpdate = shouldUpdate || (getReportsDeletionIntervalUnit() != reportsDeletionIntervalUnit);
		if(shouldUpdate)
		{
			PropertyManager propMgr = Configuration.getInstance().getPropertiesManager();
			propMgr.setUserProperty("reports.maintanence.deletionInterval", reportsDeletionInterval);
			propMgr.setUserProperty("reports.maintanence.deletionIntervalUnit", String.valueOf(reportsDeletionIntervalUnit));
			propMgr.saveProperties();
		}
	}
	
	public TaskData createTaskData(Report rep, ReportRuntime runtime)
	{
		return createTaskData(rep, runtime, null);
	}
	
	/**
	 * Builds task data for a report runtime, with either an attachment path or the runtime's view URL.
	 */
	public TaskData createTaskData(Report rep, ReportRuntime runtime, String attachmentPath)
	{
		TaskData taskData = new TaskData();
		Properties prop = new Properties();
		// Property keys are bracketed placeholder names filled into the task.
		prop.setProperty("[ZalmeRioReportId]", rep.getId());
		prop.setProperty("[ZalmeRioReportRuntimeId]", runtime.getId());
		prop.setProperty("[REPORT_NAME]", rep.getReportName());
		// A non-empty attachment path replaces the view URL; only one of the two keys is ever set.
		if(attachmentPath != null && attachmentPath.length() != 0)
		{
			prop.setProperty("[ATTACHMENT_PATH]", attachmentPath);
		}	
		else
		{
			prop.setProperty("[URL]", getReportUrl(rep.getId(), runtime.getId()));
		}	
		// The date pattern comes from configuration, defaulting to "MM/dd/yyyy HH:mm:ss".
		String dateFormatStr = Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss");
		SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatStr);
		long genTime = runtime.getRunningTime();
		// A running time of zero or less is shown as "N/A" instead of a formatted date.
		prop.setProperty("[GENERATED_TIME]", (genTime <= 0) ? "N/A" : dateFormat.format(new java.util.Date(genTime)));
		taskData.setTaskDataProperties(prop);
		return taskData;
	}
	
	public String getReportUrl(String reportId, String reportRuntimeId)
	{
		// Loads the report again to read its result URL template, then substitutes the bracketed
		// id placeholders.
		Report  report = getReportById(reportId);
		String viewUrl = report.getResultUrl();
		viewUrl = viewUrl.replaceAll("\\[REPORT_ID\\]", reportId);
		viewUrl = viewUrl.replaceAll("\\[REPORT_RUNTIME_ID\\]", reportRuntimeId);
		// The print and mail flags are appended with '&' to the URL.
		viewUrl += "&print=true&mail=true";
		return viewUrl;
	}
}
