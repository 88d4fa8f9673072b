/*
 * Rejects a null task and accepts one only when its type equals the SNMP task type.
 */
package zalmerio.eye.automation.tasks.snmp;

import zalmerio.eye.automation.tasks.TaskFilter;
import zalmerio.eye.automation.tasks.XpoTask;

public class SNMPTaskFilter implements TaskFilter
{

  public boolean isAccepted(XpoTask task)
  {
    if(task == null)
    {
      return false;
    }
    return task.getType().equals(SNMPTask.SNMP_TASK_TYPE);
  }
}
