/*
 * Accepts only tasks whose type is exactly the string "email", selecting mail tasks.
 */
package zalmerio.eye.automation.tasks.mail;

import zalmerio.eye.automation.tasks.TaskFilter;
import zalmerio.eye.automation.tasks.XpoTask;

public class MailTaskFilter implements TaskFilter{
    public boolean isAccepted(XpoTask task){
        return task.getType().equals("email");
    }
}
