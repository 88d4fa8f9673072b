/*
 * Builds reverse indexes from a log ID to the reports, verifiers and dashboards that refer to it.
 * Each index is a raw HashMap from a log ID to an ArrayList of IDs, in the order they were found.
 * Reports and verifiers come from scanning XML files under the configured root path, skipping any
 * entry that is missing, fails to parse or lacks the needed elements. Dashboards come from the
 * widgets manager. The two file-based methods return null when their folder does not exist, and an
 * empty map when nothing matches.
 */
package zalmerio.eye;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.site.widgets.ZalmeRioWidgetsManager;
import zalmerio.eye.site.widgets.view.WidgetsView;
import zalmerio.eye.util.XMLUtil;

public class LogCrossReferenceHelper
{
	public static HashMap getReportsByLogs()
	{
		File reportsFolder = new File(Configuration.ZALMERIO_ROOT_PATH+"reports/saved").getAbsoluteFile();
		if (!reportsFolder.exists())
			return null;
		
		File[] reports = reportsFolder.listFiles();
		File reportFolder = null;
		File reportFile = null;
		String reportId = null;
		HashMap logsReportsMap = new HashMap();
		// listFiles can return null, for example for an unreadable folder. The loop condition then
		// ends the scan and an empty map is returned.
		for (int i=0; reports!=null && i<reports.length; i++)
		{
			reportFolder = reports[i];
			if (!reportFolder.isDirectory())
				continue;
			
			reportId = reportFolder.getName();
			
			reportFile = new File(reportFolder, "conf/report.xml");
			if (!reportFile.exists())
				continue;
			
			Document reportDoc = XMLUtil.parseXML(reportFile.getAbsolutePath());
			if (reportDoc == null)
				continue;
			
			Element reportElem = reportDoc.getDocumentElement();
			// The recorded report ID is the root element's id attribute, which replaces the folder
			// name read above.
			reportId = XMLUtil.getAttribute(reportElem, "id", null);
			
			Element subReportElem = XMLUtil.getElementByTagName(reportElem, "SubReport");
			if (subReportElem == null)
				continue;

			Element subReportGeneratorElem = XMLUtil.getElementByTagName(subReportElem, "SubReportGenerator");
			if (subReportGeneratorElem == null)
				continue;
			
			List reportTasksList = XMLUtil.getChildsElementsByTagName(subReportGeneratorElem, "ReportTask");
			
			Element reportTaskElem = null;
			Element aggregationConfElem = null;
			
			// Only the first ReportTask counts. A report with no tasks, or whose first task has no
			// logId, adds nothing.
			if (reportTasksList != null && reportTasksList.size() > 0)
			{
				reportTaskElem = (Element)reportTasksList.get(0);
				
				aggregationConfElem = XMLUtil.getElementByTagName(reportTaskElem, "AggregationConf");
				if (aggregationConfElem == null)
					continue;
				
				String logId = XMLUtil.getAttribute(aggregationConfElem, "logId", null);
				if (logId == null || logId.length() == 0)
					continue;
				
				// Get or create the list for this log. For example, reports r1 and r2 that both
				// name log L give {L: [r1, r2]}.
				ArrayList logReports = (ArrayList)logsReportsMap.get(logId);
				if (logReports == null)
				{
					logReports = new ArrayList();
					logsReportsMap.put(logId, logReports);
				}
					
				logReports.add(reportId);
			}
		}
		
		return logsReportsMap;
	}
	
	
	public static HashMap getVerifiersByLogs()
	{
		File verifiersFolder = new File(Configuration.ZALMERIO_ROOT_PATH+"conf/verifiers/").getAbsoluteFile();
		if (!verifiersFolder.exists())
			return null;
		
		File[] verifiers = verifiersFolder.listFiles();
		File verifierFile = null;
		HashMap logsVerifiersMap = new HashMap();
		for (int i=0; verifiers!=null && i<verifiers.length; i++)
		{
			verifierFile = verifiers[i];
			
			// Every entry in the folder is tried as XML, whatever its extension. Entries that do
			// not parse are skipped.
			Document verifierDoc = XMLUtil.parseXML(verifierFile.getAbsolutePath());
			if (verifierDoc == null)
				continue;

			Element zalmerioElem = verifierDoc.getDocumentElement();
			if (zalmerioElem == null)
				continue;

			Element verifierElem = XMLUtil.getFirstElementByTagName(zalmerioElem, "Verifier");
			XMLUtil.getAttribute(verifierElem, "classKey", null);
			String verifierId = XMLUtil.getAttribute(verifierElem, "id", null);
			
			// Verifiers without a logId are left out. Each verifier lists under one log at most.
			String logId = XMLUtil.getAttribute(verifierElem, "logId", null);
			if (logId == null || logId.length() == 0)
				continue;
			
			ArrayList logVerifiers = (ArrayList)logsVerifiersMap.get(logId);
			if (logVerifiers == null)
			{
				logVerifiers = new ArrayList();
				logsVerifiersMap.put(logId, logVerifiers);
			}
				
			logVerifiers.add(verifierId);
		}
		
		return logsVerifiersMap;
	}
	
	
	
	public static HashMap getDashboardsByLogs()
	{
		HashMap logsDashboardsMap = new HashMap();
		
		WidgetsView[] dashboards = ZalmeRioWidgetsManager.getIntsance().getAllDashboards();
		for (int i=0; i<dashboards.length; i++)
		{
			// A dashboard with no gadget log IDs is skipped. Because the log IDs form a set, a
			// dashboard whose gadgets use logs A and B is added once to the list for A and once to
			// the list for B.
			Set dashboardLogs = dashboards[i].getAllGadgetsLogIds();
			if (dashboardLogs == null)
				continue;			
			
			Iterator it = dashboardLogs.iterator();
			while (it.hasNext())
			{
				String logId = (String)it.next();
				ArrayList logDashboards = (ArrayList)logsDashboardsMap.get(logId);
				if (logDashboards == null)
				{
					logDashboards = new ArrayList();
					logsDashboardsMap.put(logId, logDashboards);
				}
				logDashboards.add(dashboards[i].getId());
			}
		}
		
		return logsDashboardsMap;
	}

	
}
