/*
 * Holds one hosts-measurement runner's settings (id, measurement type, writer type, host list and
 * default flag), reads them from an XML element and writes them back, and runs one measurement
 * task per eligible host on a bounded thread pool. setConfiguration parses the attributes first
 * and then builds the scheduled operation, whose jobs are handed these same settings.
 * getConfiguration pushes the current settings into those jobs again before serializing them. run
 * builds a ThreadsUtilization through createThreadsUtilization, runs it, and then calls reset in a
 * finally block. reset clears the host list, so hosts must be set again before another run.
 */
package zalmerio.eye.util.hosts.measurements;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.scheduler.MultiScheduledOperation;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.hosts.HostInfo;
import zalmerio.eye.util.hosts.HostsManager;
import zalmerio.eye.util.hosts.HostsMeasurementExecutionJob;
import zalmerio.eye.util.resource.OptimizedResourceConsumersQueue;
import zalmerio.eye.util.resource.ResourceManager;
import zalmerio.eye.util.resource.ThreadsUtilization;

/**
 * 
 * Runs a hosts measurements runner
 * Typical xml configuration node:
 * 
 *  <HostsMeasurementRunner id="testRunner" measurementType="cpuUtilization" writerType="http" hosts="localhost,local">
 	[<Schedulers> ...<ScheduleOp type="simpleCron">...]
 	</Schedulers>
 	[<ScheduleOp type="simpleCron">...]
   </HostsMeasurementRunner>
 * 
 * HostsMeasurementRunner run will execute a host measurement runner
 * for each of its hosts, each running this type of measurement for a specific host
 *
 */
public class HostsMeasurementRunner implements Cloneable {
	
	/**
	 * Element and attribute names, used both when parsing in setConfiguration and when writing in
	 * getConfiguration.
	 */
	public final static String HOSTS_MEASUREMENT_RUNNER_TAG = "HostsMeasurementRunner";
	public final static String ID_ATT = "id";
	public final static String MEASUREMENT_TYPE_ATT = "measurementType";
	public final static String WRITER_TYPE_ATT = "writerType";
	public final static String HOSTS_ATT = "hosts";
	
	/**
	 * Optional wrapper element; when present, only its ScheduleOp children are read and direct
	 * ScheduleOp children are ignored.
	 */
	public final static String SCHEDULERS_TAG = "Schedulers";

	/**
	 * When true, the hosts attribute is left out of the written XML; the flag is also passed to
	 * every scheduled job.
	 */
	protected boolean isDefault 				= false;
	protected String id;
	protected String measurementType;
	protected String measurementWriterType;
	/**
	 * Filled by splitting the hosts attribute on commas with no trimming, so "localhost, local"
	 * gives "localhost" and " local"; set to null by reset.
	 */
	protected String[] hosts;
	
	// internal vars
	protected ThreadsUtilization	   threadsUtilization;
	/**
	 * Handed to each ThreadsUtilization that createThreadsUtilization builds.
	 */
	protected JobStatus				   status;
	/**
	 * Monitor held by reset while it clears hosts and threadsUtilization.
	 */
	protected Object lock 					= new Object();

	// internal vars
	protected XpoScheduledOperation    schedOp;

	
	protected static final Logger log = Logger.getLogger(HostsMeasurementRunner.class);
	
	/** initialize hosts measurement runner */
	public void init() { 
		
	}
	/** runs all children jobs */
	public void run(){
		
		// Any Throwable, errors included, is logged and not rethrown, so callers of run never see
		// a failure.
		try {
			
			threadsUtilization = createThreadsUtilization();
			
			if (threadsUtilization != null){
				
				threadsUtilization.run();

			} 

			
		} catch (Throwable e) {
			
			log.error("Error occurred during execution of hosts measurements",e);
			
		} finally {
			
			// Runs on success and on failure, so hosts and the pool reference are cleared either
			// way.
			reset();
			
		}
		
		
	} // end of run
		
	/**
	 * Queues one HostMeasurementRunner for each host that passes four checks in order: it is in
	 * this machine's allowed host set (or the set is null), HostsManager knows it, it has a
	 * configuration for this measurement type, and that configuration's data type is "internal".
	 * The thread count is the smaller of the configured maximum and the number queued; for
	 * example, a maximum of 10 with 3 queued hosts gives 3 threads, and no qualifying hosts gives
	 * 0. The field is assigned here as well as returned. Requires hosts to be non-null.
	 */
	protected ThreadsUtilization createThreadsUtilization() {
		
		
		// max number of threads will be applied only if specified
		int numThreads = ThreadsUtilization.getMaxNumberOfThreads(null, "hostsMeasurements",true);
		
		// create a data queue of available tasks to run 
		OptimizedResourceConsumersQueue q = new OptimizedResourceConsumersQueue();
		// Counts only queued hosts; this count caps the thread count below.
		int numberOfHosts = 0;
		
		HostsManager hostsMgr = HostsManager.getInstance();
		HostInfo hostInfo;
		HostMeasurementRunner hostMeasurementRunner;
		HostMeasurementConfiguration measurementConfiguration;
		String measurementDataType;
		
		String machineNameUid = Configuration.getMachineNameUid();
		
		// Hosts this machine may run for this resource key; a null set means no restriction.
		HashSet hostsSet = ResourceManager.getInstance().getRunnerHostsSet(machineNameUid, "THREADS*;*hostsMeasurements");
		
		for(int i=0;i<hosts.length;i++){
			
        	// The empty branch is the accept path; hosts outside a non-null set are skipped.
        	if (hostsSet == null || hostsSet.contains(hosts[i])){
        		// this runner and host can be run 
        	} else {
        		// this runner and host can't be run by this runner instance 
        		continue;
        	}
			
			// check host configurations
			hostInfo = hostsMgr.getHostInfo(hosts[i]);
			if (hostInfo == null){
				continue;
			}

			// get measurement configuration for this host
			measurementConfiguration = hostsMgr.getHostMeasurementConfiguration(hostInfo.getHost(), getMeasurementType());
			if (measurementConfiguration == null){
				continue;
			}

			// check that it is an internal measurement
			measurementDataType = measurementConfiguration.getMeasurementDataType();
			// Case-sensitive match on "internal"; a null data type or any other value skips the
			// host.
			if (measurementDataType == null || !measurementDataType.equals("internal")){
				// ignore external measurements
				continue;
			}
						
			numberOfHosts++;
			
			// Each runner gets the host info plus this runner's measurement and writer types, and
			// is pushed under the "DEFAULT" key.
			hostMeasurementRunner = new HostMeasurementRunner();
			hostMeasurementRunner.setHostInfo(hostInfo);
			hostMeasurementRunner.setMeasurementType(getMeasurementType());
			hostMeasurementRunner.setWriterType(getMeasurementWriterType());
			
			// place in the queue
			q.push(hostMeasurementRunner, "DEFAULT");
			
		}
		
		// make sure that we start maximum number of hosts measurements threads
		numThreads = Math.min(numThreads, numberOfHosts);
		
		// Built with the capped thread count computed just above, over the queue filled in the
		// loop.
		threadsUtilization = new ThreadsUtilization("hostsMeasurements", numThreads, q);
		
		threadsUtilization.setJobStatus(status);
		
		return threadsUtilization;
			
	}
	
	/** resets references to various resources */
	protected void reset() {
		
		// Clears the fields while holding the lock; the jobs inside schedOp keep their own hosts
		// reference.
		synchronized (lock) {
			this.hosts = null;
			if (threadsUtilization != null){
				threadsUtilization = null;
			}
		}
		
	} // end of reset
	
	/** closes hosts measurement runner */
	public void close() { 
		
	}
	
	/**
	 * An absent id, type or writer attribute sets that field to null; an absent or empty hosts
	 * attribute leaves hosts unchanged. The schedule is read last so its jobs receive the values
	 * just parsed, and moving that call earlier would give them the previous values.
	 */
	public void setConfiguration(Element elem) {
		
		// id of this runner
		setId(XMLUtil.getAttribute(elem, ID_ATT, null));
		// measurement type 
		setMeasurementType(XMLUtil.getAttribute(elem, MEASUREMENT_TYPE_ATT, null));
		// how to write measurements data
		setMeasurementWriterType(XMLUtil.getAttribute(elem, WRITER_TYPE_ATT, null));

		// list of hosts to collect data
		String hostsStr = XMLUtil.getAttribute(elem, HOSTS_ATT, null);
        // Splitting "a,b" gives {"a","b"}, the inverse of getHostsAsString.
        if (hostsStr != null && hostsStr.length() > 0){
        	setHosts(hostsStr.split(","));
        }		

		// scheduler element 
        setScheduleConfiguration(elem);

	}
	
	/** sets the scheduled operation of this runner from the configuration element */
	protected void setScheduleConfiguration(Element elem){

		// Only the first Schedulers element is used; without one, ScheduleOp children of the
		// runner element itself are read.
		Element schedulersElem = XMLUtil.getFirstElementByTagName(elem, SCHEDULERS_TAG);
		List list = null;
		if (schedulersElem != null){
			list = XMLUtil.getChildsElementsByTagName(schedulersElem, "ScheduleOp");	
		} else {
			list = XMLUtil.getChildsElementsByTagName(elem, "ScheduleOp");
		}
			
		Element schedElem = null;
		XpoScheduledOperation xpo;
		List schedOps = new LinkedList();
		HostsMeasurementExecutionJob hostsMeasurementExecJob;
		
		if (list != null){
			for(int i=0;i<list.size ();i++){
				schedElem = (Element)list.get(i);
				// Null entries are skipped, but schedElem still holds them, so after the loop it
				// is the list's last entry.
				if (schedElem != null){
					xpo = new XpoScheduledOperation();
					xpo.setConfiguration(schedElem);
					
					// Requires each ScheduleOp's job to be a HostsMeasurementExecutionJob; any
					// other job type throws ClassCastException.
					hostsMeasurementExecJob = (HostsMeasurementExecutionJob)xpo.getDetails().getXpoJob();
					// Each job gets the default flag, types and the same hosts array reference
					// held by this runner.
					hostsMeasurementExecJob.setDefault           (isDefault        ());
					hostsMeasurementExecJob.setMeasurementType   (getMeasurementType    ());
					hostsMeasurementExecJob.setMeasurementWriterType(getMeasurementWriterType());
					hostsMeasurementExecJob.setHosts             (getHosts            ());

					
					schedOps.add(xpo);
				}
			}
		}
		
		// No operations sets schedOp to null, one is used directly, and two or more are wrapped in
		// a MultiScheduledOperation.
		if (schedOps.size() == 0){
			setSchedOp(null);
		} else if (schedOps.size() == 1){
			setSchedOp((XpoScheduledOperation)schedOps.get(0));
		} else {
			// create a MultiSchedulerOperation class
			MultiScheduledOperation multi = new MultiScheduledOperation();
			// The wrapper is configured from schedElem, which is the last ScheduleOp element read
			// in the loop.
			multi.setConfiguration(schedElem);
			multi.setSchedOps(schedOps);
			
			setSchedOp(multi);
		}
		
	} // end of setScheduleConfiguration
	
	
	/**
	 * Null id, type or writer values are omitted. Hosts are written only when the list is
	 * non-empty and the runner is not default. Scheduler elements are appended last.
	 */
	public Element getConfiguration(Document doc) {
		
		Element elem = doc.createElement(HOSTS_MEASUREMENT_RUNNER_TAG);
		
		// id of this runner
		if (getId() != null){
			elem.setAttribute(ID_ATT, getId());
		}
		// measurement type
		if (getMeasurementType() != null){
			elem.setAttribute(MEASUREMENT_TYPE_ATT, getMeasurementType());
		}
		// how to write measurements data
		if (getMeasurementWriterType() != null){
			elem.setAttribute(WRITER_TYPE_ATT, getMeasurementWriterType());
		}

		// list of hosts to collect data
		String hostsStr = getHostsAsString(); 
        
		if (hostsStr != null && !isDefault()){
        	elem.setAttribute(HOSTS_ATT, hostsStr);
        }		

		// scheduler element 
		updateSchedulerConfiguration(doc, elem);
		
		return elem;

	} // end of getConfiguration
	
    /**
     * Joins hosts with commas and no spaces, so {"a","b"} gives "a,b"; returns null for a null or
     * empty array so the attribute can be skipped.
     */
    protected String getHostsAsString(){
        if (hosts == null || hosts.length == 0){
        	return null;
        }
        
        StringBuffer sb = new StringBuffer ();
        for(int i=0;i<hosts.length;i++){
        	if (sb.length() > 0){
        		sb.append(",");
        	}
        	sb.append(hosts[i]);
        }
        
        return sb.toString();
    }
	
	/**
	 * Refreshes every job from the current fields before serializing, so values changed through
	 * setters since setConfiguration appear in the output. A multi-operation is written inside a
	 * Schedulers element and a single one is appended directly. A null schedOp writes nothing.
	 */
	protected void updateSchedulerConfiguration(Document doc, Element elem){
		
		if (schedOp != null){
			HostsMeasurementExecutionJob hostsMeasurementExecJob;

			if (schedOp instanceof MultiScheduledOperation){
				Element schedulersElem = doc.createElement(SCHEDULERS_TAG);
				XpoScheduledOperation xpo;
				Element e;
				List schedOps = ((MultiScheduledOperation)schedOp).getSchedOps();
				// A null operation list means no Schedulers element is appended at all.
				if (schedOps != null){
					for(int i=0; i<schedOps.size();i++){
						
						xpo = (XpoScheduledOperation)schedOps.get(i);

						hostsMeasurementExecJob = (HostsMeasurementExecutionJob)xpo.getDetails().getXpoJob();
						hostsMeasurementExecJob.setDefault           (isDefault        ());
						hostsMeasurementExecJob.setMeasurementType   (getMeasurementType    ());
						hostsMeasurementExecJob.setMeasurementWriterType(getMeasurementWriterType());
						hostsMeasurementExecJob.setHosts             (getHosts            ());
						
						e = xpo.getConfiguration(doc);
						// Operations that return no element are skipped rather than appended as
						// null.
						if (e != null){
							schedulersElem.appendChild(e);	
						}
					}
					// append to this xml 
					elem.appendChild(schedulersElem);
				}
			} else {
				hostsMeasurementExecJob = (HostsMeasurementExecutionJob)schedOp.getDetails().getXpoJob();
				hostsMeasurementExecJob.setDefault           (isDefault        ());
				hostsMeasurementExecJob.setMeasurementType   (getMeasurementType    ());
				hostsMeasurementExecJob.setMeasurementWriterType(getMeasurementWriterType());
				hostsMeasurementExecJob.setHosts             (getHosts            ());

				Element e = schedOp.getConfiguration(doc);
				if (e != null){
					// append to this xml 
					elem.appendChild(e);	
				}
			}
			
		}
	}
	
	public boolean isDefault() {
		return isDefault;
	}
	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getMeasurementType() {
		return measurementType;
	}
	public void setMeasurementType(String measurementType) {
		this.measurementType = measurementType;
	}
	public String getMeasurementWriterType() {
		return measurementWriterType;
	}
	public void setMeasurementWriterType(String measurementWriterType) {
		this.measurementWriterType = measurementWriterType;
	}
	/**
	 * Returns the internal array itself, the same one handed to scheduled jobs.
	 */
	public String[] getHosts() {
		return hosts;
	}
	public void setHosts(String[] hosts) {
		this.hosts = hosts;
	}
	
	
	/**
	 * Only sets a single host on a new runner and exits with status 0; no measurement is run.
	 */
	public static void main(String[] args) {
		
		
		
		System.out.println("start");
		

		HostsMeasurementRunner runner = new HostsMeasurementRunner();
		String[] hosts = {"localhost"};
		
		runner.setHosts(hosts);
		
		
		
		System.out.println("finish");
		
		System.exit(0);
		
		

	}
	public XpoScheduledOperation getSchedOp() {
		return schedOp;
	}
	public void setSchedOp(XpoScheduledOperation schedOp) {
		this.schedOp = schedOp;
	}
	/**
	 * Object.clone is shallow, so the copy shares the hosts array, schedOp, lock and
	 * threadsUtilization with the original. On CloneNotSupportedException it logs and returns
	 * null.
	 */
	public Object clone(){
    	
    	HostsMeasurementRunner runner = null;
    	
    	try {

    		runner = (HostsMeasurementRunner)super.clone();
    
    	} catch (CloneNotSupportedException e) {
    		log.error("Failed to clone HostsMeasurementRunner", e);
    	}
    	

    	return runner;
    }
	/**
	 * Uses Object.equals, which is identity comparison.
	 */
	public boolean equals(Object o){
		return super.equals(o);
	}
}
