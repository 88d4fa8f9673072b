/*
 * Scheduler-UI builder for ExportAppJob that carries an app id and an index, set directly or read
 * back from an existing scheduled operation. buildXpoSchedOp wraps a fresh ExportAppJob holding
 * those values into the operation that the base builder produces. updateSchedulerTriggers moves
 * the start of each cron trigger to its next firing after now.
 */
package zalmerio.eye.site.widgets.view;

import java.util.Date;
import java.util.List;

import org.quartz.Trigger;

import zalmerio.eye.scheduler.XpoCronTrigger;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.scheduler.ui.JobBuilder;
import zalmerio.eye.site.widgets.ZalmeRioWidgetsManager;

public class ExportAppJobBuilder extends JobBuilder {
	
	protected String appId = "";
	protected int index = 0;
	
	public ExportAppJobBuilder() {
		super();
	}
	
	public ExportAppJobBuilder(XpoScheduledOperation op) {
		super(op);
		// The operation must hold an ExportAppJob, or this cast throws ClassCastException.
		ExportAppJob job = (ExportAppJob)op.getDetails().getXpoJob();
		appId = job.getAppId();
		index = job.getIndex();
	}

	@Override
	protected String createId() {
		// For app id "a1", index 2 and a clock of 5000 ms, the id is "a1_2_5000"; ids for the same
		// app and index differ only by the millisecond clock.
		return appId + "_" + index + "_" + System.currentTimeMillis();		
	}
	
	@Override
	protected String createName() {
		return "exportAppScheduler";
	}
	
	@Override
	public XpoScheduledOperation buildXpoSchedOp() {
		XpoScheduledOperation op = super.buildXpoSchedOp();
		ExportAppJob job = new ExportAppJob();
		job.setAppId(getAppId());
		job.setIndex(getIndex());
		
		op.getDetails().setXpoJob(job);
		op.getDetails().setType("op");
		return op;
	}
	
	@Override
	protected void updateSchedulerTriggers(List triggers) {
		if (triggers != null) {
			Trigger trigger = null;
			XpoCronTrigger cronTrigger = null;
			for (int j=0; j<triggers.size(); j++) {
				trigger = (Trigger)triggers.get(j);
				// Other trigger types pass through untouched, while cron triggers get the shared
				// export misfire instruction.
				if (trigger instanceof XpoCronTrigger) {
					cronTrigger = (XpoCronTrigger)trigger;
					Date startTime = cronTrigger.getFireTimeAfter(new Date());
					cronTrigger.setStartTime(startTime);
					cronTrigger.setMisfireInstruction(ZalmeRioWidgetsManager.getIntsance().EXPORT_WIDGETS_VIEW_MISFIRE_INSTRUCTION);
				}
			}
		}
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}	
}
