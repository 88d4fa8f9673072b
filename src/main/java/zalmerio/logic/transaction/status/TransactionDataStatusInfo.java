/*
 * Status info subtype that adds filter and event-time key names; its update hook does nothing.
 */
package zalmerio.logic.transaction.status;

public class TransactionDataStatusInfo extends TransactionStatusInfo {

static final long serialVersionUID = -1036189267836760423L;
public static final String FILTER_INFO = "FILTER_INFO";
public static final String EVENT_TIME = "EVENT_TIME";

public TransactionDataStatusInfo() {}
@Override
public void updateTransactionStatusInfo() {
}

}
