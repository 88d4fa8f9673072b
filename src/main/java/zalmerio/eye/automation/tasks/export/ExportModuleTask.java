/*
 * Runs a configured export flow to its media and records the outcome in the task status and the
 * "events" log. setConfiguration builds the flow from the first ExportFlow child element, and
 * getConfiguration writes it back along with a classKey attribute. execute does nothing until a
 * flow has been set, either by setConfiguration or by setExportFlow. updateTasks rewrites the
 * account, module and log ids held by a module flow, using the mappings in a PackingUnitIdsMaps.
 */
package zalmerio.eye.automation.tasks.export;

import java.util.HashMap;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.Media;
import zalmerio.eye.media.mail.PostOffice;
import zalmerio.eye.pack.ExportFlow;
import zalmerio.eye.pack.ExportModuleFlow;
import zalmerio.eye.pack.PackingUnitIdsMaps;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * this task is dedicated for export logs task
 */
public class ExportModuleTask extends XpoTask
{
	static Logger log = Logger.getLogger(ExportModuleTask.class);
	static Logger evtlog = Logger.getLogger("events");

	public static final String TYPE_EXPORT_MODULE = "exportModule";

	protected ExportFlow exportFlow;

	public ExportModuleTask()
	{
		setType(TYPE_EXPORT_MODULE);
	}

	/**
	 * execute the export task
	 */
	public void execute()
	{
		// Disabled tasks and tasks the license does not allow return before any status is
		// recorded.
		if (isDisabled() || !shouldBeExecutedByLicense())
			return;
		// With no flow configured, execute is a silent no-op.
		if (exportFlow != null)
		{
			try
			{
				status.addStatus("Exporting Folder...");
				// A false result is reported in the events log, while a thrown exception goes to
				// the error log; both leave the same "Exporting Failure." status.
				boolean result = exportFlow.executeToMedia();

				// The media may be null; the message then reads "media=none" and the failure event
				// carries an empty error text.
				Media m = exportFlow.getMedia();
				String mediaStr = (m == null ? "media=none" : "media=" + m.getType());
				status.addStatus("Getting Media " + mediaStr);
				if (result)
				{
					evtlog.info("[Export : " + getName() + "] Export executed with successfully: " + mediaStr);
					status.addStatus("Finished Exporting  Successfully.");
				}
				else
				{
					evtlog.info("[Export : " + getName() + "] Export executed with Failure: " + mediaStr + " , error=" + (m == null ? "" : m.getLastErrorMessage()));
					status.addStatus("Exporting Failure.");
				}
			}
			catch (Exception e)
			{
				log.error("Failed to execute export to flow", e);
				status.addStatus("Exporting Failure.");
			}
		}
	}

	/**
	 * extend the configuration even further, and loads the export flow also
	 */
	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
		// The base configuration is applied first, and the flow is rebuilt on every call.
		exportFlow = ExportModuleFlow.createExportFlow(XMLUtil.getFirstElementByTagName(elem, "ExportFlow"));
	}

	/**
	 * extend the configuration even further, and saves the export flow configuration
	 */
	public Element getConfiguration(Document doc)
	{
		Element elem = super.getConfiguration(doc);
		// classKey records the runtime class name, so a subclass is saved under its own name.
		elem.setAttribute("classKey", this.getClass().getName());
		if (exportFlow != null)
		{
			elem.appendChild(exportFlow.getConfiguration(doc));
		}
		return elem;
	}

	public ExportFlow getExportFlow()
	{
		return exportFlow;
	}

	public void setExportFlow(ExportFlow exportFlow)
	{
		this.exportFlow = exportFlow;
	}

	/**
	 * Remaps stored account, module and log ids through idsMap; nothing happens when either the
	 * map or the flow is null.
	 */
	public void updateTasks(PackingUnitIdsMaps idsMap)
	{
		if (idsMap == null || exportFlow == null)
			return;

		// Account, module and log ids are remapped only for ExportModuleFlow instances; any other
		// flow type is left unchanged.
		if (exportFlow instanceof ExportModuleFlow)
		{
			ExportModuleFlow moduleFlow = ((ExportModuleFlow) exportFlow);
			if (moduleFlow.getMedia() instanceof PostOffice)
			{
				PostOffice postOffice = ((PostOffice) moduleFlow.getMedia());
				Account accFrom = postOffice.getFrom();
				// Ids missing from the account mapping are kept. For example, with the mapping
				// {"a1"->"b7"}, a sender id "a1" becomes "b7" while "c3" stays "c3".
				if (idsMap.getAccountsIdsMapping().containsKey(accFrom.getId()))
				{
					String newAccFrom = (String) idsMap.getAccountsIdsMapping().get(accFrom.getId());
					accFrom.setId(newAccFrom);
				}

				Account accTo = postOffice.getTo();
				if (idsMap.getAccountsIdsMapping().containsKey(accTo.getId()))
				{
					String newAccTo = (String) idsMap.getAccountsIdsMapping().get(accTo.getId());
					accTo.setId(newAccTo);
				}
			}

			HashMap modMap = moduleFlow.getModsToExp();
			HashMap logMap = moduleFlow.getLogsToExp();

			// Module ids and log ids are remapped through separate mappings taken from idsMap.
			ZalmerioUtil.replaceValuesByKey(modMap, idsMap.getModulesIdsMapping());
			ZalmerioUtil.replaceValuesByKey(logMap, idsMap.getLogIdsMapping());

			exportFlow = moduleFlow;
		}
	}

	public String getDisplayType()
	{
		return "Export Folder";
	}
}
