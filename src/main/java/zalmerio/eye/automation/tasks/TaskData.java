/*
 * Wraps a Properties object for a task, created lazily the first time a property is added.
 */
package zalmerio.eye.automation.tasks;

import java.util.Properties;

public class TaskData
{
	private Properties taskDataProperties;
	
	public TaskData(){}
	
	public TaskData(Properties taskDataProperties)
	{
		this.taskDataProperties = taskDataProperties;
	}
	
	public Properties getTaskDataProperties()
	{
		return taskDataProperties;
	}
	
	public void setTaskDataProperties(Properties taskDataProperties)
	{
		this.taskDataProperties = taskDataProperties;
	}

	public void addPropertiesToTaskData(Properties taskDataAdditionalProperties)
	{
		if(taskDataAdditionalProperties == null)
			return;
		
		if(taskDataProperties == null)
			taskDataProperties = new Properties();
		
		// Existing keys are overwritten, e.g. adding retries=5 to retries=3 leaves 5.
		taskDataProperties.putAll(taskDataAdditionalProperties);
	}
	
	public void addProperty(Object key, Object value)
	{
		// Skipping nulls matters because Properties rejects null keys and values.
		if(key != null && value != null)
		{
			if(taskDataProperties == null)
				taskDataProperties = new Properties();
			
			taskDataProperties.put(key, value);
		}
	}
}
