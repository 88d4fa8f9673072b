/*
 * Pairs a computed status with optional detail info; a null status means not yet determined, which
 * the topology walk treats as unresolved.
 */
package zalmerio.logic.transaction.status;

import zalmerio.logic.transaction.data.TransactionStatus;

public class TransactionStatusWrapper {

TransactionStatus status = null;
TransactionStatusInfo statusInfo = null;

public TransactionStatusWrapper() {}
public TransactionStatusWrapper(TransactionStatus status) {
	this.status = status;
	this.statusInfo = null; //default info for default status.
}
public TransactionStatus getStatus() {
	return status;
}
public void setStatus(TransactionStatus status) {
	this.status = status;
}
public TransactionStatusInfo getStatusInfo() {
	return statusInfo;
}
public void setStatusInfo(TransactionStatusInfo statusInfo) {
	this.statusInfo = statusInfo;
}
}
