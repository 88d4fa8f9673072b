/*
 * Runs queued XpoTask objects one at a time on a single background thread. The singleton is built
 * when the class loads, and its constructor at once creates the queue and starts the thread.
 * Callers push tasks with addTaskToExecution. Pause and terminate only change a status flag, which
 * the loop checks between tasks.
 */
package zalmerio.eye.automation;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.util.BlockingQueue;

public class TasksExecutionManager
{
	static Logger log = Logger.getLogger(TasksExecutionManager.class);
	
	private static TasksExecutionManager current = new TasksExecutionManager();
	protected BlockingQueue q = null;
	protected ExecutionThread t = null;
	
	private TasksExecutionManager()
	{
		startExecution();
	}
	
	public static synchronized TasksExecutionManager getInstance(){
		return current;
	}
	
	public void addTaskToExecution(XpoTask task)
	{
		// Drops null tasks, and drops every task while Configuration.canRunScheduledTasks()
		// returns false.
		if(task != null && Configuration.canRunScheduledTasks())
			q.push(task);
	}
	
	public void startExecution()
	{
		// Takes the capacity from the mail.queue.max property, default 1000. Each call builds a
		// new queue and thread and replaces both fields.
		q = new BlockingQueue(Configuration.getInstance().getPropertiesManager().getPropertyAsInt("mail.queue.max", 1000));
		q.setBlockOnMax(false);
		t = new ExecutionThread(q);
		t.start();
		t.executeTasks();
	}
	
	public void pauseExecution()
	{
		t.pauseExecution();
	}
	
	public void terminateExecution()
	{
		t.terminateExecution();
	}
	
	public BlockingQueue getTasksQueue()
	{
		return q;
	}
	
	public class ExecutionThread extends Thread {
		public final int STATE_RUN = 1, STATE_PAUSE = 2, STATE_TERM = 3;
		public int status = STATE_RUN;
		BlockingQueue myq;

		public ExecutionThread(BlockingQueue _myq){
			myq = _myq;
		}

		public void run(){
			try{
				XpoTask task = null;
				// The outer loop survives pauses and ends only once status becomes STATE_TERM.
				while (status == STATE_RUN || status == STATE_PAUSE){
					while (status == STATE_RUN ){
						task = (XpoTask) myq.pop();
						try
						{
							AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(),
									"CHANGE", "execute task", "TASKS", "start executing task " + task.getName());
							task.execute();
							AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), 
									"CHANGE", "execute task", "TASKS", "finished executing task " + task.getName());
						}
						catch (Exception ex)
						{
							// Task failures are logged and the loop moves on to the next task; an
							// InterruptedException is dropped silently.
							if(!(ex instanceof InterruptedException))
								log.error("Failed while execute task " + (task == null ? "null" : task.getName()) , ex);
						}
					}
					if (status == STATE_PAUSE) {
						synchronized (this) {
							try {
								// Sleeps until executeTasks or terminateExecution calls notify on
								// this thread object.
								wait();
							} catch (InterruptedException ie) {
							}
						}
					}
				}
			}
			catch (Exception e) {
			}
		}

		public void executeTasks(){
			status = STATE_RUN;
			synchronized (this) {
				this.notify();
			}
		}

		public void pauseExecution() {
			this.status = STATE_PAUSE;
		}

		public void terminateExecution() {
			this.status = STATE_TERM;
			synchronized (this) {
				this.notify();
			}
		}
	}

}
