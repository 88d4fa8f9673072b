package zalmerio.eye.scheduler.ui;

import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.util.hosts.HostsMeasurementExecutionJob;

/**
 * A builder for UI managment of action.HostsMeasurementExecutionJob.
 *
 */
public class HostsMeasurementExecutionJobBuilder extends JobBuilder {
    
	/** Whether or not this is a default measurement execution job or not */
	protected boolean isDefault = false;
	
	/** The type of measurement this scheduler is using */
	protected String measurementType;
	
	/** The type of measurement writer that will be used to record measurements into the EYE */
	protected String measurementWriterType;
	
	/** The names of hosts that are defined for this job builder */
	protected String[] hosts;
	
	public HostsMeasurementExecutionJobBuilder(){
		super();
	}
	
	public HostsMeasurementExecutionJobBuilder(XpoScheduledOperation op) {
		super(op);
		// The op's job must be a HostsMeasurementExecutionJob, or the cast throws.
		HostsMeasurementExecutionJob job = (HostsMeasurementExecutionJob)op.getDetails().getXpoJob();
		setDefault(job.isDefault());
		setMeasurementType(job.getMeasurementType());
		setMeasurementWriterType(job.getMeasurementWriterType());
		// The hosts array is shared with the job, not copied, so later changes to either are seen
		// by both.
		setHosts(job.getHosts());
	}
	
	/**
	 * Determines whether or not this is a default measurement execution job or not
	 */
	public boolean isDefault() {
		return isDefault;
	}

	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	/**
	 * The type of measurement this scheduler is using
	 * 
	 * @return the measurementType
	 */
	public String getMeasurementType() {
		return measurementType;
	}

	/**
	 * @param measurementType the measurementType to set
	 */
	public void setMeasurementType(String measurementType) {
		this.measurementType = measurementType;
	}

	/**
	 * The type of measurement writer that will be used to record measurements into the EYE 
	 * 
	 * @return the measurementWriterType
	 */
	public String getMeasurementWriterType() {
		return measurementWriterType;
	}

	/**
	 * @param measurementWriterType the measurementWriterType to set
	 */
	public void setMeasurementWriterType(String measurementWriterType) {
		this.measurementWriterType = measurementWriterType;
	}

	/**
	 * The names of hosts that are defined for this job builder
	 * 
	 * @return the hosts
	 */
	public String[] getHosts() {
		return hosts;
	}

	/**
	 * @param hosts the hosts to set
	 */
	public void setHosts(String[] hosts) {
		this.hosts = hosts;
	}
	
	public XpoScheduledOperation buildXpoSchedOp() {
		
		XpoScheduledOperation op = super.buildXpoSchedOp();
		HostsMeasurementExecutionJob job = new HostsMeasurementExecutionJob();
		
		job.setDefault( isDefault() );
		job.setMeasurementType( getMeasurementType() );
		job.setMeasurementWriterType( getMeasurementWriterType() );
		// The same array reference is handed on to the new job.
		job.setHosts( getHosts() );
		
		op.getDetails().setXpoJob(job);
		
		// Overrides the type set by the parent builder so the details identify this job kind.
		op.getDetails().setType( "hostsMeasurementExecution" );
		
		return op;
	}
	
}
