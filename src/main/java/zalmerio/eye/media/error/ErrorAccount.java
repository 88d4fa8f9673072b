/*
 * An Account of type error that gathers messages in an ordered list. isError is true once the list
 * holds at least one entry, and getFirstError returns the earliest entry or an empty string.
 * writeAndThrowError logs the whole list under the given account type, then raises a
 * MiddlewareException carrying that first entry.
 */
package zalmerio.eye.media.error;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

import zalmerio.eye.media.Account;
import zalmerio.middleware.bl.exceptions.MiddlewareException;

public class ErrorAccount extends Account {

	private static final Logger log = Logger.getLogger(ErrorAccount.class);

	public static final String TYPE_ERROR = "error";

	List<String> errorsList = new ArrayList<String>();

	public List<String> getErrorsList() {
		return errorsList;
	}

	public void setErrorsList(List<String> errorsList) {
		this.errorsList = errorsList;
	}

	public void addErrorToErrorList(String error) {
		errorsList.add(error);
	}

	public boolean isError() {
		// A null list also counts as empty here.
		if (CollectionUtils.isNotEmpty(errorsList))
			return true;
		else
			return false;
	}

	public String getFirstError() {
		if (isError()) {
			return errorsList.get(0);
		} else{
			return "";
		}
	}

	public void writeAndThrowError(String accountType) throws MiddlewareException {

		log.error("The errors in account type '" + accountType + "' are: " + errorsList);
		throw new MiddlewareException(getFirstError());
	}

	@Override
	public String getType() {
		return TYPE_ERROR;
	}

	@Override
	public String getTypeForDisplay() {
		return null;
	}

}
