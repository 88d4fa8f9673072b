/*
 * Predicate deciding whether a given XpoTask is accepted.
 */
package zalmerio.eye.automation.tasks;

public interface TaskFilter
{
	public boolean isAccepted(XpoTask task);
}
