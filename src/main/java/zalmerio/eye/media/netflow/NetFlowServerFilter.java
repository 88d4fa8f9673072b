/*
 * Accepts only accounts whose type is the netflow server constant that NetFlowServerAccount
 * reports.
 */
package zalmerio.eye.media.netflow;

import zalmerio.eye.media.Account;
import zalmerio.eye.media.ListenerAccountFilter;

public class NetFlowServerFilter extends ListenerAccountFilter {
	@Override
	public boolean isAccepted(Account acc) {
		return acc.getType().equals(NetFlowServerAccount.TYPE_NETFLOW_SERVER);
	}
	

}
