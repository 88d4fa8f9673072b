/*
 * Wraps a subclass verification in a GenericResult: success mirrors verifyData, and on failure the
 * collected error messages are attached.
 */
package zalmerio.middleware.bl.commons.executers;

import java.util.ArrayList;
import java.util.List;

import zalmerio.middleware.bl.commons.forms.executers.AbstractFormBEExecuter;
import zalmerio.middleware.bl.commons.results.GenericResult;

public abstract class VerifyBEExecuter  extends AbstractFormBEExecuter {

	protected List<String> errorsList = new ArrayList<>();

	@Override
	protected Object executeProcess() {
		boolean verify = false;
		try {
			verify = verifyData();
		} catch (Exception e) {
			String details = getVerificationDetails();
			log.info("Verification failed with details: " + details,e);
			// An exception counts as failure; its message, or a fallback text when the message is
			// empty, is added to errorsList, which subclasses may also fill when they return
			// false.
			if (e.getMessage() != null && e.getMessage().length() != 0) {
				errorsList.add(e.getMessage());
			} else {
				errorsList.add("Verification failed");
			}
		}
		GenericResult result = new GenericResult();
		result.setSuccess(verify);
		if (!verify) {
			result.setErrorMessages(errorsList);
		}
		return result;
	}

	protected String getVerificationDetails() {
		return "";
	}


	protected abstract boolean verifyData() throws Exception;
}
