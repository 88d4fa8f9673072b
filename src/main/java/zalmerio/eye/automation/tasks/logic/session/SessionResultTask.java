/*
 * Runs a configured list of data sessions one after another, blocking until each finishes, and
 * saves that list to and loads it from XML. setConfiguration reads the wsid attribute and the id
 * of each Session child. getConfiguration writes them back in the same order. execute stops early
 * when the task is disabled or register() fails. It then looks up each id through CtrlMgr, submits
 * the session's execution policy to ExecutionManager, and polls every two seconds until the
 * handler is gone. unRegister runs in the finally block of the last iteration.
 */
package zalmerio.eye.automation.tasks.logic.session;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.masks.DateMask;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.ConfigMgr;
import zalmerio.logic.exe.ExecutionHandler;
import zalmerio.logic.exe.ExecutionManager;
import zalmerio.logic.exe.LogicExecutionPolicy;
import zalmerio.logic.ui.ctrl.CtrlMgr;
import zalmerio.logic.ui.ctrl.DataSession;

public class SessionResultTask extends XpoTask
{
	static org.apache.log4j.Logger log = Logger.getLogger(SessionResultTask.class);
	
	static org.apache.log4j.Logger evtlog = Logger.getLogger("events");
	
	public static final String SESSION_TAG = "Session";
	
	public static final String ATT_SESSION_ID = "id";
	
	public static final String ATT_WORKSPACE_ID = "wsid";
	
	public static final String TYPE_SESSION_TASK = "sessionResult";
	
	/**
	 * Session ids in configuration order, read back as Strings; replaced as a whole by
	 * setConfiguration or setSessionsIds.
	 */
	protected ArrayList sessionsIds;

	protected String workspaceId;
	
	/**
	 * Constructor
	 */
	public SessionResultTask()
	{
		super();
		setType(TYPE_SESSION_TASK);
	}
	
	public void execute()
	{
		if (isDisabled())
		{
			return;
		}
		
		ConfigMgr.getInstance();
		CtrlMgr ctrl = CtrlMgr.getInstance();
		
		// A one-column mask with format MM/dd/yyyy HH:mm:ss, built once and shared by the date
		// filter of every session run below.
		RecordMask mask = new RecordMask();
		DateMask dateMask = new DateMask("MM/dd/yyyy HH:mm:ss");
		MaskColumn cols[] = {dateMask};
		mask.setColumns(cols);
		
		// If registration fails, execute returns before any session runs, and unRegister is not
		// called.
		boolean canRun = register();
		if(!canRun)
		{
			log.error("Cannot execute task " + getName());
			return;
		}
		
		DataSession ds = null;
		
		for (int i = 0; i < sessionsIds.size(); i++)
		{
			try
			{
				ds = ctrl.getDataSessionById((String)sessionsIds.get(i));
				if (ds != null)
				{
					evtlog.info("Execte session " + ds.getName());
					LogicExecutionPolicy lep = ds.getLogicExePolicy();
					// Stamps the policy with the id it was looked up by, before the policy is
					// submitted.
					lep.setDataSessionParadigmId((String)sessionsIds.get(i));
				
					// if a date filter is used, update its mask indexing
					FilterCollection fc = lep.getCombineStartEndRule();
					// Filters are looked up by the simple class name "DateFilter", and only the
					// first match receives the mask.
					if(fc != null && fc.getByName(DateFilter.class.getSimpleName()) != null && fc.getByName(DateFilter.class.getSimpleName()).size() > 0)
					{
						DateFilter datefl = (DateFilter)(fc.getByName(DateFilter.class.getSimpleName()).get(0));
						datefl.setIndexing(mask);
					}
					
					// The loop below makes execution sequential: it asks the manager for the
					// handler by id every 2000 ms and moves on only once the manager no longer
					// returns it.
					ExecutionHandler h = ExecutionManager.getInstance().registerExecutionRequest(lep);
					ExecutionHandler exeHandler = null;
					// wait until the execution handler is no longer registered
					do
					{
						exeHandler = ExecutionManager.getInstance().getExecutionHandler(h.getId());
						if(exeHandler == null)
							break;
						Thread.sleep(2000);
					}while(true);
				}
			}
			catch(Throwable e)
			{
				// Any Throwable, including an interrupt during the sleep, is logged here, and the
				// loop continues with the next id.
				log.error("Failed in execute session " + (ds == null ? "N/A" : ds.getName()), e);
			}
			finally
			{
				// Because this is in finally on the last index, unRegister still runs when the
				// last session throws.
				if (i == sessionsIds.size() - 1)
					unRegister();
			}
		}
	}
	
	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
		
		List list = XMLUtil.getChildsElementsByTagName(elem, SESSION_TAG);
		
		setWorkspaceId(elem.getAttribute(ATT_WORKSPACE_ID));
		
		// Each call builds a new list, so ids from an earlier configuration are dropped.
		this.sessionsIds = new ArrayList();
		Element e = null;
		for (int i = 0; i < list.size(); i++)
		{
			e = (Element)list.get(i);
			this.sessionsIds.add(e.getAttribute(ATT_SESSION_ID));
		}
	}

	public Element getConfiguration(Document doc)
	{
		Element elem = super.getConfiguration(doc);
		// Adds the fully qualified class name under classKey to the attributes written by the base
		// configuration.
		elem.setAttribute("classKey", SessionResultTask.class.getName());
		elem.setAttribute(ATT_WORKSPACE_ID, getWorkspaceId());
		
		Element e = null;
		for (int i = 0; i < sessionsIds.size(); i++)
		{
			// One Session element per id, in list order, which matches the order setConfiguration
			// reads them back.
			e = doc.createElement(SESSION_TAG);
			e.setAttribute(ATT_SESSION_ID, (String)sessionsIds.get(i));
			elem.appendChild(e);
		}
		
		return elem;
	}

	public ArrayList getSessionsIds()
	{
		return sessionsIds;
	}

	public void setSessionsIds(ArrayList sessionsIds)
	{
		this.sessionsIds = sessionsIds;
	}

	public String getWorkspaceId()
	{
		return workspaceId;
	}

	public void setWorkspaceId(String workspaceId)
	{
		this.workspaceId = workspaceId;
	}
	
	public String getDisplayType()
	{
		return "Transaction Execution";
	}
}
