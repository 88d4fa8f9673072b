/*
 * Adapts a Callable into a scheduler job: execute calls it, ignores its result and logs any
 * exception instead of passing it on. A null callable makes execute do nothing.
 */
package zalmerio.eye.util.scheduledtask;

import java.util.concurrent.Callable;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import zalmerio.eye.scheduler.XpoJob;

public class JobOnCallable extends XpoJob {
	protected static final Logger log = Logger.getLogger(JobOnCallable.class);
	
    protected Callable<?> callable;


	public JobOnCallable(Callable<?> callable) {
		this.callable = callable;
	}

	@Override
	public void execute() {
		if (callable != null) {
			try {
				callable.call();
			} catch (Exception e1) {
				log.error("failed to execute callable", e1);
			}
		}
	}

	@Override
	public void setConfiguration(Element el) {
		// No configuration is required
	}

}
