/*
 * Upgrades the saved reports under the installation root to build 1623, bracketed by start and
 * finish audit records. For each report folder it backs up conf/report.xml and retargets the
 * report to the TxExpoAggregation template. A first pass strips project prefixes from transaction
 * paradigm ids and inlines function template text loaded from the system template folders. A
 * second pass groups the transaction tasks by project and paradigm. A report with several groups
 * is split into one new report folder per group and its old folder is deleted, while a report with
 * one group is saved in place.
 */
package zalmerio.eye.admin.upgrade;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.XMLUtil;

public class DataUpgradeBuild1623 {
	
	private static Logger log = Logger.getLogger(DataUpgradeBuild1623.class);		
	
	/**
	 * Evaluated once per instance with the construction-time clock, so every run writes backups to
	 * its own folder, e.g. temp/patches/backup/upgradeToBuild1623_<millis>/.
	 */
	public final String BACKUP_FOLDER_PATH = Configuration.ZALMERIO_ROOT_PATH + "temp/patches/backup/upgradeToBuild1623_" + System.currentTimeMillis() + "/";
	public final String REPORTS_BACKUP_FOLDER_PATH = BACKUP_FOLDER_PATH + "reports/";
	
	/**
	 * Keyed by the report's XML id, each value an ArrayList of the ids of the reports it was split
	 * into; entries are added only when a report is split.
	 */
	protected HashMap oldReportIdToNewReportIdsList = new HashMap();
	
	/**
	 * Runs the whole upgrade synchronously between two audit records; any failure inside
	 * updateReports is logged there, so the finish record is written even when reports were
	 * skipped.
	 */
	public void doUpgrade()
	{
		AuditManager.getInstance().writeSystem(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CONFIGURATION", "upgrade to build 1623", "WIZARDS", "started upgrade to build 1623");

		updateReports();
		
		AuditManager.getInstance().writeSystem(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CONFIGURATION", "upgrade to build 1623", "WIZARDS", "finished upgrade to build 1623");
	}
	
	/**
	 * Works report by report, so a report skipped by an early continue is left untouched while
	 * earlier ones stay upgraded.
	 */
	protected void updateReports()
	{
		File reportsFolder = new File(Configuration.ZALMERIO_ROOT_PATH + "reports/saved").getAbsoluteFile();
		if(!reportsFolder.exists())
		{
			log.error(reportsFolder.getAbsolutePath() + " does not exist, cannot update reports");
			return;
		}		
		
		try
		{
			// Loaded once before the loop so every report resolves template ids against the same
			// map.
			HashMap functionsTemplatesMap = getFunctionsTemplatesMap();
			
			File[] reports = reportsFolder.listFiles();
			File reportFolder = null;
			File reportFile = null;
			String reportId = null;
			// File.listFiles returns null on an I/O error, which the null check turns into an
			// empty loop.
			for(int i = 0; reports != null && i < reports.length; i++)
			{				
				reportFolder = reports[i];
				if(!reportFolder.isDirectory())
					continue;
				
				// The folder name is used only to place the backup; it is replaced by the XML id
				// attribute once the file is parsed.
				reportId = reportFolder.getName();
								
				reportFile = new File(reportFolder, "conf/report.xml");
				if(!reportFile.exists())
					continue;
				
				//backup the report file before changing it
				File reportBackupFolder = new File(REPORTS_BACKUP_FOLDER_PATH + reportId + "/conf/");				
				if(!reportBackupFolder.exists())
					reportBackupFolder.mkdirs();
				
				File reportBackupFile = new File(reportBackupFolder + "/report.xml");
				// A report whose backup cannot be made is skipped, so no report.xml is changed
				// without a copy in the backup folder.
				try
				{
					FileUtil.copy(reportFile, reportBackupFile, true);
				}
				catch(Exception e)
				{
					log.error("Failed to create a backup copy of report " + reportId, e);
					continue;
				}
								
				Document reportDoc = XMLUtil.parseXML(reportFile.getAbsolutePath());
				if(reportDoc == null)
					continue;
				
				Element reportElem = reportDoc.getDocumentElement();
				Element clonedReportElement = null;
				if(reportElem != null)
				{
					// DOM getAttribute returns an empty string for a missing attribute, which the
					// length check catches; a report without an id is left unsaved.
					reportId = reportElem.getAttribute("id");
					if(reportId == null || reportId.length() == 0)
						continue;
					
					reportElem.setAttribute("templateId", "TxExpoAggregation");
					
					String reportUrl = reportElem.getAttribute("reportUrl");
					// Everything after the first '=' is replaced, so "run.do?templateId=Old&x=1"
					// becomes "run.do?templateId=TxExpoAggregation" and later parameters are
					// dropped.
					int index = reportUrl.indexOf("=");
					if(index != -1)
					{
						reportUrl = reportUrl.substring(0, index + 1);
						reportUrl = reportUrl + "TxExpoAggregation";
						reportElem.setAttribute("reportUrl", reportUrl);
					}
					
					reportElem.setAttribute("reportType", "transaction");
					
					//change the aggregation conf of the transactions
					Element subReportElem = XMLUtil.getElementByTagName(reportElem, "SubReport");
					if(subReportElem != null)
					{
						Element subReportGeneratorElem = XMLUtil.getElementByTagName(subReportElem, "SubReportGenerator");
						if(subReportGeneratorElem != null)
						{
							List reportTasksList = XMLUtil.getChildsElementsByTagName(subReportGeneratorElem, "ReportTask");							
							Element reportTaskElem = null;
							Element aggregationConfElem = null;
							String caseId = null;
							String classKey = null;
							String tranParadigmId = null;
							Element expressionConfElem = null;
							List dataExpressionAggsList = null;
							Element dataExpressionAggElem = null;
							String templateId = null;
							String templateContent = null;
							// First pass: edits the tasks in place inside reportDoc; these edits
							// are what the split reports clone and what a single-transaction
							// report saves.
							for(int j = 0; j < reportTasksList.size(); j++)
							{
								reportTaskElem = (Element)reportTasksList.get(j);
								caseId = reportTaskElem.getAttribute("caseId");
								if(caseId == null || caseId.length() == 0)
									continue;
								
								aggregationConfElem = XMLUtil.getElementByTagName(reportTaskElem, "AggregationConf");
								if(aggregationConfElem == null)
									continue;
								
								classKey = aggregationConfElem.getAttribute("builderClass");
								// Only tasks built by TransactionAggregationConfBuilder are
								// touched; tasks of any other builder keep their settings.
								if(classKey == null || classKey.length() == 0 || !classKey.equals("zalmerio.logic.ui.aggregators.admin.TransactionAggregationConfBuilder"))
									continue;
								
								//change the tranParadigmId that exists in the aggregation parameters of the tranParadigm task
								tranParadigmId = aggregationConfElem.getAttribute("tranParadigmId");
								if(tranParadigmId != null && tranParadigmId.length() > 0)
								{
									// Keeps only the part after the first '@', so "proj1@tp7"
									// becomes "tp7"; ids with no '@' stay as they are.
									index = tranParadigmId.indexOf("@");
									if(index != -1)
									{
										tranParadigmId = tranParadigmId.substring(index + 1);
										aggregationConfElem.setAttribute("tranParadigmId", tranParadigmId);
									}
								}
								
								//change the function template id (to template content)
								expressionConfElem = XMLUtil.getElementByTagName(aggregationConfElem, "ExpressionConf");
								if(expressionConfElem == null)
									continue;
								
								dataExpressionAggsList = XMLUtil.getChildsElementsByTagName(expressionConfElem, "DataExpressionAgg");
								for(int k = 0; k < dataExpressionAggsList.size(); k++)
								{
									dataExpressionAggElem = (Element)dataExpressionAggsList.get(k);
									templateId = dataExpressionAggElem.getAttribute("templateId");
									// A missing attribute yields an empty string, not null, and is
									// looked up as such; ids with no loaded template keep their
									// templateId attribute.
									if(templateId == null)
										continue;
									
									templateContent = (String)functionsTemplatesMap.get(templateId);
									if(templateContent != null)
									{
										// The template text becomes the element's value and the
										// attribute is removed, so a second run finds no
										// templateId to replace.
										XMLUtil.setElementValue(dataExpressionAggElem, templateContent);
										dataExpressionAggElem.removeAttribute("templateId");
									}
								}
							}
							
						}
					}
					
										
					// Second pass: groups tasks by projectId@tranParadigmId and counts distinct
					// groups, which decides between splitting, saving in place or saving nothing.
					int numberOfTransactions = 0;
					HashMap tranParadigmIdToClonedSubReportElement = new HashMap();
					HashMap tranParadigmIdToClonedSubReportGeneratorElement = new HashMap();
					HashMap caseIdToTranParadigmId = new HashMap();
					subReportElem = XMLUtil.getElementByTagName(reportElem, "SubReport");
					Element clonedSubReportElem = null;
					if(subReportElem != null)
					{
						Element subReportGeneratorElem = XMLUtil.getElementByTagName(subReportElem, "SubReportGenerator");
						Element clonedSubReportGeneratorElem = null;
						if(subReportGeneratorElem != null)
						{
							List reportTasksList = XMLUtil.getChildsElementsByTagName(subReportGeneratorElem, "ReportTask");
							// The ReportTasks are counted by distinct transaction. With a single
							// transaction, the rewritten document from the first pass is saved
							// in place.
							if(reportTasksList.size() > 0)
							{
								Element reportTaskElem = null;
								Element aggregationConfElem = null;
								String caseId = null;
								String classKey = null;
								String tranParadigmId = null;
								String projectId = null;
								String uniqueId = null;
								
								for(int j = 0; j < reportTasksList.size(); j++)
								{
									reportTaskElem = (Element)reportTasksList.get(j);
									caseId = reportTaskElem.getAttribute("caseId");
									if(caseId == null || caseId.length() == 0)
										continue;
									
									aggregationConfElem = XMLUtil.getElementByTagName(reportTaskElem, "AggregationConf");
									if(aggregationConfElem == null)
										continue;
									
									classKey = aggregationConfElem.getAttribute("builderClass");
									if(classKey == null || classKey.length() == 0 || !classKey.equals("zalmerio.logic.ui.aggregators.admin.TransactionAggregationConfBuilder"))
										continue;
									
									tranParadigmId = aggregationConfElem.getAttribute("tranParadigmId");
									projectId = aggregationConfElem.getAttribute("projectId");
									// Because the first pass already removed the prefix, a task
									// with projectId "p1" and tranParadigmId "tp7" gets the key
									// "p1@tp7".
									uniqueId = projectId + "@" + tranParadigmId;
									if(tranParadigmId == null || tranParadigmId.length() == 0 || projectId == null || projectId.length() == 0)
										continue;
									
									// A new group gets shallow copies (attributes, no children) of
									// SubReport and SubReportGenerator, nested as in the original,
									// so only this group's tasks are added later.
									if(tranParadigmIdToClonedSubReportElement.get(uniqueId) == null)
									{
										//this is a new tranParadigm
										//clone the subReport element
										clonedSubReportElem = (Element)subReportElem.cloneNode(false);
										tranParadigmIdToClonedSubReportElement.put(uniqueId, clonedSubReportElem);
										
										//clone the subReportGenerator element
										clonedSubReportGeneratorElem = (Element)subReportGeneratorElem.cloneNode(false);
										tranParadigmIdToClonedSubReportGeneratorElement.put(uniqueId, clonedSubReportGeneratorElem);
										
										//add the subReportGenerator as a child element to the subReport
										clonedSubReportElem.appendChild(clonedSubReportGeneratorElem);
																				
										numberOfTransactions ++;
									}
									
									//clone the current ReportTask element and add it to the current subReportGenerator element
									clonedSubReportGeneratorElem = (Element)tranParadigmIdToClonedSubReportGeneratorElement.get(uniqueId);									
									Element clonedReportTaskElement = (Element)reportTaskElem.cloneNode(true);
									clonedSubReportGeneratorElem.appendChild(clonedReportTaskElement);
									
									// Records which group each case belongs to; if one caseId
									// appears in tasks of two groups, the later task's group wins.
									caseIdToTranParadigmId.put(caseId, uniqueId);
								}
							}
						}
						
						// Each Case child of the original SubReport is deep-copied into the
						// sub-report of its group; a case whose id matched no transaction task is
						// not carried into any group.
						List casesList = XMLUtil.getChildsElementsByTagName(subReportElem, "Case");
						if(casesList.size() > 0)
						{
							Element caseElem = null;
							String caseId = null;							
							String uniqueId = null;
							for(int j = 0; j < casesList.size(); j++)
							{
								caseElem = (Element)casesList.get(j);
								caseId = caseElem.getAttribute("id");
								if(caseId == null || caseId.length() == 0)
									continue;
								
								uniqueId = (String)caseIdToTranParadigmId.get(caseId);
								if(uniqueId == null || uniqueId.length() == 0)
									continue;
								
								clonedSubReportElem = (Element)tranParadigmIdToClonedSubReportElement.get(uniqueId);
								if(clonedSubReportElem != null)
								{
									//add the case explicitly to the current subReport element
									Element clonedCaseElem = (Element)caseElem.cloneNode(true);
									clonedSubReportElem.appendChild(clonedCaseElem);
								}
							}
						}
					}
					
					Iterator it = null;
					Map.Entry entry = null;
					String tranParadigmId = null;
					String uniqueId = null;					
					// With zero groups nothing is written back, so first-pass edits to such a
					// report are discarded and only the backup copy remains.
					if(numberOfTransactions > 1)
					{
						//there's more than one tranParadigm in the report, so we should split the report to several reports.
						//on every iteration of this 'it' loop, we create a new report and attach to it the subReport element
						//that fits the sub-list's mappings for each tranParadigm
						it = tranParadigmIdToClonedSubReportElement.entrySet().iterator();
						String newReportId = null;
						String newReportName = null;
						File oldReportDataFolder = null;
						File newReportFolder = null;
						File newReportConfFolder = null;
						File newReportDataFolder = null;
						File newReportFile = null;
						while(it.hasNext())
						{
							entry = (Map.Entry)it.next();
							uniqueId = (String)entry.getKey();
							clonedSubReportElem = (Element)entry.getValue();
							
							// The paradigm part of the key is used only for the name suffix: name
							// "Daily" with key "p1@tp7" becomes "Daily (tp7)".
							index = uniqueId.indexOf("@");
							if(index != -1)
								tranParadigmId = uniqueId.substring(index + 1);
							else
								tranParadigmId = uniqueId;
							
							// Deep copy of the root as edited by the first pass; its SubReport
							// still holds every task until it is replaced below.
							clonedReportElement = (Element)reportElem.cloneNode(true);
							// The id depends on the clock, which is why the loop pauses at its end
							// before the next report is built.
							newReportId = "TxExpoAggregation_" + System.currentTimeMillis();
							clonedReportElement.setAttribute("id", newReportId);
							
							newReportName = clonedReportElement.getAttribute("name");
							if(newReportName != null)
							{
								newReportName = newReportName + " (" + tranParadigmId + ")";
								clonedReportElement.setAttribute("name", newReportName);
							}
							
							subReportElem = XMLUtil.getElementByTagName(clonedReportElement, "SubReport");
							// The grouped copy was cloned from the same document, so it can
							// replace the original SubReport without an import.
							clonedReportElement.replaceChild(clonedSubReportElem, subReportElem);
									
							Element reportGeneratorElem = XMLUtil.getElementByTagName(clonedReportElement, "ReportGenerator");
							if(reportGeneratorElem != null)
							{
								// A shallow copy keeps the ReportGenerator's attributes and drops
								// all its children.
								Element clonedReportGeneratorElem = (Element)reportGeneratorElem.cloneNode(false);
								clonedReportElement.replaceChild(clonedReportGeneratorElem, reportGeneratorElem);
							}
							
							
							Element scheduleOpElem = XMLUtil.getElementByTagName(clonedReportElement, "ScheduleOp");
							if(scheduleOpElem != null)
							{
								// Gives each split report its own job id and trigger name, so the
								// copies do not reuse the original schedule identifiers.
								String newSchedulerId = Long.toString(System.currentTimeMillis());
								Element jobDetailsElem = XMLUtil.getElementByTagName(scheduleOpElem, "JobDetails");
								if(jobDetailsElem != null)
									jobDetailsElem.setAttribute("id", newSchedulerId);
								
								Element triggerElement = XMLUtil.getElementByTagName(scheduleOpElem, "Trigger");
								if(triggerElement != null)
								{
									triggerElement.setAttribute("name", newSchedulerId);
									triggerElement.setAttribute("jobName", newSchedulerId);
								}
								
								Element clonedScheduledOpElem = (Element)scheduleOpElem.cloneNode(true);
								clonedReportElement.replaceChild(clonedScheduledOpElem, scheduleOpElem);
							}
							
							Document newReportDoc = XMLUtil.buildXml();
							// The cloned root still belongs to reportDoc, and DOM refuses to
							// append a node owned by another document, so it is imported first.
							Element imported = (Element) newReportDoc.importNode(clonedReportElement, true);
							newReportDoc.appendChild(imported);
							
							newReportFolder = new File(reportsFolder, newReportId);
							if(!newReportFolder.exists())
								newReportFolder.mkdirs();
							
							newReportConfFolder = new File(newReportFolder, "conf");
							if(!newReportConfFolder.exists())
								newReportConfFolder.mkdirs();
							
							newReportDataFolder = new File(newReportFolder, "data");
							if(!newReportDataFolder.exists())
								newReportDataFolder.mkdirs();
							
							newReportFile = new File(newReportConfFolder, "report.xml");
							XMLUtil.saveXml(newReportDoc, newReportFile);
							
							//copy the old report data to the new report
							oldReportDataFolder = new File(reportFolder, "data");
							// Each split report receives a full copy of the old data folder, since
							// the old folder is deleted after the loop.
							if(oldReportDataFolder.exists())
								FileUtil.copyDir(oldReportDataFolder, newReportDataFolder, true);
							
							//remember the correspondence between the old report id and the new reports ids
							List newReportIdsList = (List)oldReportIdToNewReportIdsList.get(reportId);
							if(newReportIdsList == null)
							{
								newReportIdsList = new ArrayList();
								oldReportIdToNewReportIdsList.put(reportId, newReportIdsList);
							}
							newReportIdsList.add(newReportId);
							
							// Makes the next System.currentTimeMillis() reading, used for the next
							// report id and scheduler id, differ from this one.
							try{Thread.sleep(100);}catch(InterruptedException e){}
						}
						
						//delete the old report folder
						FileUtil.deleteFile(reportFolder, true, null, true);
					}
					else if(numberOfTransactions == 1)
						XMLUtil.saveXml(reportDoc, reportFile);
				}
				

			}

		}
		catch(Exception e)
		{
			// An exception here stops the loop, so reports after the failing one are not processed
			// while those before it keep their changes.
			log.error("Failed to update reports", e);
		}
	}
	
	/**
	 * Returns an empty map when the templates root is missing, in which case no DataExpressionAgg
	 * is changed.
	 */
	protected HashMap getFunctionsTemplatesMap()
	{
		HashMap functionTemplateIdToContent = new HashMap();
		
		File templatesRootFolder = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/functions/system/templates");
		if(!templatesRootFolder.exists())
			return functionTemplateIdToContent;
		
		addTemplatesToMap(functionTemplateIdToContent, templatesRootFolder, "routine");
		// Filled after routine, so a transaction template with the same file name overwrites the
		// routine entry.
		addTemplatesToMap(functionTemplateIdToContent, templatesRootFolder, "transaction");
		
		return functionTemplateIdToContent;
	}
	
	protected void addTemplatesToMap(HashMap functionTemplateIdToContent, File templatesRootFolder, String folderName)
	{
		File templatesFolder = new File(templatesRootFolder, folderName);
		if(!templatesFolder.exists())
			return;
		
		File[] templates = templatesFolder.listFiles();
		if(templates == null)
			return;
		
		File template = null;
		String templateId = null;
		Document templateDoc = null;
		Element templateElement = null;
		String templateText = null;
		for(int i = 0; i < templates.length; i++)
		{
			template = templates[i];
			templateId = template.getName();
			// Cuts at the first ".xml", so "sum.xml" gives the id "sum" and a name without that
			// suffix is used whole.
			int index = templateId.indexOf(".xml");
			if(index != -1)
				templateId = templateId.substring(0, index);
			
			templateDoc = XMLUtil.parseXML(template.getAbsolutePath());
			if(templateDoc == null)
				continue;
			
			templateElement = templateDoc.getDocumentElement();
			templateText = XMLUtil.getElementData(templateElement);
			
			// Only newline characters are trimmed, so "\n\nSUM(x)\n" becomes "SUM(x)" while
			// surrounding spaces or carriage returns stay.
			while(templateText.startsWith("\n"))
				templateText = templateText.substring(1);
			
			while(templateText.endsWith("\n"))
				templateText = templateText.substring(0, (templateText.length() - 1));
			
			// Templates whose text is empty after trimming are left out, so their ids are not
			// replaced in reports.
			if(templateText != null && templateText.length() > 0)
				functionTemplateIdToContent.put(templateId, templateText);
		}
	}

	/**
	 * Runs the upgrade once from the command line; the arguments are not read.
	 */
	public static void main(String[] args) {
		DataUpgradeBuild1623 du = new DataUpgradeBuild1623();
		du.doUpgrade();
	}
}
