/*
 * Runs a scheduled MailJob as a service and relays mail events to its own registered listeners.
 * The scheduled operation and its MailJob come from a ScheduleOp child of the service element, and
 * the service puts itself into that job's data map as mailListener. As a MailEventListener, its
 * mailArrived passes each event on to its listeners in registration order.
 */
package zalmerio.eye.services.mail;

import java.util.ArrayList;

import org.w3c.dom.Element;

import zalmerio.eye.media.mail.MailEventListener;
import zalmerio.eye.media.mail.MailJob;
import zalmerio.eye.media.mail.XplgMailEvent;
import zalmerio.eye.scheduler.SchedulingMgr;
import zalmerio.eye.scheduler.ZalmeRioScheduleFactory;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.services.XplgService;
import zalmerio.eye.util.XMLUtil;

public class XplgMailService extends XplgService implements MailEventListener {
	
	protected MailJob mailJob = null;
	XpoScheduledOperation op = null;
	
	protected ArrayList listenerList = new ArrayList();
	
	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		// Without a ScheduleOp child, op and mailJob stay null and init skips its reset.
		Element e = XMLUtil.getElementByTagName(elem, "ScheduleOp");
		if(e != null){
			op = new XpoScheduledOperation();
			op.setConfiguration(e);
			mailJob = (MailJob)op.getDetails().getXpoJob();
			if(op != null){
			   // Stores this service in the job data map under mailListener, handing the scheduled
			   // job a reference back to it.
			   op.getDetails().getXpoJobDataMap().put("mailListener",this);
			}
		}
	}
	
	
	@Override
	public void init() {
		if(op != null && mailJob != null){
			// Resets the job's details from the configured operation before the manager starts it.
			mailJob.resetJobDetails(op.getDetails());
		}
	}

	@Override
	public void start() {
		SchedulingMgr mgr = ZalmeRioScheduleFactory.getSchdulingManager();
		mgr.scheduleXpoOp(op);
	}

	@Override
	public void stop() {
		// Stopping only unschedules the operation, exactly like suspend, and start schedules the
		// same op again.
		suspend();
	}


	@Override
	public void suspend() {
		SchedulingMgr mgr = ZalmeRioScheduleFactory.getSchdulingManager();
		mgr.unScheduleXpoOp(op);
	}
	
	public void addMailListener(MailEventListener l){
		// A listener already present by equals is not added twice, so it gets each event once.
		if(!listenerList.contains(l)){
			listenerList.add(l);
		}
	}
	
	public void removeMailListener(MailEventListener l){
		listenerList.remove(l);
	}
	
	protected void fireMailArrived(XplgMailEvent event){		
		for(int i=0;i< listenerList.size();i++){
			MailEventListener l = (MailEventListener)listenerList.get(i);
			l.mailArrived(event);
		}
	}


	@Override
	public void mailArrived(XplgMailEvent event) {
		fireMailArrived(event);
			
	}

}
