/*
 * Collects TaskInfo entries into regular and optional maps plus two task-file flags, and renders
 * them as XML, text and HTML in the same shape as the scheduler result data. Entries are keyed by
 * id rather than by name. Each rendering walks the maps in unspecified HashMap order, delegating
 * every entry to TaskInfo.
 */
package zalmerio.support.automation;

import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.support.SupportResultData;

public class TasksInfoResultData implements SupportResultData
{
    /* XML Tags */
    public static final String TASKS_DATA_TAG = "Tasks";
    public static final String OPT_TASKS_DATA_TAG = "OptTasks";
    public static final String TASK_FILE_EXISTS_TAG = "taskFileExists";
    public static final String SYSTEM_TASK_FILE_EXISTS_TAG = "systemTaskFileExists";
    
    private static final long serialVersionUID = -1868397938095640336L;

    protected HashMap tasksData = new HashMap();
    protected HashMap optTasksData = new HashMap();
    protected boolean taskFileExists;
    protected boolean systemTaskFileExists;
    
    public TasksInfoResultData()
    {
        
    }
    
    /**
     * Either map may be null; getAsXml handles that, but the add methods would then throw
     * NullPointerException. Values must be TaskInfo because the renderers cast them.
     */
    public TasksInfoResultData(HashMap tasksData, HashMap optTasksData)
    {
        this.tasksData = tasksData;
        this.optTasksData = optTasksData;
    }
    
    public void addTaskInfo(TaskInfo info)
    {
        // Only a null entry is rejected: a null id is accepted as a HashMap key, and a repeated id
        // replaces the earlier entry.
        if (info != null)
        {
            tasksData.put(info.getId(), info);
        }
    }
    
    public void addOptTaskInfo(TaskInfo info)
    {
        if (info != null)
        {
            optTasksData.put(info.getId(), info);
        }
    }

    public boolean isSystemTaskFileExists()
    {
        return systemTaskFileExists;
    }

    public void setSystemTaskFileExists(boolean systemTaskFileExists)
    {
        this.systemTaskFileExists = systemTaskFileExists;
    }

    public boolean isTaskFileExists()
    {
        return taskFileExists;
    }

    public void setTaskFileExists(boolean taskFileExists)
    {
        this.taskFileExists = taskFileExists;
    }
    
    /**
     * @return an Element representing this result as xml
     */
    @Override
    public Element getAsXml(Document doc)
    {
        // With a task map the result is a Tasks element carrying both flags, plus an OptTasks
        // child when optional tasks exist. With only non-empty optional tasks it is a bare
        // OptTasks element without the flags; otherwise null.
        if (tasksData == null && optTasksData == null)
        {
            return null;
        }
        
        Element elem = null;
        
        if (tasksData != null)
        {
            elem = doc.createElement(TASKS_DATA_TAG);
            elem.setAttribute(TASK_FILE_EXISTS_TAG, String.valueOf(taskFileExists));
            elem.setAttribute(SYSTEM_TASK_FILE_EXISTS_TAG, String.valueOf(systemTaskFileExists));
            // add sub elements
            Iterator it = tasksData.keySet().iterator();
            while (it.hasNext())
            {
                // A null key from addTaskInfo is fine here because casting null to String
                // succeeds.
                String id = (String) it.next();
                TaskInfo info = (TaskInfo)tasksData.get(id);
                Element e = info.getAsXml(doc);
                if (e != null)
                {
                    elem.appendChild(e);
                }
            }
        }
        
        if (optTasksData != null && !optTasksData.isEmpty())
        {
            Element optTasksElem = doc.createElement(OPT_TASKS_DATA_TAG);
            Iterator it = optTasksData.keySet().iterator();
            while (it.hasNext())
            {
                String id = (String) it.next();
                TaskInfo info = (TaskInfo)optTasksData.get(id);
                Element e = info.getAsXml(doc);
                if (e != null)
                {
                    optTasksElem.appendChild(e);
                }
            }
            
            if (elem != null)
            {
                elem.appendChild(optTasksElem);
            }
            else
            {
                elem = optTasksElem;
            }
        }
        
        return elem;
    }

    @Override
    public String toString()
    {
        // Returns null without a task map even if optional tasks exist, and unlike the scheduler
        // data this text omits both file flags.
        if (tasksData == null)
        {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        sb.append(tasksData.toString());
        if (optTasksData != null && !optTasksData.isEmpty())
        {
            sb.append(optTasksData.toString());
        }
        
        return sb.toString();
    }

    @Override
    public String toHtml()
    {
        if (tasksData == null)
        {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        sb.append("Tasks:");
        Iterator it = tasksData.values().iterator();
        while (it.hasNext())
        {
            TaskInfo info = (TaskInfo)it.next();
            // Always true since the buffer starts with "Tasks:", so every entry is preceded by
            // <br>; two tasks give "Tasks:<br>id: ...<br>id: ...".
            if (sb.length() > 0)
            {
                sb.append("<br>");
            }
            sb.append(info.toString());
        }
        if (optTasksData != null && !optTasksData.isEmpty())
        {
            sb.append("<br>Optional Tasks:");
            it = optTasksData.values().iterator();
            while (it.hasNext())
            {
                TaskInfo info = (TaskInfo)it.next();
                if (sb.length() > 0)
                {
                    sb.append("<br>");
                }
                sb.append(info.toString());
            }
        }
        // The file flags are left out of the HTML as well.
        return sb.toString();
    }
}
