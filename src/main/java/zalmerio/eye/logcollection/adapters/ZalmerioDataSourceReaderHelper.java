/*
 * Static helpers that work over an adapter's task list: one queues each task for execution, with
 * text describing the failed collection, and the other gathers e-mail recipient ids from mail
 * tasks. A null adapter makes both do nothing, and the second then returns null.
 */
package zalmerio.eye.logcollection.adapters;

import com.zalmerio.logcollection.collection.CollectionAdapter;

import java.util.LinkedList;
import java.util.List;

import zalmerio.eye.automation.TasksExecutionManager;
import zalmerio.eye.automation.tasks.TaskData;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.automation.tasks.mail.MailTask;
import zalmerio.eye.util.ZalmerioUtil;

public class ZalmerioDataSourceReaderHelper {
	public static void sendAlerts(CollectionAdapter ca, String cuName, String message){
		if(ca!=null){
			List tasks = ca.getTasks();
			for(int i=0; i<tasks.size(); i++){
				XpoTask task = (XpoTask)tasks.get(i);
				// Example: unit name "Web" gives the subject "Error during collection of Web". A
				// null TaskData leaves the task's existing data in place, and the task is queued
				// either way.
				TaskData data = CollectionAdapter.createTaskData("Error during collection of " + cuName, message);
				
				if(data!=null){
					task.setTaskData(data);
				}
				
				TasksExecutionManager.getInstance().addTaskToExecution(task);
			}
		}
	}
	
	
	public static List getAddresseeList(CollectionAdapter ca){
		List list = null;
		if(ca!=null){
			List tasks = ca.getTasks();
			for(int i=0; i<tasks.size(); i++){
				XpoTask task = (XpoTask)tasks.get(i);
				if(task instanceof MailTask){
					MailTask mailTask = (MailTask)task;
					String toId = mailTask.getToId();
					if(toId!=null){
						// Recipient ids are separated by semicolons, so "a;b" gives two entries.
						String[] ids = ZalmerioUtil.split(toId, ";");
						list = new LinkedList();
						for(int j=0; j<ids.length; j++){
							list.add(ids[j]);
						}
					}
				}
			}
		}
		
		return list;
	}
}
