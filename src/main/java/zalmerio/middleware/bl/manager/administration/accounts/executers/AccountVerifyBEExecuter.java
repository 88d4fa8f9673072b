package zalmerio.middleware.bl.manager.administration.accounts.executers;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.media.AbstractMedia;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.Media;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.remote.RemoteXplgAccount;
import zalmerio.eye.remote.RemoteApiHelper;
import zalmerio.middleware.bl.commons.results.GenericResult;

/**
 * <pre>
 * This executer is fired when the Verify button is selected from the
 * account form.
 * 
 * This executer returns a result indicating whether the
 * verification succeeded, with the error message if it did not.
 * </pre>
 * 
 *
 */
public class AccountVerifyBEExecuter extends AccountBEExecuter
{
	protected boolean isDebug = false;
	@Override
	public Object executeProcess() throws Exception 
	{
		boolean verify = false;
		List<String> errorsList = new ArrayList<String>();
		String msg = "Verification OK";

		// Use address book to get the account
		Account acc = AddressBook.getInstance().getAccountById(accountId == null ? "":accountId);
		
		if(acc != null)
		{
			try
			{
				if(acc instanceof RemoteXplgAccount)
				{
					// Remote accounts are checked through the remote API and give only a pass or
					// fail, with no detailed message.
					verify = RemoteApiHelper.verifyRemote((RemoteXplgAccount)acc, true);
					if(!verify){
						msg = "Verification failed";
					}
				}
				else
				{
					Media med = MediaManager.newInstace().getMediaByAccount(acc);
					if(med instanceof AbstractMedia)
					{
						((AbstractMedia) med).setLogEnabled(false);
					}
					verify = med.verify(acc, isDebug);
					if(verify)
					{
						// No error occurred, check whether a warning message exits
						String tmpMsg = med.getLastWarningMessage();
						if(tmpMsg!=null && tmpMsg.length() > 0)
						{
							msg = "Verification OK. A warning was detected during verification: " + tmpMsg;
						}
					}
					else
					{
						// Verification failed
						msg = med.getLastErrorMessage();
						if(msg!=null && msg.length() > 0)
						{
							msg = "Verification failed for the following reason: " + msg;
						}
						else
						{
							msg = "Verification failed";
						}
					}
				}
			}
			catch(Throwable t)
			{
				msg = "An error occurred during verification: " + t.getMessage();
			}
		}
		else 
		{
			msg = "Verification failed, account does not exist";
		}
		
		// Update the return value
		errorsList.add(msg);
		
		GenericResult result = new GenericResult();
		result.setSuccess(verify);
		// Error messages are attached only on failure; a success warning stays in errorsList and
		// is not returned.
		if(!verify)	
		{
			result.setErrorMessages(errorsList);
		}
		 
		return result;
	}

	public void setDebug(boolean debug) {
		this.isDebug = debug;
	}

}
