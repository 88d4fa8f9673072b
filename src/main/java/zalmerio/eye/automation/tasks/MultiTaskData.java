/*
 * TaskData that also holds an ordered list of child TaskData objects.
 */
package zalmerio.eye.automation.tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class MultiTaskData extends TaskData
{
	/**
	 * Starts empty so addChildTaskData works at once. Replacing it with null through the setter
	 * makes later adds throw NullPointerException.
	 */
	protected List<TaskData> childsTasksData = new ArrayList<TaskData>();

	public MultiTaskData(){}
	
	public MultiTaskData(Properties taskDataProperties)
	{
		super(taskDataProperties);
	}

	public List<TaskData> getChildsTasksData()
	{
		return childsTasksData;
	}

	public void setChildsTasksData(List<TaskData> childsTasksData)
	{
		this.childsTasksData = childsTasksData;
	}
	
	public void addChildTaskData(TaskData taskData)
	{
		childsTasksData.add(taskData);
	}
}
