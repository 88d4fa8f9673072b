/*
 * Runs a queued job that looks up an account by the id stored in the job details, creates a cloud
 * account task from a configured class key, labels the task with that account and runs it. The
 * task is kept in a field while it runs so stop() can reach it. Every exit from execute, early
 * returns included, goes through dispose() to release it. Missing inputs, an unknown account or
 * any thrown error give a response with code 2; otherwise the job returns code 1.
 */
package zalmerio.eye.jobs.executers;

import zalmerio.eye.automation.tasks.cloud.CloudAccountTask;
import zalmerio.eye.jobs.core.ZalmeRioJobTaskResponse;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobExecuter;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.util.Configurator;

public class ZalmeRioAccountJobExecuter extends ZalmeRioQueueJobExecuter
{
	public static final String ACCOUNT_ID_ATT = "accountId" ;
	public static final String TASK_CLASS_KEY_ATT = "taskClassKey" ;

	/**
	 * Set only during execute and cleared by dispose(), so between runs stop() finds it null and
	 * does nothing.
	 */
	protected CloudAccountTask task ;

	@Override
	public ZalmeRioJobTaskResponse execute() throws Exception
	{
		String accountId = (String) getDetailsData(ACCOUNT_ID_ATT) ;
		String taskClassKey = (String) getDetailsData(TASK_CLASS_KEY_ATT) ;
		if(accountId == null || accountId.length() == 0)
		{
			return new ZalmeRioJobTaskResponse(2, "No account id was supplied");

		}
		else if(taskClassKey == null || taskClassKey.length() == 0)
		{
			return new ZalmeRioJobTaskResponse(2, "No task class key was supplied");

		}


		Account account = null ;
		try
		{
			account = AddressBook.getInstance().getAccountById(accountId) ;
			if(account == null)
			{
				log.error("Can not run cloud account task since no account for id - " + accountId );
				return new ZalmeRioJobTaskResponse(2, "No account found " + accountId);
			}
			// If no instance is created, no task runs but the job still returns code 1. An object
			// of another type fails the cast and reaches the catch below as code 2.
			Object obj = Configurator.createInstance(taskClassKey) ;
			if(obj != null)
			{
				task = (CloudAccountTask)obj ;
				task.setCloudAccountId(accountId);
				task.setId("cloudAccountTask_" + accountId); ;
				task.setName("Cloud Account Task " + account.getAccountName());
				task.setMasterOnly(true);
				task.setType("Account");
				task.execute();
			}

			return new ZalmeRioJobTaskResponse(1);
		}
		catch (Throwable e)
		{
			log.error("Failed to execute account job " + (account == null? "" : account.getAccountName()) + "(" +  accountId + ") with task class key " + taskClassKey, e);
			return new ZalmeRioJobTaskResponse(2, "Failed to execute account job " + (account == null? "" : account.getAccountName()) +  "(" +  accountId + ")");
		}
		finally
		{
			dispose();
		}

	}

	@Override
	public void stop() throws Exception
	{
		if(task != null)
			task.stop();
	}

	@Override
	public void dispose() throws Exception
	{
		if(task != null)
		{
			task.dispose();
			task = null ;
		}
	}
}
