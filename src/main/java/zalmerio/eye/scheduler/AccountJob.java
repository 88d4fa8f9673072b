/*
 * Turns a scheduled trigger for one account into a queued account job. execute checks the licence,
 * looks the account up by id in the AddressBook, fills a ZalmeRioAccountJobBuilder with the id,
 * the account and the task class key, and hands the resulting queue job to ZalmeRioJobsManager.
 * setConfiguration and getConfiguration carry the id and task class key through XML attributes, so
 * a job read back from its element runs the same account.
 */
package zalmerio.eye.scheduler;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.jobs.ZalmeRioJobsManager;
import zalmerio.eye.jobs.builders.ZalmeRioAccountJobBuilder;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.util.XMLUtil;

public class AccountJob extends XpoJob {

	protected static final Logger log = Logger.getLogger(AccountJob.class);

	public AccountJob(){

	}

	public static final String ACCOUNT_ID_ATT= "accountId";
	public static final String TASK_CLASS_KEY_ATT= "taskClassKey";

	protected String accountId= null;
	protected String taskClassKey = null;

	@Override
	public void execute(){
		// Any failed guard here or below (licence, null id, account not found) returns silently,
		// so nothing is queued and nothing is logged.
		if (!shouldBeExecutedByLicense()){
			return;
		}
		if (accountId!=null){
			Account account= AddressBook.getInstance().getAccountById(accountId);
			if (account!=null){
				try{
					// create new account job instance and set attributes
					ZalmeRioAccountJobBuilder accontJobBuilder = new ZalmeRioAccountJobBuilder();
					accontJobBuilder.setAccountId(accountId);
					accontJobBuilder.setAccount(account);
					accontJobBuilder.setTaskClassKey(taskClassKey);
					
					// add the account job instance to the queue 
					ZalmeRioJobsManager.getInstance().addJob(accontJobBuilder.createZalmeRioQueueJob());
				}
				catch(Exception e){
					// Errors from building or queuing are logged with the account name and id and
					// then swallowed, so the caller of execute never sees them.
					log.error("Failed to add account job " + account.getAccountName() +" ("+accountId+")",e);
				}
			}
		}
	}


	public void setConfiguration(Element elem){
		// A missing attribute defaults to null; a null accountId makes execute a no-op.
		setAccountId(XMLUtil.getAttribute(elem,ACCOUNT_ID_ATT,null));
		setTaskClassKey(XMLUtil.getAttribute(elem, TASK_CLASS_KEY_ATT, null));
	}
	public Element getConfiguration(Document doc){
		Element elem=super.getConfiguration(doc);
		// taskClassKey is written only together with an account id, never on its own.
		if (this.accountId!=null){
			elem.setAttribute(ACCOUNT_ID_ATT,this.accountId);
			elem.setAttribute(TASK_CLASS_KEY_ATT, taskClassKey);
		}
		return elem;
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
