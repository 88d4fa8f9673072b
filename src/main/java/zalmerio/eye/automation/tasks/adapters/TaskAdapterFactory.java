/*
 * Chooses an adapter class from the task's type and builds it by class name. It falls back to
 * DefaultTaskAdapter when the type is unmapped or the object cannot be created.
 */
package zalmerio.eye.automation.tasks.adapters;

import java.util.HashMap;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.automation.tasks.XpoTask;

public class TaskAdapterFactory {
	
	/**
	 * Shared map from task type to fully qualified adapter class name, filled once in the static
	 * block.
	 */
	protected static HashMap map = new HashMap();
	
	static{
		map.put("email", "zalmerio.eye.automation.tasks.adapters.MailTaskAdapter");
	}

	public TaskAdapterFactory() {
	}
	
	public static TaskAdapter createVerifierAdapterForTask(XpoTask task){
		String cls = (String) map.get(task.getType());
		if( cls == null || cls.equals("")){
			return new DefaultTaskAdapter();
		}
		TaskAdapter adapter = null;
		try {
			// Any creation failure is swallowed and leaves adapter null, so the default is
			// returned below.
			adapter = (TaskAdapter)ClassResourceManager.createObject(cls);
		} catch (Exception e) {
		}
		if( adapter == null) 
			adapter = new DefaultTaskAdapter();
		return adapter;
	}

}
