/*
 * Task that refreshes one cloud account, named by an id in its XML configuration. execute checks
 * the disabled flag and the license, registers itself, and publishes a process entry with the
 * system manager. It then looks the account up in the address book and hands it to a new
 * AWSAccountTask or GAEAccountTask, chosen by the account's class. The finally block runs on every
 * exit, including the early returns. As a result, unRegister and removeProcessInfo run even when
 * register was never reached.
 */
package zalmerio.eye.automation.tasks.cloud;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.Media;
import zalmerio.eye.media.aws.AWSAccount;
import zalmerio.eye.media.gae.GAEAccount;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.system.ZalmeRioSystemMnager;
import zalmerio.eye.system.ZalmeRioSystemProcess;
import zalmerio.eye.system.ZalmeRioSystemProcessInfo;

public class CloudAccountTask extends XpoTask implements ZalmeRioSystemProcess {

	public static final String TYPE_CLOUD_ACCOUNT = "cloudAccount";
	/**
	 * Name of the XML attribute that carries the account id; setConfiguration reads it and
	 * getConfiguration writes it.
	 */
	public final String ATT_CLOUD_ACCOUNT_ID = "cloudAccountId";

	/**
	 * Id that execute looks up in the address book; when it is null the lookup and delegation are
	 * skipped.
	 */
	protected String cloudAccountId;

	/**
	 * Resolved account, set by the parent task on the provider subclass before it calls execute;
	 * the parent itself works from cloudAccountId.
	 */
	protected Account account;

	protected Media media;

	protected boolean running;
	
	/**
	 * Entry published to the system manager while execute runs; it stays null if creation returned
	 * null, and removeProcessInfo allows for that.
	 */
	protected ZalmeRioSystemProcessInfo processInfo = null;

	public CloudAccountTask() {
	}



	/**
	 * @return the cloudAccountId
	 */
	public String getCloudAccountId() {
		return cloudAccountId;
	}



	/**
	 * @param cloudAccountId the cloudAccountId to set
	 */
	public void setCloudAccountId(String cloudAccountId) {
		this.cloudAccountId = cloudAccountId;
	}



	/**
	 * @return the account
	 */
	public Account getAccount() {
		return account;
	}



	/**
	 * @param account the account to set
	 */
	public void setAccount(Account account) {
		this.account = account;
	}



	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		this.setCloudAccountId(elem.getAttribute(ATT_CLOUD_ACCOUNT_ID));
	}

	@Override
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		// classKey is always this base class's name, whatever the runtime subclass is.
		elem.setAttribute("classKey", CloudAccountTask.class.getName());
		elem.setAttribute(ATT_CLOUD_ACCOUNT_ID, getCloudAccountId());
		return elem;
	}

	@Override
	public String getType() {
		return TYPE_CLOUD_ACCOUNT;
	}
	
	

	@Override
	public String getDisplayType() {
		return "Cloud Account Update";
	}



	@Override
	public void execute() {
		try {
			if( isDisabled())
				return;
			if( !shouldBeExecutedByLicense())
				return;
			// register decides whether the task may run now; a false result logs and returns, and
			// the finally block still unregisters.
			boolean canRun = register();
			if( !canRun){
				log.error("Cannot execute task " + getName() + "(" + getId()  + ")");
				return;
			}
			// status is an inherited field; the description carries the task name and id so the
			// entry can be told apart in the process list.
			addProcessInfo( SystemUserConext.getSystemUserContext(),
					status, "Execute cloud account task " + this.getName() + " (" + this.getId() + ")");
			if( this.cloudAccountId != null){
				Account cloudAccount = AddressBook.getInstance().getAccountById(cloudAccountId);
				// An unknown id is logged and execute returns without calling any provider task.
				if( cloudAccount == null ){
					log.error("No cloud account found for id " + cloudAccountId);
					return;
				}
				else {
					// delegate to the task matching the account's cloud provider
					CloudAccountTask task = null;
					if( cloudAccount instanceof AWSAccount){
						task =  new AWSAccountTask();
					} else if( cloudAccount instanceof GAEAccount){
						task = new GAEAccountTask();
					}
					
					// Account classes other than AWS and GAE leave task null, so nothing is
					// refreshed.
					if( task != null){
						task.setAccount(cloudAccount);
						// The child runs its own overridden execute, so it skips the license
						// check, registration and process entry done here.
						task.execute();
					}
					
				}
			}
			
		} catch (Throwable e) {
			// Any Throwable, including errors, is logged here and not passed to the caller.
			log.error( "Failed to execute task " + getName(), e);
		} finally {
			// unRegister is guarded on its own so that a failure cannot skip removeProcessInfo
			// below.
			try {
				unRegister();
			} catch (Throwable t){
				log.error( "Failed to unregister task " + getName() + " (" + this.getId() + ")", t);
			}
			this.removeProcessInfo();
		}
	}
	
	
	public void addProcessInfo(UserContext context, JobStatus status, String desc) {
		// Each call takes a new id from the system manager and overwrites processInfo.
		String id = ZalmeRioSystemMnager.getInstance().getNextId();
		processInfo = ZalmeRioSystemProcessInfo.createProcessInfo("TASKS",
				id, getName(), desc, this, context, status, null, "Task", getId(), getName(), null);
		if( processInfo != null)
			ZalmeRioSystemMnager.getInstance().addSystemProcess(processInfo);
	}
	
	public void removeProcessInfo(){
		if(processInfo != null )
			ZalmeRioSystemMnager.getInstance().removedSystemProcess(processInfo);
	}
	
	@Override
	public void stop(){
		running = false;
	}

	public void dispose() {

	}

}
