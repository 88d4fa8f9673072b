/*
 * A task whose execute performs no work.
 */
package zalmerio.eye.util.hosts.measurements;

import zalmerio.eye.automation.tasks.XpoTask;

public class HostMeasurementTask extends XpoTask {

	
	public HostMeasurementTask() {
		
	}
	
	@Override
	public void execute() {

	}
}
