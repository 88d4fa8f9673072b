/*
 * Copies the one SystemHealthMonitor element from a source monitor XML into the one Monitors
 * element of a target XML and saves the target, between start and finish audit records. Both files
 * must exist and parse, each must contain exactly one Monitors element, and the source's Monitors
 * must hold exactly one SystemHealthMonitor; otherwise the target is left unchanged. Failures are
 * logged, not thrown.
 */
package zalmerio.eye.admin.upgrade;

import java.io.File;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.util.XMLUtil;

public class DataUpgradeDataMonitor 
{
	protected Logger log = Logger.getLogger(DataUpgradeDataMonitor.class);
	
	private static final String MONITORS_TAG = "Monitors";
	private static final String SYSTEM_HEALTH_MONITOR_TAG = "SystemHealthMonitor";
	
	
	public DataUpgradeDataMonitor()
	{
		
	}
	
	/**
	 * The element is appended without checking for an existing one, so each successful run adds
	 * another copy to the target.
	 */
	public void doUpgrade(File sourceFile, File targetFile)
	{
		AuditManager.getInstance().writeSystem(
				AuditConstants.BASIC_AUDIT_LEVEL,
				SystemUserConext.getSystemUserContext(),
				"CONFIGURATION", "upgrade default data monitor rule",
				"SYSTEM_HEALTH",
				"started copying default data monitor rule");
		
		
		// If either file is missing, nothing is logged and only the audit records are written.
		if(sourceFile.exists() && targetFile.exists())
		{
			try
			{
				Document targetDocument = XMLUtil.parseXML(targetFile.getAbsolutePath());
				if(targetDocument != null)
				{
					Document sourceDocument = XMLUtil.parseXML(sourceFile.getAbsolutePath());
					
					if(sourceDocument != null)
					{
						Element sourceDocumentElement = sourceDocument.getDocumentElement();
						Element targetDocumentElement = targetDocument.getDocumentElement();
						
						// getElementsByTagName searches all descendants, so a document with two
						// Monitors elements anywhere, for example, gets nothing copied.
						NodeList sourceMonitorsList = sourceDocumentElement.getElementsByTagName(MONITORS_TAG);
						NodeList targetMonitorsList = targetDocumentElement.getElementsByTagName(MONITORS_TAG);
						
						if(sourceMonitorsList != null && sourceMonitorsList.getLength() == 1
						   && targetMonitorsList != null && targetMonitorsList.getLength() == 1)
						{
							Node sourceMonitorsNode = sourceMonitorsList.item(0);
							Node targetMonitorsNode = targetMonitorsList.item(0);
							
							if(sourceMonitorsNode.getNodeType() == Node.ELEMENT_NODE && targetMonitorsNode.getNodeType() == Node.ELEMENT_NODE)
							{
								Element sourceMonitorsElement = (Element) sourceMonitorsNode;
								Element targetMonitorsElement = (Element) targetMonitorsNode;
								
								NodeList systemHealthMonitorList = sourceMonitorsElement.getElementsByTagName(SYSTEM_HEALTH_MONITOR_TAG);
								if(systemHealthMonitorList != null && systemHealthMonitorList.getLength() == 1)
								{
									Node sourceSystemHealthMonitorNode = systemHealthMonitorList.item(0);
									if(sourceSystemHealthMonitorNode.getNodeType() == Node.ELEMENT_NODE)
									{
										Element sourceSystemHealthMonitorElement = (Element) sourceSystemHealthMonitorNode;
										// A deep import is needed because a node owned by the
										// source document cannot be appended directly into the
										// target document.
										Element imported = (Element) targetDocument.importNode(sourceSystemHealthMonitorElement,true);
										targetMonitorsElement.appendChild(imported);
										// The target is rewritten only after the append succeeds,
										// so a failure earlier leaves the file as it was.
										XMLUtil.saveXml(targetDocument,targetFile);
									}
									
								}
							}
						}
						
					}	
					else
					{
						log.error("Failed to parse document of source file " + sourceFile.getAbsolutePath());
					}
						
				}
				else
				{
					log.error("Failed to parse document of target file " + targetFile.getAbsolutePath());
				}
			}
			catch(Throwable t)
			{
				log.error("Failed to copy deafult data monitor from " + sourceFile.getAbsolutePath() + " to " + targetFile.getAbsolutePath(),t);
			}
				
		}
		
		
		AuditManager.getInstance().writeSystem(
				AuditConstants.BASIC_AUDIT_LEVEL,
				SystemUserConext.getSystemUserContext(),
				"CONFIGURATION", "upgrade default data monitor rule",
				"SYSTEM_HEALTH",
				"finished copying default data monitor rule");
	}
	
	
	/**
	 * Runs the copy on two fixed file paths.
	 */
	public static void main(String[] args)
	{
		File sourceFile = new File("C:\\source_systemHealth.user.xml");
		File targetFile = new File("C:\\target_systemHealth.user.xml");
		
		DataUpgradeDataMonitor upgrader = new DataUpgradeDataMonitor();
		upgrader.doUpgrade(sourceFile,targetFile);
	}
}
