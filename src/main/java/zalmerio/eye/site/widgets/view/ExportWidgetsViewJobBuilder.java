/*
 * Scheduler-UI builder for ExportWidgetsViewJob; it works like the app export builder, with a view
 * id in place of an app id. Its values come either from setters or from the job inside an existing
 * operation. buildXpoSchedOp places a new job holding them into the base builder's operation, and
 * updateSchedulerTriggers realigns the cron triggers.
 */
package zalmerio.eye.site.widgets.view;

import java.util.Date;
import java.util.List;

import org.quartz.Trigger;

import zalmerio.eye.scheduler.XpoCronTrigger;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.scheduler.ui.JobBuilder;
import zalmerio.eye.site.widgets.ZalmeRioWidgetsManager;

public class ExportWidgetsViewJobBuilder extends JobBuilder {
	
	protected String viewId = "";
	protected int index = 0;
	
	public ExportWidgetsViewJobBuilder() {
		super();
	}
	
	public ExportWidgetsViewJobBuilder(XpoScheduledOperation op) {
		super(op);
		// Throws ClassCastException if the operation holds a job of another type.
		ExportWidgetsViewJob job = (ExportWidgetsViewJob)op.getDetails().getXpoJob();
		viewId = job.getViewId();
		index = job.getIndex();
	}

	@Override
	protected String createId() {
		// For view "v", index 0 and a clock of 42 ms, the id is "v_0_42".
		return viewId + "_" + index + "_" + System.currentTimeMillis();		
	}
	
	@Override
	protected String createName() {
		return "exportWidgetsViewScheduler";
	}
	
	@Override
	public XpoScheduledOperation buildXpoSchedOp() {
		XpoScheduledOperation op = super.buildXpoSchedOp();
		ExportWidgetsViewJob job = new ExportWidgetsViewJob();
		job.setViewId(getViewId());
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
				if (trigger instanceof XpoCronTrigger) {
					cronTrigger = (XpoCronTrigger)trigger;
					// The start is reset to the next fire time after the current moment, as
					// getFireTimeAfter reports it. A null list or a non-cron trigger is left
					// unchanged.
					Date startTime = cronTrigger.getFireTimeAfter(new Date());
					cronTrigger.setStartTime(startTime);
					cronTrigger.setMisfireInstruction(ZalmeRioWidgetsManager.getIntsance().EXPORT_WIDGETS_VIEW_MISFIRE_INSTRUCTION);
				}
			}
		}
	}

	public String getViewId() {
		return viewId;
	}

	public void setViewId(String viewId) {
		this.viewId = viewId;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}	
}
