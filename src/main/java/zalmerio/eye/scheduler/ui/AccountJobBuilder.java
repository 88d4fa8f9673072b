/*
 * Holds an account id and a task class key for editing an account job. The op constructor copies
 * both out of the op's AccountJob, and buildXpoSchedOp puts them into a new AccountJob on the base
 * operation with type "account".
 */
package zalmerio.eye.scheduler.ui;

import zalmerio.eye.scheduler.AccountJob;
import zalmerio.eye.scheduler.XpoScheduledOperation;

/**
 * A job builder for UI managment of account jobs.
 *
 */
public class AccountJobBuilder extends JobBuilder {

	protected String accountId = "";
	
	protected String taskClassKey = "";
	
	public AccountJobBuilder(){
		super();
	}
	
	public AccountJobBuilder(XpoScheduledOperation op) {
		super(op);
		// The op must have details whose job is an AccountJob, or this cast fails.
		AccountJob accountJob = (AccountJob)op.getDetails().getXpoJob();
		accountId = accountJob.getAccountId();
		taskClassKey = accountJob.getTaskClassKey();
		
	}

	public XpoScheduledOperation buildXpoSchedOp() {
		
		XpoScheduledOperation op = super.buildXpoSchedOp();
		AccountJob job = new AccountJob();
		job.setAccountId( accountId );
		job.setTaskClassKey( taskClassKey );
		// Replaces whatever job the base builder put into the details.
		op.getDetails().setXpoJob(job); 
		op.getDetails().setType("account");
		return op;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getTaskClassKey() {
		return taskClassKey;
	}

	public void setTaskClassKey(String taskClassKey) {
		this.taskClassKey = taskClassKey;
	}

    
}
