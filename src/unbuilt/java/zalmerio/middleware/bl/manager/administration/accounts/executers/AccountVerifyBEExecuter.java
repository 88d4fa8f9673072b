/*
 * Verifies an existing account by id and reports the result as a GenericResult. The account comes
 * from AddressBook; remote accounts are checked by RemoteApiHelper, and all others by the Media
 * matching the account, with media logging switched off. A message is built for every outcome, but
 * it is attached to the result only when verification fails, so success warnings are not returned.
 */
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

public class AccountVerifyBEExecuter extends AccountBEExecuter {

	protected boolean isDebug = false;

	@Override
	public Object executeProcess() throws Exception {
		boolean verify = false;
		List<String> errorsList = new ArrayList<String>();

		String msg = "Verification OK";
		// A null id becomes an empty string so the lookup never gets null.
		Account acc = AddressBook.getInstance().getAccountById(accountId == null ? "" : accountId);
        if(acc != null){
            try{
                if (acc instanceof RemoteXplgAccount) {
                    verify = RemoteApiHelper.verifyRemote((RemoteXplgAccount) acc, true);
                    if (!verify) {
                        msg = "Verification failed";
                    }
                } else {
                    Media med = MediaManager.newInstance().getMediaByAccount(acc);
                    // Only AbstractMedia instances have their logging turned off; other Media
                    // types verify with their own logging.
                    if (med instanceof AbstractMedia) {
                        ((AbstractMedia) med).setLogEnabled(false);
                    }
                    // The isDebug flag set through setDebug is passed on to the media check.
                    verify = med.verify(acc, isDebug);
                    if (verify) { // check if warning message is not empty and return the warning message
                        String tmpMsg = med.getLastWarningMessage();
                        if ((tmpMsg != null) && (tmpMsg.length() > 0)) {
                            msg = "Verification OK. A warning was detected during verification: " + tmpMsg;
                        }
                    } else { // return the error message
                        msg = med.getLastErrorMessage();
                        if ((msg != null) && (msg.length() > 0)) {
                            msg = "Verification failed for the following reason: " + msg;
                        } else {
                            msg = "Verification failed";
                        }
                    }
                }
            }catch (Throwable t){
                msg = "An error occurred during verification: " + t.getMessage();
            }
        }else{
            msg = "Verification failed, account does not exist";
        }
		errorsList.add(msg);

		GenericResult result = new GenericResult();
		result.setSuccess(verify);
		// On success, the OK or warning message is dropped and only the success flag is returned.
		if (!verify) {
			result.setErrorMessages(errorsList);
		}
		return result;
	}

	public void setDebug(boolean debug) {
		this.isDebug = debug;
	}
}
