/*
 * Keeps user tasks and system tasks in two in-memory tables, loaded from and saved to two XML
 * files, and keeps the scheduler and the cluster in step with changes. Construction loads both
 * files at once. Adding or removing a task rewrites the user task file, resets the task's
 * scheduled operations under the key "Task-" plus its id, and in a cluster sends a message
 * carrying only the task id. A file that exists but fails to load is recorded, and saves then
 * refuse to write over it. A separate registry, guarded by the instance monitor, tracks which task
 * object currently holds each id.
 */
package zalmerio.eye.automation.tasks;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.config.Configuration;
import zalmerio.config.XmlCofingFile;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.scheduler.SchedulingMgr;
import zalmerio.eye.scheduler.ZalmeRioScheduleFactory;
import zalmerio.eye.security.ZalmerioSecurityManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.cluster.com.ClusterMessagingManager;
import zalmerio.eye.util.cluster.com.client.producers.tasks.UpdateXpoTaskSchedulerProducerHandler;

public class XpoTaskManager implements XmlCofingFile
{
	static Logger log = Logger.getLogger(XpoTaskManager.class);

	/**
	 * Created lazily by getSingletonInstance, always with component checking on.
	 */
	private static XpoTaskManager current = null;

	/**
	 * User tasks keyed by id, persisted in XPO_TASK_FILE; lookups search this table before the
	 * system table.
	 */
	Hashtable idToXpoTask = null;
	/**
	 * System tasks from XPO_SYSTEM_TASK_FILE; written only through saveXpoSystemTasks.
	 */
	Hashtable systemIdToXpoTask = null;

	
	public final String XPO_TASK_MANAGER_TAG = "XpoTaskManager";
	public final String XPO_TASK_FILE = Configuration.ZALMERIO_ROOT_PATH + "conf/automation/xpotasks.xml";
	public final String XPO_SYSTEM_TASK_FILE = Configuration.ZALMERIO_ROOT_PATH + "conf/automation/xposystemtasks.xml";
	public static final String SCAN_TASKS_CONFIGURATION_FILES_FOLDER = Configuration.ZALMERIO_ROOT_PATH + "conf/ext/tasks/scan/";

	/**
	 * Static, so creation of task objects in setConfiguration is serialized across every instance,
	 * not just this one.
	 */
	private static Object lock = new Object();
	
	/**
	 * Task id to the task object currently registered under it; read and changed only inside
	 * synchronized methods.
	 */
	protected HashMap registeredTasks = new HashMap();
	/**
	 * When false, setConfiguration loads every task element whatever its component attribute says.
	 */
	protected boolean checkComponentValid = true;
	/**
	 * Absolute paths of files that exist but failed to load; saveXpoTasks skips them so a broken
	 * file is not replaced by an incomplete table.
	 */
	private List unreadableFiles = new ArrayList();

	/**
	 * Loads both files before returning, so a new instance is already populated.
	 */
	private XpoTaskManager(boolean checkComponentValid)
	{
		idToXpoTask = new Hashtable();
		systemIdToXpoTask = new Hashtable();
		this.checkComponentValid = checkComponentValid;

		loadXpoTaskManager();
	}

	public static XpoTaskManager getInstance()
	{
		return getInstance(true);
	}

	/**
	 * Outside agent mode each call builds a new instance and re-reads both files; in agent mode
	 * the argument is ignored and the shared instance always checks components.
	 */
	public static XpoTaskManager getInstance(boolean checkComponentValid)
	{
		//In agent mode a single shared instance is used
		if(Configuration.getInstance().isAgentMode())
		{
			return getSingletonInstance();
		}
		
		return new XpoTaskManager(checkComponentValid);
	}
	

	public static synchronized XpoTaskManager getSingletonInstance()
	{
		if(current == null)
		{
			current = new XpoTaskManager(true);
		}
		return current;
	}
	
	public void addXpoTask(XpoTask task)
	{
		addXpoTask(task, null);
	}

	
	public void addXpoTask(XpoTask task, UserContext userContext)
	{
		if(task == null)
		{
			return;
		}

		// With security enabled in enhanced mode, tasks of type exe or sshExe are dropped without
		// notice; getXpoTasksByFilter hides them by the same test.
		if (ZalmerioSecurityManager.getInstance().isEnabled() &&
			ZalmerioSecurityManager.getInstance().isEnhancedSecurityMode() &&
			task.getType() != null &&
			(task.getType().equals("exe") || task.getType().equals("sshExe")))
		{
			return;
		}
		
		boolean isNew = false;
		
		String id = task.getId();
		// Only a task with a null or empty id counts as new and gets a timestamp id; only new
		// tasks receive metadata.
		if(id == null || id.equals(""))
		{
			id = String.valueOf(System.currentTimeMillis());
			task.setId(id);
			isNew = true;
		}
		// Put replaces any task already under this id, so this method also serves as an update.
		idToXpoTask.put(id, task);

		// Rewrites the whole user table; the system table is not touched.
		saveXpoTasks();

		if(isNew) //New XpoTask added then insert it to MetaData.
		{
			if(userContext != null)
			{
				MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
				mdMgr.addXplgObjMetaData("Task", id, userContext, true, true);
			}
		}

		// Runs even when the task has no scheduled operation, which clears any earlier schedule
		// for it.
		updateTaskScheduler(task);
		
		if(Configuration.getInstance().isCluster())
		{
			writeClusterMessage(id);
		}
	}
	
	/**
	 * Schedules only user tasks that have a scheduled operation; an exception stops the loop, so
	 * later tasks go unscheduled.
	 */
	public void initTasksScheduler()
	{
		try
		{
			List tasks = getAllXpoTasks();
			XpoTask task = null;
			
			for(int i = 0; i < tasks.size(); i++)
			{
				task = (XpoTask)tasks.get(i);
				
				if(task.getSchedOp() != null)
				{
					updateTaskScheduler(task);
				}
			}
		}
		catch(Exception e)
		{
			log.error("Failed to init tasks schedulers", e);
		}
	}
	
	protected void updateTaskScheduler(XpoTask task)
	{
		if(task == null)
		{
			return;
		}
		
		// Holds zero or one operation; an empty list clears the schedule.
		List scheduledOpsList = new ArrayList();
		
		if(task.getSchedOp() != null)
		{
			scheduledOpsList.add(task.getSchedOp());
		}
		
		updateTaskScheduler(task.getId(), scheduledOpsList);
	}
	
	protected void removeTaskScheduler(String taskId)
	{
		updateTaskScheduler(taskId, new ArrayList());
	}
	
	protected void updateTaskScheduler(String taskId, List scheduledOpsList)
	{
		// The prefix keeps task ids apart from other ids in the scheduler.
		String id = "Task-" + taskId;
		SchedulingMgr mgr = ZalmeRioScheduleFactory.getSchdulingManager();
		mgr.setScheduledOps(id, scheduledOpsList);
	}

	public boolean exsit(String id)
	{
		if(id == null)
		{
			return false;
		}

		// True if the id is present in either table.
		if(!idToXpoTask.containsKey(id) && !systemIdToXpoTask.containsKey(id))
		{
			return false;
		}

		return true;
	}


	public XpoTask getXpoTaskById(String id)
	{
		if(id == null)
		{
			return null;
		}

		// When both tables hold the same id, the user task is returned.
		XpoTask task = (XpoTask) idToXpoTask.get(id);

		if(task == null)
		{
			task = (XpoTask)systemIdToXpoTask.get(id);
		}

		return task;
	}

	/**
	 * Linear scan by exact, case-sensitive name, user tasks first; the first match wins.
	 */
	public XpoTask getXpoTaskByName(String name)
	{
		if(name == null)
		{
			return null;
		}

		Iterator it = idToXpoTask.values().iterator();
		XpoTask task;

		while(it.hasNext())
		{
			task = (XpoTask)it.next();

			if(task.getName().equals(name))
			{
				return task;
			}
		}

		it = systemIdToXpoTask.values().iterator();

		while(it.hasNext())
		{
			task = (XpoTask)it.next();

			if(task.getName().equals(name))
			{
				return task;
			}
		}

		return null;
	}

	public List getAllXpoTasks()
	{
		return getXpoTasksByFilter(null,null);
	}

	public List getAllXpoTasks(UserContext userContext)
	{
		return getXpoTasksByFilter(null,userContext);
	}

	/**
	 * Reads only the user table. With a user context, tasks not visible to it or not public are
	 * skipped; a null filter accepts every remaining task. The result is a new list sorted by
	 * name.
	 */
	public List getXpoTasksByFilter(TaskFilter filter, UserContext userContext)
	{
		XpoTask task = null;

		LinkedList tasktogo = new LinkedList();

		Enumeration enumeration  = idToXpoTask.keys();
		Object obj = null;

		while(enumeration.hasMoreElements())
		{
			obj = enumeration.nextElement();
			task = (XpoTask) idToXpoTask.get(obj);

			if(task == null || (userContext != null && (!userContext.isTaskVisible(task.getId()) || !task.isPublic())))
			{
				continue;
			}

			if (ZalmerioSecurityManager.getInstance().isEnabled() &&
				ZalmerioSecurityManager.getInstance().isEnhancedSecurityMode() &&
				task.getType() != null &&
				(task.getType().equals("exe") || task.getType().equals("sshExe")))
			{
				continue;
			}
			
			if(filter == null)
			{
				tasktogo.add(task);
			}
			else if(filter.isAccepted(task))
			{
				tasktogo.add(task);
			}

		}

		Collections.sort(tasktogo, new Comparator()
		{
			@Override
			public int compare(Object o1, Object o2)
			{
				XpoTask t1 = (XpoTask) o1;
				XpoTask t2 = (XpoTask) o2;

				// Compares lowercased names, so "backup" sorts before "Cleanup".
				return t1.getName().toLowerCase().compareTo(t2.getName().toLowerCase());
			}
		});

		return tasktogo;
	}

	public void removeTask(String id)
	{
		removeTask(id, null);
	}

	/**
	 * Acts only on the user table; a system task id or an unknown id returns with no effect.
	 */
	public void removeTask(String id, UserContext userContext)
	{
		if(id == null)
		{
			return ;
		}

		Object obj = null;

		obj = idToXpoTask.get(id);

		if(obj == null)
		{
			return ;
		}

		idToXpoTask.remove(id);

		XpoTask task = (XpoTask) obj;

		if(task != null)
		{
			// The schedule is cleared before the file is saved and the metadata deleted.
			removeTaskScheduler(task.getId());
		}
 		
		saveXpoTasks();

		MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();

		//Delete metadata of the removed XpoTask.
		mdMgr.removeXplgObjectMetaData("Task", id, userContext, true);
		
		if(Configuration.getInstance().isCluster())
		{
			// Sends the same id-only message as an add; updateTaskScheduler(String) tells add from
			// delete by whether the id is still found.
			writeClusterMessage(id);
		}
	}

	private void writeClusterMessage(String taskId)
	{
		UpdateXpoTaskSchedulerProducerHandler handler = new UpdateXpoTaskSchedulerProducerHandler(taskId);
		ZalmeRioMessage message = handler.getMessageRequest();
		
		ClusterMessagingManager.getInstance().sendMessage(message);
	}
	
	public void saveXpoTasks()
	{
		saveXpoTasks(new File(XPO_TASK_FILE), idToXpoTask);
	}

	public void saveXpoSystemTasks()
	{
		saveXpoTasks(new File(XPO_SYSTEM_TASK_FILE), systemIdToXpoTask);
	}

	/**
	 * Builds a fresh document with an XpoTaskManager root and one child per task; failures are
	 * logged, not thrown.
	 */
	public void saveXpoTasks(File source, Hashtable table)
	{
		if(unreadableFiles.contains(source.getAbsolutePath()))
		{
			log.error("Not saving xpo tasks to " + source + " since it could not be loaded");
			return;
		}

		try
		{
			Document doc =  XMLUtil.buildXml();
			Element elem = getConfiguration(doc, table);
			doc.appendChild(elem);
			XMLUtil.saveXml(doc, source);
		}
		catch(Exception e)
		{
			log.error("Failed to save xpo tasks to " + source, e);
		}

	}

	public void loadXpoTaskManager()
	{
		loadXpoTaskManager(new File(XPO_TASK_FILE), idToXpoTask);
		loadXpoTaskManager(new File(XPO_SYSTEM_TASK_FILE), systemIdToXpoTask);
	}

	/**
	 * Fills the table without clearing it, so loading again merges into what is already held.
	 */
	public void loadXpoTaskManager(File source, Hashtable table)
	{
		try
		{
			Document doc = XMLUtil.parseXML(source.getAbsolutePath());
			NodeList nl = doc.getElementsByTagName(XPO_TASK_MANAGER_TAG);
			// Uses the first XpoTaskManager element; if there is none, setConfiguration receives
			// null and loads nothing.
			setConfiguration((Element)nl.item(0), table);
			unreadableFiles.remove(source.getAbsolutePath());
		}
		catch(Exception e)
		{
			log.error("Failed to load xpo tasks from " + source, e);
			// A file that does not exist is not marked, so a later save may create it.
			if(source.exists())
			{
				unreadableFiles.add(source.getAbsolutePath());
			}
		}

	}

	@Override
	public void setConfiguration(Element elem)
	{
		setConfiguration(elem, idToXpoTask);
	}

	/**
	 * Each xpoTask element may list component ids separated by commas; it is kept if any listed id
	 * is valid, e.g. "a,b" with only b valid is kept. An empty attribute skips the check.
	 */
	public void setConfiguration(Element elem, Hashtable table)
	{
		if(elem == null)
		{
			return ;
		}

		List nodes = XMLUtil.getChildsElementsByTagName(elem, "xpoTask");

		Element el = null;
		Object obj = null;
		XpoTask task = null;
		
		String compIdsList = null;
		String compId = null;
		SiteManagment mgmt = null;
		
		if(checkComponentValid)
		{
			mgmt = SiteManagment.getInstance();
		}
		
		for(int i = 0; i < nodes.size(); i++)
		{
			el = (Element)nodes.get(i);

			if(checkComponentValid)
			{
				//If no listed component is valid, the XpoTask is not added
				compIdsList = el.getAttribute("component");
	
				if(compIdsList != null)
				{
					String[] compIdsArr = compIdsList.split(",");
					
					if(compIdsList.length() > 0 && compIdsArr != null && compIdsArr.length > 0)
					{
						boolean componentOk = false;
						
						for(int k = 0; k < compIdsArr.length; k++)
						{
							compId = compIdsArr[k];
													
							componentOk = mgmt.getZalmerioManagment().isComponentValid(compId);

							if(componentOk)
							{
								break;
							}
						}
						
						if(!componentOk)
						{
							continue;
						}
					}
				}
			}			
			
			synchronized(lock)			
			{
				obj = Configurator.createInstance(el);
			}
			
			if(obj != null)
			{
				task = (XpoTask)obj;
				task.setConfiguration(el);
				// Keyed by the id the task read from its element, so a later element with the same
				// id replaces an earlier one.
				table.put(task.getId(), task);
			}
		}
	}

	@Override
	public Element getConfiguration(Document doc)
	{
		return getConfiguration(doc, idToXpoTask);
	}

	/**
	 * Child order follows the table's enumeration, which does not keep insertion order.
	 */
	public Element getConfiguration(Document doc, Hashtable table)
	{
		Element elem = doc.createElement(XPO_TASK_MANAGER_TAG);


		XpoTask task = null;
		Element te = null;

		Enumeration enumeration  = table.keys();
		Object obj = null;

		while(enumeration.hasMoreElements())
		{
			obj = enumeration.nextElement();
			task = (XpoTask) table.get(obj);
			te = task.getConfiguration(doc);
			elem.appendChild(te);
		}

		return elem;
	}
	
	/**
	 * Returns true for null, for a free id (which it then registers) or when this same object
	 * already holds the id; false when another object holds it. The test uses identity, not
	 * equals.
	 */
	public synchronized boolean registerTask(XpoTask task)
	{
		if(task == null)
		{
			return true;
		}
		
		if(isRegistered(task.getId()))
		{
			XpoTask registeredTask = (XpoTask)registeredTasks.get(task.getId());
			
			if(registeredTask == task)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		
		registeredTasks.put(task.getId(), task);
		return true;
	}
	
	/**
	 * Removes the entry only when this very object holds it, and returns whatever object held the
	 * id, or null, so a caller can see that another object still holds it.
	 */
	public synchronized XpoTask unRegisterTask(XpoTask task)
	{
		XpoTask registeredTask = null;
		
		if(task != null)
		{
			registeredTask = (XpoTask)registeredTasks.get(task.getId());
			
			if(registeredTask == task)
			{
				registeredTasks.remove(task.getId());
			}
		}
		
		return registeredTask;
		
	}
	
	public synchronized boolean isRegistered(String taskId)
	{
		return registeredTasks.containsKey(taskId);
	}
		
	/**
	 * Acts only on cluster nodes allowed as master or processor; a task no longer found has its
	 * schedule cleared.
	 */
	public void updateTaskScheduler(String taskId)
	{
		if(Configuration.getInstance().isCluster() && Configuration.getInstance().isAllowedMasterOrProcessor())
		{
			XpoTask task = getXpoTaskById(taskId);
	
			if(task != null)
			{
				updateTaskScheduler(task);
			}
			else //Task was deleted
			{
				removeTaskScheduler(taskId);
			}
		}
	}
}
