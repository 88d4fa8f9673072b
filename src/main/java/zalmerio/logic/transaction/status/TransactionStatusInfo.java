/*
 * Base for serializable status detail attached to a transaction: a free-text error message plus a
 * two-level map from error type to key-value pairs, filled by addInfo. Subclasses add their own
 * key names and an update hook.
 */
package zalmerio.logic.transaction.status;

import java.io.Serializable;
import java.util.HashMap;

public abstract class TransactionStatusInfo implements Serializable {

static final long serialVersionUID = 3506265952828874370L;

public static final String DATA_TYPE_ERROR_INFO = "DATA_INFO";
public static final String FLAW_TYPE_ERROR_INFO = "FLAW_INFO";
public static final String TIME_TYPE_ERROR_INFO = "TIME_INFO";
public static final String STATUS_INFO = "STATUS_INFO";

//error type -> (key -> value)
protected HashMap errorInfoMap = new HashMap();
protected String errorMsg = "Error Message Info :";

public TransactionStatusInfo() {}
public abstract void updateTransactionStatusInfo();

/**
 * Merges into the existing map for that type: adding A and then B under the same type keeps both,
 * and repeating a key overwrites its value.
 */
protected void addInfo(String errorType, String key, String value) {
	if (errorInfoMap == null) errorInfoMap = new HashMap();
	HashMap infoMap = new HashMap();
	if (errorInfoMap.containsKey(errorType))
		infoMap = (HashMap)errorInfoMap.get(errorType);
	infoMap.put(key, value);
	errorInfoMap.put(errorType, infoMap);
}
public String getErrorMsg() {
	return errorMsg;
}
public void setErrorMsg(String errorMsg) {
	this.errorMsg = errorMsg;
}
public HashMap getErrorInfoMap() {
	return errorInfoMap;
}
}
