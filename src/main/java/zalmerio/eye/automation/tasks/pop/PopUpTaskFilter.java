/*
 * Accepts only tasks whose type equals the pop-up task type, selecting pop-up tasks.
 */
package zalmerio.eye.automation.tasks.pop;

import zalmerio.eye.automation.tasks.TaskFilter;
import zalmerio.eye.automation.tasks.XpoTask;

public class PopUpTaskFilter implements TaskFilter{
	
    public boolean isAccepted(XpoTask task){
        return task.getType().equals(PopUpTask.TYPE_POP);
    }
    
}
